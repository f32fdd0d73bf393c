/*
 * Runs the economy features a game uses (player messages, incentives, coupons, custom attributes,
 * counters, purchase events and server time) through EconomyManager against EconomyServerStub
 * under Robolectric. Each test starts a fresh GameHarness, starts up one player, drives the
 * manager, and then checks both what the manager reports and what the stub holds. Work the manager
 * sends in the background is forced out with tick and waited on with waitUntil. Callback answers
 * are caught by small listener classes whose latches block the test thread for up to 5 seconds.
 */
package com.meldelix.sdk.economy;

import static com.meldelix.sdk.economy.GameHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.meldelix.sdk.economy.listener.ApplyCouponListener;
import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of issue 10, run through EconomyManager against the stand-in economy server.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyManagerFeaturesTest {
	private static final String ZID = "test-player";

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
	public void playerMessagesAreReadAndTheAcknowledgementReachesTheServer() throws Exception {
		game.server.addPlayerMessage(ZID, "gift-1", new JSONObject().put("date", "2024-05-02T10:00:00Z").put("type", "player_gift")
				.put("title", "Gift").put("message", "A sword").put("sending_player_snid", 0).put("sending_player_zid", "friend")
				.put("currency_adjustments", new JSONArray()).put("good_adjustments", new JSONArray("[{\"sword\": 1}]")));
		assertTrue(game.startup(ZID).succeeded());

		// Two messages: the gift added above and welcome_grant, which the stub's data already
		// holds.
		assertEquals(2, manager.getAllPlayerMessages().size());
		assertEquals(2, manager.getPlayerMessages(false).size());
		assertTrue(manager.hasUnacknowledgedPlayerMessages());
		PlayerMessage gift = manager.getPlayerMessage("gift-1");
		assertEquals(PlayerMessage.PlayerMessageType.PLAYER_GIFT, gift.getType());
		assertEquals("friend", gift.getSenderZid());
		// The gift's single good adjustment, a sword with amount 1, is parsed from the JSON array
		// added above.
		assertEquals(1, gift.getGoodAdjustments().get(0).getAmount());

		// Acknowledging first changes only the local lists; the stub drops the message once a full
		// sync carries the acknowledgement.
		assertTrue(manager.acknowledgePlayerMessage("welcome_grant"));
		assertEquals(1, manager.getPlayerMessages(false).size());
		assertEquals("welcome_grant", manager.getPlayerMessages(true).get(0).getCode());

		// The sync timer's next full sync carries the acknowledgement, and the server drops the message
		manager.startSyncTimer(600000, 0);
		game.listener.await("onSync"); // startup's
		game.listener.await("onSync"); // the full sync's
		assertEquals("[\"welcome_grant\"]", game.server.getReceivedCalls("VirtualGoods.getStartupData").get(1)
				.getJSONArray("acknowledgedPlayerMessages").toString());
		assertFalse(game.server.getPlayerMessages(ZID).has("welcome_grant"));
		assertTrue(game.server.getPlayerMessages(ZID).has("gift-1"));
	}

	@Test
	public void preparedIncentiveIsAppliedOnceAndANullItemThrows() throws Exception {
		assertTrue(game.startup(ZID).succeeded());
		Item video = manager.getCatalog().getItemByCode("com.meldelix.economy.incentives.video");

		GameHarness.Outcome prepared = new GameHarness.Outcome();
		manager.prepareIncentive(video, null, prepared);
		// The error message is the assert's text, so a failure shows the server's reason.
		assertTrue(prepared.await().errorMessage, prepared.succeeded());
		GameHarness.Outcome applied = new GameHarness.Outcome();
		manager.applyIncentive(video, null, applied);
		assertTrue(applied.await().errorMessage, applied.succeeded());
		// 105 = 100 starting coins + 5 from the incentive, plus one boost.
		assertEquals(105, manager.getVirtualBalance("coins"));
		assertEquals(1, manager.getQuantityInInventory("boost"));

		// Not prepared again: the server answers 428
		GameHarness.Outcome again = new GameHarness.Outcome();
		manager.applyIncentive(video, null, again);
		assertEquals(EconomyErrorCode.ApplyIncentiveError, again.await().errorCode);
		// A refused apply grants nothing, so coins stay at 105.
		assertEquals(105, manager.getVirtualBalance("coins"));
		try {
			// A null item throws at once instead of answering through the listener.
			manager.prepareIncentive(null, null, prepared);
			fail("a null item must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void couponGrantsItsAdjustmentsOnceAndAnUnknownCodeIsInvalid() throws Exception {
		assertTrue(game.startup(ZID).succeeded());

		Coupon welcome = new Coupon();
		manager.applyCoupon("WELCOME", welcome);
		assertTrue(welcome.latch.await(5, TimeUnit.SECONDS));
		// errorMessage is the assert's text and errorCode must be null, so a refused coupon shows
		// its reason.
		assertEquals(welcome.errorMessage, null, welcome.errorCode);
		Map<String, Long> granted = new HashMap<String, Long>();
		for (AccountAdjustmentRecord adjustment : welcome.transaction.getAdjustmentRecords()) {
			// Maps each adjustment's code to its signed amount, giving 25 coins and 1 sword for
			// WELCOME.
			granted.put(adjustment.getCode(), adjustment.getAmountPlusOrMinus());
		}
		assertEquals(Long.valueOf(25), granted.get("coins"));
		assertEquals(Long.valueOf(1), granted.get("sword"));
		// 125 = 100 starting coins + 25 from the coupon.
		assertEquals(125, manager.getVirtualBalance("coins"));
		assertEquals(1, manager.getQuantityInInventory("sword"));

		Coupon used = new Coupon();
		manager.applyCoupon("WELCOME", used);
		assertTrue(used.latch.await(5, TimeUnit.SECONDS));
		// The same code used a second time is refused, and an unknown one gets a different error;
		// neither changes the 125 coins.
		assertEquals(EconomyErrorCode.AlreadyUsedCouponCodeError, used.errorCode);
		Coupon unknown = new Coupon();
		manager.applyCoupon("NO-SUCH-CODE", unknown);
		assertTrue(unknown.latch.await(5, TimeUnit.SECONDS));
		assertEquals(EconomyErrorCode.InvalidCouponCodeError, unknown.errorCode);
		assertEquals(125, manager.getVirtualBalance("coins"));
	}

	@Test
	public void customAttributesGoToTheDefaultBlobAndArrayBlobsComeBackEmpty() throws Exception {
		assertTrue(game.startup(ZID).succeeded());
		Map<String, String> values = new HashMap<String, String>();
		values.put("level", "7");
		values.put("hat", "red");
		values.put("title", "Рыцарь 騎士");
		Attributes stored = new Attributes();
		// A null blob name stores into the "default" blob, as the stub's copy confirms.
		manager.storeCustomAttributes(null, values, stored);
		assertEquals(values, stored.await().get("default"));
		assertEquals("red", game.server.getCustomAttributes(ZID).getJSONObject("default").getString("hat"));
		// The Cyrillic and CJK title reaches the stub unchanged.
		assertEquals("Рыцарь 騎士", game.server.getCustomAttributes(ZID).getJSONObject("default").getString("title"));

		Attributes fetched = new Attributes();
		manager.fetchCustomAttributes("default", fetched);
		assertEquals(values, fetched.await().get("default"));

		// A blob the server holds as an array maps each name to ""
		game.server.setMethodResult("VirtualGoods.getCustomAttributes",
				new JSONObject("{\"custom_attributes\": {\"tags\": [\"vip\", \"beta\"]}, \"catalog_version\": \"1\"}"));
		Attributes all = new Attributes();
		manager.fetchAllCustomAttributes(all);
		// Each array entry becomes a name mapped to "", so two tags give a map of size 2.
		assertEquals("", all.await().get("tags").get("vip"));
		assertEquals(2, all.attributes.get("tags").size());
	}

	@Test
	public void countersAreSummedPerDayAndKeptOnDiskWhileTheServerIsDown() throws Exception {
		assertTrue(game.startup(ZID).succeeded());
		// Today in yyyy-MM-dd, the day key the stub stores counters under; Locale.US fixes the
		// format whatever the device locale is.
		final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		manager.incrementCounter("levels", 2);
		// Summed into one entry, so the server later holds 5 for levels.
		manager.incrementCounter("levels", 3);
		// Fires the counter sender without waiting for its timer.
		tick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The server holds them, and the client has handled its answer (which empties the collection)
				return game.server.getCounters(ZID).has(today)
						&& LocalStorage.getInstance().getInMemoryCache().getCountersCollection().isEmpty();
			}
		});
		assertEquals(5, game.server.getCounters(ZID).getJSONObject(today).getInt("levels"));

		game.server.setMethodError("VirtualGoods.setPlayerCounters", 500, "down", null);
		manager.incrementCounter("wins", 4);
		tick();
		// player_counters.json in the app's files folder is where unsent counters wait while the
		// server keeps failing.
		final File file = RuntimeEnvironment.getApplication().getFileStreamPath("player_counters.json");
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return file.exists();
			}
		});
		// Clears the forced error; the next tick sends the stored counters, after which the file
		// is removed.
		game.server.clearMethodAnswers();
		tick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return game.server.getCounters(ZID).getJSONObject(today).has("wins") && !file.exists();
			}
		});
		assertEquals(4, game.server.getCounters(ZID).getJSONObject(today).getInt("wins"));
		// levels stays 5, so the retry sends only wins and the earlier counters are not added
		// twice.
		assertEquals(5, game.server.getCounters(ZID).getJSONObject(today).getInt("levels"));
	}

	@Test
	public void purchaseEventsReachTheServerOnceAndAZeroIntervalStopsSending() throws Exception {
		assertTrue(game.startup(ZID).succeeded());
		// The screen call fails, yet the purchase still goes on to the store, as the wait for an
		// IntentSender request on the activity shows.
		game.server.setMethodError("InAppPurchase.screen", 500, "screen down", null);
		final Activity activity = Robolectric.buildActivity(Activity.class).get();
		manager.purchase(manager.getCatalog().getItemByCode("coin_pack"), activity, null);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(activity).getLastIntentSenderRequest() != null;
			}
		});
		// Sends the three queued events; the wait ends when the stub holds them and the local
		// queue is empty.
		tick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return game.server.getEvents(ZID).size() == 3 && LocalStorage.getInstance().getEvents().isEmpty();
			}
		});
		Map<String, JSONObject> events = new HashMap<String, JSONObject>();
		for (JSONObject event : game.server.getEvents(ZID)) {
			events.put(event.getString("event_type"), event.getJSONObject("x_data"));
		}
		// All three events share one purchase_id.
		String purchaseId = events.get("screen_on").getString("purchase_id");
		assertEquals(purchaseId, events.get("payment_initiated").getString("purchase_id"));
		JSONObject screenFailed = events.get("screen_timed_out_or_failed");
		assertEquals(purchaseId, screenFailed.getString("purchase_id"));
		assertEquals(1, screenFailed.getInt("count"));
		// The failed-screen event counts 1 failure and keys its errors by message, here "screen
		// down" once.
		assertEquals(1, screenFailed.getJSONObject("errors").getInt("screen down"));

		// event_send_interval 0 in the game config: startup still finishes and nothing is sent
		game.server.setGameConfigValue("event_send_interval", 0);
		// The changed game config is read by the startup that follows clearAllData.
		manager.clearAllData();
		assertTrue(game.startup(ZID).succeeded());
		manager.purchase(manager.getCatalog().getItemByCode("coin_pack"), activity, null);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LocalStorage.getInstance().getEvents().size() == 3;
			}
		});
		tick();
		Thread.sleep(300);
		// Still 3, because the second purchase's events stayed in local storage after the tick.
		assertEquals(3, game.server.getEvents(ZID).size());
	}

	@Test
	public void serverTimeFollowsTheServerClock() throws Exception {
		// The stub's clock runs 3600000 ms, one hour, ahead of the device.
		game.server.setClockOffset(3600000);
		assertTrue(game.startup(ZID).succeeded());
		long expected = System.currentTimeMillis() + 3600000;
		// 3000 ms of slack covers the time between the stub's answer and this check.
		assertEquals(expected, manager.getServerTime().getTime(), 3000);
	}

	/** What the game's app going to the background and back does: each sender fires at once. */
	private void tick() {
		manager.disableTimers();
		manager.reenableTimers();
	}

	/**
	 * Keeps whichever callback came. The latch opens on either one, and the volatile fields make
	 * the values the callback wrote visible to the test thread.
	 */
	private static class Coupon implements ApplyCouponListener {
		final CountDownLatch latch = new CountDownLatch(1);
		volatile TransactionRecord transaction;
		volatile EconomyErrorCode errorCode;
		volatile String errorMessage;

		@Override
		public void onSuccess(TransactionRecord transaction) {
			this.transaction = transaction;
			latch.countDown();
		}

		@Override
		public void onError(EconomyErrorCode errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
			latch.countDown();
		}
	}

	/**
	 * The same pattern for custom attributes, with await doing both the wait and the error check.
	 */
	private static class Attributes implements CustomAttributesListener {
		final CountDownLatch latch = new CountDownLatch(1);
		volatile Map<String, Map<String, String>> attributes;
		volatile String error;

		@Override
		public void onSuccess(Map<String, Map<String, String>> customAttributes) {
			attributes = customAttributes;
			latch.countDown();
		}

		@Override
		public void onError(EconomyErrorCode errorCode, String errorMessage) {
			error = errorCode + " " + errorMessage;
			latch.countDown();
		}

		Map<String, Map<String, String>> await() throws InterruptedException {
			assertTrue("no answer", latch.await(5, TimeUnit.SECONDS));
			// The error text is both the message and the value checked, so a failure prints what
			// onError received.
			assertNull(error, error);
			return attributes;
		}
	}
}
