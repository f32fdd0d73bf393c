/*
 * Checks the CN_360 store front's purchase and restore outcomes with a GameHarness. Tests set
 * Matrix's next payment answer and pass pay properties through purchase. setUp starts a test
 * player. tearDown closes the harness and sets the next answer back to NOT_PAID, so one test's
 * answer doesn't reach the next.
 */
package com.meldelix.sdk.economy.stores.cn360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.GameHarness;
import com.meldelix.stubs.server.EconomyServerStub;
import com.qihoopay.insdk.matrix.Matrix;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cn360StoreFrontTest {
	private GameHarness game;

	@Before
	public void setUp() throws Exception {
		game = new GameHarness(EconomyManager.InstallationSource.CN_360, EconomyServerStub.DEFAULT_DATA_FILE);
		assertTrue(game.startup("test-player").succeeded());
	}

	@After
	public void tearDown() {
		game.close();
		Matrix.answerNextPayment(Matrix.NOT_PAID);
	}

	@Test
	public void purchaseWithoutAccessTokenIsADeveloperError() throws Exception {
		Map<String, String> properties = payProperties();
		// Removing only accessToken from an otherwise full property map must be reported as
		// DeveloperError.
		properties.remove("accessToken");
		purchase(properties);
		assertEquals(EconomyErrorCode.DeveloperError, game.listener.await("onPurchaseError")[2]);
	}

	@Test
	public void paidPurchaseIsPendingGrant() throws Exception {
		Matrix.answerNextPayment(Matrix.PAID);
		purchase(payProperties());
		// Argument 1 is coins_100, coin_pack's processor SKU in the default data.
		assertEquals("coins_100", game.listener.await("onPurchaseSuccessPendingGrant")[1]);
	}

	@Test
	public void cancelledPurchaseIsCancelled() throws Exception {
		Matrix.answerNextPayment(Matrix.CANCELLED);
		purchase(payProperties());
		assertEquals("coins_100", game.listener.await("onPurchaseCancel")[1]);
		// Counted as cancelled, not as paid
		GameHarness.waitUntil(() -> counted("economy_real_money_purchase_cancelled"));
		// This runs only after the cancel counter is in the stub's log, so the check can't pass
		// merely because nothing had been logged yet.
		assertFalse(counted("economy_real_money_purchase_success_pending_grant"));
	}

	/**
	 * Scans every track.logCount call the stub received for a matching counter field. optString
	 * gives "" for a missing field, so such calls never match.
	 */
	private boolean counted(String counter) {
		for (JSONObject call : game.server.getReceivedCalls("track.logCount")) {
			if (counter.equals(call.optString("counter"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void restoreIsNotSupported() throws Exception {
		// CN_360 gives no restore: the error callback comes with DeveloperError at index 1.
		game.manager.restoreNonConsumablePurchases();
		assertEquals(EconomyErrorCode.DeveloperError, game.listener.await("onRestoreNonConsumablePurchasesError")[1]);
	}

	private void purchase(Map<String, String> properties) {
		game.manager.purchase(game.manager.getCatalog().getItemByCode("coin_pack"), GameHarness.activity(), properties);
	}

	/**
	 * Builds a fresh mutable map on each call, so a test that removes a key doesn't affect the
	 * others.
	 */
	private static Map<String, String> payProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("accessToken", "access");
		properties.put("qihooUserId", "qihoo-user");
		properties.put("appKey", "key");
		properties.put("privateKey", "private");
		properties.put("appName", "Game");
		return properties;
	}
}
