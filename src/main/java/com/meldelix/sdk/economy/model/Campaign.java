/*
 * Groups the catalog items of one campaign. Items arrive one at a time through addItem, which
 * sorts them into originals and overrides. getItems builds the visible set from both lists each
 * time it is called. Only the code survives toJsonObject and fromJsonObject.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EconomyConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign of the catalog: a code and the items that name it. Items are kept as originals and
 * overrides, merged in getItems() as Category does.
 */
public class Campaign implements JsonSerializable, JsonSerializingConstants {
	private List<Item> mOriginalItems = new ArrayList<Item>();
	private List<Item> mOverrideItems = new ArrayList<Item>();

	private String mCode;

	/**
	 * Private, so a campaign comes only from the server JSON constructor or from fromJsonObject.
	 */
	private Campaign(String code) {
		this.mCode = code;
	}

	/**
	 * Parses a campaign as the server sends it. A missing or null campaign_code leaves the code
	 * null, and Catalog skips such a campaign.
	 */
	Campaign(JSONObject json) {
		this(json.isNull(EconomyConstants.JsonFields.CAMPAIGN_CODE) ? null : json.optString(EconomyConstants.JsonFields.CAMPAIGN_CODE));
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("class", getClass().getName());
		json.put("code", mCode);
		return json;
	}

	@Override
	public String toJsonString() throws JSONException {
		return toJsonObject().toString();
	}

	/**
	 * Reads the keys written by toJsonObject. Items are not restored; Catalog's list constructor
	 * re-adds them.
	 */
	public static Campaign fromJsonObject(JSONObject json) throws JSONException {
		return new Campaign(json.getString("code"));
	}

	public static Campaign fromJsonString(String jsonString) throws JSONException {
		return fromJsonObject(new JSONObject(jsonString));
	}

	public void addItem(Item item) {
		// Keeping the two lists apart lets getItems apply overrides after originals, whatever
		// order the items were added in.
		if (item.isOriginal()) {
			mOriginalItems.add(item);
		} else {
			mOverrideItems.add(item);
		}
	}

	/**
	 * Overrides win by code and a deleted override removes its code.
	 */
	public List<Item> getItems() {
		// The map is keyed by code, so the result holds one item per code in no set order.
		// Example: originals A and B, a deleted override of A and an override C give B and C.
		Map<String, Item> items = new HashMap<String, Item>();
		for (Item item : mOriginalItems) {
			items.put(item.getCode(), item);
		}
		for (Item item : mOverrideItems) {
			if (item.isDeleted()) {
				items.remove(item.getCode());
			} else {
				items.put(item.getCode(), item);
			}
		}
		return new ArrayList<Item>(items.values());
	}

	public String getCode() {
		return mCode;
	}
}
