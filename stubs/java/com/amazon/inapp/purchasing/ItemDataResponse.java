// Stand-in for the Amazon In-App Purchasing SDK's ItemDataResponse: the prices of the SKUs asked
// for, keyed by SKU.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
	/**
	 * Amazon's enum also has FAILED; getUnavailableSkus is absent here.
	 */
	public enum ItemDataRequestStatus {
		SUCCESSFUL,
		SUCCESSFUL_WITH_UNAVAILABLE_SKUS
	}

	private final ItemDataRequestStatus mStatus;
	private final Map<String, Item> mItemData;

	ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData) {
		mStatus = status;
		mItemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return mStatus;
	}

	public Map<String, Item> getItemData() {
		return mItemData;
	}
}
