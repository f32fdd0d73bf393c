package com.meldelix.sdk.economy.stores.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.stores.StoreFrontTestSupport;
import com.meldelix.stubs.server.EconomyServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreFrontTest {
	private final StoreFrontTestSupport mSupport = new StoreFrontTestSupport();
	private KeyPair mKeys;

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		mKeys = generator.generateKeyPair();
		mSupport.setGooglePlayKey(Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP));
	}

	@After
	public void tearDown() {
		mSupport.stop();
		InAppBillingService.reset();
	}

	@Test
	public void paidPurchaseIsHandledThenConsumedAndFinished() throws Exception {
		mSupport.start(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE);
		mSupport.manager.setTransactionSenderDelay(100);
		JSONObject data = buyPaid();

		assertFalse(mSupport.await("handlePurchase coins_100 ").endsWith("null"));
		mSupport.await("onPurchaseFinished coins_100");
		assertTrue(InAppBillingService.isConsumed(data.getString("purchaseToken")));
		assertEquals(data.getString("developerPayload"), mSupport.server.getReceivedCalls("InAppPurchase.finish").get(0)
				.getJSONObject("purchase").getString("transaction_identifier"));
	}

	@Test
	public void purchaseTheServerRefusesFails() throws Exception {
		mSupport.start(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE);
		mSupport.server.setMethodError(StoreFrontTestSupport.HANDLE, 422, "Refused", null);
		JSONObject data = buyPaid();

		mSupport.await("onPurchaseError coins_100 ServerRejectedRequest");
		assertEquals(TransactionRecord.Status.FAILED,
				LocalStorage.getInstance().getTransactionRecord(data.getString("developerPayload")).getStatus());
	}

	@Test
	public void tamperedSignatureIsRefusedAndNothingGranted() throws Exception {
		mSupport.start(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE);
		String data = buy();
		InAppBillingService.setPaid(sign(data.replace("coins_100", "coins_999")));
		returnBuyResult();

		mSupport.await("onPurchaseError coins_100 PurchaseRejected");
		assertEquals(0, mSupport.server.getReceivedCalls(StoreFrontTestSupport.HANDLE).size());
		assertTrue(LocalStorage.getInstance().getAllTransactionRecords().isEmpty());
	}

	@Test
	public void unpaidPurchaseEndsInErrorWithNoRecord() throws Exception {
		mSupport.start(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE);
		buy();
		returnBuyResult();

		mSupport.await("onPurchaseError coins_100 UnknownError");
		assertTrue(LocalStorage.getInstance().getAllTransactionRecords().isEmpty());
	}

	@Test
	public void cancelledBuyFlowIsCancelled() throws Exception {
		mSupport.start(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE);
		buy();
		assertTrue(mSupport.manager.handleActivityResult(mSupport.manager.getActivityRequestCode(), Activity.RESULT_CANCELED, null));
		mSupport.await("onPurchaseCancel coins_100");
	}

	@Test
	public void storePricesReachTheItemAndItsOriginalPrice() throws Exception {
		JSONObject serverData = new JSONObject(new String(Files.readAllBytes(Paths.get(EconomyServerStub.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8));
		JSONArray items = serverData.getJSONObject("catalog").getJSONArray("original_items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("item_code").equals("coin_pack")) {
				items.getJSONObject(i).put("original_processor_sku", "coins_100_was");
			}
		}
		File dataFile = File.createTempFile("economy-data", ".json");
		dataFile.deleteOnExit();
		Files.write(dataFile.toPath(), serverData.toString().getBytes(StandardCharsets.UTF_8));
		InAppBillingService.setPrice("coins_100", "$0.99");
		InAppBillingService.setPrice("coins_100_was", "$1.99");

		mSupport.start(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, dataFile.getPath());
		mSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mSupport.coinPack().getOriginalLocalizedPrice().getDisplayPrice() != null;
			}
		});
		Item coinPack = mSupport.coinPack();
		assertEquals("$0.99", coinPack.getLocalizedPrice().getDisplayPrice());
		assertEquals("$1.99", coinPack.getOriginalLocalizedPrice().getDisplayPrice());
	}

	/** Starts the buy flow for the coin pack and returns the purchase data the store will answer with. */
	private String buy() throws Exception {
		final Activity activity = mSupport.activity();
		mSupport.manager.purchase(mSupport.coinPack(), activity, null);
		mSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(activity).getLastIntentSenderRequest() != null;
			}
		});
		return InAppBillingService.getPendingPurchaseData();
	}

	private JSONObject buyPaid() throws Exception {
		String purchaseData = buy();
		InAppBillingService.setPaid(sign(purchaseData));
		returnBuyResult();
		return new JSONObject(purchaseData);
	}

	/** What the game's onActivityResult does with the buy flow's result. */
	private void returnBuyResult() {
		assertTrue(mSupport.manager.handleActivityResult(mSupport.manager.getActivityRequestCode(),
				InAppBillingService.getResultCode(), InAppBillingService.getResultData()));
	}

	private String sign(String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}
}
