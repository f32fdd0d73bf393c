/*
 * Wraps android.util.Log behind one process-wide switch. Each level method checks the flag at call
 * time and then forwards the tag, message and throwable unchanged, so enabling or disabling
 * applies from the next call on any thread.
 */
package com.meldelix.sdk.economy.util;

import android.util.Log;

/**
 * Logging for the SDK over android.util.Log. Nothing is written while logging is disabled.
 */
public class EconomyLog {

	/**
	 * Volatile so a switch made on one thread is seen by logging on other threads; logging starts
	 * enabled.
	 */
	private static volatile boolean sLoggingEnabled = true;

	private EconomyLog() {
	}

	public static void enableLogging() {
		sLoggingEnabled = true;
	}

	public static void disableLogging() {
		sLoggingEnabled = false;
	}

	public static void d(String tag, String message) {
		if (sLoggingEnabled) {
			Log.d(tag, message);
		}
	}

	public static void i(String tag, String message) {
		if (sLoggingEnabled) {
			Log.i(tag, message);
		}
	}

	public static void w(String tag, String message) {
		if (sLoggingEnabled) {
			Log.w(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if (sLoggingEnabled) {
			Log.e(tag, message);
		}
	}

	public static void e(String tag, String message, Throwable throwable) {
		if (sLoggingEnabled) {
			Log.e(tag, message, throwable);
		}
	}
}
