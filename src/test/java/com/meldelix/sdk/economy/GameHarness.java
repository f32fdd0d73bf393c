/*
 * Each harness owns one server stub and one GameListener, and wraps the manager returned by
 * getSharedManager. A test uses it in a fixed order: the constructor (server, manifest key,
 * billing binding, initialize), then startup, then purchases or transactions, then close. Outcome
 * turns a single startup or request callback into a blocking result. GameListener queues every
 * EconomyListener callback so tests can await each one by name. Both waiting helpers idle
 * Robolectric's main looper while they poll, so work posted to the main thread runs while a test
 * waits.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.stubs.server.EconomyServerStub;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game's part in the end-to-end tests: starts the stand-in economy server on loopback,
 * initializes EconomyManager against it with a listener that records every callback, and starts a
 * player up. The game's manifest carries the Google Play key of the tests' own key pair. It also
 * plays the Play Store app's part: binding to Google Play billing reaches the billing stand-in.
 * Call close() in @After.
 */
public class GameHarness {

	/**
	 * Passed both to the server stub and to initialize, so the two share one game secret.
	 */
	public static final String SECRET = "game-secret";

	/**
	 * Generated by the first harness and reused by every later one, so sign() and the manifest key
	 * always come from the same pair; sign() cannot work before a harness has been constructed.
	 */
	private static KeyPair sGooglePlayKeys;

	public final EconomyServerStub server;
	public final GameListener listener = new GameListener();
	public final EconomyManager manager = EconomyManager.getSharedManager();

	public GameHarness() throws Exception {
		// Defaults to a Google Play Store installation and the server's default data file.
		this(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, EconomyServerStub.DEFAULT_DATA_FILE);
	}

	public GameHarness(EconomyManager.InstallationSource source, String dataFile) throws Exception {
		// The server starts first, because initialize points the manager at its url.
		server = EconomyServerStub.start(0, SECRET, dataFile);
		if (sGooglePlayKeys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			sGooglePlayKeys = generator.generateKeyPair();
		}
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		// The public key, as encoded by getEncoded and base64 without line breaks, goes under the
		// meta-data name that carries the Google Play public key.
		metaData.putString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY", Base64.encodeToString(sGooglePlayKeys.getPublic().getEncoded(), Base64.NO_WRAP));
		// Replaces the meta-data of the app's package info in Robolectric's package manager; this
		// runs before initialize.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		registerBillingService();
		initialize(source);
	}

	/** Registers the billing stand-in as the service behind Google Play's billing intent. */
	private static void registerBillingService() {
		Application app = RuntimeEnvironment.getApplication();
		// The action and package match Google Play's billing bind intent, so a bind with them
		// reaches this InAppBillingService instance.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(app));
	}

	public void initialize(EconomyManager.InstallationSource source) {
		manager.initialize(RuntimeEnvironment.getApplication(), listener, "1.0", 1, 1, source, SECRET);
		// Set after initialize, so requests go to this harness's server stub.
		manager.setOverrideApiUrl(server.url());
	}

	/**
	 * Starts zid up in single-device mode with the sync timer off, and waits for the outcome and
	 * for the main thread to take what startup posted (the billing service's connection).
	 */
	public Outcome startup(String zid) throws InterruptedException {
		Outcome outcome = new Outcome();
		// This overload has no checkpoint argument, unlike the checkpoint-mode startup in the
		// spending test.
		manager.startup(Economy.Snid.ANONYMOUS, "user-" + zid, "token-" + zid, zid, null, 0, 0, outcome);
		outcome.await();
		shadowOf(Looper.getMainLooper()).idle();
		return outcome;
	}

	public static Activity activity() {
		// A fresh Robolectric activity, brought up by setup, to host the buy flow.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Buys the item for real money until Google Play's buy flow starts, and returns the purchase
	 * data the store answers with once paid.
	 */
	public String buy(Item item) throws Exception {
		final Activity activity = activity();
		manager.purchase(item, activity, null);
		// The buy flow has started once the activity holds an intent sender request; the main
		// looper is idled while waiting.
		waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		return InAppBillingService.getPendingPurchaseData();
	}

	/** Buys the item, lets the store answer paid and hands the result back. */
	public JSONObject buyPaid(Item item) throws Exception {
		String purchaseData = buy(item);
		// The signature is made with the private key whose public half sits in the manifest, so it
		// matches the key the manager was given.
		InAppBillingService.setPaid(sign(purchaseData));
		// handleActivityResult must claim the result; false would mean the manager did not take
		// it.
		assertTrue(returnBuyResult());
		return new JSONObject(purchaseData);
	}

	/** What the game's onActivityResult does with the buy flow's result. */
	public boolean returnBuyResult() {
		// Passes the manager's own request code with the result code and data the billing stub
		// produced.
		return manager.handleActivityResult(manager.getActivityRequestCode(), InAppBillingService.getResultCode(), InAppBillingService.getResultData());
	}

	/** Signs purchase data with the tests' Google Play key, as the store does. */
	public static String sign(String data) throws Exception {
		// SHA1withRSA over the UTF-8 bytes, base64 without line breaks; it needs sGooglePlayKeys,
		// which the first constructor sets.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(sGooglePlayKeys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	/** Waits until the condition holds, running what was posted to the main thread. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Five-second deadline; fail() throws, which ends the loop.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Wipes what the test stored, closes the manager, stops the server and resets the billing stand-in.
	 */
	public void close() {
		// clearAllData runs only after initialize; onDestroy, the server stop and the billing
		// reset always run, so the next test gets a fresh server and billing stub.
		if (manager.hasInitialized()) {
			manager.clearAllData();
		}
		manager.onDestroy();
		server.stop();
		InAppBillingService.reset();
	}

	/**
	 * A StartupListener and GenericRequestListener that remembers its outcome.
	 */
	public static class Outcome implements StartupListener, GenericRequestListener {
		private final CountDownLatch mDone = new CountDownLatch(1);
		/**
		 * Null until onError; written on the callback thread and read by the test thread after
		 * await, so success means exactly no error code.
		 */
		public volatile EconomyErrorCode errorCode;
		public volatile String errorMessage;

		@Override
		public void onSuccess() {
			mDone.countDown();
		}

		@Override
		public void onError(EconomyErrorCode code, String message) {
			errorCode = code;
			errorMessage = message;
			mDone.countDown();
		}

		public Outcome await() throws InterruptedException {
			// Fails the test if no callback arrives within ten seconds, and returns itself so
			// calls can chain.
			assertTrue("no answer", mDone.await(10, TimeUnit.SECONDS));
			return this;
		}

		public boolean succeeded() {
			return errorCode == null;
		}
	}

	/**
	 * Records each callback as its name followed by its arguments.
	 */
	public static class GameListener implements EconomyListener {
		/**
		 * Callbacks in arrival order, each an array of the name followed by its arguments; guarded
		 * by this object's monitor.
		 */
		private final List<Object[]> mCalls = new ArrayList<Object[]>();
		/**
		 * What handlePurchase returns to the manager; tests set it false when they finish
		 * purchases themselves.
		 */
		public volatile boolean handlePurchaseResult = true;

		private synchronized void record(Object... call) {
			mCalls.add(call);
			// Wakes an await that is blocked in wait().
			notifyAll();
		}

		/**
		 * Waits for the first callback of that name not yet taken, running what was posted to the
		 * main thread, and returns its arguments.
		 */
		public synchronized Object[] await(String name) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				// The first match is removed and returned at once, so repeated awaits for one name
				// take successive callbacks and the loop never goes on after a removal.
				for (Object[] call : mCalls) {
					if (call[0].equals(name)) {
						mCalls.remove(call);
						return call;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					// fail() throws AssertionError, which leaves the loop.
					fail("no " + name + " callback");
				}
				// idle() may run callbacks on this thread; the monitor is reentrant, so record()
				// can be entered while await holds it.
				shadowOf(Looper.getMainLooper()).idle();
				// wait releases the monitor for at most 10 ms so other threads can record, and
				// then the list is scanned again.
				wait(Math.min(left, 10));
			}
		}

		/**
		 * Unlike await, this looks without removing anything and without waiting.
		 */
		public synchronized boolean received(String name) {
			for (Object[] call : mCalls) {
				if (call[0].equals(name)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void onTransactionFailed(TransactionRecord transaction, EconomyErrorCode errorCode, String message) {
			record("onTransactionFailed", transaction, errorCode, message);
		}

		@Override
		public void onTransactionWarning(TransactionRecord transaction) {
			record("onTransactionWarning", transaction);
		}

		@Override
		public void onTransactionFinished(TransactionRecord transaction) {
			record("onTransactionFinished", transaction);
		}

		@Override
		public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage) {
			record("onRestoreNonConsumablePurchasesError", errorCode, errorMessage);
		}

		@Override
		public void onRestoreNonConsumablePurchasesInitiated() {
			record("onRestoreNonConsumablePurchasesInitiated");
		}

		@Override
		public void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String errorMessage) {
			record("onPurchaseError", itemSku, errorCode, errorMessage);
		}

		@Override
		public void onPurchaseSuccessPendingGrant(String itemSku) {
			record("onPurchaseSuccessPendingGrant", itemSku);
		}

		@Override
		public void onPurchaseCancel(String itemSku) {
			record("onPurchaseCancel", itemSku);
		}

		@Override
		public void onPurchaseWarning(String itemSku) {
			record("onPurchaseWarning", itemSku);
		}

		@Override
		public boolean handlePurchase(RealMoneyPurchase purchase, String economyDigest) {
			// Records the call and returns the current handlePurchaseResult.
			record("handlePurchase", purchase, economyDigest);
			return handlePurchaseResult;
		}

		@Override
		public void onPurchaseFinished(RealMoneyPurchase purchase) {
			record("onPurchaseFinished", purchase);
		}

		@Override
		public void onSyncFailed(EconomyErrorCode errorCode, String errorMessage) {
			record("onSyncFailed", errorCode, errorMessage);
		}

		@Override
		public void onSync(boolean fullSync) {
			record("onSync", fullSync);
		}
	}
}
