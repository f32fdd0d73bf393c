// Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse: the receipts the user
// owns after the given offset, and the offset to resume from.
package com.amazon.inapp.purchasing;

import java.util.List;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final PurchaseUpdatesRequestStatus mStatus;
	private final String mUserId;
	private final List<Receipt> mReceipts;
	private final Offset mOffset;
	private final boolean mIsMore;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, String userId, List<Receipt> receipts, Offset offset, boolean isMore) {
		mStatus = status;
		mUserId = userId;
		mReceipts = receipts;
		mOffset = offset;
		mIsMore = isMore;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return mStatus;
	}

	public Iterable<Receipt> getReceipts() {
		return mReceipts;
	}

	public String getUserId() {
		return mUserId;
	}

	public Offset getOffset() {
		return mOffset;
	}

	public boolean isMore() {
		return mIsMore;
	}
}
