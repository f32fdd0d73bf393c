/*
 * Generic callback handed the TaskResult of a finished call.
 */
package com.meldelix.sdk.economy.core;

/**
 * Receives the result of an API call.
 */
public interface ResponseListener<T> {
	void onComplete(TaskResult<T> result);
}
