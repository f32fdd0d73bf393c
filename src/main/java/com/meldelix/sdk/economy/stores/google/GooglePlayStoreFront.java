/*
 * Connects to the Google Play billing service and carries a real-money purchase from buy intent to
 * a verified RealMoneyPurchase. startup binds the service, and the connection callback then checks
 * billing support and fetches prices, so purchase, restore and price calls reach the store only
 * after that callback. purchase queues the item's details in LocalStorage under a random developer
 * payload and launches the store UI. The result arrives in handleActivityResult, where
 * verifyPurchase checks the signature and processPurchase reads the queued details back by payload
 * before calling createPurchase. Restore runs the same verify-then-process path over owned
 * purchases.
 */
package com.meldelix.sdk.economy.stores.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sells through Google Play's in-app billing (API version 3). A purchase runs the store's buy flow
 * from the game's Activity; its result comes back through handleActivityResult, and only purchase
 * data whose signature verifies against the game's Google Play public key goes on to the server.
 */
public class GooglePlayStoreFront extends BaseStoreFront {
	private static final String LOG_TAG = GooglePlayStoreFront.class.getSimpleName();

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Tag passed to startIntentSenderForResult; handleActivityResult ignores any other code, so
	 * the Activity must pass its results on unchanged.
	 */
	private static final int REQUEST_CODE = 10001;

	/**
	 * Billing service codes; any other value is handled as a failure, and handleActivityResult
	 * also counts 1 as a cancel.
	 */
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;

	/**
	 * Set on connect and cleared on disconnect or onDestroy; volatile because purchase and the
	 * other calls read it without the lock that startup and onDestroy take.
	 */
	private volatile IInAppBillingService mService;
	/** The developer payload of the running buy flow; it keys the purchase_queue entry. */
	private String mRequestId;
	/**
	 * SKU of the latest buy flow, used for listener callbacks when a result arrives; each purchase
	 * call replaces it along with mRequestId.
	 */
	private String mItemSku;

	/**
	 * True only while a successful bindService has not been undone, so startup binds at most once
	 * and onDestroy unbinds only what it bound.
	 */
	private boolean mIsBound;

	/** Takes the billing service once Google Play has bound it, and checks billing support. */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = IInAppBillingService.Stub.asInterface(binder);
			try {
				// Support is checked for in-app items at API version 3; an exception leaves
				// billing marked unsupported, so purchase then reports BillingNotSupported.
				mIsBillingSupported = mService.isBillingSupported(API_VERSION, getContext().getPackageName(), ITEM_TYPE_INAPP) == RESPONSE_OK;
			} catch (Exception e) {
				EconomyLog.e(LOG_TAG, "Could not reach the billing service", e);
				mIsBillingSupported = false;
			}
			// The catalog's store prices were asked for before the service was bound.
			updateItemPrices();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	public synchronized void startup() {
		if (!mIsBound) {
			// setPackage limits the bind to the Play Store app; if that app is absent, bindService
			// returns false, mIsBound stays false and mService stays null.
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			mIsBound = getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();

		if (mIsBound) {
			// An explicit unbind does not call onServiceDisconnected, so mService is cleared by
			// hand below.
			getContext().unbindService(mConnection);
			mIsBound = false;
		}
		mService = null;
	}

	/**
	 * Starts the buy flow for the item's SKU. The purchase info is queued under a new developer
	 * payload, which the store hands back in the purchase data.
	 */
	@Override
	public void purchase(Item item, Activity activity, Map<String, String> xData, String eventTrackingIdentifier) {
		// Checked before anything is queued, so an unbound or unsupported service leaves no queue
		// entry and no tracking event.
		if (mService == null || !isBillingSupported()) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.BillingNotSupported, "Billing is not supported");
			return;
		}
		// A fresh payload per call; the store returns it as developerPayload, which is how
		// processPurchase finds this queue entry.
		mRequestId = UUID.randomUUID().toString();
		mItemSku = item.getSku();
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, getContext().getPackageName(), item.getSku(), ITEM_TYPE_INAPP, mRequestId);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != RESPONSE_OK) {
				track(eventTrackingIdentifier, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATE_FAILED, null, "Buy intent response " + response);
				getListener().onPurchaseError(item.getSku(), EconomyErrorCode.UnknownError, "Could not start the purchase, response " + response);
				return;
			}
			// Stored before the UI opens so the variant code, extra data and tracking id exist
			// when the result, or a later restore, looks them up by payload.
			LocalStorage.getInstance().addItemPurchaseInfo(item.getSku(), item.getVariantCode(), mRequestId,
					(xData != null) ? new JSONObject(xData) : null, eventTrackingIdentifier);
			track(eventTrackingIdentifier, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATED, null, null);

			PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The result goes to the Activity's onActivityResult under REQUEST_CODE; the game must
			// forward it to handleActivityResult for the purchase to go on.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Any failure here, including a missing BUY_INTENT or a failed launch, is tracked and
			// reported; a queue entry written before the failure stays in place.
			EconomyLog.e(LOG_TAG, "Could not start the purchase", e);
			track(eventTrackingIdentifier, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATE_FAILED, null, e.toString());
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.UnknownError, "Could not start the purchase");
		}
	}

	/**
	 * Consumes the purchase at the store, so the item can be bought again.
	 */
	@Override
	public void closePurchase(RealMoneyPurchase purchase) {
		try {
			// The receipt data is read as purchase JSON, and its purchaseToken names the purchase
			// to consume.
			String purchaseToken = new JSONObject(purchase.getReceiptData()).getString("purchaseToken");
			int response = mService.consumePurchase(API_VERSION, getContext().getPackageName(), purchaseToken);
			if (response != RESPONSE_OK) {
				EconomyLog.w(LOG_TAG, "Consume of " + purchase.getTransactionIdentifier() + " answered " + response);
			}
		} catch (Exception e) {
			// Failures, including a missing token or a null service, are only logged; the listener
			// hears nothing and the item stays unconsumed.
			EconomyLog.e(LOG_TAG, "Could not consume purchase " + purchase.getTransactionIdentifier(), e);
		}
	}

	/**
	 * Reads the purchases the user owns and not yet consumed; each verified one goes on as a
	 * purchase.
	 */
	@Override
	public void restoreNonConsumablePurchases() {
		try {
			Bundle owned = mService.getPurchases(API_VERSION, getContext().getPackageName(), ITEM_TYPE_INAPP, null);
			if (owned.getInt("RESPONSE_CODE") != RESPONSE_OK) {
				getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.FailedToRestore, "Owned purchases answered " + owned.getInt("RESPONSE_CODE"));
				return;
			}
			List<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel: entry i of one belongs with entry i of
			// the other.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					processPurchase(purchaseDataList.get(i), signatureList.get(i));
				} else {
					EconomyLog.w(LOG_TAG, "Skipped an owned purchase whose signature does not verify");
				}
			}
			getListener().onRestoreNonConsumablePurchasesInitiated();
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not restore purchases", e);
			getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.FailedToRestore, "Could not read owned purchases");
		}
	}

	/**
	 * Handles the buy flow's result: a verified purchase goes on to createPurchase, a cancel or
	 * failure goes to the listener.
	 */
	@Override
	public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		// Looked up by the payload of the latest purchase call, not the returned data, because a
		// cancel may carry no data.
		String trackingId = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(mRequestId);
		// With no data the code is -1, and an absent RESPONSE_CODE extra reads as OK. Example:
		// RESULT_OK (-1) with null data gives response -1, neither OK nor a cancel, so the failure
		// branch reports response -1.
		int response = (data == null) ? -1 : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
		String purchaseData = (data == null) ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = (data == null) ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Both the Activity result and the store code must be OK; verification still gates the
		// purchase, and a missing data or signature extra fails it.
		if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
			if (verifyPurchase(purchaseData, signature)) {
				processPurchase(purchaseData, signature);
			} else {
				track(trackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null, "Purchase signature does not verify");
				getListener().onPurchaseError(mItemSku, EconomyErrorCode.PurchaseRejected, "Purchase signature does not verify");
			}
		} else if (resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED) {
			track(trackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_CANCELLED, null, null);
			getListener().onPurchaseCancel(mItemSku);
		} else {
			track(trackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null, "Purchase response " + response);
			getListener().onPurchaseError(mItemSku, EconomyErrorCode.UnknownError, "Purchase failed, response " + response);
		}
		return true;
	}

	/**
	 * @return The request code used for opening a UI. Should be used in conjunction with handleActivityResult.
	 */
	@Override
	public int getActivityRequestCode() {
		return REQUEST_CODE;
	}

	/**
	 * Reads the store's prices for the SKUs, and the original SKUs, of the items sold for real
	 * money.
	 */
	@Override
	public void updateItemPrices() {
		Catalog catalog = LocalStorage.getInstance().getCatalog();
		// Returns quietly until both exist; onServiceConnected calls this again once the service
		// is bound.
		if (mService == null || catalog == null) {
			return;
		}
		Set<String> skus = new HashSet<String>();
		for (Item item : catalog.getItems()) {
			if (item != null && item.isRealPurchaseAvailable()) {
				skus.add(item.getSku());
				if (item.getOriginalSku() != null) {
					skus.add(item.getOriginalSku());
				}
			}
		}
		try {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
			Bundle details = mService.getSkuDetails(API_VERSION, getContext().getPackageName(), ITEM_TYPE_INAPP, query);
			if (details.getInt("RESPONSE_CODE") != RESPONSE_OK) {
				EconomyLog.i(LOG_TAG, "Google Play returned no SKU details");
				return;
			}
			Map<String, String> prices = new HashMap<String, String>();
			// Maps productId to the store's price text; only SKUs present in DETAILS_LIST get an
			// entry.
			for (String detail : details.getStringArrayList("DETAILS_LIST")) {
				JSONObject json = new JSONObject(detail);
				prices.put(json.getString("productId"), json.getString("price"));
			}
			LocalStorage.getInstance().updatePricesFromPaymentProvider(prices);
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not read SKU details", e);
		}
	}

	/**
	 * Turns verified purchase data into a RealMoneyPurchase and hands it to createPurchase, under
	 * its developer payload.
	 */
	private void processPurchase(String purchaseData, String signature) {
		try {
			JSONObject json = new JSONObject(purchaseData);
			// The payload comes from the signed data, so restored purchases find their own queue
			// entries, not the latest buy flow's.
			String requestId = json.getString("developerPayload");
			EconomyTrackHelper.logRealMoneyPurchaseSuccess();
			String itemVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(requestId);
			JSONObject xData = LocalStorage.getInstance().getItemPurchaseAdditionalProperties(requestId);
			String trackingId = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(requestId);
			track(trackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED,
					new JSONObject().put("storefront_response", json.optString("orderId")), null);

			// Quantity is always 1; a missing purchaseTime reads as 0, giving the epoch.
			RealMoneyPurchase purchase = new RealMoneyPurchase(json.getString("productId"), itemVariantCode, 1,
					new Date(json.optLong("purchaseTime")), requestId, purchaseData, signature, null, null, xData, trackingId);
			createPurchase(purchase, requestId);
		} catch (JSONException e) {
			// A missing developerPayload or productId lands here and is reported under mItemSku,
			// the latest buy flow's SKU.
			EconomyLog.e(LOG_TAG, "Could not read purchase data", e);
			getListener().onPurchaseError(mItemSku, EconomyErrorCode.ParseError, e.getLocalizedMessage());
		}
	}

	/**
	 * Checks the SHA1withRSA signature of the purchase data against the Google Play public key
	 * (base64, X.509). Without a key nothing verifies.
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		String base64PublicKey = EconomyConfiguration.sharedConfiguration().getGooglePlayBase64EncodedPublicKey();
		// A null data or signature, as from a result Intent without extras, also returns false.
		if (base64PublicKey == null || purchaseData == null || signature == null) {
			return false;
		}
		try {
			// The key is decoded and built on every call; a bad key, bad base64 or unsupported
			// algorithm is logged and counts as not verified.
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			// The signature covers the exact UTF-8 bytes of the purchase JSON, so the data must
			// reach this check unchanged.
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not verify purchase signature", e);
			return false;
		}
	}

	private void track(String trackingId, PurchaseTrackingEvent.PurchaseEventName eventName, JSONObject xData, String error) {
		EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId, eventName, xData, error, null, -1, null));
	}
}
