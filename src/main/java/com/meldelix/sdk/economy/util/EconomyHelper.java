/*
 * Turns a meta data field of a server answer into a JSONObject, whether the server nested the
 * object or sent its text; the model classes call it while parsing.
 */
package com.meldelix.sdk.economy.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers shared by the model classes.
 */
public class EconomyHelper {

	private EconomyHelper() {
	}

	/**
	 * Reads the meta data under key, which the server sends either as an object or as its JSON
	 * text. A missing or empty value gives an empty object.
	 */
	public static JSONObject parseJsonMetaData(JSONObject json, String key) throws JSONException {
		Object value = json.opt(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		// Text that is not a JSON object makes the constructor throw JSONException to the caller,
		// while any other value type, such as a number, falls through to the empty object.
		if (value instanceof String && ((String) value).length() > 0) {
			return new JSONObject((String) value);
		}
		return new JSONObject();
	}
}
