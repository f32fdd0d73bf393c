package com.meldelix.sdk.economy.stores;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.GameHarness;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.stubs.server.EconomyServerStub;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs EconomyManager with a store front against the stand-in server, and records the listener's
 * calls as "method sku detail" lines.
 */
public class StoreFrontTestSupport implements EconomyListener {
	public static final String ZID = "test-player";
	public static final String HANDLE = "InAppPurchase.handle";

	public final List<String> events = new CopyOnWriteArrayList<String>();
	public EconomyServerStub server;
	public final EconomyManager manager = EconomyManager.getSharedManager();

	/** Puts the Google Play key into the manifest meta-data that EconomyManager.initialize reads. */
	public void setGooglePlayKey(String base64PublicKey) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY", base64PublicKey);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	public void start(EconomyManager.InstallationSource source, String dataFile) throws Exception {
		server = EconomyServerStub.start(0, "secret", dataFile);
		manager.setOverrideApiUrl(server.url());
		GameHarness.registerBillingService();
		manager.initialize(RuntimeEnvironment.getApplication(), this, "1.0", 1, 1, source, "secret");
		final CountDownLatch started = new CountDownLatch(1);
		manager.startup(Economy.Snid.MELDELIX, "test-user", "token", ZID, null, 0, 0, new StartupListener() {
			@Override
			public void onSuccess() {
				started.countDown();
			}

			@Override
			public void onError(EconomyErrorCode errorCode, String errorMessage) {
				events.add("startup failed " + errorMessage);
				started.countDown();
			}
		});
		assertTrue(started.await(10, TimeUnit.SECONDS));
		assertNull(find("startup failed"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void start(EconomyManager.InstallationSource source) throws Exception {
		start(source, EconomyServerStub.DEFAULT_DATA_FILE);
	}

	public void stop() {
		manager.tearDown();
		manager.onDestroy();
		if (server != null) {
			server.stop();
		}
	}

	public Item coinPack() {
		return manager.getCatalog().getItemByCode("coin_pack");
	}

	public Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The purchase the server was last asked to handle. */
	public JSONObject lastHandled() throws Exception {
		List<JSONObject> calls = server.getReceivedCalls(HANDLE);
		return calls.get(calls.size() - 1).getJSONObject("purchase");
	}

	/** Waits for a listener call starting with this text, running what was posted to the main thread. */
	public String await(final String prefix) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(prefix) != null;
			}
		});
		return find(prefix);
	}

	public void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out; listener calls: " + events);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private String find(String prefix) {
		for (String event : events) {
			if (event.startsWith(prefix)) {
				return event;
			}
		}
		return null;
	}

	@Override
	public boolean handlePurchase(RealMoneyPurchase purchase, String economyDigest) {
		events.add("handlePurchase " + purchase.getItemSku() + " " + economyDigest);
		return true;
	}

	@Override
	public void onPurchaseFinished(RealMoneyPurchase purchase) {
		events.add("onPurchaseFinished " + purchase.getItemSku());
	}

	@Override
	public void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String errorMessage) {
		events.add("onPurchaseError " + itemSku + " " + errorCode);
	}

	@Override
	public void onPurchaseSuccessPendingGrant(String itemSku) {
		events.add("onPurchaseSuccessPendingGrant " + itemSku);
	}

	@Override
	public void onPurchaseCancel(String itemSku) {
		events.add("onPurchaseCancel " + itemSku);
	}

	@Override
	public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage) {
		events.add("onRestoreNonConsumablePurchasesError " + errorCode);
	}

	@Override
	public void onRestoreNonConsumablePurchasesInitiated() {
		events.add("onRestoreNonConsumablePurchasesInitiated");
	}

	@Override
	public void onPurchaseWarning(String itemSku) {
	}

	@Override
	public void onTransactionFailed(TransactionRecord transaction, EconomyErrorCode errorCode, String message) {
	}

	@Override
	public void onTransactionWarning(TransactionRecord transaction) {
	}

	@Override
	public void onTransactionFinished(TransactionRecord transaction) {
	}

	@Override
	public void onSyncFailed(EconomyErrorCode errorCode, String errorMessage) {
	}

	@Override
	public void onSync(boolean fullSync) {
	}
}
