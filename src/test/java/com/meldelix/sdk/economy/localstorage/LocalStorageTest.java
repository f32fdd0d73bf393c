/*
 * Tests LocalStorage together with its InMemoryCache under Robolectric. setUp initializes the
 * shared configuration with KEY, starts the storage the same way the app does, and seeds two
 * currencies. Most tests write through LocalStorage, then call restart(), which destroys the
 * storage and starts it again over the same databases, so the asserts that follow read only what
 * was persisted. Signed player data is built with the same HMAC key the storage checks against.
 * tearDown wipes every table, so each test begins with empty databases.
 */
package com.meldelix.sdk.economy.localstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord.Type;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    /**
     * Passed to the configuration in setUp and also used by hmac(), so the signatures made here
     * match what checkPlayerDataSignatures expects.
     */
    private static final String KEY = "receipt-key";
    /**
     * Fixed record date; expiries of timed goods are asserted as this date plus their duration.
     */
    private static final Date DATE = DateUtils.dateFromISO8601("2024-05-01T10:00:00Z");

    private LocalStorage mStorage;
    /**
     * Taken once in setUp and never reassigned; asserts made after restart() still read it, so
     * startup refills this same cache object.
     */
    private InMemoryCache mCache;

    @Before
    public void setUp() throws Exception {
        // The last argument is the receipt key the storage uses to verify player data signatures.
        EconomyConfiguration.sharedConfiguration().initialize("1.0", 1, 1, null, KEY);
        mStorage = LocalStorage.getInstance();
        mCache = mStorage.getInMemoryCache();
        start();
        // The list order matters: balance arrays such as [100,5] are read by position, so 100 goes
        // to coins and 5 to gems.
        mStorage.setCurrencies(Arrays.asList(new Currency("coins", "Coin", "Coins"), new Currency("gems", "Gem", "Gems")));
    }

    @After
    public void tearDown() {
        // wipeAll runs before onDestroy so the tables are empty for the next test, which reopens
        // the same databases.
        mStorage.wipeAll();
        mStorage.onDestroy();
        EconomyConfiguration.sharedConfiguration().onDestroy();
    }

    /** initialize and startup as EconomyManager runs them, waiting for the startup thread. */
    private void start() throws Exception {
        mStorage.initialize(RuntimeEnvironment.getApplication());
        // startup reports on another thread, so the test blocks on the latch until one of the two
        // callbacks fires.
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-slot array lets the anonymous listener hand the error text back to this method.
        final String[] error = new String[1];
        mStorage.startup(new GenericRequestListener() {
            @Override
            public void onSuccess() {
                latch.countDown();
            }

            @Override
            public void onError(EconomyErrorCode errorCode, String errorMessage) {
                error[0] = errorCode + " " + errorMessage;
                latch.countDown();
            }
        });
        // The five second limit makes a stuck startup fail the test instead of hanging it.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertNull(error[0]);
    }

    /** A new LocalStorage startup from the same databases, with an emptied cache. */
    private void restart() throws Exception {
        mStorage.onDestroy();
        start();
    }

    /**
     * Returns the lowercase hex HMAC-SHA256 of text under KEY; "%02x" gives two digits per byte,
     * so the result is always 64 characters.
     */
    private static String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject playerJson(String balances) throws Exception {
        // The balances argument is spliced into the JSON unchanged, which lets a test change them
        // while keeping the signature made for 100 and 5.
        JSONObject json = new JSONObject("{'balance':" + balances + ",'real_balance':[0,5],'inventory':{'sword':2,'gem':1},"
                + "'active_cohorts':{'c1':'Cohort'},'inventory_expiries':{'sword':'2030-01-01T00:00:00Z'},'zid':'z1','track':3}");
        // The balance signature covers the amounts joined by commas in currency order, so it
        // matches only [100,5].
        json.put("balance_signature", hmac("100,5"));
        // Inventory is signed as code and quantity pairs sorted by code, so "gem" comes before
        // "sword" even though the JSON lists sword first.
        json.put("inventory_signature", hmac("gem,1,sword,2"));
        json.put("inventory_expiries_signature", hmac("sword,2030-01-01T00:00:00Z"));
        return json;
    }

    /**
     * A TreeSet sorts and removes duplicates, so toString gives a stable text like "[a, b]"
     * whatever order the catalog returns.
     */
    private static String itemCodes(List<Item> items) {
        TreeSet<String> codes = new TreeSet<String>();
        for (Item item : items) {
            codes.add(item.getCode());
        }
        return codes.toString();
    }

    private static String goodCodes(List<Good> goods) {
        TreeSet<String> codes = new TreeSet<String>();
        for (Good good : goods) {
            codes.add(good.getCode());
        }
        return codes.toString();
    }

    /**
     * Produces "TYPE code amount;" for each adjustment in list order, e.g. "REDUCE_CURRENCY coins
     * 10;", so both content and order are asserted.
     */
    private static String describe(List<AccountAdjustmentRecord> adjustments) {
        StringBuilder text = new StringBuilder();
        for (AccountAdjustmentRecord adjustment : adjustments) {
            text.append(adjustment.getType()).append(' ').append(adjustment.getCode()).append(' ').append(adjustment.getAmount()).append(';');
        }
        return text.toString();
    }

    @Test
    public void signedPlayerDataIsStoredInCacheAndDatabase() throws Exception {
        PlayerData playerData = mStorage.parsePlayerData(playerJson("[100,5]"));
        assertTrue(mStorage.checkPlayerDataSignatures(playerData));
        assertTrue(mStorage.setPlayerData(playerData));
        // The second real_balance entry, 5, is the real-spend balance of the second currency,
        // gems.
        assertEquals(5L, mCache.getBalanceFromRealSpend("gems"));

        // Pass 0 checks the cache right after setPlayerData; pass 1 checks it after a restart, so
        // the values must also have reached the database.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(100L, mCache.getBalance("coins"));
            assertEquals(5L, mCache.getBalance("gems"));
            assertEquals(2, mCache.getGoodQuantity("sword"));
            assertEquals(1, mCache.getGoodQuantity("gem"));
            assertEquals(DateUtils.dateFromISO8601("2030-01-01T00:00:00Z"), mCache.getInventoryExpiries("sword"));
            restart();
        }
    }

    @Test
    public void changedBalanceFailsTheSignatureCheck() throws Exception {
        // Only the coins amount differs from the signed "100,5", and that is enough to fail the
        // check.
        assertFalse(mStorage.checkPlayerDataSignatures(mStorage.parsePlayerData(playerJson("[101,5]"))));
    }

    @Test
    public void catalogAndGoodsReplaceOrMergeByTimestampsAndForceFlags() throws Exception {
        // An explicit null deleted_at marks a good that is present rather than removed.
        String deleted = "'deleted_at':null";
        // No fetch date yet: the response replaces what is stored.
        mStorage.updateCatalog(new JSONObject("{'categories':[{'category_code':'cat','name':'Cat'}],"
                + "'original_items':[{'item_code':'a','category_code':'cat'},{'item_code':'b'}],'last_items_timestamp':'t1'}"));
        mStorage.updateGoods(new JSONObject("{'goods':[{'good_code':'g1','name':'G1'," + deleted + "}],'last_goods_timestamp':'t1'}"));
        // Item "b" has no category and is still listed.
        assertEquals("[a, b]", itemCodes(mCache.getCatalog().getItems()));
        assertEquals("[g1]", goodCodes(mCache.getGoods()));

        // With a fetch date the response is merged: new codes added, deleted ones removed.
        mStorage.updateCatalog(new JSONObject("{'original_items':[{'item_code':'c'},{'item_code':'a','deleted_at':'2024-01-01T00:00:00Z'}],"
                + "'last_items_timestamp':'t2'}"));
        mStorage.updateGoods(new JSONObject("{'goods':[{'good_code':'g2','name':'G2'," + deleted + "}],'last_goods_timestamp':'t2'}"));
        assertEquals("[b, c]", itemCodes(mCache.getCatalog().getItems()));
        // Goods are merged the same way, so g1 from the first response stays beside g2.
        assertEquals("[g1, g2]", goodCodes(mCache.getGoods()));
        restart();
        assertEquals("[b, c]", itemCodes(mCache.getCatalog().getItems()));
        // The category from the first response survives a merge whose response carried no
        // categories.
        assertEquals("cat", mCache.getCatalog().getCategoryByCode("cat").getCode());

        // The force flags replace again.
        mStorage.updateCatalog(new JSONObject("{'original_items':[{'item_code':'d'}],'force_update_items':true,'last_items_timestamp':'t3'}"));
        mStorage.updateGoods(new JSONObject("{'goods':[{'good_code':'g3','name':'G3'," + deleted + "}],'force_update_goods':true,"
                + "'last_goods_timestamp':'t3'}"));
        restart();
        assertEquals("[d]", itemCodes(mCache.getCatalog().getItems()));
        assertEquals("[g3]", goodCodes(mCache.getGoods()));
    }

    @Test
    public void acknowledgedPlayerMessageLeavesTheUnacknowledgedList() throws Exception {
        String message = "{'date':'2024-05-01T10:00:00Z','type':'global_grant','title':'T','message':'M',"
                + "'currency_adjustments':[],'good_adjustments':[]}";
        // The two messages have identical content but different codes, and both are kept.
        assertTrue(mStorage.updatePlayerMessages(new JSONObject("{'player_messages':{'m1':" + message + ",'m2':" + message + "}}")));
        assertEquals(2, mCache.getAllPlayerMessages().size());

        assertTrue(mStorage.acknowledgePlayerMessage("m1"));
        // With false the cache returns only messages not yet acknowledged, so m1 has dropped out
        // and m2 remains.
        assertEquals(1, mCache.getPlayerMessages(false).size());
        assertEquals("m2", mCache.getPlayerMessages(false).get(0).getCode());

        // A known message only gets its new economy digest; both survive a restart.
        JSONObject again = new JSONObject(message).put("economy_digest", "d1");
        assertTrue(mStorage.updatePlayerMessages(new JSONObject().put("player_messages", new JSONObject().put("m1", again))));
        restart();
        assertEquals(2, mCache.getAllPlayerMessages().size());
        assertEquals("m2", mCache.getPlayerMessages(false).get(0).getCode());
        PlayerMessage stored = mCache.getPlayerMessage("m1");
        // The acknowledgement survives even though the later update for m1 did not carry it.
        assertTrue(stored.isAcknowledged());
        assertEquals("d1", stored.getEconomyDigest());
    }

    @Test
    public void virtualAndRealRecordsComeBackFromTheirOwnHistories() throws Exception {
        // Checkpoint 2 and the economy digest "digest" are set here so the reload below can prove
        // both are stored.
        TransactionRecord virtual = new TransactionRecord("v1", DATE, TransactionRecord.Status.INCURRED,
                new VirtualPurchase("sku.a", "a", "v", "A", "", 1, DATE, "v1", null, false, new Price(10, "coins", false)),
                "purchase", 2, 1, null, null, false, "digest");
        virtual.addAdjustment(new AccountAdjustmentRecord(Type.REDUCE_CURRENCY, "coins", 10));
        virtual.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_GOOD, "sword", 1));
        TransactionRecord real = new TransactionRecord("r1", DATE, TransactionRecord.Status.PENDING,
                new RealMoneyPurchase("b", "v", "B", "", 1, DATE, "r1", null, false, "sku.b", new Price(0.99, "USD", true),
                        new Price(0.99, "USD", true), "data", "sig", "payload", null, "user", null, "track-1"),
                "purchase", 3, 1, null, null, false, null);
        real.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, "gems", 5));
        assertTrue(mStorage.addTransactionRecord(virtual));
        assertTrue(mStorage.addTransactionRecord(real));
        // The status change must reach the stored record, as the reload shows FINISHED rather than
        // INCURRED.
        assertTrue(mStorage.updateTransactionStatus("v1", TransactionRecord.Status.FINISHED));

        // Each history returns only its own kind of purchase, so each list holds one record
        // although two were added.
        List<TransactionRecord> virtuals = mStorage.getAllVirtualTransactionRecords();
        assertEquals(1, virtuals.size());
        TransactionRecord v = virtuals.get(0);
        assertEquals("v1", v.getTransactionIdentifier());
        assertEquals(TransactionRecord.Status.FINISHED, v.getStatus());
        assertTrue(v.isVirtualPurchase());
        assertEquals(new Price(10, "coins", false), ((VirtualPurchase) v.getPurchase()).getItemPrice());
        // Adjustments come back in the order they were added.
        assertEquals("REDUCE_CURRENCY coins 10;GRANT_GOOD sword 1;", describe(v.getAdjustmentRecords()));
        assertEquals(DATE, v.getDate());
        assertEquals(2, v.getCheckpoint());
        assertEquals("digest", v.getEconomyDigest());

        List<TransactionRecord> reals = mStorage.getAllRealTransactionRecords();
        assertEquals(1, reals.size());
        TransactionRecord r = reals.get(0);
        assertEquals(TransactionRecord.Status.PENDING, r.getStatus());
        assertTrue(r.isRealPurchase());
        RealMoneyPurchase purchase = (RealMoneyPurchase) r.getPurchase();
        assertEquals("sku.b", purchase.getItemSku());
        assertEquals("sig", purchase.getReceiptSignature());
        assertEquals("track-1", purchase.getTrackingId());
        assertEquals("GRANT_CURRENCY gems 5;", describe(r.getAdjustmentRecords()));
    }

    @Test
    public void trackingEventQueuedTwiceIsMergedAndRemoved() throws Exception {
        // The same event queued twice merges into one entry with a count of 2 and two "timeout"
        // errors.
        for (int i = 0; i < 2; i++) {
            assertTrue(new PurchaseTrackingEvent("p1", PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null, "timeout",
                    null, 1, "store").addToEventQueue());
        }
        // One built without an error map merges too
        assertTrue(new PurchaseTrackingEvent("p1", PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null, null,
                null, null, null, 1, "store").addToEventQueue());
        List<TrackingEvent> events = mStorage.getAllEvents();
        assertEquals(1, events.size());
        PurchaseTrackingEvent event = (PurchaseTrackingEvent) events.get(0);
        assertEquals(3, event.getCount());
        assertEquals(Integer.valueOf(2), event.getErrors().get("timeout"));

        // Removing the list just read empties the queue.
        assertTrue(mStorage.removeAllEvents(events));
        assertTrue(mStorage.getAllEvents().isEmpty());
    }

    @Test
    public void countersOnDiskAreLoadedIntoTheCacheAndCleared() throws Exception {
        // Counters are stored under a date key, then by counter name.
        assertTrue(mStorage.writeCountersToDisk(new JSONObject("{'2024-05-01':{'kills':3}}")));
        assertTrue(mStorage.loadCountersIfPresent());
        assertEquals(Integer.valueOf(3), mCache.getCountersCollection().getCountersCollection().get("2024-05-01").get("kills"));

        assertTrue(mStorage.clearCounters());
        assertTrue(mCache.getCountersCollection().isEmpty());
        // After clearing there is nothing on disk, so the load reports false.
        assertFalse(mStorage.loadCountersIfPresent());
    }

    @Test
    public void cacheAppliesAdjustmentsAndHandsOnCounters() {
        // A record with a null purchase is enough for the cache to apply adjustments.
        TransactionRecord record = new TransactionRecord("t", DATE, TransactionRecord.Status.INCURRED, null, "reward",
                1, 1, null, null, false, null);
        mCache.processAccountAdjustmentRecord(new AccountAdjustmentRecord(Type.REDUCE_CURRENCY, "coins", 4), record);
        mCache.processAccountAdjustmentRecord(new AccountAdjustmentRecord(Type.GRANT_GOOD, "sword", 2), record);
        mCache.processAccountAdjustmentRecord(new AccountAdjustmentRecord(Type.GRANT_GOOD, "cape", 1, 60000), record);
        // No coins balance existed, and the cache lets the reduction of 4 go below zero.
        assertEquals(-4L, mCache.getBalance("coins"));
        assertEquals(2, mCache.getGoodQuantity("sword"));
        // The 60000 ms duration is added to the record's date to give the expiry.
        assertEquals(new Date(DATE.getTime() + 60000), mCache.getInventoryExpiries("cape"));

        // A counter added after the hand-off stays queued for the next sync.
        mCache.addCounter(new Counter("kills", 1, DATE));
        // Takes the queued counters out for a sync; "kills" with 1 is in this hand-off.
        List<Counter> handed = mCache.getCountersToSync();
        Counter late = new Counter("kills", 2, DATE);
        mCache.addCounter(late);
        // Putting the handed counters back into the collection does not queue them again for sync.
        mCache.getCountersCollection().addAll(handed);
        // Only the counter added after the hand-off is waiting for the next sync.
        assertEquals(Collections.singletonList(late), mCache.getCountersToSync());
        // The collection holds just the returned count of 1 for "kills"; the later 2 stays queued
        // and is not yet counted there.
        assertEquals(1, mCache.getCountersCollection().getCountersCollection().values().iterator().next().get("kills").intValue());
    }

    @Test
    public void databaseTakesATransferOffTheSenderAndCountsATimedGood() throws Exception {
        mStorage.setBalances(new HashMap<String, Long>(Collections.singletonMap("coins", 20L)));
        // The trailing snid, "friend" and true mark this record as a transfer to another player.
        TransactionRecord transfer = new TransactionRecord("t1", DATE, TransactionRecord.Status.INCURRED, null, "gift",
                1, 1, Economy.Snid.ANONYMOUS, "friend", true, null);
        transfer.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, "coins", 15));
        // Although the adjustment grants 15 coins, a transfer takes them off the sender, so 20
        // becomes 5 as checked after the restart.
        assertTrue(mStorage.applyTransactionRecord(transfer, false));
        TransactionRecord reward = new TransactionRecord("t2", DATE, TransactionRecord.Status.INCURRED, null, "reward",
                1, 1, null, null, false, null);
        reward.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_GOOD, "cape", 1, 60000));
        // A timed good is stored with a quantity of 1 and its expiry of DATE plus 60000 ms.
        assertTrue(mStorage.applyTransactionRecord(reward, false));

        restart();
        assertEquals(5L, mCache.getBalance("coins"));
        assertEquals(1, mCache.getGoodQuantity("cape"));
        assertEquals(new Date(DATE.getTime() + 60000), mCache.getInventoryExpiries("cape"));
    }

    @Test
    public void databaseStoresBalancesOfCurrenciesWithoutARow() throws Exception {
        // No balances were set in this test, so gems and coins start without any stored row.
        TransactionRecord reward = new TransactionRecord("t1", DATE, TransactionRecord.Status.INCURRED, null, "reward",
                1, 1, null, null, false, null);
        reward.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, "gems", 3));
        // Granting 3 gems with no stored row leaves a stored balance of exactly 3.
        assertTrue(mStorage.applyTransactionRecord(reward, false));
        TransactionRecord set = new TransactionRecord("t2", DATE, TransactionRecord.Status.INCURRED, null, "set",
                1, 1, null, null, false, null);
        set.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, "coins", 40));
        // With the flag set to true, coins, which also had no row, ends at exactly 40 after the
        // restart.
        assertTrue(mStorage.applyTransactionRecord(set, true));

        restart();
        assertEquals(3L, mCache.getBalance("gems"));
        assertEquals(40L, mCache.getBalance("coins"));
    }

    @Test
    public void wipeAllEmptiesTheTablesAndTheCache() throws Exception {
        // One entry goes into each store, so the wipe below is checked against every table.
        mStorage.updateCatalog(new JSONObject("{'original_items':[{'item_code':'a'}],'last_items_timestamp':'t1'}"));
        mStorage.updateGoods(new JSONObject("{'goods':[{'good_code':'g1','name':'G1','deleted_at':null}]}"));
        mStorage.updatePlayerMessages(new JSONObject("{'player_messages':{'m1':{'date':'2024-05-01T10:00:00Z','type':'global_grant',"
                + "'title':'T','message':'M','currency_adjustments':[],'good_adjustments':[]}}}"));
        mStorage.setBalances(new HashMap<String, Long>(Collections.singletonMap("coins", 7L)));
        mStorage.addTransactionRecord(new TransactionRecord("t1", DATE, TransactionRecord.Status.PENDING, null, "reward",
                1, 1, null, null, false, null));
        new PurchaseTrackingEvent("p1", PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null, "e", null, 1, "s").addToEventQueue();

        mStorage.wipeAll();
        assertTrue(mCache.getCurrencies().isEmpty());
        assertTrue(mCache.getGoods().isEmpty());
        assertTrue(mCache.getBalances().isEmpty());
        // Right after the wipe the cache holds no catalog at all.
        assertNull(mCache.getCatalog());
        assertTrue(mCache.getAllPlayerMessages().isEmpty());

        restart();
        assertTrue(mCache.getCurrencies().isEmpty());
        assertTrue(mCache.getGoods().isEmpty());
        // After a restart the catalog is no longer null but is built with no items.
        assertTrue(mCache.getCatalog().getAllItems().isEmpty());
        assertTrue(mCache.getAllPlayerMessages().isEmpty());
        assertTrue(mStorage.getAllTransactionRecords().isEmpty());
        assertTrue(mStorage.getAllEvents().isEmpty());
    }
}
