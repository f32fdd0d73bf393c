package com.meldelix.sdk.economy.stores.cn360;

import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.stores.StoreFrontTestSupport;
import com.qihoopay.insdk.matrix.Matrix;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cn360StoreFrontTest {
	private final StoreFrontTestSupport mSupport = new StoreFrontTestSupport();

	@Before
	public void setUp() throws Exception {
		mSupport.start(EconomyManager.InstallationSource.CN_360);
	}

	@After
	public void tearDown() {
		mSupport.stop();
		Matrix.answerNextPayment(Matrix.NOT_PAID);
	}

	@Test
	public void purchaseWithoutAccessTokenIsADeveloperError() throws Exception {
		Map<String, String> properties = payProperties();
		properties.remove("accessToken");
		mSupport.manager.purchase(mSupport.coinPack(), mSupport.activity(), properties);
		mSupport.await("onPurchaseError coins_100 DeveloperError");
	}

	@Test
	public void paidPurchaseIsPendingGrant() throws Exception {
		Matrix.answerNextPayment(Matrix.PAID);
		mSupport.manager.purchase(mSupport.coinPack(), mSupport.activity(), payProperties());
		mSupport.await("onPurchaseSuccessPendingGrant coins_100");
	}

	@Test
	public void cancelledPurchaseIsCancelled() throws Exception {
		Matrix.answerNextPayment(Matrix.CANCELLED);
		mSupport.manager.purchase(mSupport.coinPack(), mSupport.activity(), payProperties());
		mSupport.await("onPurchaseCancel coins_100");
	}

	@Test
	public void restoreIsNotSupported() throws Exception {
		mSupport.manager.restoreNonConsumablePurchases();
		mSupport.await("onRestoreNonConsumablePurchasesError DeveloperError");
	}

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
