/*
 * Supplies the building blocks for hashCode methods that pair with null-safe and case-ignoring
 * equals, plus a hex encoder for byte arrays.
 */
package com.meldelix.sdk.economy.util;

import java.util.Locale;

/**
 * Helpers for hashCode implementations and hex output.
 */
public class HashCodeUtils {

	private static final int PRIME = 37;
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private HashCodeUtils() {
	}

	/**
	 * Folds the hash code of value into seed. A null value adds 0.
	 */
	public static int hash(int seed, Object value) {
		// Chained one field at a time: hash(17, "a") gives 37 * 17 + 97 = 726, and int overflow
		// simply wraps.
		return PRIME * seed + (value == null ? 0 : value.hashCode());
	}

	/**
	 * Folds the hash code of value, ignoring case, into seed, for equals implementations that
	 * compare with equalsIgnoreCase. A null value adds 0.
	 */
	public static int hashIgnoreCase(int seed, String value) {
		return hash(seed, value == null ? null : value.toLowerCase(Locale.US));
	}

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] result = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops the sign bits that >> copies in: byte -81 (0xaf) shifts to -6, and -6
			// & 0x0F = 10 picks 'a'.
			result[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			result[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(result);
	}
}
