/*
 * Callback delivering the list of real-money purchases on success, or an error code and message on
 * failure.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.List;

public interface RealMoneyPurchaseHistoryListener {
	void onSuccess(List<RealMoneyPurchase> purchases);

	void onError(EconomyErrorCode errorCode, String errorMessage);
}
