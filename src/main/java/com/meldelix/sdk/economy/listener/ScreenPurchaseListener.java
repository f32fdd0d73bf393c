/*
 * Callback getting a reject flag on success, or an error code and message.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

public interface ScreenPurchaseListener {
	void onSuccess(boolean reject);

	void onError(EconomyErrorCode errorCode, String errorMessage);
}
