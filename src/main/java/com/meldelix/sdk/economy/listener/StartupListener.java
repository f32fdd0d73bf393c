/*
 * Callback told that startup succeeded, or given an error code and message.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

public interface StartupListener {
	void onSuccess();

	void onError(EconomyErrorCode errorCode, String errorMessage);
}
