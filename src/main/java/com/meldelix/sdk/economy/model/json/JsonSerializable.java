/*
 * Lets helpers write a model object as a JSON object or as JSON text.
 */
package com.meldelix.sdk.economy.model.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that writes itself as JSON.
 */
public interface JsonSerializable {
	JSONObject toJsonObject() throws JSONException;

	String toJsonString() throws JSONException;
}
