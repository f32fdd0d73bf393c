/*
 * Carries virtual transactions from begin to server. Begin methods take an EconomyTransaction from
 * the pool and register it under its identifier, and the per-identifier methods forward edits to
 * it. transactionIncurred moves the record into the queue and recycles the instance.
 * commitIncurredTransactions promotes INCURRED records to PENDING by checkpoint, and
 * sendTransactionsToServer posts PENDING records one call at a time, removing each answered record
 * and telling the primary listener. The queue is also replayed onto server snapshots by
 * applyLocalTransactions. The queue and the open map each guard themselves with their own lock;
 * nothing is sent before start or after clear.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.GameConfigData;
import com.meldelix.sdk.economy.localstorage.InMemoryCache;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConstants.DefaultRuntimeValues;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the open transactions by identifier and the queue of incurred records that the server has
 * not accepted yet (INCURRED and PENDING), and sends the PENDING ones to the server.
 */
public class EconomyTransactionManager {

	private static final String LOG_TAG = EconomyTransactionManager.class.getSimpleName();

	/**
	 * Created lazily under the class lock in getInstance and never replaced; clear is how its
	 * state is emptied.
	 */
	private static EconomyTransactionManager mInstance = null;

	/**
	 * Transactions between begin and incur or discard. Every access holds this map's lock, and a
	 * reused identifier replaces the earlier entry.
	 */
	private final Map<String, EconomyTransaction> mOpenTransactions = new HashMap<String, EconomyTransaction>();
	/**
	 * Oldest first. A record leaves it once the server answers FINISHED or FAILED.
	 */
	private final List<TransactionRecord> mTransactionQueue = new ArrayList<TransactionRecord>();
	/**
	 * Single-flight flag. compareAndSet lets one send run at a time, and every exit from a send
	 * (empty batch, JSON failure, answer, error) sets it back to false.
	 */
	private final AtomicBoolean mSending = new AtomicBoolean(false);
	/**
	 * Volatile because game calls set it while sendTransactionsToServer reads it without a lock.
	 */
	private volatile boolean mPaused = false;
	/**
	 * False until start has loaded the stored records, and again after clear; while false nothing
	 * is sent.
	 */
	private volatile boolean mStarted = false;
	/**
	 * Records per call when the game config batches; otherwise each call sends one.
	 */
	private int mMaxBatchSize = DefaultRuntimeValues.TRANSACTION_MAX_BATCH_SIZE;
	/**
	 * transactionIncurred sends once at least this many records in the queue are PENDING.
	 */
	private int mQueueSendTrigger = DefaultRuntimeValues.TRANSACTION_QUEUE_SEND_TRIGGER;

	private EconomyTransactionManager() {
	}

	/**
	 * Synchronized so two first callers cannot build two instances.
	 */
	public static synchronized EconomyTransactionManager getInstance() {
		if (mInstance == null) {
			mInstance = new EconomyTransactionManager();
		}
		return mInstance;
	}

	/**
	 * Loads the unsent virtual records from local storage into the queue and allows sending.
	 */
	public void start() {
		// Both statuses are reloaded: INCURRED records still await a commit, PENDING ones only a
		// send.
		List<TransactionRecord> stored = new ArrayList<TransactionRecord>(LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.INCURRED));
		stored.addAll(LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PENDING));
		synchronized (mTransactionQueue) {
			for (TransactionRecord record : stored) {
				// Real-money records are left out, and contains (by the record's equals) keeps a
				// repeated start from adding the same record twice.
				if (!record.isRealPurchase() && !mTransactionQueue.contains(record)) {
					mTransactionQueue.add(record);
				}
			}
			// Date order puts the oldest first, which is what getPendingRecords takes from.
			// Records added later by transactionIncurred are appended without re-sorting.
			Collections.sort(mTransactionQueue, new Comparator<TransactionRecord>() {
				@Override
				public int compare(TransactionRecord lhs, TransactionRecord rhs) {
					return lhs.getDate().compareTo(rhs.getDate());
				}
			});
		}
		// Set only after the queue is loaded and sorted, so no send runs on a partly loaded queue.
		mStarted = true;
	}

	/**
	 * Drops the queue and the open transactions; sending stays off until start.
	 */
	public void clear() {
		// Cleared first so any new send returns early. A send already in flight still completes;
		// its answers look records up in its own batch list.
		mStarted = false;
		synchronized (mTransactionQueue) {
			mTransactionQueue.clear();
		}
		synchronized (mOpenTransactions) {
			mOpenTransactions.clear();
		}
	}

	/**
	 * Takes effect on the next batching send; at zero or below getPendingRecords returns nothing,
	 * so a batching send finds an empty batch.
	 */
	public void OverrideTransactionMaxBatchSize(int maxBatchSize) {
		mMaxBatchSize = maxBatchSize;
	}

	/**
	 * At zero or below every incur calls sendTransactionsToServer, which returns at once if
	 * nothing is PENDING.
	 */
	public void OverrideTransactionQueueSendTrigger(int queueSendTrigger) {
		mQueueSendTrigger = queueSendTrigger;
	}

	// =========================================================================
	// BEGINNING TRANSACTIONS
	// =========================================================================

	public EconomyTransaction beginTransaction(String reason, int checkpoint, int track) {
		return beginTransaction(null, reason, checkpoint, track);
	}

	/**
	 * A "__sync" or "__migration" transaction is a set transaction: its amounts replace the
	 * balances and inventory.
	 */
	public EconomyTransaction beginTransaction(String transactionIdentifier, String reason, int checkpoint, int track) {
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction(transactionIdentifier);
		boolean isSet = "__sync".equals(reason) || "__migration".equals(reason);
		// The receiver arguments stay null and transfer is false; only beginTransferTransaction
		// passes a receiver.
		transaction.beginTransaction(null, reason, checkpoint, track, null, null, false, isSet);
		return register(transaction);
	}

	public EconomyTransaction beginTransferTransaction(String tag, int checkpoint, int track, Economy.Snid receiverSnid, String receiverZid) {
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		// Transfer is true and set is false whatever the tag, so a "__sync" tag here is not a set.
		transaction.beginTransaction(null, tag, checkpoint, track, receiverSnid, receiverZid, true, false);
		return register(transaction);
	}

	/**
	 * Every begun transaction must pass through here, since getOpenTransaction and
	 * transactionIncurred find it only by this key.
	 */
	private EconomyTransaction register(EconomyTransaction transaction) {
		synchronized (mOpenTransactions) {
			mOpenTransactions.put(transaction.getTransactionIdentifier(), transaction);
		}
		return transaction;
	}

	private EconomyTransaction getOpenTransaction(String transactionIdentifier) {
		synchronized (mOpenTransactions) {
			EconomyTransaction transaction = mOpenTransactions.get(transactionIdentifier);
			if (transaction == null) {
				// An unknown, incurred or discarded identifier fails here, and the exception
				// reaches the caller of each forwarding method below.
				throw new IllegalArgumentException("no open transaction with identifier " + transactionIdentifier);
			}
			return transaction;
		}
	}

	/**
	 * The forwarding methods hold the map lock only for the lookup; the edit itself runs on the
	 * transaction without it.
	 */
	public void grantVirtualCurrency(String transactionIdentifier, String code, long amount) {
		getOpenTransaction(transactionIdentifier).grantVirtualCurrency(code, amount);
	}

	public void reduceVirtualCurrency(String transactionIdentifier, String code, long amount) {
		getOpenTransaction(transactionIdentifier).reduceVirtualCurrency(code, amount);
	}

	public void grantGood(String transactionIdentifier, String goodCode, int quantity) {
		getOpenTransaction(transactionIdentifier).grantGood(goodCode, quantity);
	}

	public void grantGoodForDuration(String transactionIdentifier, String goodCode, long duration) {
		getOpenTransaction(transactionIdentifier).grantGoodForDuration(goodCode, duration);
	}

	public void removeGood(String transactionIdentifier, String goodCode, int quantity) {
		getOpenTransaction(transactionIdentifier).removeGood(goodCode, quantity);
	}

	public void transferGood(String transactionIdentifier, String goodCode, int quantity) {
		getOpenTransaction(transactionIdentifier).transferGood(goodCode, quantity);
	}

	public void transferVirtualCurrency(String transactionIdentifier, String code, long amount) {
		getOpenTransaction(transactionIdentifier).transferCurrency(code, amount);
	}

	public boolean checkBalance(String transactionIdentifier) {
		return getOpenTransaction(transactionIdentifier).checkBalance();
	}

	/**
	 * Once transactionIncurred or transactionDiscarded has run for an identifier, it is no longer
	 * open and these calls throw.
	 */
	public void commitTransaction(String transactionIdentifier) {
		getOpenTransaction(transactionIdentifier).commitTransaction();
	}

	public void incurTransaction(String transactionIdentifier) {
		getOpenTransaction(transactionIdentifier).incurTransaction();
	}

	// =========================================================================
	// ITEM SHORTCUTS
	// =========================================================================

	public String purchaseVirtual(Item item, String currencyCode, int quantity, int checkpoint, int track) {
		// Passing the code makes getPrice use that currency's price.
		return runItemTransaction(item, currencyCode, quantity, checkpoint, track);
	}

	public String rewardVirtual(Item item, int quantity, int checkpoint, int track) {
		// Reward, spend and exchange share one path with no currency code, so the price is the
		// first positive one in cache order, or null.
		return runItemTransaction(item, null, quantity, checkpoint, track);
	}

	public String spendVirtual(Item item, int quantity, int checkpoint, int track) {
		return runItemTransaction(item, null, quantity, checkpoint, track);
	}

	public String exchangeVirtual(Item item, int quantity, int checkpoint, int track) {
		return runItemTransaction(item, null, quantity, checkpoint, track);
	}

	public String purchaseVirtualGift(Item item, String currencyCode, int quantity, int checkpoint, int track, Economy.Snid receiverSnid, String receiverZid) {
		// Registered before the gift is built, so an incur during the call finds it open.
		// dropIfOpen then removes it only if it was neither incurred nor discarded.
		EconomyTransaction transaction = register(EconomyTransactionPool.newEconomyTransaction());
		String transactionIdentifier = transaction.purchaseVirtualGift(item, getPrice(item, currencyCode), quantity, checkpoint, track, receiverSnid, receiverZid);
		dropIfOpen(transactionIdentifier);
		return transactionIdentifier;
	}

	private String runItemTransaction(Item item, String currencyCode, int quantity, int checkpoint, int track) {
		EconomyTransaction transaction = register(EconomyTransactionPool.newEconomyTransaction());
		String transactionIdentifier = transaction.createVirtualTransaction(item, getPrice(item, currencyCode), quantity, checkpoint, track);
		// Same order as the gift path: register, build and possibly incur, then drop whatever is
		// still open.
		dropIfOpen(transactionIdentifier);
		return transactionIdentifier;
	}

	/**
	 * A shortcut whose balance check failed is still open; nobody holds it, so it is dropped.
	 */
	private void dropIfOpen(String transactionIdentifier) {
		// Check and discard take the lock separately. transactionDiscarded removes again under the
		// lock, so if an incur removes it first, nothing is recycled twice.
		boolean open;
		synchronized (mOpenTransactions) {
			open = mOpenTransactions.containsKey(transactionIdentifier);
		}
		if (open) {
			transactionDiscarded(transactionIdentifier);
		}
	}

	/**
	 * The item's price in the given currency, or without one its price in the first cached
	 * currency that prices it; null when there is none.
	 */
	private Price getPrice(Item item, String currencyCode) {
		if (currencyCode != null) {
			// With a code, that currency's price is returned without the positive check below.
			return item.getVirtualPrice(currencyCode);
		}
		for (Currency currency : LocalStorage.getInstance().getInMemoryCache().getCurrencies()) {
			Price price = item.getVirtualPrice(currency.getCode());
			// Zero prices are skipped. With cached currencies coins then gems, an item priced 0
			// coins and 5 gems yields the gems price.
			if (price != null && price.getPriceAsDouble() > 0) {
				return price;
			}
		}
		return null;
	}

	/**
	 * True when the cached balances and inventory cover the item bought quantity times.
	 */
	public boolean checkBalance(Item item, String currencyCode, int quantity) {
		// The pooled transaction is prepared but never registered or incurred, and finally returns
		// it to the pool even if prepare throws.
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		try {
			// Checkpoint and track are -1 because the record is only inspected, never queued.
			transaction.prepareVirtualTransaction(item, getPrice(item, currencyCode), quantity, -1, -1);
			return checkBalance(transaction.getTransactionRecord()) == null;
		} finally {
			EconomyTransactionPool.recycle(transaction);
		}
	}

	// =========================================================================
	// VALIDATION
	// =========================================================================

	public void validateCurrencyCode(String code) {
		// Linear search of the cached currencies; an empty cache rejects every code.
		for (Currency currency : LocalStorage.getInstance().getInMemoryCache().getCurrencies()) {
			if (currency.getCode().equals(code)) {
				return;
			}
		}
		throw new IllegalArgumentException("unknown virtual currency code " + code);
	}

	/**
	 * Null when the cached balances and inventory cover the record's net reductions; the game
	 * config's allow_negative_balances / allow_negative_goods lift each rule.
	 */
	public EconomyErrorCode checkBalance(TransactionRecord record) {
		GameConfigData config = EconomyConfiguration.sharedConfiguration().getGameConfig();
		// Without a game config both rules stay on.
		boolean allowNegativeBalances = config != null && config.allowNegativeBalances();
		boolean allowNegativeGoods = config != null && config.allowNegativeGoods();
		Map<String, Long> currencyChanges = new HashMap<String, Long>();
		Map<String, Long> goodChanges = new HashMap<String, Long>();
		for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) {
			Map<String, Long> changes = adjustment.isCurrencyAdjustment() ? currencyChanges : goodChanges;
			Long change = changes.get(adjustment.getCode());
			// Changes are summed per code so several adjustments are judged together. For example,
			// +5 and -8 coins net -3; with a cached balance of 2, 2 + -3 < 0 gives
			// InsufficientCurrency.
			changes.put(adjustment.getCode(), (change == null ? 0 : change) + record.getAmountForPlayer(adjustment));
		}
		InMemoryCache cache = LocalStorage.getInstance().getInMemoryCache();
		// Currencies are checked before goods, so a record short of both reports
		// InsufficientCurrency.
		if (!allowNegativeBalances) {
			for (Map.Entry<String, Long> entry : currencyChanges.entrySet()) {
				if (cache.getBalance(entry.getKey()) + entry.getValue() < 0) {
					return EconomyErrorCode.InsufficientCurrency;
				}
			}
		}
		if (!allowNegativeGoods) {
			for (Map.Entry<String, Long> entry : goodChanges.entrySet()) {
				// Only a net reduction can fail; a code whose net change is zero or positive
				// passes while its cached quantity is not negative.
				if (cache.getGoodQuantity(entry.getKey()) + entry.getValue() < 0) {
					return EconomyErrorCode.InsufficientGoods;
				}
			}
		}
		return null;
	}

	// =========================================================================
	// INCURRING AND COMMITTING
	// =========================================================================

	public void transactionDiscarded(String transactionIdentifier) {
		EconomyTransaction transaction;
		synchronized (mOpenTransactions) {
			// An unknown identifier finds nothing, so a second discard does nothing.
			transaction = mOpenTransactions.remove(transactionIdentifier);
		}
		if (transaction != null) {
			EconomyTransactionPool.recycle(transaction);
		}
	}

	/**
	 * Queues the record, returns the instance to the pool and sends once enough records are
	 * PENDING.
	 */
	public void transactionIncurred(String transactionIdentifier) {
		EconomyTransaction transaction;
		synchronized (mOpenTransactions) {
			transaction = mOpenTransactions.remove(transactionIdentifier);
		}
		// Already incurred, discarded or never registered: nothing is queued.
		if (transaction == null) {
			return;
		}
		int pending;
		synchronized (mTransactionQueue) {
			mTransactionQueue.add(transaction.getTransactionRecord());
			// The count covers every PENDING record in the queue; the record just added does not
			// count while it is still INCURRED.
			pending = getPendingRecords(Integer.MAX_VALUE).size();
		}
		EconomyTransactionPool.recycle(transaction);
		// Checked after the queue lock is released, since sendTransactionsToServer takes that lock
		// itself.
		if (pending >= mQueueSendTrigger) {
			sendTransactionsToServer();
		}
	}

	/**
	 * Moves the INCURRED records at or below the checkpoint to PENDING, in memory and on disk.
	 */
	public void commitIncurredTransactions(int checkpoint, boolean log) {
		synchronized (mTransactionQueue) {
			for (TransactionRecord record : mTransactionQueue) {
				// The checkpoint rule is per record: with checkpoint 5, records at 3 and 5 become
				// PENDING and one at 6 stays INCURRED.
				if (record.getStatus() == TransactionRecord.Status.INCURRED && record.getCheckpoint() <= checkpoint) {
					record.setStatus(TransactionRecord.Status.PENDING);
				}
			}
		}
		LocalStorage.getInstance().updateIncurredTransactionsStatus(checkpoint);
		if (log) {
			EconomyLog.i(LOG_TAG, "Committed incurred transactions up to checkpoint " + checkpoint);
		}
	}

	/**
	 * Retags, without a status change, the INCURRED records a commit at this checkpoint would
	 * cover; only the in-memory records change here.
	 */
	public void updateIncurredTransactionsTrack(int track, int checkpoint) {
		synchronized (mTransactionQueue) {
			for (TransactionRecord record : mTransactionQueue) {
				if (record.getStatus() == TransactionRecord.Status.INCURRED && record.getCheckpoint() <= checkpoint) {
					record.setTrack(track);
				}
			}
		}
	}

	/**
	 * True while a committed record waits to be accepted by the server.
	 */
	public boolean hasTransactions() {
		synchronized (mTransactionQueue) {
			// Limit 1 stops the scan at the first PENDING record; a queue of INCURRED records
			// alone gives false.
			return !getPendingRecords(1).isEmpty();
		}
	}

	/**
	 * Replays every queued record onto the server's snapshot; a set transaction replaces the
	 * values it names.
	 */
	public void applyLocalTransactions(PlayerData playerData) {
		// Changes go through the collections playerData returns, and nothing is returned.
		List<Long> balances = playerData.getBalances();
		Map<String, Integer> inventory = playerData.getInventory();
		Map<String, Date> inventoryExpiries = playerData.getInventoryExpiries();
		List<Currency> currencies = LocalStorage.getInstance().getInMemoryCache().getCurrencies();
		synchronized (mTransactionQueue) {
			for (TransactionRecord record : mTransactionQueue) {
				// Same reason test as beginTransaction, so a set is recognized from the record's
				// stored reason.
				boolean set = "__sync".equals(record.getReason()) || "__migration".equals(record.getReason());
				for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) {
					// As in the cache, a timed good in a relative record is counted as well as given
					// its expiry.
					long amount = record.getAmountForPlayer(adjustment);
					if (adjustment.isCurrencyAdjustment()) {
						int ordinal = ordinalOf(currencies, adjustment.getCode());
						// Balances are indexed by the currency's position in the cached list; an
						// unknown code, or a position past the snapshot's list, is skipped.
						if (ordinal >= 0 && ordinal < balances.size()) {
							// Relative: a balance of 100 with -30 becomes 70. Set: the balance
							// becomes the amount itself.
							balances.set(ordinal, set ? amount : balances.get(ordinal) + amount);
						}
					} else {
						if (adjustment.getDuration() > 0) {
							// The expiry is the record date plus the duration in milliseconds, and
							// it overwrites any earlier expiry for the code, in set records too.
							inventoryExpiries.put(adjustment.getCode(), new Date(record.getDate().getTime() + adjustment.getDuration()));
						}
						// In a set record a timed good only gets its expiry; its quantity is left
						// alone.
						if (!set || adjustment.getDuration() <= 0) {
							Integer quantity = inventory.get(adjustment.getCode());
							// The long is cast to int. A code with no quantity yet starts from the
							// amount, as every set does.
							inventory.put(adjustment.getCode(), (int) (set || quantity == null ? amount : quantity + amount));
						}
					}
				}
			}
		}
	}

	private static int ordinalOf(List<Currency> currencies, String code) {
		// Position in the cached list, so cache order defines both the balance index and the wire
		// array layout.
		for (int i = 0; i < currencies.size(); i++) {
			if (currencies.get(i).getCode().equals(code)) {
				return i;
			}
		}
		return -1;
	}

	// =========================================================================
	// SENDING
	// =========================================================================

	public boolean isSendingTransactionToServer() {
		return mSending.get();
	}

	/**
	 * Pausing does not stop a send already in flight; it makes new calls return early, including
	 * the follow-up after an answer.
	 */
	public void pauseSendingTransactions() {
		mPaused = true;
	}

	public void unpauseSendingTransactions() {
		mPaused = false;
	}

	/**
	 * Oldest PENDING virtual records, at most limit of them. Callers hold the queue lock.
	 */
	private List<TransactionRecord> getPendingRecords(int limit) {
		// Scans from the front so the oldest come first; non-PENDING records are skipped and do
		// not use up the limit.
		List<TransactionRecord> pending = new ArrayList<TransactionRecord>();
		for (TransactionRecord record : mTransactionQueue) {
			if (pending.size() >= limit) {
				break;
			}
			if (record.getStatus() == TransactionRecord.Status.PENDING) {
				pending.add(record);
			}
		}
		return pending;
	}

	/**
	 * Sends the oldest PENDING records in one call (up to the max batch size when the game config
	 * batches, else one), and goes on with the rest once the server has answered some of them. A
	 * failed call leaves them PENDING for the next send.
	 */
	public void sendTransactionsToServer() {
		GameConfigData config = EconomyConfiguration.sharedConfiguration().getGameConfig();
		// Not started, paused, or suppressed by the game config: it returns without touching
		// mSending.
		if (!mStarted || mPaused || (config != null && config.getSuppressVirtualTransactions())) {
			return;
		}
		// A call made while another send is in flight returns; its records wait for a later call.
		if (!mSending.compareAndSet(false, true)) {
			return;
		}
		final List<TransactionRecord> batch;
		synchronized (mTransactionQueue) {
			// Without a game config, one record per call.
			batch = getPendingRecords((config != null && config.batchVirtualTransactions()) ? mMaxBatchSize : 1);
		}
		if (batch.isEmpty()) {
			// Reset before returning so a later call can send.
			mSending.set(false);
			return;
		}
		JSONObject params = new JSONObject();
		try {
			JSONArray transactions = new JSONArray();
			for (TransactionRecord record : batch) {
				transactions.put(toWireJson(record));
			}
			params.put("transactions", transactions);
		} catch (JSONException e) {
			mSending.set(false);
			// Reset before throwing; otherwise no later send could start.
			throw new IllegalStateException("Could not create JSON object", e);
		}
		EconomyLog.i(LOG_TAG, "Sending " + batch.size() + " virtual transactions");
		RemoteService.getInstance().createVirtualTransaction(params, new RemoteRequestListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				JSONArray results = jsonResponse.optJSONArray("transactions");
				boolean answered = false;
				// Results are matched to the batch by identifier, not position. Entries that are
				// not objects or match nothing are ignored, and records the server leaves out stay
				// PENDING in the queue.
				for (int i = 0; results != null && i < results.length(); i++) {
					JSONObject result = results.optJSONObject(i);
					TransactionRecord record = (result == null) ? null : findRecord(batch, result.optString("transaction_identifier"));
					if (record != null) {
						// A missing ok counts as a rejection, and a missing error_reason gives
						// null.
						transactionAnswered(record, result.optBoolean("ok", false), result.optString("error_reason", null));
						answered = true;
					}
				}
				// Cleared before the follow-up, which would otherwise find the flag set and
				// return.
				mSending.set(false);
				// Follows up only when some record left the queue, so an answer that matches
				// nothing cannot resend the same batch in a loop.
				if (answered) {
					sendTransactionsToServer();
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage, JSONObject data) {
				EconomyLog.e(LOG_TAG, "Could not send virtual transactions: " + errorCode + " " + errorMessage);
				// No retry here; the records stay PENDING until sendTransactionsToServer is called
				// again.
				mSending.set(false);
			}
		});
	}

	private static TransactionRecord findRecord(List<TransactionRecord> records, String transactionIdentifier) {
		for (TransactionRecord record : records) {
			if (record.getTransactionIdentifier().equals(transactionIdentifier)) {
				return record;
			}
		}
		return null;
	}

	private void transactionAnswered(TransactionRecord record, boolean accepted, String errorReason) {
		// Rejected records leave the queue too, so a FAILED record is never sent again.
		TransactionRecord.Status status = accepted ? TransactionRecord.Status.FINISHED : TransactionRecord.Status.FAILED;
		record.setStatus(status);
		synchronized (mTransactionQueue) {
			mTransactionQueue.remove(record);
		}
		LocalStorage.getInstance().updateTransactionStatus(record.getTransactionIdentifier(), status);
		EconomyListener listener = EconomyManager.getSharedManager().getPrimaryListener();
		// Without a primary listener the status is still stored; only the notification is skipped.
		if (listener == null) {
			return;
		}
		if (accepted) {
			listener.onTransactionFinished(record);
		} else {
			listener.onTransactionFailed(record, EconomyErrorCode.ServerRejectedRequest, errorReason);
		}
	}

	/**
	 * The record in the wire form of VirtualGoods.createTransaction: currencies as a signed array
	 * by ordinal, goods as signed quantities, durations in seconds.
	 */
	private JSONObject toWireJson(TransactionRecord record) throws JSONException {
		List<Currency> currencies = LocalStorage.getInstance().getInMemoryCache().getCurrencies();
		// One slot per cached currency, all zero to start, so untouched currencies are sent as 0.
		// With cached coins and gems, a -10 coins record sends [-10, 0].
		long[] currencyAdjustments = new long[currencies.size()];
		JSONArray goodAdjustments = new JSONArray();
		JSONArray goodAdjustmentExpiries = new JSONArray();
		for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) {
			if (adjustment.isCurrencyAdjustment()) {
				int ordinal = ordinalOf(currencies, adjustment.getCode());
				if (ordinal >= 0) {
					// Summed by position, so -10 and +3 coins become -7; a code missing from the
					// cache is left out of the array.
					currencyAdjustments[ordinal] += adjustment.getAmountPlusOrMinus();
				}
			} else {
				// Goods are sent one object per adjustment, not summed, so a repeated code appears
				// more than once.
				goodAdjustments.put(new JSONObject().put(adjustment.getCode(), adjustment.getAmountPlusOrMinus()));
				if (adjustment.getDuration() > 0) {
					// Milliseconds become whole seconds by integer division, so 90500 is sent as
					// 90.
					goodAdjustmentExpiries.put(new JSONObject().put(adjustment.getCode(), adjustment.getDuration() / 1000));
				}
			}
		}
		JSONArray currencyJson = new JSONArray();
		for (long amount : currencyAdjustments) {
			currencyJson.put(amount);
		}
		JSONObject json = new JSONObject();
		json.put("transaction_identifier", record.getTransactionIdentifier());
		json.put("occurred_at", record.getDateAsString());
		json.put("reason", record.getReason());
		json.put("virtual_currency_adjustments", currencyJson);
		json.put("good_adjustments", goodAdjustments);
		json.put("good_adjustment_expiries", goodAdjustmentExpiries);
		json.put("economy_digest", record.getEconomyDigest());
		json.put("checkpoint", record.getCheckpoint());
		json.put("track", record.getTrack());
		if (record.getReceiverSnid() != null || record.getReceiverZid() != null) {
			// The Snid's text is parsed as an integer, and Integer.valueOf throws
			// NumberFormatException if it is not numeric.
			json.put("receiver_snid", (record.getReceiverSnid() != null) ? Integer.valueOf(record.getReceiverSnid().toString()) : null);
			json.put("receiver_zid", record.getReceiverZid());
			json.put("transfer", record.isTransfer());
			if (record.getPurchase() != null) {
				// A gift: the server grants the receiver this item, this many times.
				json.put("item_code", record.getPurchase().getItemCode());
				json.put("quantity", record.getPurchase().getQuantity());
			}
		}
		return json;
	}

	// =========================================================================
	// DIGESTS AND VERIFICATION
	// =========================================================================

	public String getEconomyDigestForVirtualTransaction(TransactionRecord record) {
		// Signs the record's own identifier and adjustments; verifyTransaction recomputes the same
		// digest to check a signature.
		return getDigest(record.getTransactionIdentifier(), record.getAdjustmentRecords());
	}

	/**
	 * Checks a player message's signature over its identifier and adjustments. A missing
	 * signature passes only when allowUnsigned is true.
	 */
	public boolean verifyTransaction(String transactionIdentifier, String reason, List<AccountAdjustmentRecord> currencyAdjustments,
									 List<AccountAdjustmentRecord> goodAdjustments, String signature, boolean allowUnsigned) {
		if (signature == null) {
			EconomyLog.w(LOG_TAG, "No transaction signature for " + reason);
			// A missing signature yields allowUnsigned; any present signature must match.
			return allowUnsigned;
		}
		// The two lists are merged before digesting; their order does not matter because getDigest
		// sorts the tokens.
		List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>(currencyAdjustments);
		adjustments.addAll(goodAdjustments);
		// Compared ignoring case, so upper- or lower-case hex both match.
		boolean verified = signature.equalsIgnoreCase(getDigest(transactionIdentifier, adjustments));
		if (!verified) {
			EconomyLog.w(LOG_TAG, "Transaction signature mismatch for " + reason);
		}
		return verified;
	}

	/**
	 * Hex HMAC-SHA256, keyed with the client receipt key, of the identifier followed by the sorted
	 * "|c:code=amount" and "|g:code=amount" tokens of the non-zero adjustments.
	 */
	private static String getDigest(String identifier, List<AccountAdjustmentRecord> adjustments) {
		List<String> tokens = new ArrayList<String>();
		for (AccountAdjustmentRecord adjustment : adjustments) {
			long amount = adjustment.getAmountPlusOrMinus();
			// Zero amounts leave no token, so a zero adjustment does not change the digest.
			if (amount != 0) {
				tokens.add((adjustment.isCurrencyAdjustment() ? "c:" : "g:") + adjustment.getCode() + "=" + amount);
			}
		}
		// Sorting makes the digest independent of adjustment order: identifier T1 with -10 coins
		// and +1 sword signs the text T1|c:coins=-10|g:sword=1.
		Collections.sort(tokens);
		StringBuilder text = new StringBuilder(identifier);
		for (String token : tokens) {
			text.append('|').append(token);
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// The key is the client receipt key's UTF-8 bytes; a failure to get or initialize the
			// MAC becomes IllegalStateException.
			mac.init(new SecretKeySpec(EconomyConfiguration.sharedConfiguration().getClientReceiptKey().getBytes("UTF-8"), mac.getAlgorithm()));
			return HashCodeUtils.bytesToHex(mac.doFinal(text.toString().getBytes("UTF-8")));
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			EconomyLog.e(LOG_TAG, "Could not compute the transaction digest", e);
			throw new IllegalStateException("Could not compute the transaction digest", e);
		}
	}
}
