/*
 * Turns lists of model objects into JSON arrays and back, using each object's "class" field to
 * find the class that rebuilds it. Writing uses JsonSerializable when an object implements it and
 * otherwise calls its toJsonObject by reflection. Reading loads the named class and calls its
 * static factory the same way. Both directions go through invoke, which turns reflection failures
 * into JSONException.
 */
package com.meldelix.sdk.economy.model.json;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes lists of model objects as JSON arrays and rebuilds them from the "class" name that each
 * object's toJsonObject writes.
 */
public class JsonSerializingHelper {

	private JsonSerializingHelper() {
	}

	public static JSONArray jsonArrayFromObjects(List<?> objects) throws JSONException {
		JSONArray result = new JSONArray();
		if (objects != null) {
			for (Object object : objects) {
				// An object outside JsonSerializable still needs a toJsonObject method taking no
				// arguments, or invoke throws a JSONException naming its class.
				result.put(object instanceof JsonSerializable ? ((JsonSerializable) object).toJsonObject() : invoke(object.getClass(), object, "toJsonObject"));
			}
		}
		return result;
	}

	/**
	 * Each element is rebuilt by the static fromJsonObject(JSONObject) of the class it names, or
	 * else by its static fromJsonString(String).
	 */
	public static List<?> objectsFromJsonArray(JSONArray array) throws JSONException {
		List<Object> result = new ArrayList<Object>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				Class<?> type;
				try {
					// A name that matches no class becomes a JSONException, so one bad element
					// fails the whole array.
					type = Class.forName(json.getString("class"));
				} catch (ClassNotFoundException e) {
					throw new JSONException("Unknown class " + json.optString("class"));
				}
				try {
					// getDeclaredMethod looks only at the class itself, so an inherited
					// fromJsonObject is not found and fromJsonString is used instead.
					type.getDeclaredMethod("fromJsonObject", JSONObject.class);
					result.add(invoke(type, null, "fromJsonObject", json));
				} catch (NoSuchMethodException e) {
					result.add(invoke(type, null, "fromJsonString", json.toString()));
				}
			}
		}
		return result;
	}

	public static JSONArray adjustmentsToJsonArray(List<AccountAdjustmentRecord> adjustments) throws JSONException {
		return jsonArrayFromObjects(adjustments);
	}

	@SuppressWarnings("unchecked")
	public static List<AccountAdjustmentRecord> adjustmentsFromJsonArray(JSONArray array) throws JSONException {
		// The cast is unchecked: the elements are whatever classes their "class" fields name, and
		// a wrong type only shows once an element is used.
		return (List<AccountAdjustmentRecord>) objectsFromJsonArray(array);
	}

	private static Object invoke(Class<?> type, Object target, String name, Object... args) throws JSONException {
		try {
			Method method = null;
			for (Method candidate : type.getDeclaredMethods()) {
				// Methods match by name and argument count only; parameter types are not compared,
				// so a type mismatch fails later inside method.invoke.
				if (candidate.getName().equals(name) && candidate.getParameterTypes().length == args.length) {
					method = candidate;
				}
			}
			if (method == null) {
				throw new JSONException(type.getName() + " has no " + name);
			}
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			// For an InvocationTargetException the cause is what the invoked method threw, so a
			// JSONException from a factory reaches the caller unchanged.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			if (cause instanceof JSONException) {
				throw (JSONException) cause;
			}
			throw new JSONException(type.getName() + "." + name + " failed: " + cause);
		}
	}
}
