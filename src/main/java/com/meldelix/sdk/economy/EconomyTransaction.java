/*
 * Builds one virtual-economy transaction. beginTransaction opens a TransactionRecord, and the
 * grant, reduce, transfer and remove methods append AccountAdjustmentRecords to it through
 * applyAdjustment. incurTransaction then checks the record, updates the in-memory cache, persists
 * it on a background thread and notifies EconomyTransactionManager, and commitTransaction also
 * asks the manager to commit up to the record's checkpoint. mInTransaction enforces that order,
 * and a set transaction replaces cached balances and inventory instead of adjusting them.
 * Instances are reused through reset, and the initial status is one static value shared by all
 * instances.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EconomyTransaction {

	/**
	 * True from beginTransaction until incurTransaction discards or queues the record;
	 * applyAdjustment refuses to run while it is false.
	 */
	private volatile boolean mInTransaction = false;
	/**
	 * Copied from beginTransaction's isSet; when true, a grant of 0 is allowed, the balance check
	 * and the 20-adjustment limit are skipped, and the cache is replaced rather than adjusted.
	 */
	private boolean mIsSet = false;
	private TransactionRecord mTransactionRecord;
	private String mTransactionIdentifier;
	/**
	 * Static, so setInitialStatus affects every instance; each record built in beginTransaction
	 * takes whatever value it holds then, null if never set.
	 */
	private static TransactionRecord.Status mInitialStatus;

	EconomyTransaction() {
		mTransactionIdentifier = UUID.randomUUID().toString();
		mIsSet = false;
	}

	EconomyTransaction(String transactionIdentifier) {
		// A null identifier falls back to a fresh random UUID, as in the no-argument constructor.
		mTransactionIdentifier = (null == transactionIdentifier) ? UUID.randomUUID().toString() : transactionIdentifier;
		mIsSet = false;
	}

	/**
	 * Clears all per-transaction state so a pooled instance can begin again, and draws a new
	 * identifier so a reused object never reports the previous transaction's id.
	 */
	public void reset() {
		mIsSet = false;
		mInTransaction = false;
		mTransactionRecord = null;
		mTransactionIdentifier = UUID.randomUUID().toString();
	}

	public void reset(String transactionIdentifier) {
		mIsSet = false;
		mInTransaction = false;
		mTransactionRecord = null;
		// Same as reset() but keeps the caller's identifier, with null again giving a random UUID.
		mTransactionIdentifier = (null == transactionIdentifier) ? UUID.randomUUID().toString() : transactionIdentifier;
	}

	public String getTransactionIdentifier() {
		return mTransactionIdentifier;
	}

    /**
     * Use when creating your own transactions
     *
     */
    public void grantVirtualCurrency(String virtualCurrencyCode, long amount) {
        // Negative amounts, and zero outside a set transaction, are rejected before the currency
        // code is validated. A set transaction grants 0 to set a balance to 0.
        if (amount < 0 || (amount == 0 && !mIsSet)) {
            throw new IllegalArgumentException("amount must be greater than zero");
        }
        EconomyTransactionManager.getInstance().validateCurrencyCode(virtualCurrencyCode);

        AccountAdjustmentRecord rec = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, virtualCurrencyCode, amount);
        applyAdjustment(rec);
    }

    /**
     * Use when creating your own transactions
     *
     */
    public void reduceVirtualCurrency(String virtualCurrencyCode, long amount) {
        // Unlike grantVirtualCurrency, zero is rejected here even in a set transaction.
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be greater than zero");
        }
        // mTransactionRecord is only non-null after beginTransaction, so calling this before it
        // fails here with a NullPointerException.
        if (mTransactionRecord.getReceiverSnid() != null || mTransactionRecord.getReceiverZid() != null) {
            throw new IllegalArgumentException("attempting to reduce virtual currency on a transfer transaction");
        }

        EconomyTransactionManager.getInstance().validateCurrencyCode(virtualCurrencyCode);

        AccountAdjustmentRecord rec = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, virtualCurrencyCode, amount);
        applyAdjustment(rec);
    }

    /**
     * Use when creating your own transactions
     *
     */
    public void grantGood(String goodCode, int quantity) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }

        AccountAdjustmentRecord rec = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, quantity);
        applyAdjustment(rec);
    }

    /**
     * Use for transfer transactions
     *
     */
    public void transferCurrency(String virtualCurrencyCode, long amount) {
        // A transfer is recorded as a plain grant of the given code and amount: what the receiver
        // gets. The cache, the database and the balance check take it off the sender.
        if (!mTransactionRecord.isTransfer()) {
            throw new IllegalStateException("Cannot call transfer method on non-transfer transaction");
        }

        AccountAdjustmentRecord rec = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, virtualCurrencyCode, amount);
        applyAdjustment(rec);
    }

    /**
     * Use for transfer transactions
     *
     */
    public void transferGood(String goodCode, int quantity) {
        if (!mTransactionRecord.isTransfer()) {
            throw new IllegalStateException("Cannot call transfer method on non-transfer transaction");
        }
        AccountAdjustmentRecord rec = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, quantity);
        applyAdjustment(rec);
    }

    /**
 * Use when creating your own transactions
 * A non-zero duration is only allowed for durable goods
 *
 */
    public void grantGoodForDuration(String goodCode, long duration) {
        // The durability check only runs when the cache knows the good; an unknown code, or a
        // duration of 0, passes straight through.
        if (duration != 0 && null != LocalStorage.getInstance().getInMemoryCache().getGood(goodCode) && !LocalStorage.getInstance().getInMemoryCache().getGood(goodCode).isDurable()) {
            throw new IllegalArgumentException("duration can only be set for durable goods");
        }
        // Always grants a quantity of 1, carrying the duration that incurTransaction later turns
        // into an expiry date.
        AccountAdjustmentRecord rec = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, 1L, duration);
        applyAdjustment(rec);
    }

    public void removeGood(String goodCode, int quantity) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (mTransactionRecord.getReceiverSnid() != null || mTransactionRecord.getReceiverZid() != null) {
            throw new IllegalArgumentException("attempting to remove good on a transfer transaction");
        }
        AccountAdjustmentRecord rec = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REMOVE_GOOD, goodCode, quantity);
        applyAdjustment(rec);
    }

    /**
     * Records are applied in list order through applyAdjustment, so the in-transaction check
     * holds, but none of the amount or transfer checks of the single-adjustment methods run.
     */
    public void applyAdjustmentRecords(List<AccountAdjustmentRecord> adjustmentRecords) {
        for (AccountAdjustmentRecord record : adjustmentRecords) {
            applyAdjustment(record);
        }
    }

    /**
     * The manager reports an error code for a shortfall; null means the current balances cover the
     * record.
     */
    public synchronized boolean checkBalance() {
        EconomyErrorCode errCode = EconomyTransactionManager.getInstance().checkBalance(mTransactionRecord);
        return errCode == null;
    }

    public synchronized void commitTransaction() {
        commitTransaction(true);
    }

    /**
     * Incurs first so the record is queued, then asks the manager to commit incurred transactions
     * up to this record's checkpoint; log is forwarded to the manager.
     */
    private synchronized  void commitTransaction(boolean log) {
        incurTransaction();
        EconomyTransactionManager.getInstance().commitIncurredTransactions(mTransactionRecord.getCheckpoint(), log);
    }

    /**
     * This function will add to a queue of pending transactions to be sent to the server on the next commit.
     *
     */
    public synchronized void incurTransaction() {
        // Guards against use without beginTransaction or after the record has already been queued
        // or discarded.
        if (!mInTransaction){
            throw new IllegalStateException("incurTransaction() called more than once");
        }

        final TransactionRecord transactionRecord = mTransactionRecord;
        // An empty record is discarded and reported to the manager without an exception.
        if (transactionRecord.getAdjustmentRecords().isEmpty()) {//  Handle empty Purchase
            mInTransaction = false;
            EconomyTransactionManager.getInstance().transactionDiscarded(mTransactionIdentifier);
            return;
        }

        // Only non-set transactions are limited: 21 adjustments discards the record, logs it and
        // throws, while 20 proceeds.
        if (!mIsSet && transactionRecord.getAdjustmentRecords().size() > 20) {
            mInTransaction = false;
            EconomyTransactionManager.getInstance().transactionDiscarded(mTransactionIdentifier);
            EconomyTrackHelper.logVirtualTransactionTooLarge();
            throw new IllegalStateException("incurTransaction() called with more than 20 adjustments");
        }

        // Check account balance unless this is a set transaction
        EconomyErrorCode errorCode = mIsSet ? null : EconomyTransactionManager.getInstance().checkBalance(transactionRecord);
        // On a shortfall the primary listener is told and nothing is cached or persisted.
        if (null != errorCode) {
            EconomyTrackHelper.logVirtualTransactionInsufficientFunds();
            // insufficient funds: report the failure and don't queue the transaction
            EconomyManager.getSharedManager().getPrimaryListener().onTransactionFailed(transactionRecord, errorCode, errorCode.name());
        } else {
            // The digest is computed from the record before the cache is changed below.
            final String economyDigest = EconomyTransactionManager.getInstance().getEconomyDigestForVirtualTransaction(transactionRecord);
            transactionRecord.setEconomyDigest(economyDigest);

            final boolean set = mIsSet;
            // For a set transaction the maps hold target values; if a code appears twice, the
            // later record's value wins because put overwrites.
            if(set) {
                Map<String, Long> balances = new HashMap<>();
                Map<String, Integer> inventory = new HashMap<>();
                Map<String, Date> inventoryExpiries = new HashMap<>();

                // Get new balances and inventory
                for (AccountAdjustmentRecord rec : transactionRecord.getAdjustmentRecords()){
                    if (rec.isCurrencyAdjustment()) {
                        balances.put(rec.getCode(), rec.getAmount());
                    } else {
                        // A positive duration becomes an expiry relative to the record's date in
                        // milliseconds, e.g. a duration of 3600000 expires one hour after the
                        // record date; such goods go only into the expiry map, not the quantity
                        // map.
                        if (rec.getDuration() > 0) {
                            // durable good has expiration
                            inventoryExpiries.put(rec.getCode(), new Date(transactionRecord.getDate().getTime() + rec.getDuration()));
                        } else {
                            // The long amount is narrowed to int for the inventory map.
                            int quantity = (int)rec.getAmount();
                            inventory.put(rec.getCode(), quantity);
                        }
                    }
                }
                // Update cache
                LocalStorage.getInstance().getInMemoryCache().setBalances(balances);
                LocalStorage.getInstance().getInMemoryCache().setInventory(inventory);
                LocalStorage.getInstance().getInMemoryCache().setInventoryExpiries(inventoryExpiries);
            } else {
                // Update cache
                for (AccountAdjustmentRecord rec : transactionRecord.getAdjustmentRecords()) {
                    // Non-set adjustments are applied one by one, in the order they were added.
                    LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(rec, transactionRecord);
                }
            }

            // Persist the transaction record in the background
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    LocalStorage.getInstance().addTransactionRecord(transactionRecord);
                    // The set flag is read from the final copy captured above, not from mIsSet,
                    // which reset may change later.
                    LocalStorage.getInstance().applyTransactionRecord(transactionRecord, set);
                }

            });
            t.start();
            // Cleared only after the thread starts, so the instance can begin a new transaction
            // once this one is queued.
            mInTransaction = false;

            // Broadcast that the transaction was incurred
            EconomyTransactionManager.getInstance().transactionIncurred(getTransactionIdentifier());
        }
    }

    /**
     * Logs the start by stereotype (other stereotypes log nothing), builds the record, then either
     * only incurs it when a checkpoint of 0 or more is given, or commits at once without logging
     * for a negative checkpoint.
     */
    String createVirtualTransaction(Item item, Price price, int quantity, int checkpoint, int track) {
        if (item.getStereotype() == Item.Stereotype.PURCHASABLE) {
            EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.PURCHASE);
        } else if (item.getStereotype() == Item.Stereotype.REWARD) {
            EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.REWARD);
        } else if (item.getStereotype() == Item.Stereotype.SPEND) {
            EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.SPEND);
        } else if (item.getStereotype() == Item.Stereotype.EXCHANGE) {
            EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.EXCHANGE);
        }
        prepareVirtualTransaction(item, price, quantity, checkpoint, track);
        if (checkpoint >= 0) {
            incurTransaction();
        } else {
            commitTransaction(false);
        }
        return getTransactionIdentifier();
    }

    void prepareVirtualTransaction(Item item, Price price, int quantity, int checkpoint, int track) {
        Purchase p = new VirtualPurchase(item, price, quantity);
        // Opens a plain record: the reason comes from the item's stereotype, with no receiver and
        // neither transfer nor set.
        beginTransaction(p, item.getStereotype().toReasonString(), checkpoint, track, null, null, false, false);


        // Apply the item's adjustments, scaled by quantity
    	for (AccountAdjustmentRecord adjRecord : item.getAllAdjustments()) {
    		// Item adjustments are scaled by quantity and keep their durations. For example, amount
    		// 5 with quantity 3 gives 15.
    		AccountAdjustmentRecord rec = new AccountAdjustmentRecord(adjRecord.getType(), adjRecord.getCode(), adjRecord.getAmount() * quantity, adjRecord.getDuration());
    		applyAdjustment(rec);
    	}
    	// Free items add no currency reduction, so only the item's own adjustments are recorded.
    	if (!item.isFree()) {
            AccountAdjustmentRecord rec = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, price.getCurrencyCode(), (int) item.getVirtualPrice(price.getCurrencyCode()).getPriceAsDouble() * quantity);
            applyAdjustment(rec);
        }
    }

    /**
     * Same flow as createVirtualTransaction with a gift log; the checkpoint argument still decides
     * between incurring and committing.
     */
    String purchaseVirtualGift(Item item, Price price, int quantity, int checkpoint, int track, Economy.Snid snid, String zid) {
        EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.GIFT);
        prepareVirtualPurchaseGift(item, price, quantity, checkpoint, track, snid, zid);
        if (checkpoint >= 0) {
            incurTransaction();
        } else {
            commitTransaction(false);
        }
        return getTransactionIdentifier();
    }

    void prepareVirtualPurchaseGift(Item item, Price price, int quantity, int checkpoint, int track, Economy.Snid snid, String zid) {
        Purchase p = new VirtualPurchase(item, price, quantity);
        // The record's checkpoint is always -1 here, whatever checkpoint the caller passed.
        beginTransaction(p, "gift", -1, track, snid, zid, false, false);

        // Only the price is charged; no item adjustments are added to the gift record.
        if (!item.isFree()) {
            AccountAdjustmentRecord rec = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, price.getCurrencyCode(), (int) item.getVirtualPrice(price.getCurrencyCode()).getPriceAsDouble() * quantity);
            applyAdjustment(rec);
        }
    }

    /**
     * Must be called before any adjustments are applied to the transaction
     *
     */
    synchronized void beginTransaction(Purchase purchase, String reason, int checkpoint, int track,
                                       Economy.Snid receiverSnid, String receiverZid, boolean isTransfer, boolean isSet) {
        // One record per begin; a second call before incurTransaction completes throws.
        if (mInTransaction) {
            throw new IllegalStateException("beginTransaction() called twice");
        }
        mInTransaction = true;
        if (purchase != null) {
            // The purchase gets the same identifier as the record so both can be matched later.
            purchase.setTransactionIdentifier(mTransactionIdentifier);
        }
        // The record is stamped with the current time and the shared initial status.
        mTransactionRecord = new TransactionRecord(mTransactionIdentifier, new Date(), mInitialStatus, purchase, reason, checkpoint, track, receiverSnid, receiverZid, isTransfer, null);
        mIsSet = isSet;
    }

    /**
     * Single entry point for adding adjustments, so each public method shares the same
     * begun-transaction check.
     */
    private void applyAdjustment(AccountAdjustmentRecord rec) {
        if (!mInTransaction) {
            throw new IllegalStateException("Tried to apply an account adjustment without calling beginTransaction() first");
        }
        mTransactionRecord.addAdjustment(rec);
    }

    /**
     * Changes the status given to records created afterwards by any instance.
     */
    static void setInitialStatus(TransactionRecord.Status initialStatus) {
        mInitialStatus = initialStatus;
    }

    /**
		 * Getter for transaction record
		 *
		 */
	public TransactionRecord getTransactionRecord() {
			// Null before beginTransaction and after reset.
			return mTransactionRecord;
	}
}
