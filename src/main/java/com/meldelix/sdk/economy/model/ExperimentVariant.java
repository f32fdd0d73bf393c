package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object to hold on to data associated to to variants.
 */
public class ExperimentVariant implements Comparable<ExperimentVariant>, JsonSerializable, JsonSerializingConstants {
    private static final String LOG_TAG = ExperimentVariant.class.getSimpleName();

    /** The variant name in an AB test. */
    protected String mName;

    /** The variant number associated to the player for the experiment.  */
    protected int mNumber;

    /** The variant meta data. */
    private JSONObject mXData;

    /**
     * Full Constructor. Creates an object for Variant with the given name, number and x:data.
     * @param name Name for the variant
     * @param number Variant the player was assigned to
     * @param xData Additional custom data the player gets when assigned to this variant
     */
    public ExperimentVariant(String name, int number, JSONObject xData) {
        mName = name;
        mNumber = number;
        mXData = xData;
    }

    /**
     * Variant Name Getter
     * @return Variant Name
     */
    public String getName() {
        return mName;
    }

    /**
     * gets the variant number.
     * @return the variant number.
     */
    public int getNumber() {
        return mNumber;
    }

    /**
     * Returns the custom data for this variant
     * @return a JSONObject containing the custom data for this variant
     */
    public JSONObject getXData() {
        return mXData;
    }

    /**
     * constructor parsing a variant json
     * @param json parsed ExperimentVariant json.
     */
    ExperimentVariant(JSONObject json) {
        // Fields are read in this order: number, then name, then x_data. A failure is logged and
        // leaves the remaining fields at their defaults (null name, number 0) rather than
        // throwing.
        try {
            mNumber = json.getInt("number");
            mName = json.getString("name");
            mXData = EconomyHelper.parseJsonMetaData(json, "x_data");
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse Experiment from json: " + json, e);
        }
    }

    /**
     * Method to test equality of two objects. In this case, if the variant names and numbers are same, they are considered equal.
     * @param obj Object to be compared.
     * @return true if both the objects are equal, false otherwise.
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if((null != obj) && (obj instanceof ExperimentVariant)) {
            ExperimentVariant otherVariant = (ExperimentVariant)obj;
            // Equality uses the name (ignoring case) and the number. xData is ignored, so equal
            // variants can still fail isExactMatch.
            if ((this == otherVariant) || (EqualsUtils.areEqualIgnoreCase(otherVariant.getName(), this.getName()) && otherVariant.getNumber() == this.getNumber()))  {
                result = true;
            }
        }
        return result;
    }

    /**
     * returns the hash code for the object, based on the variant name and number.
     * @return the hashCode for the experiment.
     */
    public int hashCode() {
        // The name hash, ignoring case, and the number hash are added together.
        return (HashCodeUtils.hashIgnoreCase(23, this.getName()) + HashCodeUtils.hash(23, this.getNumber()));
    }

    /**
     * implements compareTo interface for comparison
     * @param another Experiment variant to be compared with.
     * @return integer representing whether 1 is greater or smaller or both are equal.
     */
    public int compareTo(ExperimentVariant another) {
        // Ordering follows the same rules as Experiment.compareTo: a null argument sorts first,
        // equal objects give 0, and otherwise names are compared, with a null name on this object
        // sorting first.
        int result = 1;
        if(another == null) {
            result = 1;
        } else if(this.equals(another) == true) {
            result = 0;
        } else if(this.getName() == null) {
            result = -1;
        } else if(another.getName() == null) {
            result = 1;
        } else {
            result = this.getName().compareTo(another.getName());
        }
        return result;
    }

    /**
     * JsonSerializable implementation.
     * @return the JSON representation of this variant
     * @throws org.json.JSONException
     */
    public JSONObject toJsonObject() throws JSONException {
        // Writes camelCase keys for fromJsonObject. A null xData removes its key.
        JSONObject result = new JSONObject();
        result.put("class", this.getClass().getName());
        result.put("number", mNumber);
        result.put("name", mName);
        result.put("xData", mXData);
        return result;
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    public static ExperimentVariant fromJsonObject(JSONObject json) throws JSONException {
        // name and number are required and throw JSONException if missing. xData is optional and
        // becomes null when absent.
        String name = json.getString("name");
        int number = json.getInt("number");
        JSONObject xData = json.optJSONObject("xData");

        return new ExperimentVariant(name, number, xData);
    }

    public static ExperimentVariant fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    @Override
    public String toString() {
        return "Name:"+mName+"Number:"+mNumber;
    }

    /**
     * Test to see if the other object EXACTLY equals to this object
     * @param otherExperimentVariant Object to compare
     * @return true if the objects match exactly, false otherwise
     */

    public boolean isExactMatch(ExperimentVariant otherExperimentVariant) {
        // The argument must be non-null because its fields are read directly.
        return EqualsUtils.areEqual(this.mNumber, otherExperimentVariant.mNumber) &&
                EqualsUtils.areEqual(this.mName, otherExperimentVariant.mName) &&
                EqualsUtils.areEqual(this.mXData, otherExperimentVariant.mXData);
    }
}
