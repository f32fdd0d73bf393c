package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing the current experiment the player is in and an association of this player to a particular variant.
 */
public class Experiment implements Comparable<Experiment>, JsonSerializable, JsonSerializingConstants {
    private static final String LOG_TAG = Experiment.class.getSimpleName();

    /** Experiment name.  */
    protected String mName;

    /** Number of variants for this experiement. */
    protected int mVariantsCount;

    /** Active variant number for this player */
    protected int mActiveVariantNumber;

    /** The experiment meta data. */
    private JSONObject mXData;

    /** Active variant for this player */
    private ExperimentVariant mActiveVariant = null;

    /** All variants for experiement */
    private List<ExperimentVariant> mVariants = new ArrayList<ExperimentVariant>();

    /**
     * full constructor
     * @param name experiment name
     * @param count experiment variant count
     * @param activeVariantNumber experiment assigned variant
     * @param xData experiment meta data
     * @param variants all experiment variants
     * @param activeVariant experiment assigned variant
     */
    public Experiment(String name, int count, int activeVariantNumber, JSONObject xData, List<ExperimentVariant> variants, ExperimentVariant activeVariant){
        // The lists and the JSON object are stored as the given references, so a null variants
        // list leaves getVariants() returning null instead of the empty list from the field
        // initializer.
        mName = name;
        mVariantsCount = count;
        mXData = xData;
        mActiveVariantNumber = activeVariantNumber;
        mVariants = variants;
        mActiveVariant = activeVariant;
    }

    /**
     * constructor parsing an experiment json.
     * @param jsonObj parsed Experiment json
     */
    Experiment(JSONObject jsonObj){
        // Parses the server format, which uses snake_case keys. Any failure is logged and
        // swallowed, not thrown. Fields read before the failure keep their values, and later ones
        // keep their defaults: null name, zero counts, an empty variant list and a null active
        // variant.
        try {
            mName = jsonObj.getString("name");
            mVariantsCount = jsonObj.getInt("variants_count");
            mActiveVariantNumber = jsonObj.getInt("active_variant_number");
            mXData = EconomyHelper.parseJsonMetaData(jsonObj, "x_data");
            // "variants" and "active_variant" are optional. When absent, the variant list stays
            // empty and the active variant stays null.
            if(jsonObj.has("variants")) {
                JSONArray variants = jsonObj.getJSONArray("variants");
                for (int i = 0; i < variants.length(); i++) {
                    // A malformed element is still added, because the ExperimentVariant
                    // constructor logs its own parse errors and does not throw.
                    mVariants.add(new ExperimentVariant(variants.getJSONObject(i)));
                }
            }
            if(jsonObj.has("active_variant")) {
                mActiveVariant = new ExperimentVariant(jsonObj.getJSONObject("active_variant"));
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse Experiment from json: " + jsonObj, e);
        }
    }

    /**
     * gets the experiment name.
     * @return the experiment name.
     */
    public String getName() {
        return mName;
    }

    /**
     * gets the total number of variants.
     * @return the total number of variants.
     */
    public int getVariantsCount() {
        return mVariantsCount;
    }

    /**
     * gets the variant for this player for the experiment.
     * @return the variant for this player for the experiment.
     */
    public int getActiveVariantNumber() {
        return mActiveVariantNumber;
    }

    /**
     * Meta data for the experiment
     * @return a JSONObject representing the custom data set
     */
    public JSONObject getXData() {
        return mXData;
    }

    /**
     * gets active variant (if any) for this player
     * @return active variant
     */
    public ExperimentVariant getActiveVariant() {
        return mActiveVariant;
    }

    /**
     * gets all variants
     * @return a List of variants
     */
    public List<ExperimentVariant> getVariants() {
        return mVariants;
    }

    /**
     * Method to test equality of two objects. In this case, if the name, active variant number and variants count
     * are the same, they are considered equal.
     * @param obj Object to be compared.
     * @return true if both the objects are equal, false otherwise.
     */
    public boolean equals(Object obj) {
        // Equality uses the name (ignoring case), the active variant number and the variants
        // count. xData, the variant list and the active variant object are ignored, so two objects
        // can be equal here but fail isExactMatch.
        boolean result = false;
        if((null != obj) && (obj instanceof Experiment)) {
            Experiment otherExperiment = (Experiment)obj;
            if ((this == otherExperiment) || (EqualsUtils.areEqualIgnoreCase(otherExperiment.getName(), this.getName()) && otherExperiment.getActiveVariantNumber() == this.getActiveVariantNumber() && otherExperiment.getVariantsCount() == this.getVariantsCount()))  {
                result = true;
            }
        }
        return result;
    }

    /**
     * returns the hash code for the object, based on the experiment name ignoring case.
     * @return the hashCode for the experiment
     */
    public int hashCode() {
        return HashCodeUtils.hashIgnoreCase(23, getName());
    }

    @Override
    public String toString() {
        return "Name:"+mName+",Variants Count:"+mVariantsCount+",Active Variant Number:"+mActiveVariantNumber+",Variants:"+mVariants;
    }

    /**
     * Test to see if the other object EXACTLY equals to this object
     * @param obj Object to compare
     * @return true if the object equal exactly, false otherwise
     */

    public boolean isExactMatch(Experiment obj) {
        // Compares every field, including xData and both variant fields. The argument must be
        // non-null because its fields are read directly.
        return EqualsUtils.areEqual(this.mVariantsCount, obj.mVariantsCount) &&
                EqualsUtils.areEqual(this.mXData, obj.mXData) &&
                EqualsUtils.areEqual(this.mActiveVariantNumber, obj.mActiveVariantNumber) &&
                EqualsUtils.areEqual(this.mName, obj.mName) &&
                EqualsUtils.areEqual(this.mVariants, obj.mVariants) &&
                EqualsUtils.areEqual(this.mActiveVariant, obj.mActiveVariant);
    }

    /**
     * implements compareTo interface for comparison
     * @param another Experiment to be compared with.
     * @return integer representing whether 1 is greater or smaller or both are equal.
     */
    public int compareTo(Experiment another) {
        // A null argument sorts before this. Objects equal per equals() give 0. Otherwise ordering
        // is by name, for example "alpha" before "beta", and a null name on this object sorts
        // first.
        int result = 1;
        if(another == null) {
            result = 1;
        } else if(equals(another) == true) {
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

    /*
    JsonSerializable implementation
     */

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Writes camelCase keys, which only fromJsonObject reads. The parsing constructor expects
        // snake_case, so the two formats cannot be swapped.
        JSONObject result = new JSONObject();
        result.put("class", this.getClass().getName());

        result.put("name", mName);
        // With org.json, putting a null value removes the key, so a null xData is simply left out.
        // fromJsonObject reads it back as null through optJSONObject.
        result.put("xData", mXData);
        result.put("variantsCount", mVariantsCount);
        result.put("activeVariantNumber", mActiveVariantNumber);
        result.put("variants", JsonSerializingHelper.jsonArrayFromObjects(getVariants()));
        if (mActiveVariant != null) {
            result.put("activeVariant", mActiveVariant.toJsonObject());
        }
        return result;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * returns the experiment from a JSON representation.
     * @param json JSON representation of an experiment
     * @return a new Experiment object
     * @throws JSONException
     */
    public static Experiment fromJsonObject(JSONObject json) throws JSONException {
        // Requires name, variants, variantsCount and activeVariantNumber, and throws JSONException
        // if any is missing. This differs from the parsing constructor, which only logs.
        String name = json.getString("name");
        // This cast is unchecked, so the element types are not verified here.
        List<ExperimentVariant> variants = (List<ExperimentVariant>) JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("variants"));
        int variantsCount = json.getInt("variantsCount");
        int activeVariantNumber = json.getInt("activeVariantNumber");
        JSONObject xData = json.optJSONObject("xData");
        JSONObject activeVariantJSON = json.optJSONObject("activeVariant");
        ExperimentVariant activeVariant = null;
        if (activeVariantJSON != null) {
            activeVariant = ExperimentVariant.fromJsonObject(activeVariantJSON);
        }

        return new Experiment(name, variantsCount, activeVariantNumber, xData, variants, activeVariant);
    }

    public static Experiment fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }
}
