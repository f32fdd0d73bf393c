package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EconomyConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a price.
 */
public class Price implements JsonSerializable, JsonSerializingConstants{
    /** The price */
    protected double mPrice;
    /** The currency to which the price is attached to. It's actually the currency code.  */
    protected String mCurrencyCode;
    /** Indicates if the price is associated to a real currency or not.  */
    protected boolean mIsRealMoney;
    /** Indicates the display price of this object.  An example of this is to store a string representation of price such as "0.99" or 
     * "$0.99" */
    protected String mDisplayPrice;

    /**
     * Returns the default price object for this SDK. The default price object's price is 0.0, currency is USD and isRealMoney flag is true.
     * @return the default price object.
     */
    public static Price getDefaultPriceObject() {
        // The default price is 0.0 in USD and is marked as real money.
        return new Price(EconomyConstants.Defaults.PRICE, EconomyConstants.Defaults.CURRENCY_CODE, true);
    }

    /**
     * Constructor of the Price object with price, currency and the real-money/in-game money flag.
     * @param price the price associated to this object.
     * @param currencyCode the code of the currency associated to this price object.
     * @param isRealMoney the flag indicating that the object is a real money.
     */
    public Price(final double price, final String currencyCode, final boolean isRealMoney) {
        this.mPrice = price;
        this.mCurrencyCode = currencyCode;
        this.mIsRealMoney = isRealMoney;
        // The display price stays null until setDisplayPrice is called.
        this.mDisplayPrice = null;
    }

    /**
     * Constructor of the Price object with price, currency, the real-money/in-game money flag and with the associated
     * display price.
     * @param price the price associated to this object.
     * @param currencyCode the code of the currency associated to this price object.
     * @param isRealMoney the flag indicating that the object is a real money.
     * @param displayPrice the price to be displayed.
     */
    public Price(final double price, final String currencyCode, final boolean isRealMoney, final String displayPrice) {
        this.mPrice = price;
        this.mCurrencyCode = currencyCode;
        this.mIsRealMoney = isRealMoney;
        this.mDisplayPrice = displayPrice;
    }

    /*
    JsonSerializable Implementation
     */
    /**
     * Returns the JSONObject version of the price object.
     * @return the JSONObject object.
     * @throws JSONException
     */
    public JSONObject toJsonObject() throws JSONException{
        JSONObject result = new JSONObject();
        // The "code" key holds the currency code. A null displayPrice removes its key, and
        // fromJsonObject reads that back as null.
        result.put("class", this.getClass().getName());
        result.put("code", this.mCurrencyCode);
        result.put("price", this.mPrice);
        result.put("isRealMoney", this.mIsRealMoney);
        result.put("displayPrice", this.mDisplayPrice);
        return result;
    }

    /**
     * Returns the raw String content of the JSONObject format.
     * @return the raw JSON string format.
     * @throws JSONException
     */
    public String toJsonString() throws JSONException{
        return toJsonObject().toString();
    }

    /**
     * returns a new price from a JSON representation.
     * @param priceJson JSON representation of a price
     * @return a new price from the JSON input.
     * @throws JSONException
     */
    public static Price fromJsonObject(final JSONObject priceJson) throws JSONException{
        // A null input returns null instead of throwing.
        Price result = null;
        if(priceJson != null){
            String currency = priceJson.getString("code");

            // accept ',' as a decimal point
            String priceString = priceJson.getString("price").replace(',', '.');
         // For example, "1,99" becomes "1.99" and parses to 1.99. Unparseable text throws
         // NumberFormatException, which is unchecked and is not a JSONException.
         double price = Double.parseDouble(priceString);
            
            boolean isRealMoney = priceJson.getBoolean("isRealMoney");
            String displayPrice = priceJson.optString("displayPrice", null);
            result = new Price(price, currency, isRealMoney, displayPrice);
        }
        return result;
    }

    /**
     * returns a new price from a JSON representation.
     * @param jsonString String JSON representation of a price
     * @return a new price from the JSON input
     * @throws JSONException
     */
    public static Price fromJsonString(final String jsonString) throws JSONException{
        Price result = null;
        // A null or empty string returns null instead of being parsed.
        if(jsonString != null && jsonString.length() != 0){
            result = fromJsonObject(new JSONObject(jsonString));
        }
        return result;
    }

    /**
     * Returns the currency object to which this price is tied to.  Actually it just looks up the code in the InMemoryCache
     * and returns it.
     * @return the currency object associated to this price object.
     */
    public Currency getCurrency() {
        // Returns null for real-money prices and for a null code. Otherwise the result depends on
        // what the in-memory cache holds for that code.
        return ((mCurrencyCode != null) && (this.mIsRealMoney == false)) ? LocalStorage.getInstance().getInMemoryCache().getCurrency(mCurrencyCode) : null;
    }


    /**
     * A convenience method to return the currency code.
     * @return the currency code
     */
    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * Returns the numeric representation of the price for this object.
     * @return the numeric representation of the object's price.
     */
    public double getPriceAsDouble() {
        return this.mPrice;
    }

    /**
     * Returns a concatenated and user friendly string representing this price.  A zero price is shown as "FREE".  If the
     * isRealMoney flag is set, it concatenates the price and the currency code (USD/GBP).  Else it truncates the price
     * to an integer.  If that is 1, it adds the singular form of the currency.  Else it uses the plural form of the currency.
     * @return the price string.
     */
    public String getPriceDisplayString() {
        String result = "";
        // This is an exact comparison, so only a price of exactly 0.0 shows as "FREE".
        if (mPrice == 0.0) {
            result = "FREE";
        } else if (isRealMoney()) {
            // Uses Double.toString, so 0.99 gives "0.99 USD" and 5 gives "5.0 USD".
            result = Double.toString(mPrice) + " " + mCurrencyCode;
        } else {
            // The price is truncated toward zero, so 1.5 shows the singular form and 2.7 shows "2"
            // with the plural form. The currency must be present in the in-memory cache for this
            // branch.
            int priceInt = (int) mPrice;
            if (priceInt == 1) {
                result = Integer.toString(priceInt) + " " + this.getCurrency().getNameSingular();
            } else {
                result = Integer.toString(priceInt) + " " + this.getCurrency().getNamePlural();
            }
        }
        return result;
    }

    /**
     * Returns the display price for the player.
     * @return the display price.
     */
    public String getDisplayPrice() {
        return this.mDisplayPrice;
    }

    /**
     * Setter method to set the display price.
     * @param displayPrice the new display price.
     */
    public void setDisplayPrice(final String displayPrice) {
        this.mDisplayPrice = displayPrice;
    }

    /**
     * Returns if the currency associated to this price object is a real money or in game money. Returns true if
     * it is a real money.
     * @return the real money flag.
     */
    public boolean isRealMoney() {
        return this.mIsRealMoney;
    }

    /* Useful methods */

    /**
     * Method to test equality of two objects. In this case, if the price and the currency code are the same, they are considered equal.
     * @param obj Object to be compared.
     * @return true if both the objects are equal, false otherwise.
     */
    public boolean equals(Object obj) {
        boolean result = true;
        if((null != obj) && (obj instanceof Price)) {
            Price otherPrice = (Price)obj;
            // The price is compared as an exact double and the currency code ignoring case.
            // isRealMoney and the display price are ignored.
            if ((this != otherPrice) && ((otherPrice.getPriceAsDouble() != this.getPriceAsDouble()) || (!EqualsUtils.areEqualIgnoreCase(otherPrice.mCurrencyCode, this.mCurrencyCode)))) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * returns the hash code for the object, based on what equals compares: the price and the currency code ignoring case.
     * @return the hashCode for the object
     */
    public int hashCode() {
        return HashCodeUtils.hash(HashCodeUtils.hashIgnoreCase(23, mCurrencyCode), mPrice);
    }

     @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + " (price: " + this.mPrice +
                "; currencyCode: " + this.mCurrencyCode +
                "; isRealMoney: " + this.mIsRealMoney +
                ")]";
    }
}
