/*
 * Exercises EconomyManager end to end under Robolectric. setUp builds a fresh GameHarness, and
 * each test uses its initialized manager, its recording listener and its EconomyServerStub;
 * tearDown closes the harness. Tests drive the manager through startup, fetches, merges, timers
 * and lifecycle calls, then check both what the manager reports and what the stub received or
 * holds. Asynchronous answers are awaited through the harness's Outcome and listener, or through
 * the local fetch and call helpers, all of which block the test thread until an answer comes.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.exception.AccountDataNotAvailableException;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.stubs.server.EconomyServerStub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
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

/**
 * The account jobs of EconomyManager, run as a game runs them against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyManagerAccountTest {

	private GameHarness game;
	private EconomyManager manager;

	@Before
	public void setUp() throws Exception {
		game = new GameHarness();
		manager = game.manager;
	}

	@After
	public void tearDown() {
		// Runs whatever the test did, so an offline-creation setting a test turned on is switched
		// off before the harness closes.
		manager.disallowOfflineAccountCreation();
		game.close();
	}

	@Test
	public void initializeSetsUpEachStoreFrontOnce() {
		assertTrue(manager.hasInitialized());
		// The harness has already initialized the manager, so a second initialize is refused.
		assertThrows(IllegalStateException.class, () -> game.initialize(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE));
		for (EconomyManager.InstallationSource source : Arrays.asList(EconomyManager.InstallationSource.AMAZON_APP_STORE,
				EconomyManager.InstallationSource.CN_360)) {
			// onDestroy is what lets initialize run again, here once for each of the other store
			// fronts.
			manager.onDestroy();
			assertFalse(manager.hasInitialized());
			game.initialize(source);
			assertTrue(manager.hasInitialized());
			assertEquals(source, EconomyConfiguration.sharedConfiguration().getInstallationSource());
		}
		manager.onDestroy();
		// The Apple store front is refused at initialize with a RuntimeException.
		assertThrows(RuntimeException.class, () -> game.initialize(EconomyManager.InstallationSource.APPLE_APP_STORE));
		manager.onDestroy();
		// A null first argument fails with IllegalArgumentException and leaves the manager
		// uninitialized.
		assertThrows(IllegalArgumentException.class,
				() -> manager.initialize(null, game.listener, "1.0", 1, 1, EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, "s"));
		assertFalse(manager.hasInitialized());
		// Leaves the manager initialized with the default store front when the test ends.
		game.initialize(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE);
	}

	@Test
	public void startupOfANewPlayerStoresWhatTheServerHolds() throws Exception {
		// Before any startup there is no account data, so reads throw instead of returning empty
		// values.
		assertThrows(AccountDataNotAvailableException.class, () -> manager.getVirtualBalances());
		assertThrows(AccountDataNotAvailableException.class, () -> manager.getCatalog());
		assertTrue(game.startup("new").succeeded());
		assertTrue(manager.hasStarted());
		assertEquals("coins", manager.getCurrencies().get(0).getCode());
		assertEquals(2, manager.getCurrencies().size());
		assertEquals(3, manager.getGoods().size());
		assertEquals(4, manager.getCatalog().getAllItems().size());
		Map<String, Long> balances = new HashMap<String, Long>();
		balances.put("coins", 100L);
		balances.put("gems", 5L);
		assertEquals(balances, manager.getVirtualBalances());
		assertTrue(manager.getFullInventory().isEmpty());
		assertEquals(Collections.singletonList(new Cohort("new_players", "New players")), manager.getCohorts());
	}

	@Test
	public void readsGiveWhatStartupStored() throws Exception {
		// Writes the rich player's snuid, token and zid into the shared configuration, so the
		// direct RemoteService requests below, sent before any startup, act on that account.
		EconomyConfiguration.sharedConfiguration().setSnuidAndToken(Economy.Snid.ANONYMOUS, "user-rich", "token-rich", "rich", null);
		JSONObject purchase = new JSONObject().put("transaction_identifier", "iap-1").put("processor_sku", "coins_100")
				.put("receipt_data", "receipt");
		// A real-money purchase of coin_pack; the later asserts show it granting 100 coins,
		// counted as real spend.
		call(listener -> RemoteService.getInstance().handleInAppPurchase(new JSONObject().put("purchase", purchase), listener));
		JSONObject incentive = new JSONObject().put("processor_sku", "incentive_video");
		call(listener -> RemoteService.getInstance().prepareIncentive(incentive, listener));
		// Apply comes only after prepare; the features test shows that a second apply without a
		// new prepare is refused.
		call(listener -> RemoteService.getInstance().applyIncentive(incentive, listener));
		assertTrue(game.startup("rich").succeeded());

		assertEquals(3, manager.getGoods("Custom").size());
		// A null good type matches no goods and gives an empty list, not all goods.
		assertTrue(manager.getGoods(null).isEmpty());
		assertTrue(manager.getGoodByCode("shield").isDurable());
		assertEquals("Gems", manager.getCurrency("gems").getNamePlural());
		// 205 = 100 starting coins + 100 from the coin_pack purchase + 5 from the incentive.
		assertEquals(205, manager.getVirtualBalance("coins"));
		assertEquals(Long.valueOf(5), manager.getVirtualBalances().get("gems"));
		// Only the purchase counts as real spend, so coins show 100 and gems 0.
		assertEquals(100, manager.getVirtualBalanceFromRealSpend("coins"));
		assertEquals(Long.valueOf(0), manager.getVirtualBalancesFromRealSpend().get("gems"));
		assertEquals(1, manager.getQuantityInInventory("boost"));
		assertEquals(Collections.singletonMap("boost", 1), manager.getFullInventory());
		// Compared with the expiry the stub stored for boost, so no fixed time is assumed.
		assertEquals(game.server.getGoodExpiry("rich", "boost"), manager.getInventoryExpiry("boost"));
		assertEquals("new_players", manager.getCohorts().get(0).getCode());
		Price price = manager.getCatalog().getItemByCode("coin_pack").getLocalizedPrice();
		// getPriceInStoreLocale gives the price's display text, so changing that text on the Price
		// changes the answer.
		assertEquals("$0.99", manager.getPriceInStoreLocale(price));
		price.setDisplayPrice("0,99 EUR");
		assertEquals("0,99 EUR", manager.getPriceInStoreLocale(price));
	}

	@Test
	public void startupFromCacheThenRefreshesAndAnotherPlayerWipesIt() throws Exception {
		// player12 first starts from the server, and is then started again after each restart from
		// what the manager stored.
		assertTrue(game.startup("player12").succeeded());
		game.listener.await("onSync");
		// Changed only on the stub; the manager sees it after the next startup's sync.
		game.server.setBalance("player12", "coins", 555);
		restart();
		assertTrue(game.startup("player12").succeeded());
		// The second onSync argument, the one awaitSync compares with its full flag, is true for
		// the sync that follows a startup from stored data.
		assertEquals(true, game.listener.await("onSync")[1]);
		assertEquals(555, manager.getVirtualBalance("coins"));

		// Every call to the stub now fails, yet startup still succeeds from the stored account and
		// reports onSyncFailed.
		game.server.setBatchError("core.down", "down");
		restart();
		assertTrue(game.startup("player12").succeeded());
		game.listener.await("onSyncFailed");
		// Balances, real spend and cohorts all come from the stored copy while the server is down.
		assertEquals(555, manager.getVirtualBalance("coins"));
		assertEquals(Long.valueOf(0), manager.getVirtualBalancesFromRealSpend().get("coins"));
		assertEquals("new_players", manager.getCohorts().get(0).getCode());

		// A different zid cannot use player12's stored account, and with the server still failing
		// its startup fails.
		assertEquals(EconomyErrorCode.ServerCommunicationError, game.startup("player1").errorCode);
	}

	@Test
	public void offlineStartupGrantsAndRetryBringsTheServerAccountIn() throws Exception {
		// With the stub stopped and offline creation not yet allowed, startup has no account to
		// fall back on.
		game.server.stop();
		assertEquals(EconomyErrorCode.ServerCommunicationError, game.startup("offline").errorCode);
		// The arguments are the currency codes, the starting balances and the starting inventory
		// an offline account receives, as the asserts below show.
		manager.allowOfflineAccountCreation(Arrays.asList("coins", "gems"), Collections.singletonMap("coins", 50L),
				Collections.singletonMap("sword", 2));
		assertTrue(game.startup("offline").succeeded());
		assertEquals(50, manager.getVirtualBalance("coins"));
		assertEquals(2, manager.getQuantityInInventory("sword"));

		// A second stub with the harness's SECRET; the manager is pointed at its url before the
		// retry.
		EconomyServerStub back = EconomyServerStub.start(0, GameHarness.SECRET);
		try {
			manager.setOverrideApiUrl(back.url());
			GameHarness.Outcome retried = new GameHarness.Outcome();
			manager.retryStartup(retried);
			assertTrue(retried.await().succeeded());
			assertEquals("offline", manager.getServerZid());
			// The server account replaces the offline one: 100 coins instead of 50, and no swords.
			assertEquals(100, manager.getVirtualBalance("coins"));
			assertEquals(0, manager.getQuantityInInventory("sword"));
		} finally {
			// Stops the second stub even when an assertion fails; the harness's own stub was
			// stopped earlier.
			back.stop();
		}
	}

	@Test
	public void mergeBringsInTheOtherAccount() throws Exception {
		game.server.setBalance("other", "coins", 40);
		assertTrue(game.startup("main").succeeded());
		GameHarness.Outcome merged = new GameHarness.Outcome();
		manager.merge(Economy.Snid.ANONYMOUS, "other", null, "token-other", merged);
		assertTrue(merged.await().succeeded());
		assertEquals("other", game.server.getReceivedCalls("VirtualGoods.merge").get(0).getString("otherZid"));
		// 140 = main's 100 + the 40 set for other; gems 10 = 5 + 5, since both accounts keep the
		// starting gems.
		assertEquals(140, manager.getVirtualBalance("coins"));
		assertEquals(10, manager.getVirtualBalance("gems"));
	}

	@Test
	public void syncTimerRefreshesAndStopsOrPauses() throws Exception {
		manager.setUseDeveloperMode(true);
		assertTrue(game.startup("timer").succeeded());
		game.listener.await("onSync");
		game.server.setBalance("timer", "coins", 7);
		// A sync with false as its second onSync argument brings in the balance of 7, and one with
		// true follows.
		manager.startSyncTimer(150, 400);
		awaitSync(false);
		assertEquals(7, manager.getVirtualBalance("coins"));
		awaitSync(true);

		manager.stopSyncTimer();
		assertNoSync();
		manager.startSyncTimer(150, 400);
		game.listener.await("onSync");
		// disableTimers silences the running timer until reenableTimers, which brings syncs back
		// without a new startSyncTimer.
		manager.disableTimers();
		assertNoSync();
		manager.reenableTimers();
		game.listener.await("onSync");
	}

	@Test
	public void fetchesBringInChangesFromTheServer() throws Exception {
		assertTrue(game.startup("fetch").succeeded());
		game.server.setBalance("fetch", "coins", 321);
		// The balance set on the stub arrives through fetchPlayerDetails alone, without a new
		// startup.
		assertTrue(fetch(manager::fetchPlayerDetails).succeeded());
		assertEquals(321, manager.getVirtualBalance("coins"));

		// The stub's default data file is the base; its catalog gets a later last_items_timestamp
		// and one more item before it is set as the getCatalog answer.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(EconomyServerStub.DEFAULT_DATA_FILE)), "UTF-8"));
		JSONObject catalog = data.getJSONObject("catalog").put("last_items_timestamp", "2024-06-01T10:00:00Z");
		catalog.getJSONArray("original_items").put(new JSONObject().put("item_code", "axe_item").put("name", "Axe")
				.put("category_code", "weapons").put("stereotype", "PURCHASABLE").put("virtual_prices", new JSONArray("[5, 0]"))
				.put("good_adjustments", new JSONArray("[{\"axe\": 1}]")).put("deleted_at", JSONObject.NULL));
		game.server.setMethodResult("VirtualGoods.getCatalog", catalog.put("catalog_version", "1"));
		assertTrue(fetch(manager::fetchCatalog).succeeded());
		assertNotNull(manager.getCatalog().getItemByCode("axe_item"));

		JSONObject currenciesAndGoods = data.getJSONObject("virtual_currency_config").put("last_goods_timestamp", "2024-06-01T10:00:00Z")
				.put("catalog_version", "2").put("goods", data.getJSONArray("goods").put(new JSONObject().put("good_code", "axe")
						.put("name", "Axe").put("good_type", "Custom").put("deleted_at", JSONObject.NULL)));
		game.server.setMethodResult("VirtualGoods.getCurrenciesAndGoods", currenciesAndGoods);
		// Counted before the fetch, so the loop below can see one extra getCatalog call arrive
		// after the catalog_version moves from 1 to 2.
		int catalogFetches = game.server.getReceivedCalls("VirtualGoods.getCatalog").size();
		assertTrue(fetch(manager::fetchCurrenciesAndGoods).succeeded());
		assertEquals("Axe", manager.getGoodByCode("axe").getName());
		// Polls up to 50 times at 100 ms, about 5 seconds, for that call, which the fetch itself
		// does not wait for.
		for (int i = 0; i < 50 && game.server.getReceivedCalls("VirtualGoods.getCatalog").size() == catalogFetches; i++) {
			Thread.sleep(100);
		}
		assertEquals(catalogFetches + 1, game.server.getReceivedCalls("VirtualGoods.getCatalog").size());

		// Balances of 999 and 5 under a signature made over "321,5", so the signature cannot match
		// them.
		JSONObject tampered = new JSONObject().put("zid", "fetch").put("balance", new JSONArray("[999, 5]"))
				.put("real_balance", new JSONArray("[0, 0]")).put("inventory", new JSONObject())
				.put("inventory_expiries", new JSONObject()).put("active_cohorts", new JSONObject())
				.put("balance_signature", game.server.sign("321,5")).put("inventory_signature", game.server.sign(""))
				.put("inventory_expiries_signature", game.server.sign(""));
		game.server.setMethodResult("VirtualGoods.getUserState", new JSONObject().put("player", tampered));
		// The mismatched answer fails the fetch and leaves the stored 321 coins untouched.
		assertEquals(EconomyErrorCode.ServerCommunicationError, fetch(manager::fetchPlayerDetails).errorCode);
		assertEquals(321, manager.getVirtualBalance("coins"));
	}

	@Test
	public void lifecycleStopsWipesAndClosesTheAccount() throws Exception {
		assertTrue(game.startup("life").succeeded());
		game.listener.await("onSync");
		// stop drops the loaded account, so reads throw until the next startup.
		manager.stop();
		assertThrows(AccountDataNotAvailableException.class, () -> manager.getVirtualBalances());
		assertTrue(game.startup("life").succeeded());
		game.listener.await("onSync");
		assertEquals(100, manager.getVirtualBalance("coins"));

		manager.setAirplaneMode(true);
		manager.clearAllData();
		// Airplane mode survives clearAllData.
		assertTrue(manager.isAirplaneMode());
		game.server.clearReceivedCalls();
		assertEquals(EconomyErrorCode.ServerCommunicationError, fetch(manager::fetchPlayerDetails).errorCode);
		// In airplane mode the fetch fails without reaching the stub: its call list, cleared just
		// before, stays empty.
		assertTrue(game.server.getReceivedCalls("VirtualGoods.getUserState").isEmpty());
		manager.setAirplaneMode(false);

		game.server.setBatchError("core.down", "down");
		manager.allowOfflineAccountCreation(Arrays.asList("coins", "gems"), Collections.singletonMap("coins", 50L),
				Collections.<String, Integer>emptyMap());
		// With the server failing and the data cleared, startup builds an offline account holding
		// only the 50 coins and no cohorts.
		assertTrue(game.startup("life").succeeded());
		assertEquals(Collections.singletonMap("coins", 50L), manager.getVirtualBalances());
		assertTrue(manager.getCohorts().isEmpty());
		manager.disallowOfflineAccountCreation();

		game.server.setBatchError(null, null);
		assertTrue(game.startup("life").succeeded());
		game.listener.await("onSync");
		manager.tearDown();
		assertFalse(manager.hasInitialized());
		game.initialize(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE);
		game.server.setBatchError("core.down", "down");
		// Offline creation is off and nothing stored before tearDown lets startup succeed, so it
		// fails.
		assertEquals(EconomyErrorCode.ServerCommunicationError, game.startup("life").errorCode);
		manager.onDestroy();
		game.initialize(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE);
		assertTrue(manager.hasInitialized());
	}

	@Test
	public void settingsReachTheServerWithTheNextStartup() throws Exception {
		// Each setter below is checked in the args of the next getStartupData call the stub
		// received.
		manager.setUseTestEnvironment(EconomyManager.TestEnvironment.SMOKE);
		manager.setUseDeveloperMode(true);
		manager.setClientTime("2024-01-02T03:04:05Z");
		manager.setTrackSnid(Economy.Snid.KAKAO);
		manager.setTrackClientId(7);
		manager.setPushNotificationContactToken("push-1");
		assertTrue(game.startup("settings").succeeded());
		JSONObject args = game.server.getReceivedCalls("VirtualGoods.getStartupData").get(0);
		assertEquals("SMOKE", args.getString("environment"));
		assertTrue(args.getBoolean("developerMode"));
		assertEquals("2024-01-02T03:04:05Z", args.getString("clientTime"));
		assertEquals("105", args.getString("trackSnid"));
		assertEquals(7, args.getInt("trackClientId"));
		assertEquals("push-1", args.getString("contactToken"));

		// From now on the client time sent is the device's own, not the fixed text set above.
		manager.setUseCurrentClientTime(true);
		assertTrue(game.startup("settings").succeeded());
		// Drains the onSync of both startups before the second getStartupData call is read.
		game.listener.await("onSync");
		game.listener.await("onSync");
		args = game.server.getReceivedCalls("VirtualGoods.getStartupData").get(1);
		assertFalse("2024-01-02T03:04:05Z".equals(args.getString("clientTime")));
	}

	/**
	 * close keeps the stored account, which the cached startups in the player12 test rely on.
	 */
	private void restart() {
		manager.close();
		game.initialize(EconomyManager.InstallationSource.GOOGLE_PLAY_STORE);
	}

	private void awaitSync(boolean full) throws InterruptedException {
		// Takes onSync callbacks one by one and drops those whose second argument differs from
		// full.
		while (!game.listener.await("onSync")[1].equals(full)) {
		}
	}

	/** Lets a sync in flight land, then checks that no other comes. */
	private void assertNoSync() throws InterruptedException {
		// 300 ms lets a sync already in flight land, and the drain then removes its callbacks.
		Thread.sleep(300);
		while (game.listener.received("onSync")) {
			game.listener.await("onSync");
		}
		// 500 ms is longer than both intervals passed to startSyncTimer in the timer test, so a
		// running timer would fire within it.
		Thread.sleep(500);
		assertFalse(game.listener.received("onSync"));
	}

	private interface Fetch {
		void send(GameHarness.Outcome outcome);
	}

	/**
	 * Runs one manager fetch with a new Outcome and blocks until it answers.
	 */
	private static GameHarness.Outcome fetch(Fetch fetch) throws InterruptedException {
		GameHarness.Outcome outcome = new GameHarness.Outcome();
		fetch.send(outcome);
		return outcome.await();
	}

	private interface Call {
		void send(RemoteRequestListener listener) throws Exception;
	}

	/** Sends one request straight to the stand-in and waits for its success. */
	private static void call(Call call) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// An array so the anonymous listener can record the error through a final local.
		final String[] error = new String[1];
		call.send(new RemoteRequestListener() {
			@Override
			public void onSuccess(JSONObject result) {
				done.countDown();
			}

			@Override
			public void onError(int errorCode, String message, JSONObject data) {
				error[0] = errorCode + " " + message;
				done.countDown();
			}
		});
		// Fails after 5 seconds without an answer, then fails showing the code and message if
		// onError came.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(null, error[0]);
	}
}
