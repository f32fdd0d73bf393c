/*
 * Drives purchases and restores through the Amazon store front with a GameHarness on the default
 * server data. Each test sets PurchasingManager's next answer or owned receipts, then checks what
 * reaches the economy server. setUp must start a test player. tearDown closes the harness and
 * resets PurchasingManager so queued answers and receipts don't carry into the next test.
 */
package com.meldelix.sdk.economy.stores.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.GameHarness;
import com.meldelix.stubs.server.EconomyServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreFrontTest {
	/**
	 * The server method whose calls carry the purchase when a store result goes on for handling.
	 */
	private static final String HANDLE = "InAppPurchase.handle";

	private GameHarness game;

	@Before
	public void setUp() throws Exception {
		game = new GameHarness(EconomyManager.InstallationSource.AMAZON_APP_STORE, EconomyServerStub.DEFAULT_DATA_FILE);
		assertTrue(game.startup("test-player").succeeded());
	}

	@After
	public void tearDown() {
		game.close();
		PurchasingManager.reset();
	}

	@Test
	public void paidPurchaseReachesCreatePurchase() throws Exception {
		// With a SUCCESSFUL answer the purchase must go on to the server's handle call, carrying
		// the item code and its store SKU.
		PurchasingManager.answerNextPurchase(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
		game.manager.purchase(game.manager.getCatalog().getItemByCode("coin_pack"), GameHarness.activity(), null);

		JSONObject purchase = lastCall(HANDLE);
		assertEquals("coins_100", purchase.getString("processor_sku"));
		assertEquals("coin_pack", purchase.getString("item_code"));
	}

	@Test
	public void invalidSkuRecordsAFailedPurchaseAndReportsTheError() throws Exception {
		PurchasingManager.answerNextPurchase(PurchaseResponse.PurchaseRequestStatus.INVALID_SKU);
		game.manager.purchase(game.manager.getCatalog().getItemByCode("coin_pack"), GameHarness.activity(), null);

		// Index 2 of the recorded onPurchaseError arguments holds the error code.
		assertEquals(EconomyErrorCode.InvalidItemSKU, game.listener.await("onPurchaseError")[2]);
		JSONObject failure = lastCall("InAppPurchase.recordFailure");
		assertEquals("coins_100", failure.getString("processor_sku"));
		// The store's status name is sent as the failure reason.
		assertEquals("INVALID_SKU", failure.getString("error_reason"));
	}

	@Test
	public void restoreProcessesOwnedReceiptsAndSavesTheOffset() throws Exception {
		// With one owned receipt, the offset saved at the end is expected to be "1", the number of
		// receipts handed out.
		PurchasingManager.addOwnedReceipt("coins_100", "owned-token");
		game.manager.restoreNonConsumablePurchases();

		game.listener.await("onRestoreNonConsumablePurchasesInitiated");
		// The owned receipt's token reaches the server as receipt_signature.
		assertEquals("owned-token", lastCall(HANDLE).getString("receipt_signature"));
		// The saved offset is read back from amazon_config.json in the app cache directory.
		File config = new File(RuntimeEnvironment.getApplication().getCacheDir(), "amazon_config.json");
		assertEquals("1", new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)).getString("offset"));
	}

	/** Waits for the server to be called, and returns the purchase of its last call. */
	private JSONObject lastCall(String method) throws Exception {
		// Blocks until the stub has logged at least one call to the method. Any earlier call in
		// the same test would also satisfy it.
		GameHarness.waitUntil(() -> !game.server.getReceivedCalls(method).isEmpty());
		List<JSONObject> calls = game.server.getReceivedCalls(method);
		return calls.get(calls.size() - 1).getJSONObject("purchase");
	}
}
