/*
 * Checks the Google Play store front against the billing service and the economy server stub. It
 * covers a server refusal, a tampered signature, an unpaid or cancelled buy flow, and store prices
 * reaching the catalog. Each test calls start with a data file, which builds the GameHarness and
 * starts a test player. The test then drives the buy flow through the harness and reads results
 * from the listener, the stub and LocalStorage. tearDown closes the harness.
 */
package com.meldelix.sdk.economy.stores.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.GameHarness;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.stubs.server.EconomyServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreFrontTest {
	private GameHarness game;

	@After
	public void tearDown() {
		game.close();
	}

	@Test
	public void purchaseTheServerRefusesFails() throws Exception {
		Item coinPack = start(EconomyServerStub.DEFAULT_DATA_FILE);
		// A 422 from the handle call must be reported as ServerRejectedRequest and mark the stored
		// record FAILED.
		game.server.setMethodError("InAppPurchase.handle", 422, "Refused", null);
		// The developerPayload of the paid purchase is used below as the transaction record id.
		String id = game.buyPaid(coinPack).getString("developerPayload");

		assertEquals(EconomyErrorCode.ServerRejectedRequest, game.listener.await("onPurchaseError")[2]);
		assertEquals(TransactionRecord.Status.FAILED, LocalStorage.getInstance().getTransactionRecord(id).getStatus());
	}

	@Test
	public void tamperedSignatureIsRefusedAndNothingGranted() throws Exception {
		Item coinPack = start(EconomyServerStub.DEFAULT_DATA_FILE);
		String data = game.buy(coinPack);
		// The paid result given to the billing service is built from data whose SKU was changed
		// from coins_100 to coins_999. It must be rejected before any server call and leave no
		// transaction record.
		InAppBillingService.setPaid(GameHarness.sign(data.replace("coins_100", "coins_999")));
		// Must return true for the result to count as delivered to the store front.
		assertTrue(game.returnBuyResult());

		assertEquals(EconomyErrorCode.PurchaseRejected, game.listener.await("onPurchaseError")[2]);
		assertEquals(0, game.server.getReceivedCalls("InAppPurchase.handle").size());
		assertTrue(LocalStorage.getInstance().getAllTransactionRecords().isEmpty());
	}

	@Test
	public void unpaidPurchaseEndsInErrorWithNoRecord() throws Exception {
		Item coinPack = start(EconomyServerStub.DEFAULT_DATA_FILE);
		// setPaid is not called before the result is returned; the outcome must be UnknownError
		// with no record stored.
		game.buy(coinPack);
		assertTrue(game.returnBuyResult());

		assertEquals(EconomyErrorCode.UnknownError, game.listener.await("onPurchaseError")[2]);
		assertTrue(LocalStorage.getInstance().getAllTransactionRecords().isEmpty());
	}

	@Test
	public void cancelledBuyFlowIsCancelled() throws Exception {
		Item coinPack = start(EconomyServerStub.DEFAULT_DATA_FILE);
		game.buy(coinPack);
		// RESULT_CANCELED with the manager's own request code must be claimed by
		// handleActivityResult and reported as a cancel.
		assertTrue(game.manager.handleActivityResult(game.manager.getActivityRequestCode(), Activity.RESULT_CANCELED, null));
		assertEquals("coins_100", game.listener.await("onPurchaseCancel")[1]);
	}

	@Test
	public void storePricesReachTheItemAndItsOriginalPrice() throws Exception {
		// Copies the default data and gives coin_pack an original_processor_sku of coins_100_was,
		// so the catalog has a second SKU whose store price can be set.
		JSONObject serverData = new JSONObject(new String(Files.readAllBytes(Paths.get(EconomyServerStub.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8));
		JSONArray items = serverData.getJSONObject("catalog").getJSONArray("original_items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("item_code").equals("coin_pack")) {
				items.getJSONObject(i).put("original_processor_sku", "coins_100_was");
			}
		}
		// Written to a temporary file because the harness takes the data as a path; deleteOnExit
		// removes it when the JVM ends.
		File dataFile = File.createTempFile("economy-data", ".json");
		dataFile.deleteOnExit();
		Files.write(dataFile.toPath(), serverData.toString().getBytes(StandardCharsets.UTF_8));
		// Store prices for both SKUs: $0.99 for the current one and $1.99 for the original.
		InAppBillingService.setPrice("coins_100", "$0.99");
		InAppBillingService.setPrice("coins_100_was", "$1.99");

		start(dataFile.getPath());
		// A catalog refresh after startup reads the store prices again.
		GameHarness.waitUntil(() -> game.manager.getCatalog().getItemByCode("coin_pack").getOriginalLocalizedPrice().getDisplayPrice() != null);
		// Fetched again after the wait rather than reused from before it.
		Item coinPack = game.manager.getCatalog().getItemByCode("coin_pack");
		assertEquals("$0.99", coinPack.getLocalizedPrice().getDisplayPrice());
		assertEquals("$1.99", coinPack.getOriginalLocalizedPrice().getDisplayPrice());
	}

	/** Starts a player up with Google Play as the store, and returns the coin pack. */
	private Item start(String dataFile) throws Exception {
		game = new GameHarness(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, dataFile);
		assertTrue(game.startup("test-player").succeeded());
		return game.manager.getCatalog().getItemByCode("coin_pack");
	}
}
