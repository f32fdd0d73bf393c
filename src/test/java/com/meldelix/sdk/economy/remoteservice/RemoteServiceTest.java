/*
 * Runs RemoteService against a local EconomyServerStub to check that queued events leave
 * LocalStorage only after the server accepts them. setUp starts the stub and gives the shared
 * EconomyConfiguration the same secret and a test player. It then points the API URL at the stub
 * and initializes the service. tearDown wipes and destroys storage, service and configuration
 * before stopping the stub, so each test starts from empty singletons.
 */
package com.meldelix.sdk.economy.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.stubs.server.EconomyServerStub;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
	private static final String SECRET = "test-secret";
	/**
	 * The player id under which the stub's stored events are read at the end.
	 */
	private static final String ZID = "test-player";

	private EconomyServerStub mServer;
	private final RemoteService mService = RemoteService.getInstance();
	private final LocalStorage mStorage = LocalStorage.getInstance();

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
		mStorage.wipeAll();
		mStorage.onDestroy();
		mService.onDestroy();
		EconomyConfiguration.sharedConfiguration().onDestroy();
		mServer.stop();
	}

	@Test
	public void eventQueueEmptiesOnlyOnceTheServerTakesIt() throws Exception {
		startStorage();
		EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent("p-1", PurchaseTrackingEvent.PurchaseEventName.SCREEN_ON,
				null, new HashMap<String, Integer>(), "sword_item", "sku", "", 1, "google"));

		// The first send gets a 500 from the stub, so the event must stay in the queue.
		mServer.setMethodError("VirtualGoods.recordEvents", 500, "down", null);
		EconomyEventManager.getInstance().sendEventQueue();
		waitFor("VirtualGoods.recordEvents", 1);
		// Clearing the forced answer lets the second send succeed.
		mServer.clearMethodAnswers();

		EconomyEventManager.getInstance().sendEventQueue();
		waitFor("VirtualGoods.recordEvents", 2);
		// The server can log the call before the queue is emptied, so this polls up to 500 × 10
		// ms, about five seconds.
		for (int i = 0; i < 500 && !mStorage.getEvents().isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(mStorage.getEvents().isEmpty());
		// Exactly one event is stored on the server: the failed call left nothing there, and the
		// retry sent the single queued event.
		assertEquals(1, mServer.getEvents(ZID).size());
		assertEquals("screen_on", mServer.getEvents(ZID).get(0).getString("event_type"));
	}

	/**
	 * Storage must be started before events are queued. Startup reports through the listener, so
	 * the latch waits up to five seconds, and the test fails if onSuccess never comes. onError
	 * does nothing, which leaves the timeout to catch failures.
	 */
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
	}

	/**
	 * Polls the stub's call log every 10 ms for up to five seconds, then asserts the exact count,
	 * so an extra call also fails the test.
	 */
	private void waitFor(String method, int calls) throws InterruptedException {
		for (int i = 0; i < 500 && mServer.getReceivedCalls(method).size() < calls; i++) {
			Thread.sleep(10);
		}
		assertEquals(calls, mServer.getReceivedCalls(method).size());
	}
}
