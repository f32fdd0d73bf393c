/*
 * Tests EconomyTransactionManager, which holds and sends the transactions the manager creates, by
 * pausing, resuming and forcing its sends, and by changing a committed record before it goes out.
 * Each test starts the player through the full startup overload with a last synced checkpoint of
 * -1. Each then checks the server stub's received calls and balances. The player message test
 * edits the server data before startup, so the manager's handling of signed messages can be seen.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.stubs.server.EconomyServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EconomyTransactionManagerTest {
	private static final String ZID = "test-player";
	private static final String CREATE = "VirtualGoods.createTransaction";

	private GameHarness mGame;
	private EconomyServerStub mServer;
	private EconomyManager mManager;
	private final EconomyTransactionManager mTransactions = EconomyTransactionManager.getInstance();

	@Before
	public void setUp() throws Exception {
		mGame = new GameHarness();
		mServer = mGame.server;
		mManager = mGame.manager;
	}

	@After
	public void tearDown() {
		mGame.close();
	}

	@Test
	public void batchingSendsSevenTransactionsInTwoCalls() throws Exception {
		// Set before startup: batching on, with at most 5 transactions per call.
		mServer.setGameConfigValue("batch_virtual_transactions", true);
		mServer.setGameConfigValue("virtual_transactions_max_batch_size", 5);
		startup(-1);
		// Paused so that all seven purchases queue before any of them is sent.
		mTransactions.pauseSendingTransactions();
		for (int i = 0; i < 7; i++) {
			mManager.purchaseVirtual(item("sword_item"), "coins", 1);
		}
		mTransactions.unpauseSendingTransactions();
		// Forces the send now that all seven are queued.
		mTransactions.sendTransactionsToServer();
		for (int i = 0; i < 7; i++) {
			mGame.listener.await("onTransactionFinished");
		}
		// Seven transactions at most five per call go as 5 + 2, two calls.
		assertEquals(2, mServer.getReceivedCalls(CREATE).size());
		// Seven swords at 10 coins each: 100 - 70 = 30.
		assertEquals(30, mServer.getBalance(ZID, "coins"));
	}

	@Test
	public void transactionWithAWrongDigestIsRejectedAndFails() throws Exception {
		startup(-1);
		EconomyTransaction transaction = mManager.beginTransaction("quest");
		transaction.grantVirtualCurrency("gems", 1);
		transaction.commitTransaction();
		TransactionRecord record = transaction.getTransactionRecord();
		// The digest is changed after the commit but before sending, so the server sees a
		// mismatch.
		record.setEconomyDigest("0000");
		mTransactions.sendTransactionsToServer();
		assertEquals(EconomyErrorCode.ServerRejectedRequest, mGame.listener.await("onTransactionFailed")[2]);
		assertEquals(TransactionRecord.Status.FAILED, record.getStatus());
		// The grant of 1 gem was not applied, so the server keeps the starting 5.
		assertEquals(5, mServer.getBalance(ZID, "gems"));
		// The failed transaction is no longer queued.
		assertFalse(mTransactions.hasTransactions());
	}

	@Test
	public void playerMessageIsStoredOnlyWithTheStandInSignature() throws Exception {
		// The welcome_grant message keeps its signature but gets changed currency adjustments;
		// original is a copy of the unchanged message without the signature field.
		JSONObject changed = mServer.getPlayerMessages(ZID).getJSONObject("welcome_grant");
		JSONObject original = new JSONObject(changed.toString());
		original.remove("transaction_verification_signature");
		changed.put("currency_adjustments", new JSONArray("[0, 50]"));
		mServer.addPlayerMessage(ZID, "welcome_grant", changed);
		startup(-1);
		// A message whose signature no longer matches its content is not stored.
		assertNull(mManager.getPlayerMessage("welcome_grant"));

		// The unchanged message, added without a signature field, is accepted after
		// fetchPlayerDetails.
		mServer.addPlayerMessage(ZID, "welcome_grant", original);
		GameHarness.Outcome fetched = new GameHarness.Outcome();
		mManager.fetchPlayerDetails(fetched);
		assertTrue(fetched.await().succeeded());
		assertNotNull(mManager.getPlayerMessage("welcome_grant"));
	}

	private Item item(String code) {
		return mManager.getCatalog().getItemByCode(code);
	}

	private void startup(int lastSyncedCheckpoint) throws InterruptedException {
		GameHarness.Outcome outcome = new GameHarness.Outcome();
		mManager.startup(Economy.Snid.MELDELIX, "test-user", "token", ZID, null, 0, 0, lastSyncedCheckpoint, outcome);
		// The error message is the failure text; a non-null error code fails the test.
		assertNull(outcome.await().errorMessage, outcome.errorCode);
	}
}
