/*
 * Holds one message delivered to a player: its type, date, title and text, the sender, the
 * currency and good adjustments it carries, an economy digest string and an acknowledged flag. The
 * flag is the only field that can change after construction, through setAcknowledged. toJsonObject
 * and fromJsonObject convert the message to and from JSON, storing the type as its one-based
 * ordinal and the date as ISO 8601 text. Equality and hashing rest on the code alone, compared
 * ignoring case.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerMessage implements JsonSerializingConstants, JsonSerializable {
    /**
     * The declaration order of these constants is part of the stored JSON, because toJsonObject
     * writes ordinal + 1 and fromJsonObject indexes values() with that number, so reordering or
     * inserting constants changes what saved numbers mean.
     */
    public enum PlayerMessageType {
        GLOBAL_GRANT,
        PLAYER_TRANSFER,
        PLAYER_GIFT,
        MANUAL_ADJUSTMENT;

        /**
         * Compares lowercased names under Locale.US, so "player_gift" yields PLAYER_GIFT. A null
         * or unmatched string falls back to MANUAL_ADJUSTMENT instead of failing.
         */
        public static PlayerMessageType fromString(String str){
            if(str != null){
                for (PlayerMessageType type : PlayerMessageType.values()) {
                    if (type.toString().toLowerCase(Locale.US).equals(str.toLowerCase(Locale.US))) {
                        return type;
                    }
                }
            }
            return MANUAL_ADJUSTMENT;
        }
    }

    private String mCode;
    private PlayerMessageType mType;
    private Date mDate;
    private String mTitle;
    private String mMessage;
    private Economy.Snid mSenderSnid;
    private String mSenderZid;
    private List<AccountAdjustmentRecord> mCurrencyAdjustments;
    private List<AccountAdjustmentRecord> mGoodAdjustments;
    private boolean mAcknowledged;
    private String mEconomyDigest;


    public PlayerMessage(String code, PlayerMessageType type,Date date, String title, String message, Economy.Snid senderSnid, String senderZid,
                         List<AccountAdjustmentRecord> currencyAdjust, List<AccountAdjustmentRecord> goodAdjust, boolean ack, String economyDigest) {
        mCode = code;
        mType = type;
        mDate = date;
        mTitle = title;
        mMessage = message;
        mSenderSnid = senderSnid;
        mSenderZid = senderZid;
        mCurrencyAdjustments = currencyAdjust;
        mGoodAdjustments = goodAdjust;
        mAcknowledged = ack;
        mEconomyDigest = economyDigest;
    }

    public String getCode() {
        return mCode;
    }

    public Date getDate() {
        return mDate;
    }

    public PlayerMessageType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public Economy.Snid getSenderSnid() {
        return mSenderSnid;
    }

    public String getSenderZid() {
        return mSenderZid;
    }

    public List<AccountAdjustmentRecord> getCurrencyAdjustments() {
        return mCurrencyAdjustments;
    }

    public List<AccountAdjustmentRecord> getGoodAdjustments() {
        return mGoodAdjustments;
    }

    public String getEconomyDigest() {
        return mEconomyDigest;
    }

    /**
     * Builds a new list with good adjustments first, then currency adjustments, and skips a null
     * list. If both are null the result is empty, never null, and adding to it leaves this
     * message's own lists unchanged.
     */
    public List<AccountAdjustmentRecord> getAllAdjustments() {
        List<AccountAdjustmentRecord> result = new ArrayList<AccountAdjustmentRecord>();
        if(mGoodAdjustments != null){
            result.addAll(mGoodAdjustments);
        }
        if(mCurrencyAdjustments != null){
            result.addAll(mCurrencyAdjustments);
        }
        return result;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.mAcknowledged = acknowledged;
    }

    /*
    JsonSerializable implementation
     */

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("class", getClass().getName());
        result.put("code", mCode);
        result.put("title", mTitle);
        result.put("date", DateUtils.dateToISO8601(mDate));
        result.put("message", mMessage);
        // Stored as one-based ordinal, so PLAYER_TRANSFER is written as 2.
        result.put("type", mType.ordinal() + 1);
        result.put("senderSnid", mSenderSnid);
        result.put("senderZid", mSenderZid);
        // Both adjustment lists are always written, since fromJsonObject reads them with
        // getJSONArray and throws JSONException if either key is absent.
        result.put("currencyAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(mCurrencyAdjustments));
        result.put("goodAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(mGoodAdjustments));
        result.put("acknowledged", mAcknowledged);
        result.put("economyDigest", mEconomyDigest);
        return result;
    }

    public static PlayerMessage fromJsonString(String jsonString) throws JSONException {
        return PlayerMessage.fromJsonObject(new JSONObject(jsonString));
    }

    public static PlayerMessage fromJsonObject(JSONObject json) throws JSONException {
        String code = json.getString("code");
        // Reverses the one-based ordinal written by toJsonObject: 3 becomes index 2, PLAYER_GIFT.
        // A number outside 1 to 4 throws ArrayIndexOutOfBoundsException rather than JSONException.
        PlayerMessageType type = PlayerMessageType.values()[json.getInt("type") - 1];
        String title = json.getString("title");
        String message = json.getString("message");
        Date date = DateUtils.dateFromISO8601(json.getString("date"));
        // A missing or zero senderSnid yields a null sender; any other number is turned into a
        // string and passed to Economy.createSnid.
        Economy.Snid senderSnid = (json.optInt("senderSnid", 0) == 0) ? null : Economy.createSnid(json.optInt("senderSnid", 0) + "");
        // optString without a default returns an empty string, not null, when the key is missing.
        String senderZid = json.optString("senderZid");
        List<AccountAdjustmentRecord> currencyAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(json.getJSONArray("currencyAdjustments"));
        List<AccountAdjustmentRecord> goodAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(json.getJSONArray("goodAdjustments"));
        boolean acknowledged = json.getBoolean("acknowledged");
        // The explicit null default keeps a missing digest as null instead of an empty string.
        String economyDigest = json.optString("economyDigest", null);

        return new PlayerMessage(code, type, date, title, message, senderSnid, senderZid, currencyAdjustments, goodAdjustments, acknowledged, economyDigest);
    }

    /* Useful methods */

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if((null != obj) && (obj instanceof PlayerMessage)) {
            PlayerMessage otherPlayerMessage = (PlayerMessage)obj;
            // Only the code decides equality, ignoring case, so two messages with codes "A1" and
            // "a1" are equal even if every other field differs.
            result = ((this == otherPlayerMessage) || (otherPlayerMessage.getCode().equalsIgnoreCase(this.getCode())));
        }
        return result;
    }

    /**
     * returns the hash code for the object. Any call to this method must return the same hash and equals returns true.
     * in this case, hash should return that same unique code for each message that equals is using.
     * @return the hashCode for the object
     */
    public int hashCode() {
        // Hashes the code ignoring case, matching equals, so messages that are equal land in the
        // same hash bucket.
        return HashCodeUtils.hashIgnoreCase(23, this.getCode());
    }

    @Override
    public String toString() {
        return "Title:"+mTitle+ "Code:" + mCode+"Message:" + mMessage;
    }
}
