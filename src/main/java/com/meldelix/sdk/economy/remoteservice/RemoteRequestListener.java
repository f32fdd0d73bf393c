/*
 * Callback for one RemoteService request: onSuccess receives the call's result, and onError
 * receives a code, a message and an error body.
 */
package com.meldelix.sdk.economy.remoteservice;

import org.json.JSONObject;

/**
 * Receives the result of a RemoteService request: the call's result, or an error code, message
 * and error body.
 */
public interface RemoteRequestListener {
	void onSuccess(JSONObject result);

	void onError(int errorCode, String errorMessage, JSONObject data);
}
