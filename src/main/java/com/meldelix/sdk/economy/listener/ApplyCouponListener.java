/*
 * Callback for a coupon: the resulting TransactionRecord on success, otherwise an error code and
 * message.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.TransactionRecord;

public interface ApplyCouponListener {
	void onSuccess(TransactionRecord transaction);

	void onError(EconomyErrorCode errorCode, String errorMessage);
}
