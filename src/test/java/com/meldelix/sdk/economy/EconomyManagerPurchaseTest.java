/*
 * Drives real-money purchases end to end through GameHarness. The manager starts a buy flow, the
 * harness signs the store's purchase data and hands back the activity result, and the tests then
 * check the server stub's calls, balances and purchase records against the callbacks GameListener
 * recorded. Each test starts the player and shortens the transaction sender delay, and relies on
 * GameListener.await taking callbacks in the order they arrived. The history test also reads local
 * histories through a one-slot queue that the listener callback fills.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;
import com.meldelix.sdk.economy.listener.RealMoneyPurchaseHistoryListener;
import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Real-money purchases through Google Play and the transaction histories, run as a game runs
 * them: the billing stand-in ends the buy flow paid only when the test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyManagerPurchaseTest {
	private static final String ZID = "test-buyer";

	private GameHarness game;
	private EconomyManager manager;

	@Before
	public void setUp() throws Exception {
		game = new GameHarness();
		manager = game.manager;
	}

	@After
	public void tearDown() {
		game.close();
	}

	@Test
	public void paidPurchaseIsScreenedHandledAndFinishedById() throws Exception {
		start();
		// With false, handlePurchase does not finish the purchase, so the test calls
		// finishPurchase itself below; the history test leaves it true, and there
		// onPurchaseFinished arrives without that call.
		game.listener.handlePurchaseResult = false;
		JSONObject data = game.buyPaid(coinPack());
		// Exactly one screen call reached the server before the purchase was handed to the game.
		assertEquals(1, game.server.getReceivedCalls("InAppPurchase.screen").size());
		Object[] handled = game.listener.await("handlePurchase");
		RealMoneyPurchase purchase = (RealMoneyPurchase) handled[1];
		// The manager's transaction identifier travels through Google Play as the developer
		// payload, so the two match.
		assertEquals(data.getString("developerPayload"), purchase.getTransactionIdentifier());
		// Index 2 is the economy digest passed to handlePurchase.
		assertNotNull(handled[2]);
		// The grant is already applied on the server before finishPurchase runs.
		assertEquals(200, game.server.getBalance(ZID, "coins"));

		// Finishing by identifier consumes the purchase token at the billing stub and marks the
		// server's purchase record finished, as the next three asserts check.
		manager.finishPurchase(purchase.getTransactionIdentifier());
		assertEquals(purchase.getTransactionIdentifier(), ((RealMoneyPurchase) game.listener.await("onPurchaseFinished")[1]).getTransactionIdentifier());
		assertTrue(InAppBillingService.isConsumed(data.getString("purchaseToken")));
		assertTrue(game.server.getPurchases(ZID).get(0).getBoolean("finished"));
	}

	@Test
	public void screenRejectEndsInPurchaseRejected() throws Exception {
		start();
		game.server.setMethodResult("InAppPurchase.screen", new JSONObject().put("reject", true));
		manager.purchase(coinPack(), GameHarness.activity(), null);
		Object[] error = game.listener.await("onPurchaseError");
		// The first argument is the store sku, which differs from the catalog code coin_pack.
		assertEquals("coins_100", error[1]);
		assertEquals(EconomyErrorCode.PurchaseRejected, error[2]);
	}

	@Test
	public void withDuplicateHandleTheFirstFinishOnlyRecordsTheId() throws Exception {
		// Set before startup, so the game config the manager loads carries it.
		game.server.setGameConfigValue("duplicate_handle_iap", true);
		start();
		game.listener.handlePurchaseResult = false;
		game.buyPaid(coinPack());
		RealMoneyPurchase purchase = (RealMoneyPurchase) game.listener.await("handlePurchase")[1];
		// With duplicate_handle_iap set, the first finishPurchase only records the identifier as
		// PROCESSED locally and sends no InAppPurchase.finish call.
		manager.finishPurchase(purchase);
		assertEquals(TransactionRecord.Status.PROCESSED, LocalStorage.getInstance().getTransactionRecord(purchase.getTransactionIdentifier()).getStatus());
		assertTrue(game.server.getReceivedCalls("InAppPurchase.finish").isEmpty());
		// The second finish of the same purchase is the one that reaches the server and raises
		// onPurchaseFinished.
		manager.finishPurchase(purchase);
		game.listener.await("onPurchaseFinished");
		assertFalse(game.server.getReceivedCalls("InAppPurchase.finish").isEmpty());
	}

	@Test
	public void restoreHandsOwnedPurchasesToTheGame() throws Exception {
		start();
		// Bought while the server was busy: its record stays PENDING and the store still owns it.
		manager.setTransactionSenderDelay(60000);
		// Every InAppPurchase.handle call is answered 503 until clearMethodAnswers removes that
		// answer.
		game.server.setMethodError("InAppPurchase.handle", 503, "Busy", null);
		String id = game.buyPaid(coinPack()).getString("developerPayload");
		// Waits until the failed handle attempt has happened, so the purchase is known to be
		// unhandled.
		GameHarness.waitUntil(() -> !game.server.getReceivedCalls("InAppPurchase.handle").isEmpty());
		game.server.clearMethodAnswers();
		manager.restoreNonConsumablePurchases();
		game.listener.await("onRestoreNonConsumablePurchasesInitiated");
		// The delay is shortened only after the restore has begun, so the restored purchase is
		// then handled and finished.
		manager.setTransactionSenderDelay(100);
		assertEquals(id, ((RealMoneyPurchase) game.listener.await("onPurchaseFinished")[1]).getTransactionIdentifier());
		assertEquals(200, game.server.getBalance(ZID, "coins"));
		// A request code other than the manager's own is not claimed, so handleActivityResult
		// returns false.
		assertFalse(manager.handleActivityResult(manager.getActivityRequestCode() + 1, Activity.RESULT_OK, null));
	}

	@Test
	public void historiesListVirtualRealAndServerRecords() throws Exception {
		start();
		// One virtual and one real transaction, so each local history should hold exactly one
		// record.
		String virtualId = manager.purchaseVirtual(item("sword_item"), "coins", 1);
		String realId = game.buyPaid(coinPack()).getString("developerPayload");
		game.listener.await("onPurchaseFinished");

		List<TransactionRecord> virtual = localHistory(false);
		assertEquals(1, virtual.size());
		assertEquals(virtualId, virtual.get(0).getTransactionIdentifier());
		List<TransactionRecord> real = localHistory(true);
		assertEquals(1, real.size());
		assertEquals(realId, real.get(0).getTransactionIdentifier());

		// One slot is enough because the listener answers once; if onError answers instead, the
		// error code fails the list cast below.
		final BlockingQueue<Object> fetched = new ArrayBlockingQueue<Object>(1);
		manager.fetchRealMoneyPurchaseHistory(new RealMoneyPurchaseHistoryListener() {
			@Override
			public void onSuccess(List<RealMoneyPurchase> purchases) {
				fetched.add(purchases);
			}

			@Override
			public void onError(EconomyErrorCode errorCode, String errorMessage) {
				fetched.add(errorCode);
			}
		});
		// poll returns null after five seconds with no answer, which fails the size check.
		List<?> purchases = (List<?>) fetched.poll(5, TimeUnit.SECONDS);
		assertEquals(1, purchases.size());
		assertEquals(realId, ((RealMoneyPurchase) purchases.get(0)).getTransactionIdentifier());
		// The server's purchase history carries the catalog item code, not the store sku.
		assertEquals("coin_pack", ((RealMoneyPurchase) purchases.get(0)).getItemCode());
	}

	private void start() throws Exception {
		assertTrue(game.startup(ZID).succeeded());
		manager.setTransactionSenderDelay(100);
	}

	private Item coinPack() {
		return item("coin_pack");
	}

	private Item item(String code) {
		return manager.getCatalog().getItemByCode(code);
	}

	/**
	 * Returns the local real-money history when real is true, else the virtual one, or null if no
	 * callback arrives within five seconds.
	 */
	private List<TransactionRecord> localHistory(boolean real) throws InterruptedException {
		final BlockingQueue<Object> answer = new ArrayBlockingQueue<Object>(1);
		TransactionHistoryListener listener = new TransactionHistoryListener() {
			@Override
			public void onSuccess(List<TransactionRecord> transactions) {
				answer.add(transactions);
			}

			@Override
			public void onError(EconomyErrorCode errorCode, String errorMessage) {
				answer.add(errorCode);
			}
		};
		if (real) {
			manager.getLocalRealTransactionHistory(listener);
		} else {
			manager.getLocalVirtualTransactionHistory(listener);
		}
		@SuppressWarnings("unchecked")
		List<TransactionRecord> records = (List<TransactionRecord>) answer.poll(5, TimeUnit.SECONDS);
		return records;
	}
}
