/*
 * Models one catalog item and converts it between two JSON forms. The public constructor reads the
 * server's form, where currency amounts arrive as arrays indexed by currency ordinal and are
 * turned into codes through the in-memory cache. toJsonObject and fromJsonObject use a storage
 * form keyed by currency code instead, so reading a stored item does not need the cache.
 * parseAdjustments exposes the same ordinal parsing for other payloads. The category and campaign
 * links belong to neither form and are set afterwards through setCategory and setCampaign.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.EconomyConstants;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;
import com.meldelix.sdk.economy.util.EconomyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the catalog: what it costs (real and virtual prices) and what it gives (currency and
 * good adjustments). The original_* values are the item's values before an override or sale; each
 * falls back to the current value when the server leaves it out.
 */
public class Item implements JsonSerializable, JsonSerializingConstants {
    /**
     * What the item is for; it decides the reason of the transaction that uses it.
     */
    public static enum Stereotype {
        PURCHASABLE,
        REWARD,
        SPEND,
        EXCHANGE;

        /**
         * Returns the reason recorded for a transaction of this stereotype: "purchase", "reward",
         * "spend" or "exchange".
         */
        public String toReasonString() {
            // PURCHASABLE has no case of its own and reaches the default.
            switch (this) {
                case REWARD:
                    return "reward";
                case SPEND:
                    return "spend";
                case EXCHANGE:
                    return "exchange";
                default:
                    return "purchase";
            }
        }

        /**
         * Matches the name ignoring case; null or unknown strings give PURCHASABLE.
         */
        private static Stereotype fromString(String str) {
            if (str != null) {
                for (Stereotype stereotype : values()) {
                    if (stereotype.name().equals(str.toUpperCase(Locale.US))) {
                        return stereotype;
                    }
                }
            }
            return PURCHASABLE;
        }
    }

    /**
     * The key of the item; Campaign.getItems matches overrides to originals by it.
     */
    protected String mCode;
    protected String mSku;
    protected String mOriginalSku;
    protected String mVariantCode;
    protected String mVariantName;
    protected String mName;
    protected String mDescription;
    /**
     * Plain codes from the JSON; the objects they name are linked later into mCategory and
     * mCampaign.
     */
    protected String mCategoryCode;
    protected String mCampaignCode;
    protected int mPriority;
    protected Stereotype mStereotype;
    /**
     * True when the server gave deleted_at. A deleted override makes Campaign.getItems drop the
     * item with its code.
     */
    protected boolean mDeleted;
    protected JSONObject mXData;
    /** True for an item of the original_items list, false for an override. */
    protected boolean mIsOriginal;
    protected boolean mRealPurchaseAvailable;
    protected boolean mFree;

    protected Price mPrice;
    protected Price mLocalizedPrice;
    protected Price mOriginalLocalizedPrice;
    /** Virtual prices by currency code; a currency the item is not priced in is absent. */
    protected Map<String, Price> mVirtualPrices;

    protected List<AccountAdjustmentRecord> mCurrencyAdjustments;
    protected List<AccountAdjustmentRecord> mGoodAdjustments;

    /**
     * Not serialized, so these stay null until setCategory or setCampaign is called.
     */
    private Category mCategory;
    private Campaign mCampaign;

    private Item() {
    }

    /**
     * Parses one catalog item as the server sends it. Only item_code is required. Currency amounts
     * (virtual_prices, virtual_currency_adjustments) are arrays by currency ordinal, read through
     * the cached currencies, so the currencies must be set first.
     * @param json the item from original_items or override_items
     * @param isOriginal true for an original item, false for an override
     * @throws JSONException if item_code is missing or an array is malformed
     */
    public Item(JSONObject json, boolean isOriginal) throws JSONException {
        mIsOriginal = isOriginal;
        // getString throws when item_code is absent, so an item without a code fails the whole
        // parse instead of being kept.
        mCode = json.getString(JsonFields.ITEM_CODE);
        mSku = optString(json, JsonFields.SKU, "");
        // A fallback chain: original_sku defaults to the sku just read, which itself defaults to
        // an empty string.
        mOriginalSku = optString(json, JsonFields.ORIGINAL_SKU, mSku);
        mVariantCode = optString(json, JsonFields.VARIANT_CODE, "");
        mVariantName = optString(json, JsonFields.VARIANT_NAME, "");
        mName = optString(json, JsonFields.NAME, "");
        mDescription = optString(json, JsonFields.DESC, "");
        // These default to null rather than "", so an absent code can be told apart by null.
        mCategoryCode = optString(json, JsonFields.CATEGORY_CODE, null);
        mCampaignCode = optString(json, JsonFields.CAMPAIGN_CODE, null);
        mPriority = json.optInt(JsonFields.PRIORITY, 0);
        // A missing, null or unknown stereotype becomes PURCHASABLE, so the transaction reason is
        // "purchase" unless the server names another.
        mStereotype = Stereotype.fromString(optString(json, JsonFields.STEREOTYPE, null));
        // a missing or null deleted_at means the item is not deleted
        mDeleted = !json.optString(JsonFields.DELETED_AT, "null").equals("null");
        mXData = EconomyHelper.parseJsonMetaData(json, JsonFields.X_DATA);
        mRealPurchaseAvailable = json.optBoolean(JsonFields.REAL_PURCHASE_AVAILABLE, false);
        mFree = json.optBoolean(JsonFields.FREE, false);

        // Each later price falls back to the one before it. With only price_amount 0.99 and
        // price_currency USD present, the price, localized price and original localized price all
        // come out as 0.99 USD.
        double amount = json.optDouble(JsonFields.PRICE_AMOUNT, EconomyConstants.Defaults.PRICE);
        String currency = optString(json, JsonFields.PRICE_CURRENCY, EconomyConstants.Defaults.CURRENCY_CODE);
        mPrice = new Price(amount, currency, true);
        double localizedAmount = json.optDouble(JsonFields.LOCALIZED_PRICE_AMOUNT, amount);
        String localizedCurrency = optString(json, JsonFields.LOCALIZED_PRICE_CURRENCY, currency);
        mLocalizedPrice = new Price(localizedAmount, localizedCurrency, true);
        mOriginalLocalizedPrice = new Price(json.optDouble(JsonFields.ORIGINAL_LOCALIZED_PRICE_AMOUNT, localizedAmount),
                optString(json, JsonFields.ORIGINAL_LOCALIZED_PRICE_CURRENCY, localizedCurrency), true);

        // Must run after the currencies are cached, since each non-zero entry is turned into a
        // currency code by its index.
        mVirtualPrices = parseVirtualPrices(json.optJSONArray(JsonFields.VIRTUAL_PRICES));

        mCurrencyAdjustments = parseCurrencyAdjustments(json.optJSONArray(JsonFields.VIRTUAL_CURRENCY_ADJUSTMENTS));
        // The expiries are passed together with the goods so that each good can be given its
        // duration.
        mGoodAdjustments = parseGoodAdjustments(json.optJSONArray(JsonFields.GOOD_ADJUSTMENTS),
                json.optJSONArray(JsonFields.GOOD_ADJUSTMENT_EXPIRIES));
    }

    /**
     * Parses adjustments in the server's form: currency amounts by currency ordinal
     * ([10, 0, -5]), goods as [{"sword": 1}, {"gem": -2}] and good expiries as [{"sword": 3600}]
     * in seconds. Zero amounts are left out; a negative amount gives a reduce/remove of its size.
     * @return the currency adjustments followed by the good adjustments
     * @throws JSONException if an array is malformed
     */
    public static List<AccountAdjustmentRecord> parseAdjustments(JSONArray currencyAdjustments, JSONArray goodAdjustments,
            JSONArray goodAdjustmentExpiries) throws JSONException {
        // Currency records come first. parseCurrencyAdjustments returns a new ArrayList, so the
        // goods are appended to that list directly.
        List<AccountAdjustmentRecord> result = parseCurrencyAdjustments(currencyAdjustments);
        result.addAll(parseGoodAdjustments(goodAdjustments, goodAdjustmentExpiries));
        return result;
    }

    private static List<AccountAdjustmentRecord> parseCurrencyAdjustments(JSONArray json) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                // getLong throws JSONException when an entry is not a number, which fails the
                // whole parse.
                long amount = json.getLong(i);
                if (amount != 0) {
                    // Index i is the currency ordinal. With [0, -7], only ordinal 1 yields a
                    // record: a REDUCE_CURRENCY of 7 under the code the cache gives for 1.
                    String code = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
                    adjustments.add(new AccountAdjustmentRecord(amount > 0 ? AccountAdjustmentRecord.Type.GRANT_CURRENCY
                            : AccountAdjustmentRecord.Type.REDUCE_CURRENCY, code, Math.abs(amount)));
                }
            }
        }
        return adjustments;
    }

    /**
     * A good listed in the expiries lasts that many seconds; its duration is kept in milliseconds,
     * as the transactions apply it.
     */
    private static List<AccountAdjustmentRecord> parseGoodAdjustments(JSONArray json, JSONArray expiries) throws JSONException {
        Map<String, Long> durations = new HashMap<String, Long>();
        if (expiries != null) {
            // All durations are collected before any good is read. If a code appears in several
            // expiry objects, the last value wins; 3600 seconds becomes 3600000 ms.
            for (int i = 0; i < expiries.length(); i++) {
                JSONObject expiry = expiries.getJSONObject(i);
                Iterator<?> keys = expiry.keys();
                while (keys.hasNext()) {
                    String code = (String) keys.next();
                    durations.put(code, expiry.getLong(code) * 1000L);
                }
            }
        }
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject adjustment = json.getJSONObject(i);
                Iterator<?> keys = adjustment.keys();
                while (keys.hasNext()) {
                    String code = (String) keys.next();
                    // Every key of every object becomes its own record, so a code listed in two
                    // objects yields two records rather than one summed record.
                    long quantity = adjustment.getLong(code);
                    if (quantity != 0) {
                        Long duration = durations.get(code);
                        adjustments.add(new AccountAdjustmentRecord(quantity > 0 ? AccountAdjustmentRecord.Type.GRANT_GOOD
                                : AccountAdjustmentRecord.Type.REMOVE_GOOD, code, Math.abs(quantity),
                                (duration != null) ? duration : 0));
                    }
                }
            }
        }
        return adjustments;
    }

    /**
     * Reads an ordinal price array; 0 means not priced in that currency.
     */
    private static Map<String, Price> parseVirtualPrices(JSONArray json) throws JSONException {
        // The LinkedHashMap keeps the ordinal order, which toJsonObject writes out and
        // pricesByCode restores.
        Map<String, Price> prices = new LinkedHashMap<String, Price>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                double amount = json.getDouble(i);
                // Example: [0, 50] prices the item at 50 in ordinal 1's currency only, and
                // getVirtualPrice for ordinal 0's code then returns null.
                if (amount != 0) {
                    String code = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
                    prices.put(code, new Price(amount, code, false));
                }
            }
        }
        return prices;
    }

    /**
     * Like optString, but a JSON null also gives the fallback.
     */
    private static String optString(JSONObject json, String key, String fallback) {
        // isNull is true for a missing key as well. The check is needed because optString turns a
        // JSON null into the text "null" instead of the fallback.
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }

    /*
    JsonSerializable implementation
     */

    /**
     * Writes the item for local storage, with virtual prices and adjustments keyed by currency
     * code rather than ordinal. Read back by fromJsonObject; the category and campaign are not
     * written, Catalog links them again.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", getClass().getName());
        // These are storage names, not the server's keys, and only fromJsonObject reads them.
        json.put("code", mCode);
        json.put("sku", mSku);
        json.put("originalSku", mOriginalSku);
        json.put("variantCode", mVariantCode);
        json.put("variantName", mVariantName);
        json.put("name", mName);
        json.put("description", mDescription);
        json.put("categoryCode", mCategoryCode);
        json.put("campaignCode", mCampaignCode);
        json.put("priority", mPriority);
        json.put("stereotype", mStereotype.name());
        json.put("deleted", mDeleted);
        // A null mXData makes put drop the key, and optJSONObject in fromJsonObject then gives
        // null again; the same holds for any null string field.
        json.put("xData", mXData);
        json.put("isOriginal", mIsOriginal);
        json.put("realPurchaseAvailable", mRealPurchaseAvailable);
        json.put("free", mFree);
        json.put("price", mPrice.toJsonObject());
        json.put("localizedPrice", mLocalizedPrice.toJsonObject());
        json.put("originalLocalizedPrice", mOriginalLocalizedPrice.toJsonObject());
        // Only the Price values are written. Each Price carries its currency code, from which
        // pricesByCode rebuilds the map.
        json.put("virtualPrices", JsonSerializingHelper.jsonArrayFromObjects(new ArrayList<Price>(mVirtualPrices.values())));
        json.put("currencyAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(mCurrencyAdjustments));
        json.put("goodAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(mGoodAdjustments));
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * returns a new item from the JSON written by toJsonObject.
     * @param json JSON representation of an item
     * @return a new item
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
    public static Item fromJsonObject(JSONObject json) throws JSONException {
        Item item = new Item();
        item.mCode = json.getString("code");
        // The fallbacks here are null, not the server parser's empty strings, because a key
        // missing from stored JSON came from a null field that put left out.
        item.mSku = optString(json, "sku", null);
        item.mOriginalSku = optString(json, "originalSku", null);
        item.mVariantCode = optString(json, "variantCode", null);
        item.mVariantName = optString(json, "variantName", null);
        item.mName = optString(json, "name", null);
        item.mDescription = optString(json, "description", null);
        item.mCategoryCode = optString(json, "categoryCode", null);
        item.mCampaignCode = optString(json, "campaignCode", null);
        item.mPriority = json.optInt("priority");
        // valueOf needs the exact enum name that toJsonObject wrote and throws
        // IllegalArgumentException otherwise, unlike the lenient Stereotype.fromString.
        item.mStereotype = Stereotype.valueOf(json.getString("stereotype"));
        item.mDeleted = json.optBoolean("deleted");
        item.mXData = json.optJSONObject("xData");
        item.mIsOriginal = json.optBoolean("isOriginal");
        item.mRealPurchaseAvailable = json.optBoolean("realPurchaseAvailable");
        item.mFree = json.optBoolean("free");
        item.mPrice = Price.fromJsonObject(json.getJSONObject("price"));
        item.mLocalizedPrice = Price.fromJsonObject(json.getJSONObject("localizedPrice"));
        item.mOriginalLocalizedPrice = Price.fromJsonObject(json.getJSONObject("originalLocalizedPrice"));
        // The unchecked cast relies on the array holding the Price objects that toJsonObject
        // wrote.
        item.mVirtualPrices = pricesByCode((List<Price>) JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("virtualPrices")));
        item.mCurrencyAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(json.getJSONArray("currencyAdjustments"));
        item.mGoodAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(json.getJSONArray("goodAdjustments"));
        return item;
    }

    public static Item fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    private static Map<String, Price> pricesByCode(List<Price> prices) {
        Map<String, Price> result = new LinkedHashMap<String, Price>();
        for (Price price : prices) {
            // A later price with the same currency code replaces the earlier one.
            result.put(price.getCurrencyCode(), price);
        }
        return result;
    }

    /* Getter methods */

    public String getCode() {
        return mCode;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalSku() {
        return mOriginalSku;
    }

    public String getVariantCode() {
        return mVariantCode;
    }

    public String getVariantName() {
        return mVariantName;
    }

    public String getName() {
        return mName;
    }

    /**
     * The server sends the name already in the player's locale, so this is the name.
     */
    public String getLocalizedName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public String getCategoryCode() {
        return mCategoryCode;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        this.mCategory = category;
    }

    public String getCampaignCode() {
        return mCampaignCode;
    }

    public Campaign getCampaign() {
        return mCampaign;
    }

    public void setCampaign(Campaign campaign) {
        this.mCampaign = campaign;
    }

    public boolean isOriginal() {
        return mIsOriginal;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public int getPriority() {
        return mPriority;
    }

    public Stereotype getStereotype() {
        return mStereotype;
    }

    public Price getPrice() {
        return mPrice;
    }

    public Price getLocalizedPrice() {
        return mLocalizedPrice;
    }

    public Price getOriginalLocalizedPrice() {
        return mOriginalLocalizedPrice;
    }

    /**
     * Returns the price in the given virtual currency, or null if the item is not priced in it.
     */
    public Price getVirtualPrice(String currencyCode) {
        return mVirtualPrices.get(currencyCode);
    }

    public boolean isFree() {
        return mFree;
    }

    public boolean isRealPurchaseAvailable() {
        return mRealPurchaseAvailable;
    }

    public List<AccountAdjustmentRecord> getCurrencyAdjustments() {
        // Returns the item's own list, not a copy, so a caller's changes reach the item;
        // getAllAdjustments builds a new list instead.
        return mCurrencyAdjustments;
    }

    public List<AccountAdjustmentRecord> getGoodAdjustments() {
        return mGoodAdjustments;
    }

    /**
     * Returns a new list of the currency adjustments followed by the good adjustments.
     */
    public List<AccountAdjustmentRecord> getAllAdjustments() {
        List<AccountAdjustmentRecord> result = new ArrayList<AccountAdjustmentRecord>(mCurrencyAdjustments);
        result.addAll(mGoodAdjustments);
        return result;
    }

    @Override
    public String toString() {
        // Only the name and code, enough to identify an item in logs.
        return "Name:" + mName + "Code:" + mCode;
    }
}
