/*
 * Callback for requests with no result: success, or an error code and message.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

public interface GenericRequestListener {
	void onSuccess();

	void onError(EconomyErrorCode errorCode, String errorMessage);
}
