// Stand-in for the Amazon In-App Purchasing SDK's BasePurchasingObserver: the store answers each
// request by calling one of these methods on the main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Amazon's SDK also calls onSdkAvailable, which is absent here.
 */
public class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
