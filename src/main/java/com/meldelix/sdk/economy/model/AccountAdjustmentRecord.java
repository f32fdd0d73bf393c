/*
 * Represents one account change as a type, a code, an unsigned amount and a duration, and converts
 * it to and from JSON for storage. Arithmetic goes through the signed view from
 * getAmountPlusOrMinus. combineWithAdjustment uses that view to merge two records into one net
 * change, which is why mType and mAmount are not final. fromJsonObject reads back exactly the keys
 * toJsonObject writes.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change to a player's account: a currency granted or reduced, or a good granted or removed.
 * The type carries the sign; getAmountPlusOrMinus() gives the signed amount.
 */
public class AccountAdjustmentRecord implements JsonSerializable, JsonSerializingConstants {
    /**
     * The four values form two families, currency and good; the sign comes from REDUCE_CURRENCY
     * and REMOVE_GOOD, the family from the is*Adjustment tests.
     */
    public static enum Type {
        GRANT_CURRENCY,
        REDUCE_CURRENCY,
        GRANT_GOOD,
        REMOVE_GOOD
    }

    /** The kind of adjustment. */
    protected Type mType;
    /** The currency or good code. */
    protected String mCode;
    /** The amount, signed by the type. */
    protected long mAmount;
    /** How long a granted good lasts, in milliseconds; 0 means permanent. */
    protected long mDuration;

    /**
     * Creates a permanent adjustment.
     * @param type the kind of adjustment
     * @param code the currency or good code
     * @param amount the amount
     */
    public AccountAdjustmentRecord(Type type, String code, long amount) {
        this(type, code, amount, 0);
    }

    /**
     * Creates an adjustment for a duration.
     * @param type the kind of adjustment
     * @param code the currency or good code
     * @param amount the amount
     * @param duration how long a granted good lasts, in milliseconds (0 = permanent)
     */
    public AccountAdjustmentRecord(Type type, String code, long amount, long duration) {
        this.mType = type;
        this.mCode = code;
        this.mAmount = amount;
        this.mDuration = duration;
    }

    /*
    JsonSerializable implementation
     */

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject result = new JSONObject();
        // The class name is written alongside the data, but fromJsonObject does not read it.
        result.put("class", getClass().getName());
        result.put("type", mType.name());
        result.put("code", mCode);
        result.put("amount", mAmount);
        result.put("duration", mDuration);
        return result;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * returns a new adjustment from the JSON written by toJsonObject.
     * @param json JSON representation of an adjustment
     * @return a new adjustment
     * @throws JSONException
     */
    public static AccountAdjustmentRecord fromJsonObject(JSONObject json) throws JSONException {
        // An unknown type name makes valueOf throw IllegalArgumentException, not JSONException, so
        // a caller catching only JSONException will not catch it.
        Type type = Type.valueOf(json.getString("type"));
        String code = json.getString("code");
        long amount = json.getLong("amount");
        // JSON without a duration key reads as permanent (0).
        long duration = json.optLong("duration", 0);
        return new AccountAdjustmentRecord(type, code, amount, duration);
    }

    public static AccountAdjustmentRecord fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    /* Getter methods */

    public Type getType() {
        return mType;
    }

    public String getCode() {
        return mCode;
    }

    public long getAmount() {
        return mAmount;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Returns the amount, negated for REDUCE_CURRENCY and REMOVE_GOOD.
     * @return the signed amount
     */
    public long getAmountPlusOrMinus() {
        // Example: a REMOVE_GOOD of 4 gives -4, and a GRANT_GOOD of 4 gives 4.
        return (mType == Type.REDUCE_CURRENCY || mType == Type.REMOVE_GOOD) ? -mAmount : mAmount;
    }

    public boolean isCurrencyAdjustment() {
        return mType == Type.GRANT_CURRENCY || mType == Type.REDUCE_CURRENCY;
    }

    public boolean isGoodAdjustment() {
        return mType == Type.GRANT_GOOD || mType == Type.REMOVE_GOOD;
    }

    /**
     * Folds another adjustment of the same kind and code into this one. The signed amounts are
     * added and the type follows the sign of the sum: a grant of 5 and a reduce of 3 leave a grant
     * of 2, a grant of 3 and a reduce of 5 a reduce of 2.
     * @param other the adjustment to fold in
     */
    public void combineWithAdjustment(AccountAdjustmentRecord other) {
        // The family comes from this record alone, and other's type only contributes its sign.
        // Nothing here checks that other has the same family and code, so the caller must ensure
        // it. A sum of zero becomes a grant of 0.
        long sum = getAmountPlusOrMinus() + other.getAmountPlusOrMinus();
        if (isCurrencyAdjustment()) {
            mType = (sum < 0) ? Type.REDUCE_CURRENCY : Type.GRANT_CURRENCY;
        } else {
            mType = (sum < 0) ? Type.REMOVE_GOOD : Type.GRANT_GOOD;
        }
        // This record keeps its own duration; other's duration plays no part in the result.
        mAmount = Math.abs(sum);
    }

    @Override
    public String toString() {
        return "Type:" + mType + "Code:" + mCode + "Amount:" + mAmount + "Duration:" + mDuration;
    }
}
