package com.meldelix.sdk.economy.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This purchase represents a virtual purchase. Common purchases that fall into this
 * category are things like purchasing virtual currency in exchange for virtual currency
 * or items. This is in contrast with {@link RealMoneyPurchase real-money purchases}
 * which involve some real-world monetary cost to the user.
 *
 */
public class VirtualPurchase extends Purchase
{

    private String mItemSku;
    private Price mItemPrice;
    
    public VirtualPurchase(Item item, Price price, int quantity)
    {
        super(item, quantity);
        
        // The item must be non-null here. The sku is copied once, so later changes to the item do
        // not reach this purchase.
        mItemSku = item.getSku();
        mItemPrice = price;
    }

    public VirtualPurchase(String itemSku, String itemCode, String itemVariantCode, String itemName, 
            String itemDescription, int quantity, Date timestamp, String transactionIdentifier, 
            JSONObject itemUserMetaData, boolean isRestore, Price virtualPrice){
        super(itemDescription, itemCode, itemVariantCode, itemName, itemUserMetaData, quantity, timestamp, transactionIdentifier, isRestore);
        mItemSku = itemSku;
        mItemPrice = virtualPrice;
    }


    @Override
    public JSONObject toJsonObject() throws JSONException {
        //Let superclass handle its own fields.
        JSONObject json = new JSONObject();
        // Base fields are written first, so the keys below override any base key with the same
        // name.
        super.addToJson(json);

        //Set our own fields.
        json.put("itemProcessorSku", this.mItemSku);
        // A null price removes the "price" key. On reading, optJSONObject then yields null for
        // Price.fromJsonObject.
        json.put("price", (this.mItemPrice != null) ? this.mItemPrice.toJsonObject() : null);
        
        return json;   
    }

    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    static VirtualPurchase fromJson(JSONObject json) throws JSONException {
        String sku = json.getString("itemProcessorSku");
        // This returns null if not found
        JSONObject jsonPrice = json.optJSONObject("price");
        Price price = Price.fromJsonObject(jsonPrice);
        // The base fields start as null here and are filled by setFieldsFromJson from the same
        // object.
        VirtualPurchase retval = new VirtualPurchase(sku, price);

        retval.setFieldsFromJson(json);
        return retval;
    }
    
    private VirtualPurchase(String sku, Price price) {
        // Used only by fromJson; all base state comes from setFieldsFromJson afterwards.
        super(null, null, null);
        mItemSku = sku;
        mItemPrice = price;
    }
    
    public Price getItemPrice()
    {
        return mItemPrice;
    }
    
    @Override
    public String getItemSku()
    {
        return mItemSku;
    }

}
