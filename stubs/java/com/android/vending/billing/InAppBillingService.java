// Stand-in for Google Play's in-app billing service, reached by binding to it: the host registers
// this binder for the billing intent, as the Play Store app provides it on a device. The buy flow
// answers later, through the activity result the buy intent returns: by default the purchase is
// not paid (RESULT_OK with RESPONSE_CODE 6, no purchase data). Only a test's call makes it paid
// (setPaid, with a signature the test made), gives a SKU a price, or gives the user
// an owned purchase. This stand-in never signs anything.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private static int sOrderCount;
	private static final Map<String, String> sPrices = new HashMap<String, String>();
	/** purchase data -> signature, for purchases owned and not yet consumed. */
	private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();
	private static final ArrayList<String> sConsumedTokens = new ArrayList<String>();
	private static String sPendingPurchaseData;
	private static int sResultCode;
	private static Intent sResultData;

	private final Context mContext;

	public InAppBillingService(Context context) {
		mContext = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always 0 (OK), whatever the API version or type, where the Play billing service answers
		// 3 (billing unavailable) when it cannot bill for them.
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		synchronized (InAppBillingService.class) {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (sPrices.containsKey(sku)) {
					details.add(json("productId", sku, "type", type, "price", sPrices.get(sku)));
				}
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// There is no ownership check, so this stub always opens a new buy flow, where the Play
		// billing service answers 7 (item already owned) for a SKU that was bought and not yet
		// consumed.
		synchronized (InAppBillingService.class) {
			sOrderCount++;
			sPendingPurchaseData = json("orderId", "order-" + sOrderCount, "packageName", packageName, "productId", sku,
					"purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
					"developerPayload", developerPayload, "purchaseToken", "token-" + sOrderCount);
			sResultCode = Activity.RESULT_OK;
			sResultData = new Intent().putExtra("RESPONSE_CODE", RESULT_ERROR);
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(mContext.getPackageName());
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The type and continuationToken are ignored and every owned purchase comes in one answer,
		// with no INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN, both of which the Play
		// billing service can send.
		Bundle answer = response(RESULT_OK);
		synchronized (InAppBillingService.class) {
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(sOwned.keySet()));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(sOwned.values()));
		}
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (InAppBillingService.class) {
			for (String purchaseData : sOwned.keySet()) {
				if (purchaseToken != null && purchaseToken.equals(field(purchaseData, "purchaseToken"))) {
					sOwned.remove(purchaseData);
					sConsumedTokens.add(purchaseToken);
					return RESULT_OK;
				}
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	/** Test call: the purchase data the running buy flow returns once paid; a test signs it. */
	public static synchronized String getPendingPurchaseData() {
		return sPendingPurchaseData;
	}

	/** Test call: the running buy flow ends paid, with the test's signature over its purchase data. */
	public static synchronized void setPaid(String signature) {
		sResultCode = Activity.RESULT_OK;
		sResultData = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", sPendingPurchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
		sOwned.put(sPendingPurchaseData, signature);
	}

	/** The result code the buy activity returns to the game's onActivityResult. */
	public static synchronized int getResultCode() {
		return sResultCode;
	}

	/** The data the buy activity returns to the game's onActivityResult. */
	public static synchronized Intent getResultData() {
		return sResultData;
	}

	/** Test call: the store sells this SKU at this display price. */
	public static synchronized void setPrice(String sku, String price) {
		sPrices.put(sku, price);
	}

	/** Test call: the user owns this purchase, bought earlier, with the test's signature. */
	public static synchronized void addOwnedPurchase(String purchaseData, String signature) {
		sOwned.put(purchaseData, signature);
	}

	public static synchronized boolean isConsumed(String purchaseToken) {
		return sConsumedTokens.contains(purchaseToken);
	}

	/** Test call: forgets prices, purchases and the running buy flow. */
	public static synchronized void reset() {
		sOrderCount = 0;
		sPrices.clear();
		sOwned.clear();
		sConsumedTokens.clear();
		sPendingPurchaseData = null;
		sResultCode = Activity.RESULT_CANCELED;
		sResultData = null;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}

	private static String json(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	private static String field(String json, String key) {
		try {
			return new JSONObject(json).optString(key, null);
		} catch (JSONException e) {
			return null;
		}
	}
}
