/*
 * Holds an in-app economy catalog of items, categories, campaigns and experiments. It can be built
 * from a server-style response (keys "original_items" and "override_items") or from its own
 * serialized form (key "items"). Both paths link each item to its category and campaign by code,
 * then split the items into original and override lists. Lookups by code, SKU and variant work on
 * the merged view from getItems. The incentive and ad lookups filter the incentives category by
 * code prefix and by x_data.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog implements Cloneable, JsonSerializable, JsonSerializingConstants {
	private static final String LOG_TAG = Catalog.class.getSimpleName();

	/**
	 * Together with mOverrideItems this is the raw input to getItems, which resolves codes that
	 * appear in both lists.
	 */
	private List<Item> mOriginalItems = new ArrayList<Item>();
	private List<Item> mOverrideItems = new ArrayList<Item>();
	private List<Campaign> mCampaigns = new ArrayList<Campaign>();
	private List<Category> mCategories = new ArrayList<Category>();
	private List<Experiment> mExperiments = new ArrayList<Experiment>();

	/**
	 * The given lists become the catalog's own storage without being copied, so clear() empties
	 * the caller's lists too. Items that name an unknown category or campaign stay unlinked but
	 * are still kept.
	 */
	public Catalog(List<Category> categories, List<Campaign> campaigns,
			List<Item> items, List<Experiment> experiments) {

		this.mCategories = categories;
		this.mCampaigns = campaigns;
		this.mExperiments = experiments;

		for (Item item : items) {
			Category category = getCategoryByCode(item.getCategoryCode());
			if (category != null) {
				category.addItem(item);
				item.setCategory(category);
			}
			if (item.getCampaignCode() != null) {
				Campaign campaign = getCampaignByCode(item.getCampaignCode());
				if (campaign != null) {
					campaign.addItem(item);
					item.setCampaign(campaign);
				}
			}
		}

		for (Item item : items) {
			if (item.isOriginal()) {
				mOriginalItems.add(item);
			} else {
				mOverrideItems.add(item);
			}
		}
	}

	/**
	 * Field initializers run before parseJsonResponse, so a null argument yields a catalog with
	 * empty lists.
	 */
	public Catalog(JSONObject json) {
		parseJsonResponse(json);
	}

	@Override
	public Catalog clone() {
		Catalog result = null;
		try {
			result = (Catalog) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Reached only if cloning is refused; the empty catalog from a null response then gets
			// the same read-only views.
			result = new Catalog(null);
		}
		result.mCampaigns = Collections.unmodifiableList(mCampaigns);
		result.mCategories = Collections.unmodifiableList(mCategories);
		result.mOriginalItems = Collections.unmodifiableList(mOriginalItems);
		result.mOverrideItems = Collections.unmodifiableList(mOverrideItems);
		result.mExperiments = Collections.unmodifiableList(mExperiments);
		return result;
	}

	public void updateCatalog(JSONObject json) {
		parseJsonResponse(json);
	}

	public void clear() {
		mOriginalItems.clear();
		mOverrideItems.clear();
		mCampaigns.clear();
		mCategories.clear();
		mExperiments.clear();
	}

	/**
	 * Originals go into the code-keyed map first and overrides second, so an override replaces an
	 * original with the same code. A deleted item removes whatever entry came before it. For
	 * example, originals "a" and "b" plus a deleted override "b" give just "a". The result follows
	 * HashMap order, not priority.
	 */
	public List<Item> getItems() {
		Map<String, Item> items = new HashMap<String, Item>();

		// First add all original items
		for (Item item : mOriginalItems) {
			if (item.isDeleted()) {
				items.remove(item.getCode());
			} else {
				items.put(item.getCode(), item);
			}
		}

		// Then add all override items
		for (Item item : mOverrideItems) {
			if (item.isDeleted()) {
				items.remove(item.getCode());
			} else {
				items.put(item.getCode(), item);
			}
		}

		return new ArrayList<Item>(items.values());
	}

	/**
	 * Unlike getItems, this keeps deleted items and both versions of an overridden code, originals
	 * first.
	 */
	public List<Item> getAllItems() {
		List<Item> items = new ArrayList<Item>();

		// First add all original items
		for (Item item : mOriginalItems) {
			items.add(item);
		}

		// Then add all override items
		for (Item item : mOverrideItems) {
			items.add(item);
		}

		return items;
	}

	/**
	 * Each call returns a new list, so callers may add or remove entries freely; the elements are
	 * shared.
	 */
	public List<Category> getCategories() {
		return new ArrayList<Category>(mCategories);
	}

	public List<Campaign> getCampaigns() {
		return new ArrayList<Campaign>(mCampaigns);
	}

	public List<Experiment> getExperiments() {
		return new ArrayList<Experiment>(mExperiments);
	}

	/**
	 * Uses the incentives category's merged items and keeps those whose code starts with the
	 * category code. It returns an empty list when that category is absent. The items from
	 * getRewardAdItems are a subset of these, since their prefix extends this one.
	 */
	public List<Item> getUpgradeIncentiveItems() {
		List<Item> upgradeIncentiveItems = new ArrayList<Item>();

		Category incentives = getCategoryByCode("com.meldelix.economy.incentives");
		if (incentives != null) {
			List<Item> items = incentives.getItems();
			for (Item item : items) {
				if (item.getCode().startsWith("com.meldelix.economy.incentives")) {
					upgradeIncentiveItems.add(item);
				}
			}
			return upgradeIncentiveItems;
		}
		return upgradeIncentiveItems;
	}

	public List<Item> getRewardAdItems() {
		List<Item> rewardAdItems = new ArrayList<Item>();

		Category incentives = getCategoryByCode("com.meldelix.economy.incentives");
		if (incentives != null) {
			List<Item> items = incentives.getItems();
			for (Item item : items) {
				if (item.getCode().startsWith(
						"com.meldelix.economy.incentives.ad")) {
					rewardAdItems.add(item);
				}
			}
			return rewardAdItems;
		}
		return rewardAdItems;
	}

	/**
	 * Narrows the reward-ad items to those whose x_data names provider "zade" and the given slot,
	 * both compared ignoring case.
	 */
	public List<Item> getZadeRewardAdItemsForSlot(String slot) {
		List<Item> result = new ArrayList<Item>();
		List<Item> rewardAdItems = getRewardAdItems();
		for (Item item : rewardAdItems) {
			String iProvider = item.getXData().optString("ad_provider");
			String iSlot = item.getXData().optString("ad_slot");
			if (iProvider != null && iSlot != null
					&& iProvider.equalsIgnoreCase("zade") && iSlot.equalsIgnoreCase(slot)) {
				result.add(item);
			}
		}
		return result;
	}

	public List<Item> getObroRioAdItems() {
		List<Item> result = new ArrayList<Item>();
		List<Item> rewardAdItems = getRewardAdItems();
		for (Item item : rewardAdItems) {
			String iProvider = item.getXData().optString("ad_provider");
			if (iProvider != null && iProvider.equalsIgnoreCase("trial_pay")) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Linear scan that returns the first category with an equal code, or null.
	 */
	public Category getCategoryByCode(String code) {
		for (Category category : mCategories) {
			if (category.getCode().equals(code)) {
				return category;
			}
		}
		return null;
	}

	public Experiment getExperimentByName(String name) {
		for (Experiment experiment : mExperiments) {
			if (experiment.getName().equals(name)) {
				return experiment;
			}
		}
		return null;
	}

	public Campaign getCampaignByCode(String code) {
		for (Campaign campaign : mCampaigns) {
			if (campaign.getCode().equals(code)) {
				return campaign;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the merged view on every call, so an override answers for its code and a code whose
	 * last entry is deleted gives null. The cost is linear in the item count.
	 */
	public Item getItemByCode(String code) {
		for (Item item : getItems()) {
			if (item.getCode().equals(code)) {
				if (item.isDeleted()) {
					return null;
				} else {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * When several merged items share a SKU, the one returned depends on HashMap iteration order.
	 */
	public Item getItemBySku(String sku) {
		for (Item item : getItems()) {
			if (item.getSku().equals(sku)) {
				if (item.isDeleted()) {
					return null;
				} else {
					return item;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns the item matching the given sku AND variant code.
	 * 
	 * @param sku			A valid SKU
	 * @param variantCode 	A valid Variant Code
	 * @return An item that matches given SKU and Variant code or null. 
	 */
	public Item getItemBySkuAndVariantCode(String sku, String variantCode) {
		List<Item> items = getItems();
		for (Item item : items) {
			if (item.getSku().equals(sku) && item.getVariantCode().equals(variantCode)) {
				if (item.isDeleted()) {
					return null;
				} else {
					return item;
				}
			}
		}
		return null;
	}
	

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("class", getClass().getName());
		json.put("items", JsonSerializingHelper.jsonArrayFromObjects(getItems()));
		json.put("categories", JsonSerializingHelper.jsonArrayFromObjects(mCategories));
		json.put("campaigns", JsonSerializingHelper.jsonArrayFromObjects(mCampaigns));
		json.put("experiments", JsonSerializingHelper.jsonArrayFromObjects(mExperiments));
		
		return json;
	}

	@Override
	public String toJsonString() throws JSONException {
		return toJsonObject().toString();
	}

	/**
	 * Reads the four arrays written by toJsonObject and rebuilds the catalog through the list
	 * constructor, which relinks items and splits them again by isOriginal. getJSONArray throws
	 * JSONException if any key is missing, and the casts do not check element types.
	 */
	public static Catalog fromJsonObject(JSONObject json) throws JSONException {
		List<Item> items = (List<Item>) JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("items"));
		List<Category> categories = (List<Category>) JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("categories"));
		List<Campaign> campaigns = (List<Campaign>) JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("campaigns"));
		List<Experiment> experiments = (List<Experiment>) JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("experiments"));
		
		return new Catalog(categories, campaigns, items, experiments);
	}
	
	public static Catalog fromJsonString(String jsonString) throws JSONException {
		return fromJsonObject(new JSONObject(jsonString));
	}

	/**
	 * Skips array entries that are not objects and categories without a code. A later entry with
	 * the same code replaces an earlier one, and a null array gives an empty map. The null check
	 * lets an overriding createCategory drop an entry by returning null.
	 */
	protected Map<String, Category> populateCategoryList(JSONArray categoryArray) {
		Map<String, Category> result = new HashMap<String, Category>();

		if (categoryArray != null) {
			// create the categories
			int numCategories = categoryArray.length();
			for (int i = 0; i < numCategories; i++) {
				JSONObject categoryData = categoryArray.optJSONObject(i);
				if (categoryData == null) {
					continue;
				}
				Category category = createCategory(categoryData);
				if(category != null && category.getCode() != null) {
					result.put(category.getCode(), category);
				}
			}
		}

		return result;
	}

	/**
	 * Same rules as populateCategoryList, keyed by campaign code.
	 */
	protected Map<String, Campaign> populateCampaignList(JSONArray campaignArray) {
		Map<String, Campaign> campaigns = new HashMap<String, Campaign>();

		if (campaignArray != null) {
			// create the campaigns
			int numCampaigns = campaignArray.length();
			for (int i = 0; i < numCampaigns; i++) {
				JSONObject campaignData = campaignArray.optJSONObject(i);
				if (campaignData == null) {
					continue;
				}
				Campaign campaign = createCampaign(campaignData);
				if(campaign != null && campaign.getCode() != null) {
					campaigns.put(campaign.getCode(), campaign);
				}
			}
		}

		return campaigns;
	}

	/**
	 * Same rules, but keyed by experiment name.
	 */
	protected Map<String, Experiment> populateExperimentList(JSONArray experimentArray) {
		Map<String, Experiment> experiments = new HashMap<String, Experiment>();

		if (experimentArray != null) {
			// create the experiments
			int numExperiments = experimentArray.length();
			for (int i = 0; i < numExperiments; i++) {
				JSONObject experimentData = experimentArray.optJSONObject(i);
				if (experimentData == null) {
					continue;
				}
				Experiment experiment = createExperiment(experimentData);
				if(experiment != null && experiment.getName() != null) {
					experiments.put(experiment.getName(), experiment);
				}
			}
		}

		return experiments;
	}

	/**
	 * Parses originals, then overrides, and sorts the combined list by ascending priority.
	 * Collections.sort is stable, so items with equal priority keep originals ahead of overrides.
	 * If both arrays are null, an empty list comes back without sorting.
	 */
	protected List<Item> populateItemList(JSONArray originalItemDataArray, JSONArray overrideItemDataArray) {
		final List<Item> items = new ArrayList<Item>();

		if (originalItemDataArray != null || overrideItemDataArray != null) {
			// create the original items
			addItem(originalItemDataArray, items, true);

			// create the override items
			addItem(overrideItemDataArray, items, false);

			Collections.sort(items, new Comparator<Item>() {
				@Override
				public int compare(Item lhs, Item rhs) {
					return lhs.getPriority() - rhs.getPriority();
				}
			});
		}

		return items;
	}

	/**
	 * Adds a item to the (original items | override items) list.
	 * 
	 * @param itemDataArray - the json array holding list of items
	 * @param items - the local storage for items
	 * @param isOriginal - true if the list is for original items, false otherwise.
	 */
	private void addItem(JSONArray itemDataArray, List<Item> items, boolean isOriginal) {
		if (itemDataArray == null) {
			return;
		}
		for(int i = 0; i < itemDataArray.length(); i ++) {
			JSONObject itemData = itemDataArray.optJSONObject(i);
			if (itemData == null) {
				continue;
			}
			Item item = null;
			// Catching per item means a malformed entry is logged and skipped instead of aborting
			// the whole parse; items without a code are dropped too.
			try{
				item = createItem(itemData, isOriginal);
			}catch(Exception e){
				EconomyLog.e(LOG_TAG, "Could not parse item: "+itemData, e);
			}
			if(item != null && item.getCode() != null) {
				items.add(item);
			}
		}
	}

	//----- create methods -----
	protected Item createItem(JSONObject itemData, boolean original) throws JSONException {
		// Overridable hook that addItem calls, so a subclass can supply its own Item type.
		return new Item(itemData, original);
	}

	protected Category createCategory(JSONObject categoryData) {
		return new Category(categoryData);
	}

	protected Campaign createCampaign(JSONObject campaignData) {
		return new Campaign(campaignData);
	}

	protected Experiment createExperiment(JSONObject experimentData) {
		return new Experiment(experimentData);
	}


	/**
	 * A null response leaves the current data untouched. Items link only to categories and
	 * campaigns from the same response, and every list is built locally and assigned at the end,
	 * so earlier lists are replaced, not edited.
	 */
	protected void parseJsonResponse(JSONObject iapDataObject) {
		if (iapDataObject != null) {
			Map<String, Category> categories = populateCategoryList(iapDataObject.optJSONArray("categories"));
			Map<String, Campaign> campaigns = populateCampaignList(iapDataObject.optJSONArray("campaigns"));
			Map<String, Experiment> experiments = populateExperimentList(iapDataObject.optJSONArray("experiments"));
			List<Item> items = populateItemList(iapDataObject.optJSONArray("original_items"), iapDataObject.optJSONArray("override_items"));

			// Categorize all the items
			for (Item item : items) {
				Category category = categories.get(item.getCategoryCode());
				if (category != null) {
					category.addItem(item);
					item.setCategory(category);
				}

				if (item.getCampaignCode() != null) {
					Campaign campaign = campaigns.get(item.getCampaignCode());
					if (campaign != null) {
						campaign.addItem(item);
						item.setCampaign(campaign);
					}
				}
			}

			List<Item> originalItems = new ArrayList<Item>();
			List<Item> overrideItems = new ArrayList<Item>();
			for (Item item : items) {
				if (item.isOriginal()) {
					originalItems.add(item);
				} else {
					overrideItems.add(item);
				}
			}

			//Set the original and override items.
			mCategories = new ArrayList<Category>(categories.values());
			// Category, campaign and experiment lists follow HashMap iteration order, not response
			// order.
			mCampaigns = new ArrayList<Campaign>(campaigns.values());
			mExperiments = new ArrayList<Experiment>(experiments.values());
			mOriginalItems = originalItems;
			mOverrideItems = overrideItems;
		}
	}

	/**
	 * The method checks whether catalog has at least one category and at least
	 * one item.
	 */
	public boolean hasData() {
		// Override items alone do not count as data, while a deleted original still does.
		if ((mCategories != null) && !mCategories.isEmpty()) {
			if ((mOriginalItems != null) && !mOriginalItems.isEmpty()) {
				return true;
			}
		}

		return false;
	}
}
