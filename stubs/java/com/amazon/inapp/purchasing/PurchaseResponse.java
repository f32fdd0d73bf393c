// Stand-in for the Amazon In-App Purchasing SDK's PurchaseResponse.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL,
		ALREADY_ENTITLED,
		INVALID_SKU,
		FAILED
	}

	private final String mRequestId;
	private final String mUserId;
	private final Receipt mReceipt;
	private final PurchaseRequestStatus mStatus;

	PurchaseResponse(String requestId, String userId, Receipt receipt, PurchaseRequestStatus status) {
		mRequestId = requestId;
		mUserId = userId;
		mReceipt = receipt;
		mStatus = status;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public String getUserId() {
		return mUserId;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}
}
