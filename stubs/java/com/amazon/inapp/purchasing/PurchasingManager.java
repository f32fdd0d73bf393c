// Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager. Each request returns a
// request id at once, and the answer reaches the registered observer later, posted to the main
// thread as the store does. A purchase answers FAILED (not paid) unless a test set another
// status for it with answerNextPurchase; prices and owned receipts come only from a test's calls.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {
	/**
	 * Every response carries this same user id, where the store gives each customer their own.
	 */
	private static final String USER_ID = "stand-in-user";

	private static BasePurchasingObserver sObserver;
	private static int sRequestCount;
	private static PurchaseResponse.PurchaseRequestStatus sNextPurchaseStatus;
	private static final Map<String, String> sPrices = new HashMap<String, String>();
	private static final List<Receipt> sOwnedReceipts = new ArrayList<Receipt>();

	private PurchasingManager() {
	}

	public static synchronized void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
	}

	public static String initiateGetUserIdRequest() {
		final GetUserIdResponse response = new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL);
		return answer(new Runnable() {
			@Override
			public void run() {
				sObserver.onGetUserIdResponse(response);
			}
		});
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		// There is no SKU check, so any SKU gets the preset status or FAILED, where the store
		// answers INVALID_SKU for an unknown SKU and ALREADY_ENTITLED for an entitlement already
		// owned.
		PurchaseResponse.PurchaseRequestStatus status = sNextPurchaseStatus != null ? sNextPurchaseStatus : PurchaseResponse.PurchaseRequestStatus.FAILED;
		sNextPurchaseStatus = null;
		String requestId = "request-" + (sRequestCount + 1);
		boolean paid = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
		final PurchaseResponse response = new PurchaseResponse(requestId, USER_ID, new Receipt(sku, paid ? "token-" + requestId : null), status);
		if (paid) {
			sOwnedReceipts.add(response.getReceipt());
		}
		return answer(new Runnable() {
			@Override
			public void run() {
				sObserver.onPurchaseResponse(response);
			}
		});
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		int position = (offset == null) ? 0 : offset.position();
		List<Receipt> receipts = new ArrayList<Receipt>(sOwnedReceipts.subList(Math.min(position, sOwnedReceipts.size()), sOwnedReceipts.size()));
		// This is always a single page with isMore false, holding every receipt from the offset
		// on, where the store may split the receipts over several pages.
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				USER_ID, receipts, Offset.at(sOwnedReceipts.size()), false);
		return answer(new Runnable() {
			@Override
			public void run() {
				sObserver.onPurchaseUpdatesResponse(response);
			}
		});
	}

	public static synchronized String initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			if (sPrices.containsKey(sku)) {
				items.put(sku, new Item(sku, sPrices.get(sku)));
			}
		}
		final ItemDataResponse response = new ItemDataResponse(items.size() == skus.size()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items);
		return answer(new Runnable() {
			@Override
			public void run() {
				sObserver.onItemDataResponse(response);
			}
		});
	}

	/** Test call: the next purchase request answers with this status (SUCCESSFUL means paid). */
	public static synchronized void answerNextPurchase(PurchaseResponse.PurchaseRequestStatus status) {
		sNextPurchaseStatus = status;
	}

	/** Test call: the store knows this SKU at this display price. */
	public static synchronized void setPrice(String sku, String price) {
		sPrices.put(sku, price);
	}

	/** Test call: the user owns a receipt for this SKU, as if bought earlier. */
	public static synchronized void addOwnedReceipt(String sku, String purchaseToken) {
		sOwnedReceipts.add(new Receipt(sku, purchaseToken));
	}

	/** Test call: forgets the observer, answers, prices and receipts. */
	public static synchronized void reset() {
		sObserver = null;
		sRequestCount = 0;
		sNextPurchaseStatus = null;
		sPrices.clear();
		sOwnedReceipts.clear();
	}

	private static synchronized String answer(Runnable callback) {
		sRequestCount++;
		new Handler(Looper.getMainLooper()).post(callback);
		return "request-" + sRequestCount;
	}
}
