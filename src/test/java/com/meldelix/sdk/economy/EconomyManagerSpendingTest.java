/*
 * Exercises virtual currency and inventory changes made through EconomyManager. Local balances
 * change as soon as a call returns, while the server stub's balances change only after the
 * transaction sender delivers and onTransactionFinished arrives. Single-device tests use
 * GameHarness.startup. The expert and checkpoint tests start with checkpoint 0, where transactions
 * are incurred locally and held until they are committed. The figures in the asserts follow from
 * the data: the player starts with 100 coins and 5 gems, and sword_item costs 10 coins.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The virtual spending jobs of EconomyManager, run as a game runs them against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyManagerSpendingTest {
	private static final String ZID = "test-player";
	/**
	 * The server method the transaction sender calls; its received payload shows what was sent.
	 */
	private static final String CREATE = "VirtualGoods.createTransaction";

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
	public void itemShortcutsChangeBalancesAtOnceAndOnTheServer() throws Exception {
		start();
		// 100 coins cover one sword at 10.
		assertTrue(manager.checkBalance(item("sword_item"), 1));
		String id = manager.purchaseVirtual(item("sword_item"), "coins", 1);
		// Local balances change at once, 100 - 10 = 90, before the server has the transaction.
		assertEquals(90, manager.getVirtualBalance("coins"));
		assertEquals(1, manager.getQuantityInInventory("sword"));
		assertEquals(id, finished().getTransactionIdentifier());
		// The server shows 90 only after onTransactionFinished.
		assertEquals(90, game.server.getBalance(ZID, "coins"));

		// The video reward adds 5 coins, 90 + 5 = 95, plus a boost whose expiry lies in the
		// future.
		String reward = manager.rewardVirtual(item("com.meldelix.economy.incentives.video"), 1);
		assertEquals(95, manager.getVirtualBalance("coins"));
		assertEquals(1, manager.getQuantityInInventory("boost"));
		assertTrue(manager.getInventoryExpiry("boost").after(new java.util.Date()));
		assertEquals(reward, finished().getTransactionIdentifier());
		manager.spendVirtual(item("sword_item"), 2);
		finished();
		manager.exchangeVirtual(item("shield_item"), 1);
		finished();
		// Two swords spent at 10 each take coins from 95 to 75; the shield exchange takes gems
		// from 5 to 3 and leaves coins alone.
		assertEquals(75, manager.getVirtualBalance("coins"));
		assertEquals(3, manager.getVirtualBalance("gems"));
		// One sword bought plus two spent for gives 1 + 2 = 3.
		assertEquals(3, manager.getQuantityInInventory("sword"));
		assertEquals(1, manager.getQuantityInInventory("shield"));
		assertEquals(75, game.server.getBalance(ZID, "coins"));
		assertEquals(3, game.server.getGoodQuantity(ZID, "sword"));

		// Eight swords would cost 80, more than the 75 coins held.
		assertFalse(manager.checkBalance(item("sword_item"), 8));
		manager.spendVirtual(item("sword_item"), 8);
		// The overdrawn spend fails through onTransactionFailed with InsufficientCurrency, and
		// local coins stay at 75.
		assertEquals(EconomyErrorCode.InsufficientCurrency, game.listener.await("onTransactionFailed")[2]);
		assertEquals(75, manager.getVirtualBalance("coins"));
	}

	@Test
	public void giftGoesToTheServerWithItsReceiverAndCostsThePrice() throws Exception {
		start();
		// The price comes off the buyer's coins locally at once, 100 - 10 = 90.
		manager.purchaseVirtualGift(item("sword_item"), "coins", 1, Economy.Snid.ANONYMOUS, "test-friend");
		assertEquals(90, manager.getVirtualBalance("coins"));
		finished();
		// The first transaction of the first createTransaction call carries the receiver's id.
		JSONObject sent = game.server.getReceivedCalls(CREATE).get(0).getJSONArray("transactions").getJSONObject(0);
		assertEquals("test-friend", sent.getString("receiver_zid"));
		assertEquals(90, game.server.getBalance(ZID, "coins"));
		// The sword lands in the friend's inventory, not the buyer's.
		assertEquals(1, game.server.getGoodQuantity("test-friend", "sword"));
		// The server stores a player_gift message for the friend, keyed by the gift's transaction
		// identifier.
		assertEquals("player_gift", game.server.getPlayerMessages("test-friend").getJSONObject(sent.getString("transaction_identifier")).getString("type"));
	}

	@Test
	public void onlyAnItemOfOwnedDurableGoodsIsNotOffered() throws Exception {
		start();
		assertTrue(manager.shouldOfferForPurchase(item("shield_item")));
		manager.purchaseVirtual(item("shield_item"), "gems", 1);
		manager.purchaseVirtual(item("sword_item"), "coins", 1);
		// Once one of each is bought, shield_item is no longer offered, while sword_item, also
		// owned, and the real-money coin_pack still are.
		assertFalse(manager.shouldOfferForPurchase(item("shield_item")));
		assertTrue(manager.shouldOfferForPurchase(item("sword_item")));
		assertTrue(manager.shouldOfferForPurchase(item("coin_pack")));
	}

	@Test
	public void expertTransactionsAreCheckedIncurredAndCommitted() throws Exception {
		// Checkpoint 0: transactions are incurred locally and wait for a commit instead of going
		// to the server.
		assertTrue(startup(0).succeeded());
		String id = manager.beginVirtualTransaction("quest");
		manager.reduceVirtualCurrency(id, "gems", 6);
		// Gems 5 - 6 = -1, so the transaction cannot be afforded yet.
		assertFalse(manager.checkBalance(id));
		manager.grantVirtualCurrency(id, "gems", 2);
		manager.grantGood(id, "sword", 2);
		manager.removeGood(id, "sword", 1);
		// After the grant there is 5 - 6 + 2 = 1 gem, and the grant of 2 swords covers the removal
		// of 1.
		assertTrue(manager.checkBalance(id));
		manager.incurTransaction(id);
		EconomyTransaction other = manager.beginTransaction("bonus");
		manager.grantGoodForDuration(other.getTransactionIdentifier(), "shield", 3600000);
		manager.incurTransaction(other.getTransactionIdentifier());
		assertEquals(1, manager.getVirtualBalance("gems"));
		assertEquals(1, manager.getQuantityInInventory("shield"));
		// Gives the sender time to run; nothing may reach createTransaction while the transactions
		// are only incurred.
		Thread.sleep(200);
		assertTrue(game.server.getReceivedCalls(CREATE).isEmpty());
		// The commit sends both incurred transactions, hence two onTransactionFinished callbacks.
		manager.commitIncurredTransactions();
		finished();
		finished();
		assertEquals(1, game.server.getBalance(ZID, "gems"));
		assertEquals(1, game.server.getGoodQuantity(ZID, "sword"));
		// Expiries are compared in whole seconds and may differ by up to 5 seconds between local
		// and server.
		assertEquals(manager.getInventoryExpiry("shield").getTime() / 1000, game.server.getGoodExpiry(ZID, "shield").getTime() / 1000, 5);

		// An empty transaction is discarded on commit.
		final String empty = manager.beginVirtualTransaction("nothing");
		manager.commitTransaction(empty);
		assertNull(LocalStorage.getInstance().getTransactionRecord(empty));
		// Once the transaction is discarded its identifier is unknown, so changing it throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> manager.grantGood(empty, "sword", 1));
	}

	@Test
	public void transferMovesGoodsAndCurrencyAndCannotReduce() throws Exception {
		// Set on the server before startup, so the player starts with 2 swords.
		game.server.setGoodQuantity(ZID, "sword", 2);
		start();
		final String id = manager.beginTransferVirtualTransaction("gift", Economy.Snid.ANONYMOUS, "test-friend");
		// A transfer transaction only moves things to the receiver; reducing or removing throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> manager.reduceVirtualCurrency(id, "coins", 1));
		assertThrows(IllegalArgumentException.class, () -> manager.removeGood(id, "sword", 1));
		manager.transferGood(id, "sword", 1);
		manager.transferVirtualCurrency(id, "gems", 2);
		manager.commitTransaction(id);
		assertEquals(1, manager.getQuantityInInventory("sword"));
		// Local figures after the transfer: swords 2 - 1 = 1, gems 5 - 2 = 3.
		assertEquals(3, manager.getVirtualBalance("gems"));
		finished();
		assertEquals(1, game.server.getGoodQuantity(ZID, "sword"));
		assertEquals(3, game.server.getBalance(ZID, "gems"));
		assertEquals(1, game.server.getGoodQuantity("test-friend", "sword"));
		// 7 means the friend held 5 gems before the 2 arrived.
		assertEquals(7, game.server.getBalance("test-friend", "gems"));

		String tooMuch = manager.beginTransferVirtualTransaction("gift", Economy.Snid.ANONYMOUS, "test-friend");
		// This is far beyond the 100 coins held, so the transfer fails with InsufficientCurrency.
		manager.transferVirtualCurrency(tooMuch, "coins", 100000);
		manager.commitTransaction(tooMuch);
		assertEquals(EconomyErrorCode.InsufficientCurrency, game.listener.await("onTransactionFailed")[2]);
		// After the failure, the local and server balances are both at the starting 100.
		assertEquals(100, manager.getVirtualBalance("coins"));
		assertEquals(100, game.server.getBalance(ZID, "coins"));
	}

	@Test
	public void setBalancesAndInventorySetsAbsoluteValuesInOneTransaction() throws Exception {
		start();
		manager.purchaseVirtual(item("sword_item"), "coins", 1);
		finished();
		Map<String, Long> balances = new HashMap<String, Long>();
		balances.put("coins", 500L);
		// Absolute values: coins 500, sword 3, and shield granted for a duration; gems are absent
		// from the map and end at 0 rather than 5.
		manager.setBalancesAndInventory(balances, Collections.singletonMap("sword", 3), Collections.singletonMap("shield", 3600000), false);
		assertEquals(500, manager.getVirtualBalance("coins"));
		assertEquals(0, manager.getVirtualBalance("gems"));
		assertEquals(3, manager.getQuantityInInventory("sword"));
		assertTrue(manager.getInventoryExpiry("shield").after(new java.util.Date()));
		// All the changes go out as one transaction whose reason is __sync.
		assertEquals("__sync", finished().getReason());
		assertEquals(500, game.server.getBalance(ZID, "coins"));
		assertEquals(0, game.server.getBalance(ZID, "gems"));
		assertEquals(3, game.server.getGoodQuantity(ZID, "sword"));
	}

	@Test
	public void checkpointModeIncursThenDiscardsOrRetagsAndCommits() throws Exception {
		assertTrue(startup(0).succeeded());
		String id = manager.purchaseVirtual(item("sword_item"), "coins", 1);
		// In checkpoint mode the purchase's record stays INCURRED instead of being sent.
		assertEquals(TransactionRecord.Status.INCURRED, stored(id).getStatus());
		GameHarness.Outcome discarded = new GameHarness.Outcome();
		// Discarding local transactions back to checkpoint 0 undoes the purchase, so coins return
		// to 100 and the record is deleted.
		manager.discardLocalTransactions(0, discarded);
		assertTrue(discarded.await().succeeded());
		assertEquals(100, manager.getVirtualBalance("coins"));
		assertNull(LocalStorage.getInstance().getTransactionRecord(id));

		id = manager.purchaseVirtual(item("sword_item"), "coins", 1);
		GameHarness.Outcome reverted = new GameHarness.Outcome();
		// The server drops its transactions and the incurred purchase is committed; the server
		// applies it on track 2, and coins fall to 90.
		manager.discardServerTransactionsAndCommitIncurred(reverted);
		assertTrue(reverted.await().succeeded());
		assertEquals(id, finished().getTransactionIdentifier());
		List<JSONObject> applied = game.server.getTransactions(ZID);
		assertEquals(2, applied.get(applied.size() - 1).getInt("track"));
		assertEquals(90, game.server.getBalance(ZID, "coins"));

		// Another device reverts first and moves the stand-in to a new track.
		final CountDownLatch otherDevice = new CountDownLatch(1);
		// Called through RemoteService directly with track 2 and checkpoint 0, without going
		// through the manager.
		RemoteService.getInstance().revertTransactions(new JSONObject().put("track", 2).put("checkpoint", 0), new RemoteRequestListener() {
			@Override
			public void onSuccess(JSONObject result) {
				otherDevice.countDown();
			}

			@Override
			public void onError(int errorCode, String errorMessage, JSONObject data) {
			}
		});
		assertTrue(otherDevice.await(5, TimeUnit.SECONDS));
		GameHarness.Outcome refused = new GameHarness.Outcome();
		manager.discardServerTransactionsAndCommitIncurred(refused);
		// The refused revert reports InvalidRevertCheckpointError, drops the incurred record and
		// leaves the manager not started.
		assertEquals(EconomyErrorCode.InvalidRevertCheckpointError, refused.await().errorCode);
		assertNull(LocalStorage.getInstance().getTransactionRecord(id));
		assertFalse(manager.hasStarted());
	}

	private void start() throws Exception {
		assertTrue(game.startup(ZID).succeeded());
		manager.setTransactionSenderDelay(50);
	}

	/** Starts up in checkpoint mode. */
	private GameHarness.Outcome startup(int checkpoint) throws InterruptedException {
		// Unlike GameHarness.startup, this passes the checkpoint argument, does not idle the main
		// looper and does not assert success; the sender delay is shortened afterwards.
		GameHarness.Outcome outcome = new GameHarness.Outcome();
		manager.startup(Economy.Snid.ANONYMOUS, "user-" + ZID, "token-" + ZID, ZID, null, 0, 0, checkpoint, outcome);
		outcome.await();
		manager.setTransactionSenderDelay(50);
		return outcome;
	}

	private Item item(String code) {
		return manager.getCatalog().getItemByCode(code);
	}

	private TransactionRecord finished() throws InterruptedException {
		// Takes the next onTransactionFinished not yet taken, so two calls wait for two
		// transactions.
		return (TransactionRecord) game.listener.await("onTransactionFinished")[1];
	}

	/** The record is written on a background thread. */
	private TransactionRecord stored(String id) throws InterruptedException {
		// Polls up to 200 times at 10 ms each, about two seconds, and returns null if the record
		// never appears.
		for (int i = 0; i < 200 && LocalStorage.getInstance().getTransactionRecord(id) == null; i++) {
			Thread.sleep(10);
		}
		return LocalStorage.getInstance().getTransactionRecord(id);
	}
}
