/*
 * Groups catalog items under a code, name and description, keeping original and override items
 * apart and merging them by code on request. Identity rests on the code alone: equals, hashCode
 * and the zero case of compareTo use it, while isExactMatch also compares name, description and
 * x_data.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Comparable<Category>, JsonSerializable, JsonSerializingConstants {
	private static final String LOG_TAG = Category.class.getSimpleName();

	private List<Item> mOriginalItems = new ArrayList<Item>();
	private List<Item> mOverrideItems = new ArrayList<Item>();

	private String mCode;
	private JSONObject mXData;
	private String mName;
	private String mDescription;

	public Category(String identifier, JSONObject metaData, String name, String description) {
		this.mCode = identifier;
		this.mXData = metaData;
		this.mName = name;
		this.mDescription = description;
	}

	/**
	 * A parse failure is logged and leaves every field not yet reached as null. For example, a
	 * missing "name" keeps the code and x_data already set but leaves name null. A missing
	 * description falls back to a default instead of failing.
	 */
	Category(JSONObject json) {
		try {
			mCode = json.getString("category_code");
			mXData = EconomyHelper.parseJsonMetaData(json, "x_data");
			mName = json.getString("name");
			mDescription = json.optString("description", "");
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not parse Category from json: " + json,e);
		}
	}
	
	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("class",getClass().getName());
		json.put("code",mCode);
		json.put("xData", mXData);
		json.put("name", mName);
		json.put("description", mDescription);
		return json;
	}
	
	@Override
	public String toJsonString() throws JSONException {
		return toJsonObject().toString();
	}
	
	public static Category fromJsonString(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		String code = json.getString("code");
		JSONObject xData = json.optJSONObject("xData");
		String name = json.getString("name");
		String description = json.getString("description");
		return new Category(code, xData, name, description);
	}

	public void addItem(Item item) {
		if (item.isOriginal()) {
			mOriginalItems.add(item);
		} else {
			mOverrideItems.add(item);
		}
	}

	public void setItems(List<Item> items) {
		mOriginalItems.clear();
		mOverrideItems.clear();
		for (Item item : items) {
			addItem(item);
		}
	}

	/**
	 * Only an override marked deleted removes an entry; an original is kept by code even if it is
	 * deleted. A later item with the same code replaces the earlier one.
	 */
	public List<Item> getItems() {
		Map<String, Item> items = new HashMap<String, Item>();
		for(Item item: mOriginalItems) {
			items.put(item.getCode(), item);
		}
		for(Item item: mOverrideItems) {
			if(item.isDeleted()) {
				items.remove(item.getCode());
			}else{
				items.put(item.getCode(), item);
			}
		}
		return new ArrayList<Item>(items.values());
	}

	public String getCode() {
		return mCode;
	}

	public JSONObject getXData() {
		return mXData;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public int compareTo(Category other) {
		if (other == null) {
			return 1;
		} else if (equals(other)) {
			return 0;
		} else {
			if (getName() == null) {
				return -1;
			}
			if (other.getName() == null) {
				return 1;
			}
			return getName().compareTo(other.getName());
		}
	}

	/**
	 * The method checks whether this category has exactly the same
	 * state as the other category object.
	 * 
	 * @param otherCategory
	 */
	public boolean isExactMatch(Category otherCategory) {
		// xData is compared by its string form, so two null values match; otherCategory must not
		// be null.
		return (EqualsUtils.areEqual(mCode, otherCategory.mCode)
				&& EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(otherCategory.mXData))
				&& EqualsUtils.areEqual(mName, otherCategory.mName) && EqualsUtils.areEqual(mDescription,
				otherCategory.mDescription));
	}

	@Override
	public int hashCode() {
		return HashCodeUtils.hash(23, getCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class check means a subclass instance never equals a plain Category.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Category other = (Category) obj;
		if (mCode == null) {
			if (other.mCode != null) {
				return false;
			}
		} else if (!mCode.equals(other.mCode)) {
			return false;
		}
		return true;
	}
}
