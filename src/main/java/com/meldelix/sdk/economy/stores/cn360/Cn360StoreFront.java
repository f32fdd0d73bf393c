/*
 * Runs real-money purchases through the Qihoo payment SDK. purchase checks for a caller Activity,
 * builds a pay Intent from the item and the caller's additional properties, and passes it to
 * Matrix.invokeActivity with a callback made for that one purchase. The outcome comes back only
 * through that callback's onFinished, which parses a JSON result, queues tracking events and tells
 * the listener whether the purchase succeeded, failed or was cancelled. Purchases share no state
 * apart from the static pay-type list. Restore reports an error at once, while closing, price
 * updates and activity results do nothing.
 */
package com.meldelix.sdk.economy.stores.cn360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.qihoopay.sdk.protocols.IDispatcherCallback;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Cn360StoreFront extends BaseStoreFront {

	/**
	 * The pay types offered through Cn360.
	 */
	private static final String[] mPayTypeList = new String[] { "zfb", "jcard",
		"qihucard", "mobile_card" };

	@Override
	public void startup() {
	}

	/**
	 * Initiates the purchase through Cn360.
	 * 
	 * Caller must listen to EconomyStoreFrontListener events to handle success/failure of events.
	 * Caller must be Activity because the Cn360 SDK requires it.
	 */
	@Override
	public void purchase(Item item, Activity caller, Map<String, String> additionalProperties, String clientTrackingId) {
		// This check has to come before getPayIntent because the Intent needs the Activity as its
		// context. item is still used here, so it must not be null.
		if (caller == null) {
			// If activity is not specified, we can't start a purchase.
			// It is a "development-time" error, not runtime error
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Activity is a required parameter");
			return;
		}
		// getPayIntent sends its own error to the listener before it returns null, so a null
		// Intent needs no further handling here.
		Intent payIntent = getPayIntent(caller, item, additionalProperties);
		if (payIntent != null) {
			// If payIntent is null, then getPayIntent already has invoked the
			// purchase error callback so there's nothing else we have to do
			Matrix.invokeActivity(caller, payIntent, new Cn360IDispatcherCallback(item.getSku(), clientTrackingId));
		}
	}

	/**
	 * Nothing to close for Cn360.
	 */
	@Override
	public void closePurchase(RealMoneyPurchase purchase) {
	}

	/** Restoring non-consumable purchases is not supported by this store front. */
	@Override
	public void restoreNonConsumablePurchases() {
		// Restore fails synchronously every time: the failure is tracked first, then the listener
		// gets DeveloperError.
		EconomyTrackHelper.logPurchaseRestoreFailure(EconomyErrorCode.DeveloperError.toString());
		getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.DeveloperError, "Restore non consumable purchases not supported.");	
	}
	
	/* Nothing to do here. */
	@Override
	public void updateItemPrices() {
		return;
	}

	/**
	 * Generates an Intent that will be used by Cn360.
	 * This is used as an abstraction to create the intent.
	 * @return the pay intent, or null if a required parameter is missing
	 */
	private Intent getPayIntent(Context context, Item item,
			Map<String, String> additionalProperties) {
		boolean isLandscape = false;
		// additionalProperties must not be null. If "isLandscape" is absent the value stays false,
		// and any value other than "true" (in any case) also parses to false.
		boolean hasLandscapeSetting = 
				additionalProperties.get("isLandscape") != null;
		if (hasLandscapeSetting) {
			isLandscape = Boolean.parseBoolean(additionalProperties.get("isLandscape"));
		}
		
		String accessToken = additionalProperties.get("accessToken");
		// The required keys are checked in order: accessToken, qihooUserId, appKey, privateKey,
		// appName. Only the first missing key is reported, and the method then returns null
		// without building an Intent.
		if (accessToken == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Access token is a required parameter");
			return null;
		}
		
		String qihooUserId = additionalProperties.get("qihooUserId");
		if (qihooUserId == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Qihoo User Id is a required parameter");
			return null;
		}
		
		String appKey = additionalProperties.get("appKey");
		if (appKey == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError,  "App Key is a required parameter");
			return null;
		}
		
		String privateKey = additionalProperties.get("privateKey");
		if (privateKey == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Private key is a required parameter");
			return null;
		}
		
		String appName = additionalProperties.get("appName");
		if (appName == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "App name is a required parameter");
			return null;
		}
		
		String notifyUri = "http://notify.example";
		String appUserId = EconomyManager.getSharedManager().getZid();
		// appUserName is optional and is added to the Bundle only when it is present.
		String appUserName = additionalProperties.get("appUserName");
		String productName = item.getLocalizedName();
		String productId = item.getSku();
		// The localized price is rounded to a whole number before it is sent as text. For example,
		// 4.5 becomes "5" and 4.49 becomes "4". Math.round returns a long here, which is then
		// narrowed to int.
		String amount = "" + (int) Math.round(item.getLocalizedPrice().getPriceAsDouble());
		// rate is read from get(0), so the item must grant exactly one currency. An item with zero
		// or two adjustments is rejected here before any Bundle is built.
		if (item.getCurrencyAdjustments().size() != 1) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Item must only grant one type of currency");
			return null;
		}
		String rate = "" + item.getCurrencyAdjustments().get(0).getAmount();
		// appExt1 repeats the value from getZid that is also used for app_user_id. appExt2 is
		// getSnid turned into a string.
		String appExt1 = EconomyManager.getSharedManager().getZid();
		String appExt2 = "" + EconomyManager.getSharedManager().getSnid();
		
		Bundle args = new Bundle();
		args.putBoolean("screen_orientation", isLandscape);
		args.putString("access_token", accessToken);
		args.putString("qihoo_user_id", qihooUserId);
		args.putString("product_name", productName);
		args.putString("product_id", productId);
		args.putString("amount", amount);
		args.putString("rate", rate);
		args.putString("app_name", appName);
		if (appUserName != null) {
			args.putString("app_user_name", appUserName);
		}
		args.putString("app_user_id", appUserId);
		args.putString("notify_uri", notifyUri);
		args.putString("app_ext_1", appExt1);
		args.putString("app_ext_2", appExt2);
		// The shared static array itself is placed in the Bundle, so every purchase sends the same
		// four pay types.
		args.putStringArray("pay_type_definition", mPayTypeList);
		args.putInt("function_code", 2);
		Intent intent;
		intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(args);
		return intent;
	}
	
	/**
	 * Holds the SKU and tracking id of a single purchase so the asynchronous result can be linked
	 * back to it. As an inner class it reaches the store front's listener through getListener.
	 */
	private class Cn360IDispatcherCallback implements IDispatcherCallback {
		private String mItemSku;
		private String mTrackingId;
		
		private Cn360IDispatcherCallback(String itemSku, String trackingId) {
			mItemSku = itemSku;
			mTrackingId = trackingId;
		}
		
		@Override
		public void onFinished(String data) {
			EconomyLog.d("Cn360", "mPayCallback, data is " + data);
			JSONObject jsonRes;
			try {
				jsonRes = new JSONObject(data);
				// getInt and getString throw JSONException if data is not JSON or either key is
				// missing. That exception is caught below and reported as ParseError.
				int error = jsonRes.getInt("error_code");
				String errorReason = jsonRes.getString("error_msg");
				EconomyLog.d("Cn360", "error code is " + error);
				EconomyLog.d("Cn360", "error message is " + errorReason);
				if (error == 0) {
					// The grant is still pending at this point. Success is tracked,
					// PAYMENT_COMPLETED and then PURCHASE_SUCCEEDED are queued, and only after
					// that is the listener told.
					EconomyTrackHelper.LogRealMoneyPurchaseSuccessPendingGrant();
					
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED, null, null, null, 0, null));
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PURCHASE_SUCCEEDED, null, null, null, 0, null));
					
					getListener().onPurchaseSuccessPendingGrant(mItemSku);
				} else if (error == 1) {
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null, errorReason == null ? "Server Communication Error" : errorReason, null, 0, null));
					getListener().onPurchaseError(mItemSku, EconomyErrorCode.ServerCommunicationError, errorReason);
				} else if (error == -1) {
					// The user cancelled the payment
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_CANCELLED, null, null, null, 0, null));
					getListener().onPurchaseCancel(mItemSku);
				}
			} catch (JSONException e) {
				// This parse-failure path reports only to the listener and does not queue a
				// tracking event.
				getListener().onPurchaseError(mItemSku, EconomyErrorCode.ParseError, e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Returning false means activity results are never consumed here, because the SDK reports
	 * through the dispatcher callback.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cn360 doesn't need to respond to activity results
		return false;
	}

	@Override
	public int getActivityRequestCode() {
		// Cn360 doesn't need a request code
		return -1;
	}
}
