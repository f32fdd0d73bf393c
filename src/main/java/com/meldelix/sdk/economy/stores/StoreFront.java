/*
 * Declares the calls each real-money store answers: setup with a context and listener, binding and
 * teardown, starting a purchase from an Activity, the later steps of a purchase's life, restoring
 * owned items, refreshing prices, and the Activity result hook. An Activity result must carry the
 * code from getActivityRequestCode for handleActivityResult to claim it.
 */
package com.meldelix.sdk.economy.stores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.Map;

/**
 * A store that sells items for real money: Google Play, Amazon or 360.
 */
public interface StoreFront {
	void initialize(Context context, EconomyListener listener);

	void startup();

	void onDestroy();

	void purchase(Item item, Activity activity, Map<String, String> flags, String trackingId);

	/**
	 * Closes the purchase at the store once the game has granted it.
	 */
	void closePurchase(RealMoneyPurchase purchase);

	void finishPurchase(RealMoneyPurchase purchase);

	void createPurchase(RealMoneyPurchase purchase, String requestId);

	void reconcileFinishedPurchase(RealMoneyPurchase purchase);

	void recordFailedPurchase(RealMoneyPurchase purchase);

	void restoreNonConsumablePurchases();

	void updateItemPrices();

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	int getActivityRequestCode();
}
