package com.meldelix.sdk.economy.stores.amazon;

import static org.junit.Assert.assertEquals;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.stores.StoreFrontTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreFrontTest {
	private final StoreFrontTestSupport mSupport = new StoreFrontTestSupport();

	@Before
	public void setUp() throws Exception {
		mSupport.start(EconomyManager.InstallationSource.AMAZON_APP_STORE);
	}

	@After
	public void tearDown() {
		mSupport.stop();
		PurchasingManager.reset();
	}

	@Test
	public void paidPurchaseReachesCreatePurchase() throws Exception {
		PurchasingManager.answerNextPurchase(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
		mSupport.manager.purchase(mSupport.coinPack(), mSupport.activity(), null);
		waitForCalls(StoreFrontTestSupport.HANDLE);

		JSONObject purchase = mSupport.lastHandled();
		assertEquals("coins_100", purchase.getString("processor_sku"));
		assertEquals("coin_pack", purchase.getString("item_code"));
		assertEquals("token-" + purchase.getString("transaction_identifier"), purchase.getString("receipt_signature"));
	}

	@Test
	public void invalidSkuRecordsAFailedPurchaseAndReportsTheError() throws Exception {
		PurchasingManager.answerNextPurchase(PurchaseResponse.PurchaseRequestStatus.INVALID_SKU);
		mSupport.manager.purchase(mSupport.coinPack(), mSupport.activity(), null);

		mSupport.await("onPurchaseError coins_100 InvalidItemSKU");
		JSONObject failure = waitForCalls("InAppPurchase.recordFailure").get(0).getJSONObject("purchase");
		assertEquals("coins_100", failure.getString("processor_sku"));
		assertEquals("INVALID_SKU", failure.getString("error_reason"));
	}

	@Test
	public void restoreProcessesOwnedReceiptsAndSavesTheOffset() throws Exception {
		PurchasingManager.addOwnedReceipt("coins_100", "owned-token");
		mSupport.manager.restoreNonConsumablePurchases();

		mSupport.await("onRestoreNonConsumablePurchasesInitiated");
		waitForCalls(StoreFrontTestSupport.HANDLE);
		assertEquals("owned-token", mSupport.lastHandled().getString("receipt_signature"));
		File config = new File(RuntimeEnvironment.getApplication().getCacheDir(), "amazon_config.json");
		assertEquals("1", new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)).getString("offset"));
	}

	private List<JSONObject> waitForCalls(final String method) throws Exception {
		mSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !mSupport.server.getReceivedCalls(method).isEmpty();
			}
		});
		return mSupport.server.getReceivedCalls(method);
	}
}
