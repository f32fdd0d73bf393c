/*
 * Callback delivering custom attributes as nested string maps, or an error code and message.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

import java.util.Map;

public interface CustomAttributesListener {
	void onSuccess(Map<String, Map<String, String>> customAttributes);

	void onError(EconomyErrorCode errorCode, String errorMessage);
}
