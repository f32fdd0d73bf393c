/*
 * Keeps a player's economy state (currencies, balances, inventory and expiries, cohorts, goods,
 * catalog, player messages, transaction history and tracking events) in a set of database-backed
 * stores and a shared in-memory cache, and keeps a few scalar values in small text files. The one
 * process-wide instance comes from getInstance, must be given a Context through initialize, and
 * must then run startup, which opens every store on a background thread and copies their contents
 * into the cache. Server JSON comes in through the parse and update methods, and player data can
 * be checked against HMAC-SHA256 signatures computed over a canonical text form before
 * setPlayerData stores it. Most setters write the cache and the matching store together, while the
 * plain read methods query the stores directly. The server zid, track, login identification, clock
 * offset and fetch timestamps are cached in fields and written to their files only when they
 * change.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyTransactionManager;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.FileUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;
import com.meldelix.sdk.economy.util.Profiler;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorage {
    /**
     * Selectors for setTimestamps that pick which persisted fetch timestamp to change;
     * BOTH_TIMESTAMPS only has an effect when clearing with an empty timestamp.
     */
    public static final int CATALOG_TIMESTAMP = 0;
    public static final int GOODS_TIMESTAMP = 1;
    public static final int BOTH_TIMESTAMPS = 2;
    /**
     * Profile name shared by every start, checkpoint and stop call made during startup.
     */
    private static final String STARTUP = "LocalStorage.startup";
    private static final String LOG_TAG = LocalStorage.class.getSimpleName();
    /**
     * Created lazily by getInstance under the class lock and never reset, so onDestroy leaves the
     * same instance in place for later use.
     */
    private static LocalStorage mInstance = null;
    /**
     * Created once in the constructor and never replaced, so a reference obtained from
     * getInMemoryCache stays valid across wipes.
     */
    private final InMemoryCache mInMemoryCache;
    /**
     * The stores below stay null until initialize runs; any forwarding method called before then
     * throws NullPointerException.
     */
    private UserAccountDataHome mUserAccountDataHome;
    private TransactionHistoryDataHome mTransactionHistoryDataHome;
    private EventTrackingDataHome mEventTrackingDataHome;
    private ConfigurationDataHome mConfigurationDataHome;
    private GoodsDataHome mGoodsDataHome;
    private CatalogDataHome mCatalogDataHome;
    private PlayerMessageDataHome mPlayerMessageDataHome;
    /**
     * Cached copy of the file-backed server zid; null means either not yet read or empty.
     */
    private String mServerZid;
    /**
     * -1 marks the track as unknown, and getTrack goes to disk while the field holds that value.
     */
    private int mTrack;
    /**
     * Milliseconds by which the device clock leads the server; 0 also means not loaded, so
     * getServerTimeOffset reads the file whenever the field is 0.
     */
    private long mServerTimeOffset;
    private String mLoginIdentification;
    /**
     * Set when wipeAll runs while the stores are closed; volatile because it is written on the
     * caller's thread and read on the startup thread.
     */
    private volatile boolean mWipeAllOnStartup;
    private Profiler mProfiler;
    /**
     * Supplied by initialize and needed by every file read and write in this class.
     */
    private Context mContext;
    /**
     * File in internal storage holding the counters JSON written by writeCountersToDisk.
     */
    private static final String COUNTERS_FILE = "player_counters.json";

    /**
     * Private so that getInstance is the only way to obtain an instance; the stores are left null
     * here and are built by initialize.
     */
    private LocalStorage() {
        mInMemoryCache = new InMemoryCache();
        mTrack = -1;
        mServerTimeOffset = 0;
        mWipeAllOnStartup = false;
        mProfiler = DefaultProfiler.getInstance();
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public synchronized static LocalStorage getInstance() {
        if (mInstance == null) {
            mInstance = new LocalStorage();
        }

        return mInstance;
    }

    /**
     * Clears the cache at once, but clears the stores only when the user account store reports
     * itself open, which is taken as the sign that startup has opened all of them; otherwise the
     * flag defers the database part to startup. It dereferences the stores, so initialize must
     * have run first.
     */
    public void wipeAll() {
        mInMemoryCache.wipe();
        if (mUserAccountDataHome.isOpen()) {
            mUserAccountDataHome.wipe();
            mTransactionHistoryDataHome.wipe();
            mEventTrackingDataHome.wipe();
            mConfigurationDataHome.setCurrencies(new ArrayList<Currency>());
            mCatalogDataHome.clearCatalog();
            mGoodsDataHome.clearGoods();
            mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
            // Empty and -1 values are written to the files; the getters later read an empty zid or
            // login as null and -1 as an unknown track.
            setServerZid("");
            setTrack(-1);
            setLoginIdentification("");
            // An empty timestamp combined with BOTH_TIMESTAMPS clears both fetch dates, so the
            // next catalog and goods updates are allowed a full replacement.
            setTimestamps("", BOTH_TIMESTAMPS);
            mWipeAllOnStartup = false;
        } else {
            // we should still try to wipe these after starting up
            mWipeAllOnStartup = true;
        }
    }

    /**
     * Clears only the transaction store; the cache is not touched.
     */
    public void wipeTransactionHistory() {
        mTransactionHistoryDataHome.wipe();
    }

    /**
     * Must run before startup and before any method that uses a store or a file, because it builds
     * every store and keeps the Context that they and FileUtils use.
     */
    public void initialize(final Context context) {
        mUserAccountDataHome = new UserAccountDataHome(context);
        mTransactionHistoryDataHome = new TransactionHistoryDataHome(context);
        mEventTrackingDataHome = new EventTrackingDataHome(context);
        mConfigurationDataHome = new ConfigurationDataHome(context);
        mCatalogDataHome = new CatalogDataHome(context);
        mGoodsDataHome = new GoodsDataHome(context);
        mPlayerMessageDataHome = new PlayerMessageDataHome(context);
        mContext = context;
    }

    /**
     * Runs its work on a new thread and calls the listener from that same thread, so onSuccess and
     * onError do not arrive on the caller's thread. The steps run in a fixed order: open the
     * stores, apply a deferred wipe, fill the cache from the stores, load the file-backed values,
     * then recompute digests of pending transactions. An exception in any step skips the remaining
     * steps and is reported as LocalStorageStartupError with the exception's message.
     */
    public void startup(final GenericRequestListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                mProfiler.startProfile(STARTUP);
                try {
                    // open db connections
                    mUserAccountDataHome.openDatabase();
                    mTransactionHistoryDataHome.openDatabase();
                    mEventTrackingDataHome.openDatabase();
                    mConfigurationDataHome.openDatabase();
                    mCatalogDataHome.openDatabase();
                    mGoodsDataHome.openDatabase();
                    mPlayerMessageDataHome.openDatabase();

                    mProfiler.checkpoint(STARTUP, "Databases opened");

                    // clear any data we potentially have stored
                    if (mWipeAllOnStartup) {
                        mUserAccountDataHome.wipe();
                        mTransactionHistoryDataHome.wipe();
                        mEventTrackingDataHome.wipe();
                        mConfigurationDataHome.setCurrencies(new ArrayList<Currency>());
                        mCatalogDataHome.clearCatalog();
                        mGoodsDataHome.clearGoods();
                        mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
                        mWipeAllOnStartup = false;
                        mProfiler.checkpoint(STARTUP, "Databases wiped");
                    }

                    // setup in memory cache
                    mInMemoryCache.setCurrencies(mConfigurationDataHome.getCurrencies());
                    mInMemoryCache.setGoods(mGoodsDataHome.getGoods());
                    mInMemoryCache.setBalances(mUserAccountDataHome.getBalances());
                    mInMemoryCache.setBalancesFromRealSpend(mUserAccountDataHome.getBalancesFromRealSpend());
                    mInMemoryCache.setInventory(mUserAccountDataHome.getInventory());
                    mInMemoryCache.setInventoryExpiries(mUserAccountDataHome.getInventoryExpiries());
                    mInMemoryCache.setCohorts(mUserAccountDataHome.getCohorts());
                    mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
                    mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());
                    mProfiler.checkpoint(STARTUP, "In Memory Cache setup complete");

                    // setup misc details
                    getServerZid();
                    getTrack();
                    getLoginIdentification();
                    loadTimestamps();

                    // Recompute the economy digest of pending transactions if needed
                    if (TransactionHistoryDataHome.needsReceiptUpdate()) {
                        List<TransactionRecord> list = mTransactionHistoryDataHome.getAllTransactionRecords(TransactionRecord.Status.PENDING);
                        Iterator<TransactionRecord> it = list.iterator();
                        while (it.hasNext()) {
                            TransactionRecord record = it.next();
                            String economyDigest = EconomyTransactionManager.getInstance().getEconomyDigestForVirtualTransaction(record);
                            mTransactionHistoryDataHome.updateTransactionEconomyDigest(record.getTransactionIdentifier(), economyDigest);
                        }
                    }

                    mProfiler.stopProfileAndPrint(STARTUP, true);
                    // Reached only after every earlier step has succeeded.
                    listener.onSuccess();
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not load account data from databases into memory cache", e);
                    mProfiler.stopProfileAndPrint(STARTUP, false);
                    listener.onError(EconomyErrorCode.LocalStorageStartupError, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Also works before initialize because every field is null-checked; it closes the connections
     * but keeps the instance, so startup has to run again before the stores are used.
     */
    public void onDestroy() {
        if (mInMemoryCache != null) {
            mInMemoryCache.wipe();
        }

        if (mUserAccountDataHome != null) {
            mUserAccountDataHome.closeDatabase();
        }
        if (mTransactionHistoryDataHome != null) {
            mTransactionHistoryDataHome.closeDatabase();
        }
        if (mEventTrackingDataHome != null) {
            mEventTrackingDataHome.closeDatabase();
        }
        if (mConfigurationDataHome != null) {
            mConfigurationDataHome.closeDatabase();
        }
        if (mCatalogDataHome != null) {
            mCatalogDataHome.closeDatabase();
        }
        if (mGoodsDataHome != null) {
            mGoodsDataHome.closeDatabase();
        }
        if (mPlayerMessageDataHome != null) {
            mPlayerMessageDataHome.closeDatabase();
        }
    }

    public InMemoryCache getInMemoryCache() {
        return mInMemoryCache;
    }

    /**
     * A full replacement is allowed when no catalog fetch date is recorded, as on first run or
     * after clearing, or when the server sets force_update_items. The store receives both the
     * currently cached catalog and the new one. Only on success is the cache reloaded from the
     * store and last_items_timestamp saved, so a failed update leaves the previous timestamp in
     * place.
     */
    public boolean updateCatalog(JSONObject data) {
        boolean safe_to_replace = false;
        if (EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate() == null
                || EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate().length() == 0) {
            // It is safe to replace if there is no last fetch date.
            safe_to_replace = true;
        }

        // optString returns an empty string for a missing key, and setTimestamps ignores an empty
        // catalog timestamp, so the stored date is then kept.
        String timestamp = data.optString("last_items_timestamp");
        boolean force_update = data.optBoolean("force_update_items", false);
        Catalog catalog = new Catalog(data);
        boolean result = mCatalogDataHome.setCatalog(mInMemoryCache.getCatalog(), catalog, safe_to_replace || force_update);
        if (result) {
            mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
            setTimestamps(timestamp, CATALOG_TIMESTAMP);
        }
        return result;
    }

    /**
     * Returns true when the response carries no goods array, since there was nothing to store. If
     * storing throws, the exception is logged and result keeps its initial true.
     */
    public boolean updateGoods(JSONObject data) {
        boolean result = true;
        boolean safe_to_replace = false;
        if (EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate() == null
                || EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate().length() == 0) {
            // It is safe to replace if there is no last fetch date.
            safe_to_replace = true;
        }

        JSONArray goodsJson = data.optJSONArray("goods");
        String timestamp = data.optString("last_goods_timestamp");
        boolean force_update = data.optBoolean("force_update_goods", false);
        // The goods timestamp is saved only after storeGoods reports success.
        if (goodsJson != null) {
            try {
                result = storeGoods(goodsJson, safe_to_replace || force_update);
                if (result) {
                    setTimestamps(timestamp, GOODS_TIMESTAMP);
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse goods!", e);
            }
        }

        return result;
    }

    /**
     * Clears both stores and both fetch dates; the in-memory cache's goods and catalog are not
     * touched here.
     */
    public void clearGoodsAndCatalog() {
        mGoodsDataHome.clearGoods();
        mCatalogDataHome.clearCatalog();
        setTimestamps("", BOTH_TIMESTAMPS);
    }

    /**
     * A response without player_messages counts as success. storePlayerMessages catches JSON
     * errors itself and returns false, so the catch here handles only other runtime exceptions,
     * after which result is still true.
     */
    public boolean updatePlayerMessages(JSONObject jsonResponse) {
        boolean result = true;
        JSONObject playerMessagesJson = jsonResponse.optJSONObject("player_messages");
        if (playerMessagesJson != null) {
            try {
                result = storePlayerMessages(playerMessagesJson);
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse player transfers!", e);
            }
        }
        return result;
    }

    /**
     * Reads from the catalog store, not from the cache.
     */
    public Catalog getCatalog() {
        return mCatalogDataHome.getCatalog();
    }

    /**
     * A null list means the response carried no currency config; that counts as success and the
     * current currencies stay in place.
     */
    public boolean setCurrencyConfig(List<Currency> currencies) {
        if (currencies != null) {
            return setCurrencies(currencies);
        }
        return true;
    }

    /**
     * Returns null when the input is null or when any required key is missing or has the wrong
     * type; the JSONException is only logged. balance, real_balance, inventory, active_cohorts,
     * inventory_expiries, the three signatures and zid are required, while track falls back to -1.
     * Signatures are not checked here; checkPlayerDataSignatures does that separately.
     */
    public PlayerData parsePlayerData(JSONObject playerJson) {
        PlayerData playerData = null;
        EconomyLog.d(LOG_TAG, "Parsing player data: " + playerJson);

        if (playerJson != null) {
            try {
                List<Long> balances = parseBalances(playerJson.getJSONArray("balance"));
                List<Long> balancesFromRealSpend = parseBalances(playerJson.getJSONArray("real_balance"));
                Map<String, Integer> inventory = parseInventory(playerJson.getJSONObject("inventory"));
                List<Cohort> cohorts = parseCohorts(playerJson.getJSONObject("active_cohorts"));
                Map<String, Date> inventoryExpiries = parseInventoryExpiries(playerJson.getJSONObject("inventory_expiries"));
                String balanceSignature = playerJson.getString("balance_signature");
                String inventorySignature = playerJson.getString("inventory_signature");
                String inventoryExpiriesSignature = playerJson.getString("inventory_expiries_signature");
                String zid = playerJson.getString("zid");
                int track = playerJson.optInt("track", -1);
                playerData = new PlayerData(balances, balancesFromRealSpend, inventory, cohorts, inventoryExpiries,
                        balanceSignature, inventorySignature, inventoryExpiriesSignature, zid, track);
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Failed to parse player data " + e);
            }
        }

        return playerData;
    }

    /**
     * Unlike parsePlayerData, a missing game_config or game_config_signature reaches the caller as
     * a JSONException.
     */
    public GameConfigData parseGameConfigData(JSONObject jsonResponse) throws JSONException {
        JSONObject gameConfigData = null;
        gameConfigData = jsonResponse.getJSONObject("game_config");
        String gameConfigDataSignature = jsonResponse.getString("game_config_signature");
        return new GameConfigData(gameConfigData, gameConfigDataSignature);
    }

    /**
     * All three signatures must match. Evaluation stops at the first mismatch, and that checker
     * logs its own warning before this summary warning.
     */
    public boolean checkPlayerDataSignatures(PlayerData playerData) {
        // check signatures to ensure data hasn't been tampered with
        if (!checkBalanceSignature(playerData.getBalances(), playerData.getBalanceSignature())
                || !checkInventorySignature(playerData.getInventory(), playerData.getInventorySignature())
                || !checkInventoryExpiriesSignature(playerData.getInventoryExpiries(), playerData.getInventoryExpiriesSignature())) {
            EconomyLog.w(LOG_TAG, "FAILED PLAYER DATA SIGNATURE CHECK: " + playerData);
            return false;
        }
        return true;
    }

    /**
     * A JSONException while building the canonical text counts as a failed check instead of
     * propagating to the caller.
     */
    public boolean CheckGameConfigDataSignature(GameConfigData gameConfigData) {
        try {
            if (!CheckGameConfigSignature(gameConfigData.getRawData(), gameConfigData.getGameConfigSignature())) {
                EconomyLog.w(LOG_TAG, "FAILED GAME CONFIG DATA SIGNATURE CHECK: " + gameConfigData);
                return false;
            }
        } catch (JSONException e) {
            EconomyLog.w(LOG_TAG, "FAILED GAME CONFIG DATA SIGNATURE CHECK: " + gameConfigData);
            return false;
        }

        return true;
    }

    public boolean setPlayerData(PlayerData playerData) {
        return setPlayerData(playerData, false);
    }

    /**
     * The four account writes are chained with &&, so the first one that fails skips the rest.
     * Zid, track and cohorts are written unless ignoreConfigs is set, and their results do not
     * affect the return value. Balances are matched to currency codes from the cache, so
     * currencies must already be set or the balance maps come out empty.
     */
    public boolean setPlayerData(PlayerData playerData, boolean ignoreConfigs) {
        boolean success = setBalances(playerData.getBalances())
                && setBalancesFromRealSpend(playerData.getBalancesFromRealSpend())
                && setInventory(playerData.getInventory())
                && setInventoryExpiries(playerData.getInventoryExpiries());
        if (!ignoreConfigs) {
            setServerZid(playerData.getZid());
            setTrack(playerData.getTrack());
            setCohorts(playerData.getCohorts());
        }
        return success;
    }

    /**
     * The offset is local time minus server time in milliseconds: a device reading 12:00:10
     * against a server reading 12:00:00 stores 10000. A missing or unparseable serverTime leaves
     * the previous offset unchanged.
     */
    public void syncServerTime(JSONObject data) {
        String serverTimeData = data.optString("serverTime");
        Date serverTime = DateUtils.dateFromISO8601(serverTimeData);
        Date currentTime = new Date();

        if (serverTime != null) {
            long offset = currentTime.getTime() - serverTime.getTime();
            setServerTimeOffset(offset);
        }
    }

    /**
     * This and the transaction methods that follow forward to the transaction history store and
     * return its result unchanged.
     */
    public List<TransactionRecord> getAllTransactionRecords() {
        return mTransactionHistoryDataHome.getAllTransactionRecords();
    }

    public List<TransactionRecord> getAllRealTransactionRecords() {
        return mTransactionHistoryDataHome.getAllRealTransactionRecords();
    }

    public List<TransactionRecord> getAllVirtualTransactionRecords() {
        return mTransactionHistoryDataHome.getAllVirtualTransactionRecords();
    }

    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status transactionStatus) {
        return mTransactionHistoryDataHome.getAllTransactionRecords(transactionStatus);
    }

    public int getHighestIncurredCheckpoint() {
        return mTransactionHistoryDataHome.getHighestIncurredCheckpoint();
    }

    public boolean addTransactionRecord(TransactionRecord record) {
        return mTransactionHistoryDataHome.addTransactionRecord(record);
    }

    /**
     * Applies a record to account state through the user account store; writeToCache is passed
     * through unchanged.
     */
    public boolean applyTransactionRecord(TransactionRecord record, boolean writeToCache) {
        return mUserAccountDataHome.processTransactionRecord(record, writeToCache);
    }

    public boolean applyAccountAdjustmentRecord(AccountAdjustmentRecord accountAdjustmentRecord) {
        return mUserAccountDataHome.processAccountAdjustment(accountAdjustmentRecord);
    }

    public TransactionRecord getTransactionRecord(String transactionIdentifier) {
        return mTransactionHistoryDataHome.getTransactionRecord(transactionIdentifier);
    }

    public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status newStatus) {
        return mTransactionHistoryDataHome.updateTransactionStatus(transactionIdentifier, newStatus);
    }

    public boolean updateTransactionEconomyDigest(String transactionIdentifier, String newEconomyDigest) {
        return mTransactionHistoryDataHome.updateTransactionEconomyDigest(transactionIdentifier, newEconomyDigest);
    }

    public boolean updateIncurredTransactionsTrack(int track, int highestIncurredCheckpoint) {
        return mTransactionHistoryDataHome.updateIncurredTransactionsTrack(track, highestIncurredCheckpoint);
    }

    public boolean updateIncurredTransactionsStatus(int highestIncurredCheckpoint) {
        return mTransactionHistoryDataHome.updateIncurredTransactionsStatus(highestIncurredCheckpoint);
    }

    public boolean deleteTransactionRecord(String transactionIdentifier) {
        return mTransactionHistoryDataHome.deleteTransactionRecord(transactionIdentifier);
    }

    /**
     * Queues per-purchase details under the transaction identifier; the three getters below read
     * single fields back from the same queue table.
     */
    public boolean addItemPurchaseInfo(String sku,
                                       String variantCode,
                                       String transactionIdentifier,
                                       JSONObject additionalProperties,
                                       String eventTrackingIdentifier) {
        return mTransactionHistoryDataHome.addItemPurchaseToQueueTable(sku,
                variantCode,
                transactionIdentifier,
                additionalProperties,
                eventTrackingIdentifier);
    }

    public boolean deleteItemPurchaseInfo(String transactionIdentifier) {
        return mTransactionHistoryDataHome.deleteItemPurchaseFromQueueTable(transactionIdentifier);
    }

    public String getItemPurchaseVariantCode(String id) {
        return mTransactionHistoryDataHome.getItemVariantCodeFromQueueTable(id);
    }

    public String getEventTrackingIdentifierFromQueueTable(String id) {
        return mTransactionHistoryDataHome.getEventTrackingIdentifierFromQueueTable(id);
    }

    public JSONObject getItemPurchaseAdditionalProperties(String id) {
        return mTransactionHistoryDataHome.getAdditionalPropertiesFromQueueTable(id);
    }

    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustment, String transactionIdentifier) {
        return mTransactionHistoryDataHome.addAdjustmentToTransaction(adjustment, transactionIdentifier);
    }

    /**
     * The cache is reloaded from the store only when the acknowledgement succeeded; on failure the
     * cached messages stay as they were.
     */
    public boolean acknowledgePlayerMessage(String code) {
        boolean success = mPlayerMessageDataHome.acknowledgePlayerMessage(code);
        if (success) {
            mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());
        }
        return success;
    }

    /**
     * Builds currencies by ordinal from three parallel arrays, so entry i of codes, singular_names
     * and plural_names together form currency i. Only the first number_of_virtual_currencies
     * entries are read, and if any array is shorter than that count, getString throws
     * JSONException. Example: a count of 2 with codes [c0,c1,c2] yields two currencies and ignores
     * c2. The capacity of 10 is only an initial size.
     */
    public List<Currency> parseCurrency(JSONObject currencyConfigJson) throws JSONException {
        JSONArray identifiers = currencyConfigJson.getJSONArray("codes");
        JSONArray singularNames = currencyConfigJson.getJSONArray("singular_names");
        JSONArray pluralNames = currencyConfigJson.getJSONArray("plural_names");
        int numberOfVirtualCurrencies = currencyConfigJson.getInt("number_of_virtual_currencies");
        List<Currency> currencies = new ArrayList<Currency>(10);
        for (int ordinal = 0; ordinal < numberOfVirtualCurrencies; ordinal++) {
            currencies.add(ordinal,
                    new Currency(identifiers.getString(ordinal),
                            singularNames.getString(ordinal),
                            pluralNames.getString(ordinal)));
        }
        return currencies;
    }

    /**
     * The cache is updated before the store, so it holds the new list even when the store write
     * returns false.
     */
    public boolean setCurrencies(List<Currency> currencies) {
        EconomyLog.i(LOG_TAG, "Setting currencies to " + currencies);
        EconomyLog.i(LOG_TAG, "Setting currency size to " + currencies.size());
        mInMemoryCache.setCurrencies(currencies);
        return mConfigurationDataHome.setCurrencies(currencies);
    }

    /**
     * Each key of active_cohorts is a cohort code and its string value is the name; the list
     * follows the JSON key iterator's order.
     */
    private List<Cohort> parseCohorts(JSONObject cohortsJson) throws JSONException {
        List<Cohort> cohorts = new ArrayList<Cohort>();
        Iterator<String> keys = cohortsJson.keys();
        while (keys.hasNext()) {
            String cohortCode = keys.next();
            String cohortName = cohortsJson.getString(cohortCode);
            Cohort cohort = new Cohort(cohortCode, cohortName);
            cohorts.add(cohort);
        }
        return cohorts;
    }

    /**
     * Writes the cache first and the store second; the return value reflects only the store write.
     */
    public boolean setCohorts(List<Cohort> cohorts) {
        mInMemoryCache.setCohorts(cohorts);
        return mUserAccountDataHome.setCohorts(cohorts);
    }

    /**
     * Quantities must be integers; getInt throws JSONException for a non-numeric value, which
     * makes parsePlayerData return null.
     */
    private Map<String, Integer> parseInventory(JSONObject inventoryJson) throws JSONException {
        Map<String, Integer> inventory = new HashMap<String, Integer>();
        Iterator<String> keys = inventoryJson.keys();
        while (keys.hasNext()) {
            String goodCode = keys.next();
            int quantity = inventoryJson.getInt(goodCode);
            inventory.put(goodCode, quantity);
        }
        return inventory;
    }

    public boolean setInventory(Map<String, Integer> inventory) {
        mInMemoryCache.setInventory(inventory);
        return mUserAccountDataHome.setInventory(inventory);
    }

    /**
     * Each value is an ISO 8601 string converted by DateUtils, and the map keeps whatever
     * DateUtils returns for it.
     */
    private Map<String, Date> parseInventoryExpiries(JSONObject inventoryJson) throws JSONException {
        Map<String, Date> inventory = new HashMap<String, Date>();
        Iterator<String> keys = inventoryJson.keys();
        while (keys.hasNext()) {
            String goodCode = keys.next();
            Date expiry = DateUtils.dateFromISO8601(inventoryJson.getString(goodCode));
            inventory.put(goodCode, expiry);
        }
        return inventory;
    }

    public boolean setInventoryExpiries(Map<String, Date> inventory) {
        mInMemoryCache.setInventoryExpiries(inventory);
        return mUserAccountDataHome.setInventoryExpiries(inventory);
    }

    /**
     * Builds canonical text by sorting the top-level keys and joining key and value pairs with
     * commas, with each value rendered through string concatenation of JSONObject.get, then
     * compares the HMAC of that text with the supplied signature. Example: {b:2,a:true} becomes
     * a,true,b,2. A nested object is rendered by its own toString. When the game config's
     * skip-checksums setting is on, every check passes.
     */
    private boolean CheckGameConfigSignature(JSONObject rawData, String gameConfigSignature) throws JSONException {
        Iterator keysInJsonObj = rawData.keys();

        ArrayList<String> gameConfigKeyList = new ArrayList<String>();
        while (keysInJsonObj.hasNext()) {
            String key = (String) keysInJsonObj.next();
            gameConfigKeyList.add(key);
        }

        //Sort the ArrayList
        Collections.sort(gameConfigKeyList);

        String gameConfigText = "";
        for (String key : gameConfigKeyList) {
            gameConfigText += key + ",";
            gameConfigText += rawData.get(key) + ",";
        }
        // Drops the trailing comma; an empty object leaves the text empty, and the HMAC is then
        // taken over zero bytes.
        if (gameConfigText.length() > 0) {
            gameConfigText = gameConfigText.substring(0, gameConfigText.length() - 1);
        }

        String newGameConfigSignature = CheckSum(gameConfigText);
        // A null signature fails unless checksums are skipped; the comparison ignores case, so
        // upper- and lower-case hex both match.
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums() || (gameConfigSignature != null && gameConfigSignature.equalsIgnoreCase(newGameConfigSignature))) {
            return true;
        } else {
            EconomyLog.w(LOG_TAG, "Could not parse game config.  Incorrect Signature");
            return false;
        }

    }

    /**
     * Uses the same canonical form as the game config check, over good codes and quantities:
     * {b:2,a:5} yields a,5,b,2.
     */
    private boolean checkInventorySignature(Map<String, Integer> inventory, String inventorySignature) {
        ArrayList<String> inventoryList = new ArrayList<String>(inventory.keySet());
        Collections.sort(inventoryList);
        String inventoryText = "";
        for (String key : inventoryList) {
            inventoryText += key + ",";
            inventoryText += inventory.get(key) + ",";
        }
        if (inventoryText.length() > 0) {
            inventoryText = inventoryText.substring(0, inventoryText.length() - 1);
        }
        String newInventorySignature = CheckSum(inventoryText);
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums() || (inventorySignature != null && inventorySignature.equalsIgnoreCase(newInventorySignature))) {
            return true;
        } else {
            EconomyLog.w(LOG_TAG, "Could not parse Inventory.  Incorrect Signature");
            return false;
        }
    }

    /**
     * Uses the same form, with each expiry turned back into ISO 8601 by DateUtils, so the text
     * matches the signed one only if that formatting reproduces the strings the signature was
     * computed over.
     */
    private boolean checkInventoryExpiriesSignature(Map<String, Date> inventoryExpiries, String inventoryExpiriesSignature) {
        ArrayList<String> inventoryList = new ArrayList<String>(inventoryExpiries.keySet());
        Collections.sort(inventoryList);
        String inventoryText = "";
        for (String key : inventoryList) {
            inventoryText += key + ",";
            inventoryText += DateUtils.dateToISO8601(inventoryExpiries.get(key)) + ",";
        }
        if (inventoryText.length() > 0) {
            inventoryText = inventoryText.substring(0, inventoryText.length() - 1);
        }
        String newInventoryExpiriesSignature = CheckSum(inventoryText);
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums() || (inventoryExpiriesSignature != null && inventoryExpiriesSignature.equalsIgnoreCase(newInventoryExpiriesSignature))) {
            return true;
        } else {
            EconomyLog.w(LOG_TAG, "Could not parse Inventory Expiries.  Incorrect Signature");
            return false;
        }
    }

    /**
     * optLong turns entries that are not numbers into 0 instead of failing, so [5,"x",7] parses as
     * 5,0,7.
     */
    private List<Long> parseBalances(JSONArray balancesJson) throws JSONException {
        List<Long> balances = new ArrayList<Long>();
        for (int i = 0; i < balancesJson.length(); i++) {
            long balance = balancesJson.optLong(i);
            balances.add(balance);
        }


        return balances;
    }

    /**
     * The map variants write the cache and then the store; the list variants below convert
     * ordinals to currency codes and then call these.
     */
    public boolean setBalances(Map<String, Long> balances) {
        mInMemoryCache.setBalances(balances);
        return mUserAccountDataHome.setBalances(balances);
    }

    public boolean setBalancesFromRealSpend(Map<String, Long> balances) {
        mInMemoryCache.setBalancesFromRealSpend(balances);
        return mUserAccountDataHome.setBalancesFromRealSpend(balances);
    }

    /**
     * Position i in the list is paired with the code of currency i from the cache. Entries past
     * the last known currency are dropped, and a null currency list drops all of them. Example:
     * currencies [c0,c1] with balances [10,20,30] give {c0:10, c1:20}.
     */
    public boolean setBalances(List<Long> balanceList) {
        Map<String, Long> balances = new HashMap<String, Long>(10);
        List<Currency> currencies = mInMemoryCache.getCurrencies();
        for (int ordinal = 0; ordinal < balanceList.size(); ordinal++) {
            long balance = balanceList.get(ordinal);
            if (currencies != null && ordinal >= 0 && ordinal < currencies.size()) {
                balances.put(currencies.get(ordinal).getCode(), balance);
            }
        }
        return setBalances(balances);
    }

    /**
     * Same ordinal-to-code mapping as setBalances(List), applied to balances bought with real
     * money.
     */
    public boolean setBalancesFromRealSpend(List<Long> balanceList) {
        Map<String, Long> balances = new HashMap<String, Long>(10);
        List<Currency> currencies = mInMemoryCache.getCurrencies();
        for (int ordinal = 0; ordinal < balanceList.size(); ordinal++) {
            long balance = balanceList.get(ordinal);
            if (currencies != null && ordinal >= 0 && ordinal < currencies.size()) {
                balances.put(currencies.get(ordinal).getCode(), balance);
            }
        }
        return setBalancesFromRealSpend(balances);
    }

    /**
     * The canonical text is the balances joined by commas in list order, so [100,0,25] becomes
     * 100,0,25. Unlike the map checks there is no sorting, because position identifies the
     * currency.
     */
    private boolean checkBalanceSignature(List<Long> balanceList, String balanceSignature) {
        String balanceText = TextUtils.join(",", balanceList.toArray());
        String newBalanceSignature = CheckSum(balanceText);
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums() || (balanceSignature != null && balanceSignature.equalsIgnoreCase(newBalanceSignature))) {
            return true;
        } else {
            EconomyLog.w(LOG_TAG, "Could not parse Balances.  Incorrect Signature");
            return false;
        }
    }

    /**
     * Parses every entry before storing anything, so one malformed good makes the whole batch
     * return false without a store write. good_code and name are required; durable defaults to
     * false and good_type to Custom.
     */
    private boolean storeGoods(JSONArray goodsJson, boolean safe_to_replace) {
        List<Good> goods = new ArrayList<Good>();
        boolean result;
        for (int i = 0; i < goodsJson.length(); i++) {
            try {
                JSONObject goodJson = goodsJson.optJSONObject(i);
                String code = goodJson.getString("good_code");
                String name = goodJson.getString("name");
                JSONObject xData = EconomyHelper.parseJsonMetaData(goodJson, "x_data");
                boolean durable = goodJson.optBoolean("durable", false);
                String type = goodJson.optString("good_type", "Custom");
                // A good counts as deleted unless deleted_at reads as the text null, which is what
                // optString returns for a JSON null.
                boolean isDeleted = !goodJson.optString("deleted_at").equals("null");
                goods.add(new Good(code, name, xData, durable, type, isDeleted));
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse goods from json " + goodsJson, e);
                return false;
            }
        }

        // The cache is reloaded from the store whatever setGoods returned, so it mirrors what the
        // store holds after the attempt.
        result = mGoodsDataHome.setGoods(goods, safe_to_replace);
        mInMemoryCache.setGoods(mGoodsDataHome.getGoods());
        return result;
    }

    /**
     * Merges incoming messages, keyed by message code, into a copy of the cached list, then
     * replaces both the cache and the store with the merged list. A code already in the list is
     * not parsed again; only its economy_digest, when sent, is written straight to the store. A
     * JSONException on any message aborts the merge and returns false before the final cache and
     * store writes.
     */
    private boolean storePlayerMessages(JSONObject playerMessagesJson) {
        List<PlayerMessage> playerMessages = new ArrayList<PlayerMessage>(mInMemoryCache.getAllPlayerMessages());

        Iterator<?> keyIterator = playerMessagesJson.keys();
        String code = null;
        while (keyIterator.hasNext()) {
            try {
                code = (String) keyIterator.next();
                JSONObject json = playerMessagesJson.getJSONObject(code);

                String economyDigest = json.optString("economy_digest", null);

                boolean alreadyDownloaded = false;
                for (PlayerMessage playerMessage: playerMessages) {
                    if (playerMessage.getCode().equals(code)) {
                        EconomyLog.d(LOG_TAG, "We already knew about this player message: " + playerMessage.toString());
                        alreadyDownloaded = true;
                        if (economyDigest != null) {
                            mPlayerMessageDataHome.updatePlayerMessageEconomyDigest(code, economyDigest);
                        }
                        break;
                    }
                }

                if (!alreadyDownloaded) {
                    Date date = DateUtils.dateFromISO8601(json.getString("date"));
                    PlayerMessage.PlayerMessageType type = PlayerMessage.PlayerMessageType.fromString(json.getString("type"));
                    String title = json.getString("title");
                    String message = json.getString("message");
                    Economy.Snid senderSnid;

                    // A missing or zero sending_player_snid leaves the sender Snid null; any other
                    // number is passed to Economy.createSnid as text.
                    if (json.optInt("sending_player_snid", 0) == 0) {
                        senderSnid = null;
                    } else {
                        senderSnid = Economy.createSnid(json.optInt("sending_player_snid", 0) + "");
                    }

                    String senderZid = json.optString("sending_player_zid");
                    List<AccountAdjustmentRecord> currencyAdjustments = currencyAdjustmentsFromJsonArray(json.getJSONArray("currency_adjustments"));
                    List<AccountAdjustmentRecord> goodAdjustments = goodAdjustmentsFromJsonArray(json.getJSONArray("good_adjustments"));

                    // Only messages that grant currency or goods are verified, with the message
                    // code passed as both identifiers. A failed check skips just this message
                    // through continue, so it is neither added to the list nor stored.
                    if (!currencyAdjustments.isEmpty() || !goodAdjustments.isEmpty()) {
                        String transactionSignature = json.optString("transaction_verification_signature", null);
                        if (!EconomyTransactionManager.getInstance().verifyTransaction(code, code, currencyAdjustments, goodAdjustments, transactionSignature, false)) {
                            EconomyLog.i(LOG_TAG, "PlayerMessage with bad transaction signature, ignoring");
                            continue;
                        }
                    }

                    PlayerMessage playerMessage = new PlayerMessage(code, type, date, title, message, senderSnid, senderZid, currencyAdjustments, goodAdjustments, false, economyDigest);
                    playerMessages.add(playerMessage);
                }
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not process player message with code " + code + " -> aborting", e);
                return false;
            }
        }

        // The cache is set before the store, so the cache reflects the merge even if the store
        // write fails.
        mInMemoryCache.setPlayerMessages(playerMessages);
        return mPlayerMessageDataHome.setPlayerMessages(playerMessages);
    }

    /**
     * Array position i is the amount for currency i in the cache's order, so [0,50] records a zero
     * grant of the first currency and a grant of 50 of the second. A null array yields an empty
     * list.
     */
    private List<AccountAdjustmentRecord> currencyAdjustmentsFromJsonArray(JSONArray json) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                AccountAdjustmentRecord record = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, getInMemoryCache().getCurrencyCode(i), json.getLong(i));
                adjustments.add(record);
            }
        }
        return adjustments;
    }

    /**
     * Each array element is an object whose keys are good codes. A plain number is the quantity,
     * while an object supplies qty and expiry_seconds and gives a timed grant. Example:
     * [{g1:3},{g2:{qty:1,expiry_seconds:3600}}] yields a grant of 3 g1 and a grant of 1 g2 with
     * duration 3600.
     */
    private List<AccountAdjustmentRecord> goodAdjustmentsFromJsonArray(JSONArray json) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject adjustment = json.getJSONObject(i);
                Iterator<?> keyIterator = adjustment.keys();
                while (keyIterator.hasNext()) {
                    String code = (String)keyIterator.next();
                    // optJSONObject returns null for a value that is not an object, which selects
                    // the plain-quantity branch; getLong then throws JSONException if that value
                    // is not numeric.
                    JSONObject goodsObj = adjustment.optJSONObject(code);

                    AccountAdjustmentRecord record = null;
                    if (goodsObj == null) {
                        long quantity = adjustment.getLong(code);
                        record = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, code, quantity);
                    } else {
                        long quantity = goodsObj.getLong("qty");
                        long duration = goodsObj.getLong("expiry_seconds");
                        record = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, code, quantity, duration);
                    }
                    adjustments.add(record);
                }
            }
        }

        return adjustments;
     }

    /**
     * Static because it reads nothing from the instance. Amounts arrive as strings and go through
     * Double.parseDouble, so a non-numeric amount throws NumberFormatException rather than
     * JSONException. tracking_id is optional and the other read fields are required; every
     * RealMoneyPurchase field the JSON does not supply is passed as null, 0 or false.
     */
    public static RealMoneyPurchase parseRealMoneyPurchase(JSONObject json) throws JSONException {
        String itemCode = json.getString("item_code");
        Date timestamp = DateUtils.dateFromISO8601(json.getString("occurred_at"));
        String transactionIdentifier = json.getString("transaction_identifier");
        String trackingId = json.has("tracking_id") ? json.getString("tracking_id") : null;
        Price itemRealPrice = new Price(Double.parseDouble(json.getString("total_price_amount")), json.getString("total_price_currency_code"), true);
        Price itemLocalizedRealPrice = new Price(Double.parseDouble(json.getString("localized_total_price_amount")), json.getString("localized_total_price_currency_code"), true);
        return new RealMoneyPurchase(itemCode, null, null,
                null, 0, timestamp, transactionIdentifier, null, false, null, itemRealPrice, itemLocalizedRealPrice,
                null, null, null, null,
                null, null, trackingId);
    }

    private static final String COUNTERS_KEY = "counter";

    /**
     * Returns whether the file exists after the write, not whether this write succeeded, so an
     * earlier file that is still in place also yields true.
     */
    public boolean writeCountersToDisk(JSONObject countersPayload) {
        String jsonString = countersPayload.toString();
        FileUtils.writeToFile(COUNTERS_FILE, jsonString, mContext);
        return FileUtils.fileExists(COUNTERS_FILE, mContext);
    }

    /**
     * The file holds an object keyed by date, each value an object mapping counter names to
     * integers. Values are cast to Integer, so a number the parser returns as another type throws
     * ClassCastException, and malformed JSON throws JSONException to the caller. When the file is
     * absent it returns false without touching the cache.
     */
    public boolean loadCountersIfPresent() throws JSONException {
        boolean fileExists = FileUtils.fileExists(COUNTERS_FILE, mContext);
        if (fileExists) {
            EconomyLog.i(LOG_TAG, COUNTERS_KEY + " :: Old counters exist, will be loaded from disk (internal storage)");
            String jsonString = FileUtils.readFromFile(COUNTERS_FILE, mContext);

            JSONObject countersByDate = new JSONObject(jsonString);
            Map<String,Map<String,Integer>> result = new HashMap<String,Map<String,Integer>>();

            Iterator<?> keys = countersByDate.keys();
            while (keys.hasNext()) {
                String dateKey = (String)keys.next();
                Map<String, Integer> countersMap = new HashMap<String, Integer>();
                JSONObject countersJson = countersByDate.getJSONObject(dateKey);
                JSONArray counterKeys = countersJson.names();
                for (int i = 0; i < counterKeys.length(); ++i) {
                    String counterKey = (String)counterKeys.get(i);
                    countersMap.put(counterKey, (Integer)countersJson.get(counterKey));
                }
                result.put(dateKey, countersMap);

                EconomyLog.i(LOG_TAG, COUNTERS_KEY + " :: Loaded from json string "
                        + result.toString());

                // Runs once for each date key, each time passing the cache the map built so far,
                // so after the last key the cache has received every date.
                mInMemoryCache.loadCountersCollectionWithMap(result);
            }
        } else {
            return fileExists;
        }
        return fileExists;
    }

    /**
     * The cache is cleared even if the file could not be removed; the return value reports only
     * the file removal.
     */
    public boolean clearCounters() {
        boolean result = FileUtils.removeFile(COUNTERS_FILE, mContext);
        mInMemoryCache.clearCountersCollection();
        return result;
    }

    /**
     * An empty file value is turned into null; because the file is read only while the field is
     * null, a missing or empty value is read again on every call.
     */
    public String getServerZid() {
        if (mServerZid == null) {
            mServerZid = FileUtils.readFromFile("ServerZid.txt", mContext);
        }
        if ((mServerZid != null) && (mServerZid.length() == 0)) {
            mServerZid = null;
        }
        return mServerZid;
    }

    /**
     * Writes the file only when nothing is cached or the value differs; the field takes the new
     * value in every case, including null or empty.
     */
    public void setServerZid(String serverZid) {
        if ((mServerZid == null) || (!mServerZid.equals(serverZid))) {
            FileUtils.writeToFile("ServerZid.txt", serverZid, mContext);
        }
        mServerZid = serverZid;
    }

    /**
     * A file that is missing or not a number yields -1 without caching anything, so the next call
     * tries the file again.
     */
    public int getTrack() {
        if (mTrack == -1) {
            try {
                mTrack = Integer.parseInt(FileUtils.readFromFile("track.txt", mContext));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return mTrack;
    }

    /**
     * Writes when the cached track is unknown or differs. Example: cached 3 and new 3 skips the
     * write, while cached -1 and new -1 still writes -1.
     */
    public void setTrack(int track) {
        if ((mTrack == -1) || (mTrack != track)) {
            FileUtils.writeToFile("track.txt", String.valueOf(track), mContext);
        }
        mTrack = track;
    }

    /**
     * A cached 0 counts as not loaded, so the file is read; a missing or non-numeric value returns
     * 0.
     */
    public long getServerTimeOffset() {
        long result = 0;
        if (mServerTimeOffset == 0) {
            try {
                mServerTimeOffset = Long.parseLong(FileUtils.readFromFile("serverTimeOffset.txt", mContext));
            } catch (NumberFormatException e) {
                return result;
            }
        }
        result = mServerTimeOffset;
        return result;
    }

    /**
     * Writes when nothing is cached (0) or the value has changed.
     */
    public void setServerTimeOffset(long offset) {
        if ((mServerTimeOffset == 0) || (mServerTimeOffset != offset)) {
            FileUtils.writeToFile("serverTimeOffset.txt", String.valueOf(offset), mContext);
        }
        mServerTimeOffset = offset;
    }

    /**
     * Expects the catalog and goods fetch dates joined by a tilde, so T1~T2 sets the catalog date
     * to T1 and the goods date to T2. Content of one character or less, such as the bare tilde
     * written when clearing, counts as nothing stored.
     */
    public void loadTimestamps() {
        String timestampString = FileUtils.readFromFile("Timestamps.txt", mContext);
        if (timestampString == null || timestampString.length() <= 1) {
            // No timestamps stored
            EconomyLog.w(LOG_TAG, "No timestamps found");
        } else {
            // Timestamps stored as "<catalog>~<goods>"
            String[] timestamps = timestampString.split("~");
            if (timestamps.length >= 2) {
                EconomyLog.i(LOG_TAG, "Catalog Timestamp: " + timestamps[0]);
                EconomyLog.i(LOG_TAG, "Goods Timestamp: " + timestamps[1]);
                EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate(timestamps[0]);
                EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate(timestamps[1]);
            } else {
                EconomyLog.i(LOG_TAG, "No valid timestamps found");
            }
        }
    }

    /**
     * An empty or null timestamp has an effect only with BOTH_TIMESTAMPS, where it clears both
     * dates in the configuration and in the file. A non-empty timestamp updates only the selected
     * date, only when it differs from the current one, and then rewrites the file with both dates;
     * BOTH_TIMESTAMPS with a non-empty value does nothing. Example: with catalog T1 and goods T2,
     * a goods update to T3 writes T1~T3.
     */
    public void setTimestamps(String timestamp, int type) {
        if (timestamp == null || timestamp.length() == 0) {
            if (type == BOTH_TIMESTAMPS) {
                // Clearing out the timestamps
                EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate("");
                EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate("");
                FileUtils.writeToFile("Timestamps.txt", "~", mContext);
            }
        } else {
            String timestampString = "";
            if ((type == CATALOG_TIMESTAMP)
                    && (!timestamp.equals(EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate()))) {
                // Update the catalog timestamp
                EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate(timestamp);
                timestampString = timestamp + "~" + EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate();
                FileUtils.writeToFile("Timestamps.txt", timestampString, mContext);
            } else if ((type == GOODS_TIMESTAMP)
                    && (!timestamp.equals(EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate()))) {
                // Update the goods timestamp
                EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate(timestamp);
                timestampString = EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate()
                        + "~" + timestamp;
                FileUtils.writeToFile("Timestamps.txt", timestampString, mContext);
            }
        }
    }

    /**
     * Same rules as getServerZid: an empty value is turned into null and the file is read again
     * while the field is null.
     */
    public String getLoginIdentification() {
        if (mLoginIdentification == null) {
            mLoginIdentification = FileUtils.readFromFile("LoginIdentification.txt", mContext);
        }
        if ((mLoginIdentification != null) && (mLoginIdentification.length() == 0)) {
            mLoginIdentification = null;
        }
        return mLoginIdentification;
    }

    /**
     * Same write-on-change rule as setServerZid.
     */
    public void setLoginIdentification(String loginIdentification) {
        if ((mLoginIdentification == null) || (!mLoginIdentification.equals(loginIdentification))) {
            FileUtils.writeToFile("LoginIdentification.txt", loginIdentification, mContext);
        }
        mLoginIdentification = loginIdentification;
    }

    /**
     * prices maps a SKU to a display price string. For each catalog item with a SKU, an entry for
     * that SKU sets the display price on the localized price, and an entry for the original SKU
     * sets the original localized price; both are written back through the catalog store under the
     * item's SKU. Items without a SKU are skipped, and the cache is refreshed from the store once
     * at the end.
     */
    public void updatePricesFromPaymentProvider(Map<String, String> prices) {
        Catalog catalog = mCatalogDataHome.getCatalog();
        for (Item item : catalog.getAllItems()) {
            // Set the localized price on the main item.
            String itemSku = item.getSku();
            if (itemSku != null) {
                if (prices.containsKey(itemSku)) {
                    Price price = item.getLocalizedPrice();
                    price.setDisplayPrice(prices.get(itemSku));
                    mCatalogDataHome.updateLocalizedPriceFromPaymentSource(itemSku, price);
                }

                // Also set the display price on the original price when the original sku is known.
                String originalItemSku = item.getOriginalSku();
                if (prices.containsKey(originalItemSku)) {
                    Price price = item.getOriginalLocalizedPrice();
                    price.setDisplayPrice(prices.get(originalItemSku));
                    mCatalogDataHome.updateOriginalPriceFromPaymentSource(itemSku, price);
                }
            }
        }
        mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
    }

    /**
     * Computes an HMAC-SHA256 over the UTF-8 bytes of data, keyed with the client receipt key from
     * the shared configuration, and returns the digest as hex through HashCodeUtils. Each setup
     * failure is logged and rethrown as IllegalStateException, which the signature checks do not
     * catch, so it reaches their callers.
     */
    private String CheckSum(String data) throws IllegalStateException {
        String result = "";
        final String encryptionKey = EconomyConfiguration.sharedConfiguration().getClientReceiptKey();

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(encryptionKey.getBytes("UTF-8"),
                mac.getAlgorithm());

            mac.init(secret);
            byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
            result = HashCodeUtils.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            EconomyLog.e(LOG_TAG, "Error encoding HMAC Secret, invalid algorithm 'HmacSHA256'", e);
            throw new IllegalStateException("Could not encode HMAC Secret", e);
        } catch (UnsupportedEncodingException e) {
            EconomyLog.e(LOG_TAG, "Error encoding HMAC Secret, UTF-8 not supported", e);
            throw new IllegalStateException("Could not encode HMAC Secret", e);
        } catch (InvalidKeyException e) {
            EconomyLog.e(LOG_TAG, "Error encoding HMAC Secret, invalid key", e);
            throw new IllegalStateException("Could not encode HMAC Secret", e);
        }

        return result;
    }

    /**
     * The event methods forward to the event tracking store; removeAllEvents deletes only the
     * events passed in.
     */
    public boolean addEventToQueue(TrackingEvent event) {
        return mEventTrackingDataHome.addEventToQueue(event);
    }

    public boolean updateEventInQueue(TrackingEvent event) {
        return mEventTrackingDataHome.updateEventInQueue(event);
    }

    public List<TrackingEvent> getAllEvents() {
        return mEventTrackingDataHome.getAllEventsInQueue();
    }

    public List<TrackingEvent> getEvents() {
        return mEventTrackingDataHome.getEvents();
    }

    public boolean removeAllEvents(List<TrackingEvent> trackingEvents) {
        return mEventTrackingDataHome.deleteEventsInQueue(trackingEvents);
    }

    /**
     * These account reads go to the user account store rather than to the in-memory cache.
     */
    public Map<String, Long> getBalances() {
        return mUserAccountDataHome.getBalances();
    }

    public Map<String, Long> getBalancesFromRealSpend() {
        return mUserAccountDataHome.getBalancesFromRealSpend();
    }

    public Map<String, Integer> getInventory() {
        return mUserAccountDataHome.getInventory();
    }

    public Map<String, Date> getInventoryExpiries() {
        return mUserAccountDataHome.getInventoryExpiries();
    }

    public void removeAllFinishedVirtualTransactions() {
        mTransactionHistoryDataHome.removeAllFinishedVirtualTransactions();
    }
}
