package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to represent the data elements for each Good.
 */
public class Good implements JsonSerializable, JsonSerializingConstants {
    /** The virtual goods's ID.  */
    protected String mCode;
    /** The name. */
    protected String mName;
    /** The virtual goods's meta data. */
    protected JSONObject mXData;
    /** The durable flag. */
    protected boolean mDurable;
    /** The VirtualGood's type */
    protected String mType;
    /** Indicates if the good is deleted. */
    protected boolean mDeleted;

    /**
     * Full Constructor. Creates an object for Good with the given code, name, x:data, durable and type.
     * @param code the unique id for the good.
     * @param name the good name
     * @param xData the meta data
     * @param durable the durable flag
     * @param type the good type
     * @param deleted whether or not a virtual good is deleted.
     */
    public Good(String code, String name, JSONObject xData, boolean durable, String type, boolean deleted) {
        this.mCode = code;
        this.mName = name;
        this.mXData = xData;
        this.mDurable = durable;
        this.mType = type;
        this.mDeleted = deleted;
    }

    /*
    JsonSerializable implementation
     */

    @Override
    public JSONObject toJsonObject() throws JSONException{
        // The deleted state is not written. A round trip through fromJsonObject therefore always
        // gives isDeleted() false, since "deleted_at" is absent.
        JSONObject result = new JSONObject();
        result.put("class", getClass().getName());
        result.put("code", mCode);
        result.put("xData", mXData);
        result.put("name", mName);
        result.put("type", mType);
        result.put("durable", mDurable);
        return result;
    }

    @Override
    public String toJsonString() throws JSONException{
        return toJsonObject().toString();
    }

    /**
     * returns a new good from a JSON representation.
     * @param goodJson JSON representation of a Good
     * @return a new good
     * @throws JSONException
     */
    public static Good fromJsonObject(JSONObject goodJson) throws JSONException{
        // code, name, type and durable are required and throw JSONException if missing. xData is
        // optional.
        String code = goodJson.getString("code");
        JSONObject xData = goodJson.optJSONObject("xData");
        String name = goodJson.getString("name");
        String type = goodJson.getString("type");
        boolean durable = goodJson.getBoolean("durable");
        // a missing or null deleted_at means the good is not deleted
        boolean isDeleted = !goodJson.optString("deleted_at", "null").equals("null");

        return new Good(code, name, xData, durable, type, isDeleted);
    }

    public static Good fromJsonString(String jsonString) throws JSONException{
        return fromJsonObject(new JSONObject(jsonString));
    }

    /* Getter methods */

    /**
     * Returns the virtual good's ID.
     * @return the virtual good's ID.
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Returns the display name.
     * @return the display name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the x:data of the virtual good.
     * @return the x:data of the virtual good.
     */
    public JSONObject getXData() {
        return mXData;
    }

    /**
     * getter method. Returns whether the good is durable or consumable.
     * @return the durable flag.
     */
    public boolean isDurable() {
        return mDurable;
    }

    /**
     * Returns the VirtualGood's type.
     * @return the short type.
     */
    public String getType() {
        return mType;
    }

    /**
     * Returns whether this virtual good is deleted.
     * @return whether this virtual good is deleted.
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /* Useful methods */

    /**
     * Method to test equality of two objects. In this case, if the good code is same,  they are considered equal.
     * @param obj Object to be compared.
     * @return true if both the objects are equal, false otherwise.
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if((null != obj) && (obj instanceof Good)) {
            Good otherGood = (Good)obj;
            // Identity is the code alone, compared ignoring case. Name, type, xData and the flags
            // do not affect equality.
            result = ((this == otherGood) || (otherGood.getCode().equalsIgnoreCase(this.getCode())));
        }
        return result;
    }

    /**
     * returns the hash code for the object. Any call to this method must return the same hash and equals returns true.
     * in this case, hash should return that same unique code for each good that equals is using.
     * @return the hashCode for the object
     */
    public int hashCode() {
        // Hashes the same code that equals() compares, ignoring case.
        return HashCodeUtils.hashIgnoreCase(23, this.getCode());
    }

    @Override
    public String toString() {
        return "Name:"+this.mName+"Code:"+this.mCode;
    }

    /**
     * Test to see if the other object EXACTLY equals to this object
     * @param obj Good to compare
     * @return true if the given good match this good exactly
     */

    public boolean isExactMatch(final Good obj) {
        // Checks every field except the deleted flag. The argument must be non-null.
        return EqualsUtils.areEqual(this.mCode, obj.mCode) &&
                EqualsUtils.areEqual(this.mXData, obj.mXData) &&
                EqualsUtils.areEqual(this.mType, obj.mType) &&
                EqualsUtils.areEqual(this.mName, obj.mName) &&
                EqualsUtils.areEqual(this.mDurable, obj.mDurable);
    }
}
