/*
 * Lists economy failure reasons, each with a fixed numeric code grouped by tens per category: 10s
 * transactions, 20s local storage, 30s server communication, 40s client setup, 50 unknown, 60s
 * custom attributes.
 */
package com.meldelix.sdk.economy;

public enum EconomyErrorCode {

	// Transaction failures
	PurchaseRejected(10),
	InsufficientCurrency(11),
	InsufficientGoods(12),
    InvalidRevertCheckpointError(13),

    // Local storage failures
	LocalStorageStartupError(20),
	LocalStorageAccessError(21),

	// Server communication failures
	ParseError(30),
	ServerCommunicationError(31),
	ServerRejectedRequest(32),

	// Client setup failures
	InvalidItemSKU(40),
	FailedToRestore(41),
	BillingNotSupported(42),
	DeveloperError(43),
    PrepareIncentiveError(44),
    ApplyIncentiveError(45),
    InvalidCouponCodeError(46),
    AlreadyUsedCouponCodeError(47),

	// Unknown errors
	UnknownError(50),

	// Custom attributes get
	FetchCustomAttributesError(60),
	StoreCustomAttributesError(61);

	private int mErrorCode;

    EconomyErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}
	/**
	 * Returns the assigned code, not ordinal(); ParseError gives 30 though its ordinal is 6.
	 */
	public int getErrorCode() { return mErrorCode; }

}
