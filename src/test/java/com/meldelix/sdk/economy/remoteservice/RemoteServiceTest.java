package com.meldelix.sdk.economy.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.CountersCollection;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.stubs.server.EconomyServerStub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
	private static final String SECRET = "test-secret";
	private static final String ZID = "test-player";

	private EconomyServerStub mServer;
	private final RemoteService mService = RemoteService.getInstance();
	private final LocalStorage mStorage = LocalStorage.getInstance();
	private boolean mStorageStarted;

	@Before
	public void setUp() throws Exception {
		mServer = EconomyServerStub.start(0, SECRET);
		EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
		configuration.initialize("1.0", 1, 1, EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, SECRET);
		configuration.setSnuidAndToken(Economy.Snid.ANONYMOUS, "test-user", "test-token", ZID, null);
		configuration.setOverrideApiUrl(mServer.url());
		mService.initialize(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (mStorageStarted) {
			mStorage.wipeAll();
		}
		mStorage.onDestroy();
		mService.onDestroy();
		EconomyConfiguration.sharedConfiguration().onDestroy();
		mServer.stop();
	}

	@Test
	public void startupDataPassesTheSignatureChecksAndCarriesTheDataFile() throws Exception {
		Answer answer = new Answer();
		mService.fetchStartupData(answer);
		JSONObject result = answer.success();

		PlayerData player = mStorage.parsePlayerData(result.getJSONObject("player"));
		assertTrue(mStorage.checkPlayerDataSignatures(player));
		assertEquals(ZID, player.getZid());
		assertEquals(Arrays.asList(100L, 5L), player.getBalances());
		assertTrue(mStorage.CheckGameConfigDataSignature(mStorage.parseGameConfigData(result)));

		mStorage.getInMemoryCache().setCurrencies(mStorage.parseCurrency(result.getJSONObject("virtual_currency_config")));
		assertEquals("gems", mStorage.getInMemoryCache().getCurrencyCode(1));
		assertEquals(3, result.getJSONArray("goods").length());
		Catalog catalog = new Catalog(result);
		assertEquals(4, catalog.getAllItems().size());
		assertEquals(10, (int) catalog.getItemByCode("sword_item").getVirtualPrice("coins").getPriceAsDouble());
		assertEquals("1", result.getString("catalog_version"));

		// The startup args name the player and the acknowledged messages
		JSONObject args = mServer.getReceivedCalls("VirtualGoods.getStartupData").get(0);
		assertEquals(ZID, args.getString("zid"));
		assertEquals(0, args.getJSONArray("acknowledgedPlayerMessages").length());
	}

	@Test
	public void userAccountDataReflectsAnAppliedCoupon() throws Exception {
		Answer coupon = new Answer();
		mService.createVirtualTransaction(coupon("WELCOME"), coupon);
		assertEquals("tx-WELCOME", coupon.success().getJSONObject("virtual_transaction").getString("transaction_identifier"));

		Answer account = new Answer();
		mService.fetchUserAccountData(account);
		PlayerData player = mStorage.parsePlayerData(account.success().getJSONObject("player"));
		assertTrue(mStorage.checkPlayerDataSignatures(player));
		assertEquals(125L, (long) player.getBalances().get(0));
		assertEquals(Integer.valueOf(1), player.getInventory().get("sword"));

		// A call's error entry reaches onError with its code and body
		Answer again = new Answer();
		mService.createVirtualTransaction(coupon("WELCOME"), again);
		again.await();
		assertEquals(422, again.mCode);
		assertEquals("COUPON_CODE_USED_BY_PLAYER", again.mData.getString("error_reason"));
	}

	@Test
	public void storedCustomAttributesAreFetched() throws Exception {
		final CountDownLatch stored = new CountDownLatch(1);
		EconomyManager.getSharedManager().storeCustomAttribute("profile", "level", "7", new Attributes(stored));
		assertTrue(stored.await(5, TimeUnit.SECONDS));

		CountDownLatch fetched = new CountDownLatch(1);
		Attributes attributes = new Attributes(fetched);
		EconomyManager.getSharedManager().fetchAllCustomAttributes(attributes);
		assertTrue(fetched.await(5, TimeUnit.SECONDS));
		assertEquals("7", attributes.mAttributes.get("profile").get("level"));
	}

	@Test
	public void eventQueueEmptiesOnlyOnceTheServerTakesIt() throws Exception {
		startStorage();
		EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent("p-1", PurchaseTrackingEvent.PurchaseEventName.SCREEN_ON,
				null, new HashMap<String, Integer>(), "sword_item", "sku", "", 1, "google"));

		mServer.setMethodError("VirtualGoods.recordEvents", 500, "down", null);
		EconomyEventManager.getInstance().sendEventQueue();
		waitFor("VirtualGoods.recordEvents", 1);
		mServer.clearMethodAnswers();

		EconomyEventManager.getInstance().sendEventQueue();
		waitFor("VirtualGoods.recordEvents", 2);
		for (int i = 0; i < 500 && !mStorage.getEvents().isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(mStorage.getEvents().isEmpty());
		assertEquals(1, mServer.getEvents(ZID).size());
		assertEquals("screen_on", mServer.getEvents(ZID).get(0).getString("event_type"));
	}

	@Test
	public void countersReachTheServer() throws Exception {
		CountersCollection counters = new CountersCollection();
		Counter counter = new Counter("levels", 3, DateUtils.dateFromISO8601("2024-05-01T10:00:00Z"));
		counters.addAll(Arrays.asList(counter));
		Answer answer = new Answer();
		mService.storeCounters(counters.toJson(), answer);
		answer.success();
		assertEquals(3, mServer.getCounters(ZID).getJSONObject("2024-05-01").getInt("levels"));
	}

	@Test
	public void airplaneModeAndAStoppedServiceSendNothing() throws Exception {
		mService.setAirplaneMode(true);
		Answer airplane = new Answer();
		mService.fetchUserAccountData(airplane);
		airplane.await();
		assertNull(airplane.mResult);

		mService.setAirplaneMode(false);
		mService.setRemoteServiceStopped(true);
		Answer stopped = new Answer();
		mService.fetchUserAccountData(stopped);
		stopped.await();
		assertNull(stopped.mResult);
		assertEquals(0, mServer.getReceivedCalls("VirtualGoods.getUserState").size());

		mService.setRemoteServiceStopped(false);
		Answer running = new Answer();
		mService.fetchUserAccountData(running);
		running.success();
	}

	@Test
	public void sessionExpiredReachesTheListenerAsAnError() throws Exception {
		mServer.setBatchError("auth.sessionExpired", "Session expired");
		Answer answer = new Answer();
		mService.fetchUserAccountData(answer);
		answer.await();
		assertNull(answer.mResult);
		assertEquals(0, answer.mCode);
		assertTrue(answer.mMessage.contains("auth.sessionExpired"));
		assertFalse(EconomyConfiguration.sharedConfiguration().getSession().isValid());
	}

	private static JSONObject coupon(String code) throws Exception {
		return new JSONObject().put("transaction_identifier", "tx-" + code).put("occurred_at", DateUtils.currentDateStringInISO8601())
				.put("coupon_code", code);
	}

	private void startStorage() throws Exception {
		mStorage.initialize(RuntimeEnvironment.getApplication());
		final CountDownLatch started = new CountDownLatch(1);
		mStorage.startup(new GenericRequestListener() {
			@Override
			public void onSuccess() {
				started.countDown();
			}

			@Override
			public void onError(EconomyErrorCode errorCode, String errorMessage) {
			}
		});
		assertTrue(started.await(5, TimeUnit.SECONDS));
		mStorageStarted = true;
	}

	private void waitFor(String method, int calls) throws InterruptedException {
		for (int i = 0; i < 500 && mServer.getReceivedCalls(method).size() < calls; i++) {
			Thread.sleep(10);
		}
		assertEquals(calls, mServer.getReceivedCalls(method).size());
	}

	private static class Answer implements RemoteRequestListener {
		private final CountDownLatch mLatch = new CountDownLatch(1);
		volatile JSONObject mResult;
		volatile int mCode = -1;
		volatile String mMessage;
		volatile JSONObject mData;

		@Override
		public void onSuccess(JSONObject result) {
			mResult = result;
			mLatch.countDown();
		}

		@Override
		public void onError(int errorCode, String errorMessage, JSONObject data) {
			mCode = errorCode;
			mMessage = errorMessage;
			mData = data;
			mLatch.countDown();
		}

		void await() throws InterruptedException {
			assertTrue(mLatch.await(5, TimeUnit.SECONDS));
		}

		JSONObject success() throws InterruptedException {
			await();
			assertNotNull(mCode + " " + mMessage, mResult);
			return mResult;
		}
	}

	private static class Attributes implements CustomAttributesListener {
		private final CountDownLatch mLatch;
		volatile Map<String, Map<String, String>> mAttributes;

		Attributes(CountDownLatch latch) {
			mLatch = latch;
		}

		@Override
		public void onSuccess(Map<String, Map<String, String>> attributes) {
			mAttributes = attributes;
			mLatch.countDown();
		}

		@Override
		public void onError(EconomyErrorCode errorCode, String errorMessage) {
		}
	}
}
