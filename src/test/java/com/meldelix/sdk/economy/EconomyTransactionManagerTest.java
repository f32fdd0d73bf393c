package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.stubs.server.EconomyServerStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EconomyTransactionManagerTest {
	private static final String ZID = "test-player";
	private static final String CREATE = "VirtualGoods.createTransaction";

	private EconomyServerStub mServer;
	private EconomyManager mManager;
	private final EconomyTransactionManager mTransactions = EconomyTransactionManager.getInstance();
	private final List<TransactionRecord> mFinished = Collections.synchronizedList(new ArrayList<TransactionRecord>());
	private volatile CountDownLatch mFinishedLatch = new CountDownLatch(1);
	private final CountDownLatch mFailedLatch = new CountDownLatch(1);
	private volatile EconomyErrorCode mFailedCode;

	@Before
	public void setUp() throws Exception {
		mServer = EconomyServerStub.start(0, "secret");
		mManager = EconomyManager.getSharedManager();
	}

	@After
	public void tearDown() {
		mManager.tearDown();
		mManager.onDestroy();
		mServer.stop();
	}

	@Test
	public void purchaseSpendsCoinsGrantsTheGoodAndIsSent() throws Exception {
		startup(-1);
		String id = mManager.purchaseVirtual(item("sword_item"), "coins", 1);
		assertEquals(90, mManager.getVirtualBalance("coins"));
		assertEquals(1, mManager.getQuantityInInventory("sword"));
		assertEquals(TransactionRecord.Status.PENDING, storedRecord(id).getStatus());

		mTransactions.sendTransactionsToServer();
		assertTrue(mFinishedLatch.await(5, TimeUnit.SECONDS));
		assertEquals(id, mFinished.get(0).getTransactionIdentifier());
		assertEquals(90, mServer.getBalance(ZID, "coins"));
	}

	@Test
	public void purchaseWithTooFewCoinsFailsAndChangesNothing() throws Exception {
		mServer.setBalance(ZID, "coins", 5);
		startup(-1);
		mManager.purchaseVirtual(item("sword_item"), "coins", 1);
		assertTrue(mFailedLatch.await(5, TimeUnit.SECONDS));
		assertEquals(EconomyErrorCode.InsufficientCurrency, mFailedCode);
		assertEquals(5, mManager.getVirtualBalance("coins"));
		assertEquals(0, mManager.getQuantityInInventory("sword"));
		assertFalse(mTransactions.hasTransactions());
	}

	@Test
	public void expertTransactionAppliesOnCommitAndAnEmptyOneIsDiscarded() throws Exception {
		startup(-1);
		long gems = mManager.getVirtualBalance("gems");
		long begun = System.currentTimeMillis();
		String id = mManager.beginVirtualTransaction("quest");
		mManager.grantVirtualCurrency(id, "gems", 3);
		mManager.reduceVirtualCurrency(id, "coins", 20);
		mManager.grantGood(id, "sword", 2);
		mManager.grantGoodForDuration(id, "shield", 3600000);
		assertEquals(100, mManager.getVirtualBalance("coins"));
		mManager.commitTransaction(id);
		assertEquals(80, mManager.getVirtualBalance("coins"));
		assertEquals(gems + 3, mManager.getVirtualBalance("gems"));
		assertEquals(2, mManager.getQuantityInInventory("sword"));
		Date expiry = mManager.getInventoryExpiry("shield");
		assertTrue(expiry.getTime() >= begun + 3600000 && expiry.getTime() <= System.currentTimeMillis() + 3600000);

		final String empty = mManager.beginVirtualTransaction("nothing");
		mManager.commitTransaction(empty);
		assertNull(LocalStorage.getInstance().getTransactionRecord(empty));
		assertThrows(IllegalArgumentException.class, () -> mManager.grantGood(empty, "sword", 1));
	}

	@Test
	public void checkpointModeSendsIncurredTransactionsOnlyOnceCommitted() throws Exception {
		startup(0);
		String id = mManager.purchaseVirtual(item("sword_item"), "coins", 1);
		assertEquals(TransactionRecord.Status.INCURRED, storedRecord(id).getStatus());
		mTransactions.sendTransactionsToServer();
		assertFalse(mTransactions.isSendingTransactionToServer());
		assertFalse(mTransactions.hasTransactions());

		mManager.commitIncurredTransactions();
		assertEquals(TransactionRecord.Status.PENDING, LocalStorage.getInstance().getTransactionRecord(id).getStatus());
		mTransactions.sendTransactionsToServer();
		assertTrue(mFinishedLatch.await(5, TimeUnit.SECONDS));
		assertEquals(1, mServer.getReceivedCalls(CREATE).size());
		assertEquals(90, mServer.getBalance(ZID, "coins"));
	}

	@Test
	public void batchingSendsSevenTransactionsInTwoCalls() throws Exception {
		mServer.setGameConfigValue("batch_virtual_transactions", true);
		mServer.setGameConfigValue("virtual_transactions_max_batch_size", 5);
		startup(-1);
		mFinishedLatch = new CountDownLatch(7);
		mTransactions.pauseSendingTransactions();
		for (int i = 0; i < 7; i++) {
			mManager.purchaseVirtual(item("sword_item"), "coins", 1);
		}
		mTransactions.unpauseSendingTransactions();
		mTransactions.sendTransactionsToServer();
		assertTrue(mFinishedLatch.await(5, TimeUnit.SECONDS));
		assertEquals(2, mServer.getReceivedCalls(CREATE).size());
		assertEquals(30, mServer.getBalance(ZID, "coins"));
	}

	@Test
	public void transferReachesTheReceiver() throws Exception {
		startup(-1);
		String id = mManager.beginTransferVirtualTransaction("gift", Economy.Snid.MELDELIX, "test-friend");
		mManager.transferVirtualCurrency(id, "coins", 5);
		mManager.commitTransaction(id);
		mTransactions.sendTransactionsToServer();
		assertTrue(mFinishedLatch.await(5, TimeUnit.SECONDS));
		assertEquals(105, mServer.getBalance("test-friend", "coins"));
		assertEquals(95, mServer.getBalance(ZID, "coins"));
	}

	@Test
	public void transactionWithAWrongDigestIsRejectedAndFails() throws Exception {
		startup(-1);
		EconomyTransaction transaction = mManager.beginTransaction("quest");
		transaction.grantVirtualCurrency("gems", 1);
		transaction.commitTransaction();
		TransactionRecord record = transaction.getTransactionRecord();
		record.setEconomyDigest("0000");
		mTransactions.sendTransactionsToServer();
		assertTrue(mFailedLatch.await(5, TimeUnit.SECONDS));
		assertEquals(EconomyErrorCode.ServerRejectedRequest, mFailedCode);
		assertEquals(TransactionRecord.Status.FAILED, record.getStatus());
		assertEquals(5, mServer.getBalance(ZID, "gems"));
		assertFalse(mTransactions.hasTransactions());
	}

	@Test
	public void playerMessageIsStoredOnlyWithTheStandInSignature() throws Exception {
		JSONObject changed = mServer.getPlayerMessages(ZID).getJSONObject("welcome_grant");
		JSONObject original = new JSONObject(changed.toString());
		original.remove("transaction_verification_signature");
		changed.put("currency_adjustments", new JSONArray("[0, 50]"));
		mServer.addPlayerMessage(ZID, "welcome_grant", changed);
		startup(-1);
		assertNull(mManager.getPlayerMessage("welcome_grant"));

		mServer.addPlayerMessage(ZID, "welcome_grant", original);
		final CountDownLatch fetched = new CountDownLatch(1);
		mManager.fetchPlayerDetails(new GenericRequestListener() {
			@Override
			public void onSuccess() {
				fetched.countDown();
			}

			@Override
			public void onError(EconomyErrorCode errorCode, String errorMessage) {
			}
		});
		assertTrue(fetched.await(5, TimeUnit.SECONDS));
		assertNotNull(mManager.getPlayerMessage("welcome_grant"));
	}

	private Item item(String code) {
		return mManager.getCatalog().getItemByCode(code);
	}

	/**
	 * The record is written to local storage on a background thread.
	 */
	private TransactionRecord storedRecord(String id) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			TransactionRecord record = LocalStorage.getInstance().getTransactionRecord(id);
			if (record != null) {
				return record;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("record " + id + " not stored");
	}

	private void startup(int lastSyncedCheckpoint) throws InterruptedException {
		mManager.setOverrideApiUrl(mServer.url());
		mManager.initialize(RuntimeEnvironment.getApplication(), new Listener(), "1.0", 1, 1,
				EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, "secret");
		final CountDownLatch started = new CountDownLatch(1);
		final List<String> errors = new ArrayList<String>();
		mManager.startup(Economy.Snid.MELDELIX, "test-user", "token", ZID, null, 0, 0, lastSyncedCheckpoint, new StartupListener() {
			@Override
			public void onSuccess() {
				started.countDown();
			}

			@Override
			public void onError(EconomyErrorCode errorCode, String errorMessage) {
				errors.add(errorCode + " " + errorMessage);
				started.countDown();
			}
		});
		assertTrue(started.await(10, TimeUnit.SECONDS));
		assertEquals(new ArrayList<String>(), errors);
	}

	private class Listener implements EconomyListener {
		@Override
		public void onTransactionFailed(TransactionRecord transaction, EconomyErrorCode errorCode, String message) {
			mFailedCode = errorCode;
			mFailedLatch.countDown();
		}

		@Override
		public void onTransactionFinished(TransactionRecord transaction) {
			mFinished.add(transaction);
			mFinishedLatch.countDown();
		}

		@Override
		public void onTransactionWarning(TransactionRecord transaction) {
		}

		@Override
		public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage) {
		}

		@Override
		public void onRestoreNonConsumablePurchasesInitiated() {
		}

		@Override
		public void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String errorMessage) {
		}

		@Override
		public void onPurchaseSuccessPendingGrant(String itemSku) {
		}

		@Override
		public void onPurchaseCancel(String itemSku) {
		}

		@Override
		public void onPurchaseWarning(String itemSku) {
		}

		@Override
		public boolean handlePurchase(RealMoneyPurchase purchase, String economyDigest) {
			return false;
		}

		@Override
		public void onPurchaseFinished(RealMoneyPurchase purchase) {
		}

		@Override
		public void onSyncFailed(EconomyErrorCode errorCode, String errorMessage) {
		}

		@Override
		public void onSync(boolean fullSync) {
		}
	}
}
