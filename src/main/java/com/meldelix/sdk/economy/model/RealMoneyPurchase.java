/*
 * Holds a real-money purchase: the processor sku, base and localized prices, receipt data,
 * signature and user, developer payload and notification id, on top of the fields kept by
 * Purchase. The public constructors and the two populate methods fill it from different sources.
 * toJsonObject writes it after the base fields, and fromJson rebuilds it from that JSON through
 * the private constructor and setFieldsFromJson.
 */
package com.meldelix.sdk.economy.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RealMoneyPurchase extends Purchase {

    private String mItemSku;

    /**
     * Prices start as the default price object and receipt strings as empty strings. Constructors
     * that do not set these fields keep the defaults, while those that do can replace them with
     * null.
     */
    private Price mItemPrice = Price.getDefaultPriceObject();
    private Price mItemLocalizedPrice = Price.getDefaultPriceObject();

    private String mReceiptData = "";
    private String mReceiptSignature = "";
    private String mReceiptUser;
    protected String mDeveloperPayload = "";
    private String mNotificationId;

    private JSONObject mXData;
    private String mTrackingId;

    /**
     * fromJson builds through this constructor. It leaves the base fields for setFieldsFromJson,
     * and any argument passed as null replaces the field default.
     */
    private RealMoneyPurchase(String itemSku, Price itemPrice, Price adjPrice, String receiptData,
                             String receiptSignature, String receiptUser, String itemDevPayload,
                             String notificationId)
    {
        super(null, null, null);
        mItemSku = itemSku;
        mItemPrice = itemPrice;
        mItemLocalizedPrice = adjPrice;
        mReceiptData = receiptData;
        mReceiptSignature = receiptSignature;
        mReceiptUser = receiptUser;
        mDeveloperPayload = itemDevPayload;
        mNotificationId = notificationId;
    }

    public RealMoneyPurchase(String itemCode, String itemVariantCode, String itemName, String itemDesc,
                             int quantity, Date timestamp, String transactionIdentifier,
                             JSONObject itemXData, boolean isRestore,
                             String itemSku, Price itemRealPrice, Price itemAdjustedRealPrice,
                             String receiptData, String receiptSignature, String itemDevPayload,
                             String notificationId, String receiptUser,
                             JSONObject xData, String trackingId) {
        super(itemDesc, itemCode, itemVariantCode, itemName, itemXData, quantity, timestamp, transactionIdentifier, isRestore);
        mItemSku = itemSku;
        mItemPrice = itemRealPrice;
        mItemLocalizedPrice = itemAdjustedRealPrice;
        mReceiptData = receiptData;
        mReceiptSignature = receiptSignature;
        mReceiptUser = receiptUser;
        mDeveloperPayload = itemDevPayload;
        mNotificationId = notificationId;
        mXData = xData;
        mTrackingId = trackingId;
    }

    /**
     * Builds a purchase from transaction data. The token is stored as the receipt signature and
     * the order id as the receipt user, while prices, receipt data and developer payload keep
     * their defaults.
     */
    public RealMoneyPurchase(String itemSku, String itemVariantCode, String iabTransactionId, JSONObject iabXData, String iabToken, String iabOrderId, JSONObject xData, String trackingId) {
        super(iabTransactionId, iabXData, itemVariantCode);
        mItemSku = itemSku;
        mReceiptSignature = iabToken;
        mReceiptUser = iabOrderId;
        mXData = xData;
        mTrackingId = trackingId;
    }

    public RealMoneyPurchase(String itemSku, String itemVariantCode, int quantity, Date timestamp, String developerPayload, String signedData, String signature, String itemCode, String notificationId, JSONObject xData, String trackingId) {
        // Delegates to the constructor above with itemCode in its transaction-identifier position,
        // the signature as receipt signature and no receipt user or item x-data. The remaining
        // fields are then set directly.
        this(itemSku, itemVariantCode, itemCode, null, signature, null, xData, trackingId);
        mQuantity = quantity;
        mTimestamp = timestamp;
        mDeveloperPayload = developerPayload;
        mReceiptData = signedData;
        mNotificationId = notificationId;
    }


    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jo = new JSONObject();
        super.addToJson(jo);
        jo.put("itemProcessorSku", mItemSku);
        jo.put("itemPrice", (mItemPrice == null) ? null : mItemPrice.toJsonObject());
        jo.put("itemLocalizedPrice", (mItemLocalizedPrice == null) ? null : mItemLocalizedPrice.toJsonObject());
        jo.put("receiptData", mReceiptData);
        jo.put("receiptSignature", mReceiptSignature);
        jo.put("receiptUser", mReceiptUser);
        jo.put("developerPayload", mDeveloperPayload);
        jo.put("notificationId", mNotificationId);

        return jo;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * Reverses toJsonObject. itemProcessorSku is required, and getString throws JSONException
     * without it; the other keys are optional and read as null when missing.
     */
    static RealMoneyPurchase fromJson(JSONObject jo) throws JSONException {
        String itemSku = jo.getString("itemProcessorSku");
        Price itemPrice = Price.fromJsonObject(jo.optJSONObject("itemPrice"));
        Price adjItemPrice = Price.fromJsonObject(jo.optJSONObject("itemLocalizedPrice"));


        String receiptData = jo.optString("receiptData", null);
        String receiptSignature = jo.optString("receiptSignature", null);
        String receiptUser = jo.optString("receiptUser", null);
        String devPayload = jo.optString("developerPayload", null);
        String notificationId = jo.optString("notificationId", null);

        RealMoneyPurchase purchase = new RealMoneyPurchase(itemSku, itemPrice, adjItemPrice, receiptData, receiptSignature, receiptUser, devPayload, notificationId);
        purchase.setFieldsFromJson(jo);

        return purchase;
    }

    /**
     * Overwrites the sku, variant, prices, code, name, description and item x-data with the item's
     * values. A null item leaves the purchase unchanged.
     */
    public void populatePurchaseFromItem(Item item)
    {
        if(item != null)
        {
            mItemSku = item.getSku();
            mItemVariantCode = item.getVariantCode();
            mItemPrice = item.getPrice();
            mItemLocalizedPrice = item.getLocalizedPrice();
            mItemCode = item.getCode();
            mItemName = item.getName();
            mItemDescription = item.getDescription();
            mItemXData = item.getXData();
        }
    }

    /**
     * Overwrites the product code, transaction id, timestamp, developer payload, signed receipt
     * data and signature unconditionally, so null arguments clear them.
     */
    public void populatePurchaseDetails(String inProductCode,
                                           String inTransactionId,
                                           Date inDate,
                                           String developerPayload,
                                           String inSignedData,
                                           String inSignature)
    {
        mItemCode = inProductCode;
        mTransactionIdentifier = inTransactionId;
        mTimestamp = inDate;
        mDeveloperPayload = developerPayload;
        mReceiptData = inSignedData;
        mReceiptSignature = inSignature;
    }

    public Price getItemPrice() {
        return mItemPrice;
    }

    public Price getItemLocalizedPrice() {
        return mItemLocalizedPrice;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getReceiptData() {
        return mReceiptData;
    }

    public String getReceiptSignature() {
        return mReceiptSignature;
    }

    public String getReceiptUser() { return mReceiptUser; }

    public String getNotificationId() { return mNotificationId; }

    @Override
    public String getItemSku() { return mItemSku; }

    public JSONObject getXData() { return mXData; }

    public String getTrackingId() { return mTrackingId; }

}
