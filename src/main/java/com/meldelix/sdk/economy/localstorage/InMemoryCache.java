/*
 * Holds account and configuration data in memory behind the instance's one lock. Setters store a
 * copy of the collection passed in, and every copy is shallow, so the Currency, Good,
 * PlayerMessage and Counter objects themselves are shared. hasData tells startup whether the cache
 * is usable, and processAccountAdjustmentRecord updates balances, inventory and expiries in place
 * from transaction records. Counters follow a two-step sync: getCountersToSync snapshots the
 * queue, and clearReadyToSyncCounters later removes only that snapshot. The counter collection
 * methods are the only ones that do not take the lock.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.CountersCollection;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account and configuration data LocalStorage has loaded, kept in memory for fast reads. Every
 * method is synchronized, and the getters hand out copies, so callers on pool threads never see
 * a collection change under them.
 */
public class InMemoryCache {
    private List<Currency> mCurrencies = new ArrayList<Currency>();
    private List<Good> mGoods = new ArrayList<Good>();
    /**
     * Balances keyed by currency code; a missing key reads as 0 in getBalance.
     */
    private Map<String, Long> mBalances = new HashMap<String, Long>();
    /**
     * Kept apart from mBalances and changed only through its setter and wipe; adjustments never
     * touch it.
     */
    private Map<String, Long> mBalancesFromRealSpend = new HashMap<String, Long>();
    private Map<String, Integer> mInventory = new HashMap<String, Integer>();
    /**
     * Expiry date per good code, written by setInventoryExpiries or by timed adjustments.
     */
    private Map<String, Date> mInventoryExpiries = new HashMap<String, Date>();
    private List<Cohort> mCohorts = new ArrayList<Cohort>();
    /**
     * Null until setCatalog is called and again after wipe; hasData treats null as no data.
     */
    private Catalog mCatalog = null;
    private List<PlayerMessage> mPlayerMessages = new ArrayList<PlayerMessage>();
    /**
     * Counters added since the last sync, and the ones getCountersToSync last handed out, which
     * clearReadyToSyncCounters removes.
     */
    private final List<Counter> mReadyToSyncCounters = new ArrayList<Counter>();
    /**
     * Snapshot given out by the last getCountersToSync, replaced on every call.
     */
    private List<Counter> mCountersHandedToSync = new ArrayList<Counter>();
    /**
     * Final and cleared in place by wipe, so a reference from getCountersCollection stays the live
     * collection.
     */
    private final CountersCollection mCountersCollection = new CountersCollection();

    /**
     * Reassignable fields get new empty collections; the final queue and counter collection are
     * cleared in place, so references already handed out see the wipe.
     */
    public synchronized void wipe() {
        mCurrencies = new ArrayList<Currency>();
        mGoods = new ArrayList<Good>();
        mBalances = new HashMap<String, Long>();
        mBalancesFromRealSpend = new HashMap<String, Long>();
        mInventory = new HashMap<String, Integer>();
        mInventoryExpiries = new HashMap<String, Date>();
        mCohorts = new ArrayList<Cohort>();
        mCatalog = null;
        mPlayerMessages = new ArrayList<PlayerMessage>();
        mReadyToSyncCounters.clear();
        mCountersHandedToSync = new ArrayList<Counter>();
        mCountersCollection.clearAll();
    }

    /**
     * Startup can run from the cache when currencies and a catalog with items are known.
     */
    public synchronized boolean hasData() {
        // Example: currencies present but mCatalog null gives false; the null check comes first,
        // so hasData is never called on null.
        return !mCurrencies.isEmpty() && (mCatalog != null) && mCatalog.hasData();
    }

    // Currencies, in ordinal order

    public synchronized void setCurrencies(List<Currency> currencies) {
        // The list position becomes the currency's ordinal in getCurrencyCode.
        mCurrencies = new ArrayList<Currency>(currencies);
    }

    public synchronized List<Currency> getCurrencies() {
        return new ArrayList<Currency>(mCurrencies);
    }

    public synchronized Currency getCurrency(String code) {
        for (Currency currency : mCurrencies) {
            // Returns the shared Currency object, not a copy, or null when no code matches; code
            // may be null because it is only the argument to equals.
            if (currency.getCode().equals(code)) {
                return currency;
            }
        }
        return null;
    }

    /**
     * Null when no currency has this ordinal.
     */
    public synchronized String getCurrencyCode(int ordinal) {
        // Example: with three currencies, ordinals 0 to 2 give codes, while -1 or 3 return null
        // instead of throwing.
        if (ordinal < 0 || ordinal >= mCurrencies.size()) {
            return null;
        }
        return mCurrencies.get(ordinal).getCode();
    }

    // Goods

    public synchronized void setGoods(List<Good> goods) {
        mGoods = new ArrayList<Good>(goods);
    }

    public synchronized List<Good> getGoods() {
        return new ArrayList<Good>(mGoods);
    }

    public synchronized Good getGood(String code) {
        for (Good good : mGoods) {
            if (good.getCode().equals(code)) {
                return good;
            }
        }
        return null;
    }

    // Balances

    public synchronized void setBalances(Map<String, Long> balances) {
        mBalances = new HashMap<String, Long>(balances);
    }

    public synchronized Map<String, Long> getBalances() {
        return new HashMap<String, Long>(mBalances);
    }

    /**
     * 0 for an unknown currency.
     */
    public synchronized long getBalance(String code) {
        Long balance = mBalances.get(code);
        // Unboxes only after the null check, so a missing key never throws.
        return (balance != null) ? balance : 0L;
    }

    public synchronized void setBalancesFromRealSpend(Map<String, Long> balances) {
        mBalancesFromRealSpend = new HashMap<String, Long>(balances);
    }

    public synchronized Map<String, Long> getBalancesFromRealSpend() {
        return new HashMap<String, Long>(mBalancesFromRealSpend);
    }

    public synchronized long getBalanceFromRealSpend(String code) {
        Long balance = mBalancesFromRealSpend.get(code);
        return (balance != null) ? balance : 0L;
    }

    // Inventory

    public synchronized void setInventory(Map<String, Integer> inventory) {
        mInventory = new HashMap<String, Integer>(inventory);
    }

    public synchronized Map<String, Integer> getInventory() {
        return new HashMap<String, Integer>(mInventory);
    }

    /**
     * 0 for a good the player does not hold.
     */
    public synchronized int getGoodQuantity(String code) {
        Integer quantity = mInventory.get(code);
        return (quantity != null) ? quantity : 0;
    }

    public synchronized void setInventoryExpiries(Map<String, Date> inventoryExpiries) {
        mInventoryExpiries = new HashMap<String, Date>(inventoryExpiries);
    }

    /**
     * Null for a good without an expiry.
     */
    public synchronized Date getInventoryExpiries(String code) {
        return mInventoryExpiries.get(code);
    }

    // Cohorts

    public synchronized void setCohorts(List<Cohort> cohorts) {
        mCohorts = new ArrayList<Cohort>(cohorts);
    }

    public synchronized List<Cohort> getCohorts() {
        return new ArrayList<Cohort>(mCohorts);
    }

    // Catalog

    public synchronized void setCatalog(Catalog catalog) {
        mCatalog = catalog;
    }

    /**
     * Returns the cached Catalog itself rather than a copy, so changes made through it are seen by
     * every reader.
     */
    public synchronized Catalog getCatalog() {
        return mCatalog;
    }

    // Player messages

    public synchronized void setPlayerMessages(List<PlayerMessage> playerMessages) {
        mPlayerMessages = new ArrayList<PlayerMessage>(playerMessages);
    }

    public synchronized List<PlayerMessage> getAllPlayerMessages() {
        return new ArrayList<PlayerMessage>(mPlayerMessages);
    }

    /**
     * The list is new, but the PlayerMessage objects in it are the cached ones.
     */
    public synchronized List<PlayerMessage> getPlayerMessages(boolean acknowledged) {
        List<PlayerMessage> result = new ArrayList<PlayerMessage>();
        for (PlayerMessage playerMessage : mPlayerMessages) {
            if (playerMessage.isAcknowledged() == acknowledged) {
                result.add(playerMessage);
            }
        }
        return result;
    }

    public synchronized PlayerMessage getPlayerMessage(String code) {
        for (PlayerMessage playerMessage : mPlayerMessages) {
            if (playerMessage.getCode().equals(code)) {
                return playerMessage;
            }
        }
        return null;
    }

    /**
     * False when no message has this code.
     */
    public synchronized boolean acknowledgePlayerMessage(String code) {
        // Calling the synchronized getPlayerMessage while already holding the lock works because
        // Java monitors are reentrant. The flag is set on the shared object, so lists handed out
        // earlier see it too.
        PlayerMessage playerMessage = getPlayerMessage(code);
        if (playerMessage == null) {
            return false;
        }
        playerMessage.setAcknowledged(true);
        return true;
    }

    public synchronized boolean hasUnacknowledgedPlayerMessages() {
        return !getPlayerMessages(false).isEmpty();
    }

    /**
     * Applies the signed amount to a balance or a good's quantity. A timed good (duration above 0)
     * instead gets its expiry at the record's date plus the duration in milliseconds, as the set
     * branch of EconomyTransaction.incurTransaction does.
     */
    public synchronized void processAccountAdjustmentRecord(AccountAdjustmentRecord adjustment, TransactionRecord record) {
        String code = adjustment.getCode();
        // The signed amount comes from the record for this adjustment; example: a balance of 100
        // and an amount of -30 leave 70.
        long amount = record.getAmountForPlayer(adjustment);
        if (adjustment.isCurrencyAdjustment()) {
            mBalances.put(code, getBalance(code) + amount);
        } else {
            // The expiry is overwritten, not extended: after two timed grants only the later
            // record's date plus its duration remains.
            if (adjustment.getDuration() > 0) {
                mInventoryExpiries.put(code, new Date(record.getDate().getTime() + adjustment.getDuration()));
            }
            // The long amount is cast to int before adding, so a value outside the int range
            // wraps.
            mInventory.put(code, getGoodQuantity(code) + (int) amount);
        }
    }

    // Counters

    public synchronized void addCounter(Counter counter) {
        mReadyToSyncCounters.add(counter);
    }

    /**
     * The counters added since the last sync. They stay queued until clearReadyToSyncCounters.
     */
    public synchronized List<Counter> getCountersToSync() {
        // The snapshot is kept so clearReadyToSyncCounters knows what was handed out, and a second
        // copy is returned so the caller cannot change that snapshot.
        mCountersHandedToSync = new ArrayList<Counter>(mReadyToSyncCounters);
        return new ArrayList<Counter>(mCountersHandedToSync);
    }

    /**
     * Removes the counters getCountersToSync handed out; ones added since then stay queued.
     */
    public synchronized void clearReadyToSyncCounters() {
        // Example: a and b are handed out, then c is added; clearing leaves only c. removeAll
        // matches by Counter.equals, so every queued counter equal to one handed out is removed.
        mReadyToSyncCounters.removeAll(mCountersHandedToSync);
        mCountersHandedToSync = new ArrayList<Counter>();
    }

    public synchronized boolean shouldSyncCountersOnTimer() {
        // True while anything is queued, including counters handed out but not yet cleared.
        return !mReadyToSyncCounters.isEmpty();
    }

    /**
     * Not synchronized, unlike the other methods; the final field always holds the same object.
     */
    public CountersCollection getCountersCollection() {
        return mCountersCollection;
    }

    /**
     * Passes the map straight to the counter collection, without a copy and without this class's
     * lock.
     */
    public void loadCountersCollectionWithMap(Map<String, Map<String, Integer>> counters) {
        mCountersCollection.loadCountersFromMap(counters);
    }

    public void clearCountersCollection() {
        mCountersCollection.clearAll();
    }
}
