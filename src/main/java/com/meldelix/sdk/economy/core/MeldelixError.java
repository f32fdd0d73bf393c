/*
 * Immutable value describing a failed call: a Domain naming where it came from, a numeric code and
 * a message, all fixed at construction.
 */
package com.meldelix.sdk.economy.core;

/**
 * An error from a Meldelix API call: where it came from, a code and a message.
 */
public class MeldelixError {

	public enum Domain {
		INTERNAL,
		HTTP,
		API,
		PLUGIN
	}

	private final Domain mDomain;
	private final int mCode;
	private final String mMessage;

	public MeldelixError(Domain domain, int code, String message) {
		mDomain = domain;
		mCode = code;
		mMessage = message;
	}

	public Domain getDomain() {
		return mDomain;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		// Example: domain HTTP, code 404 and message Not Found print as HTTP error 404: Not Found.
		return mDomain + " error " + mCode + ": " + mMessage;
	}
}
