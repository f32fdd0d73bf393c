/*
 * Compares two references so that null equals only null, and otherwise defers to the first value's
 * equals or, for strings, its equalsIgnoreCase.
 */
package com.meldelix.sdk.economy.util;

/**
 * Null-safe equality for equals implementations.
 */
public class EqualsUtils {

	private EqualsUtils() {
	}

	public static boolean areEqual(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	public static boolean areEqualIgnoreCase(String first, String second) {
		return first == null ? second == null : first.equalsIgnoreCase(second);
	}
}
