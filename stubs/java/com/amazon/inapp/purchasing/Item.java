// Stand-in for the Amazon In-App Purchasing SDK's Item: a SKU and the store's display price.
package com.amazon.inapp.purchasing;

/**
 * Amazon's Item adds getTitle, getDescription.
 */
public class Item {
	private final String mSku;
	private final String mPrice;

	Item(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
