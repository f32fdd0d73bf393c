/*
 * Holds one purchase's item details, quantity, time, transaction identifier and restore mark, and
 * turns them to and from JSON for its two subclasses. A subclass writes its JSON by calling
 * addToJson, which puts the runtime class name under "class" beside the base fields.
 * fromJsonString reads that name back to pick which subclass's fromJson rebuilds the object, and
 * setFieldsFromJson restores the base fields. A purchase built from an Item starts with no
 * transaction identifier, which a caller such as a store front sets before storing or sending it.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConstants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of {@link VirtualPurchase} and {@link RealMoneyPurchase}: the purchased item, the quantity,
 * the time and the transaction it belongs to.
 */
public abstract class Purchase implements JsonSerializable, JsonSerializingConstants {
    /** The identifier of the transaction this purchase belongs to. */
    protected String mTransactionIdentifier;
    /** The purchased item's code. */
    protected String mItemCode;
    /** The purchased item's variant code. */
    protected String mItemVariantCode;
    /** The purchased item's name. */
    protected String mItemName;
    /** The purchased item's description. */
    protected String mItemDescription;
    /** The purchased item's meta data. */
    protected JSONObject mItemXData;
    /** The number of items bought. */
    protected int mQuantity;
    /** When the purchase was made. */
    protected Date mTimestamp;
    /** Whether the purchase is a restored one. */
    protected boolean mIsRestore;

    /**
     * Creates a purchase of the given item, made now. The transaction identifier is set later.
     * @param item the purchased item
     * @param quantity the number bought
     */
    protected Purchase(Item item, int quantity) {
        // Reads the item's details once and stamps the current time with the restore mark false;
        // item must not be null, because its getters are called straight away.
        this(item.getDescription(), item.getCode(), item.getVariantCode(), item.getName(), item.getXData(),
                quantity, new Date(), null, false);
    }

    /**
     * Full constructor.
     */
    protected Purchase(String itemDescription, String itemCode, String itemVariantCode, String itemName,
            JSONObject itemXData, int quantity, Date timestamp, String transactionIdentifier, boolean isRestore) {
        this.mItemDescription = itemDescription;
        this.mItemCode = itemCode;
        this.mItemVariantCode = itemVariantCode;
        this.mItemName = itemName;
        this.mItemXData = itemXData;
        this.mQuantity = quantity;
        this.mTimestamp = timestamp;
        // Null here means the purchase is not yet tied to a transaction; a store front fills it in
        // through setTransactionIdentifier.
        this.mTransactionIdentifier = transactionIdentifier;
        this.mIsRestore = isRestore;
    }

    /**
     * Creates a purchase of one item, made now, known by its transaction only.
     * @param transactionIdentifier the transaction identifier
     * @param itemXData the item's meta data
     * @param itemVariantCode the item's variant code
     */
    protected Purchase(String transactionIdentifier, JSONObject itemXData, String itemVariantCode) {
        // Item code, name and description stay null and the quantity is the configured default, so
        // only the transaction identifier, variant and XData describe the item.
        this(null, null, itemVariantCode, null, itemXData, EconomyConstants.Defaults.QUANTITY, new Date(),
                transactionIdentifier, false);
    }

    /**
     * Reads the JSON of a VirtualPurchase or a RealMoneyPurchase, chosen by its "class".
     * @param jsonString JSON written by toJsonString
     * @return the purchase
     * @throws JSONException if the JSON is malformed or names another class
     */
    public static Purchase fromJsonString(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // When "class" is absent, optString's result matches neither subclass name, so the JSON is
        // rejected below.
        String className = json.optString("class");
        // The names compared are fully qualified class names as written by addToJson, so moving or
        // renaming a subclass makes JSON written earlier unreadable here.
        if (VirtualPurchase.class.getName().equals(className)) {
            return VirtualPurchase.fromJson(json);
        } else if (RealMoneyPurchase.class.getName().equals(className)) {
            return RealMoneyPurchase.fromJson(json);
        }
        throw new JSONException("Unknown purchase class: " + className);
    }

    /**
     * Writes the class name and the base fields into the given JSON. A null field removes its key.
     */
    protected void addToJson(JSONObject json) throws JSONException {
        // getClass gives the runtime subclass, so a VirtualPurchase writes its own name here and
        // fromJsonString can route it back.
        json.put("class", getClass().getName());
        json.put("transactionIdentifier", mTransactionIdentifier);
        json.put("itemCode", mItemCode);
        json.put("itemVariantCode", mItemVariantCode);
        json.put("itemName", mItemName);
        json.put("itemDescription", mItemDescription);
        json.put("itemXData", mItemXData);
        json.put("quantity", mQuantity);
        // The timestamp is stored as ISO 8601 text and read back by setFieldsFromJson through
        // DateUtils.dateFromISO8601.
        json.put("timestamp", DateUtils.dateToISO8601(mTimestamp));
        json.put("isRestore", mIsRestore);
    }

    /**
     * Reads the base fields written by addToJson; absent keys give null (0/false for the numbers).
     */
    protected void setFieldsFromJson(JSONObject json) throws JSONException {
        // isNull is true both for an absent key and for a JSON null, so either gives a null field
        // instead of the text "null".
        mTransactionIdentifier = json.isNull("transactionIdentifier") ? null : json.getString("transactionIdentifier");
        mItemCode = json.isNull("itemCode") ? null : json.getString("itemCode");
        mItemVariantCode = json.isNull("itemVariantCode") ? null : json.getString("itemVariantCode");
        mItemName = json.isNull("itemName") ? null : json.getString("itemName");
        mItemDescription = json.isNull("itemDescription") ? null : json.getString("itemDescription");
        mItemXData = json.optJSONObject("itemXData");
        // A missing quantity reads as 0, not as the default quantity the transaction-only
        // constructor uses.
        mQuantity = json.optInt("quantity");
        mTimestamp = DateUtils.dateFromISO8601(json.isNull("timestamp") ? null : json.getString("timestamp"));
        mIsRestore = json.optBoolean("isRestore");
    }

    /**
     * Returns the SKU of the purchased item.
     * @return the SKU
     */
    public abstract String getItemSku();

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    /**
     * Store fronts set this to their request identifier before storing the record, so the record,
     * the server call and the purchase share one key.
     */
    public void setTransactionIdentifier(String transactionIdentifier) {
        this.mTransactionIdentifier = transactionIdentifier;
    }

    public String getItemCode() {
        return mItemCode;
    }

    public String getItemVariantCode() {
        return mItemVariantCode;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public JSONObject getItemXData() {
        return mItemXData;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public boolean isRestore() {
        return mIsRestore;
    }
}
