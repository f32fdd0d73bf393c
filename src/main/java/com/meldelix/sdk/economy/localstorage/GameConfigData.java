/*
 * Wraps the game configuration JSON together with its signature and reads typed settings from it,
 * each with a default for when the key is absent or unusable. Boolean flags read the value as a
 * string and accept only the exact text "true". Integer and long settings go through optInt and
 * optLong, which parse the string form and fall back to the default when parsing fails.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.util.EconomyConstants.DefaultRuntimeValues;
import com.meldelix.sdk.economy.util.EconomyLog;

import org.json.JSONObject;

public class GameConfigData {


    private static final String LOG_TAG = GameConfigData.class.getSimpleName();

    private String mGameConfigSignature;
    private JSONObject mRawData;

    public GameConfigData(JSONObject rawData,String gameConfigSignature) {
        mGameConfigSignature = gameConfigSignature;
        mRawData = rawData;
    }

    public JSONObject getRawData(){
        return mRawData;
    }

    public String getGameConfigSignature(){
        return mGameConfigSignature;
    }

    /**
     * Example: true or "true" gives true, while "TRUE", "1" or a missing key give false, because a
     * missing key falls back to "false".
     */
    public boolean getSuppressVirtualTransactions(){
        return mRawData
                .optString("suppress_virtual_transactions", "false")
                .equals("true");
    }

    public boolean getSkipChecksums(){
        return mRawData
                .optString("skip_checksums", "false")
                .equals("true");
    }

    public boolean allowNegativeBalances() {
        return mRawData
                .optString("allow_negative_balances", "false")
                .equals("true");
    }

    public boolean allowNegativeGoods() {
        return mRawData
                .optString("allow_negative_goods", "false")
                .equals("true");
    }

    public boolean batchVirtualTransactions() {
        return mRawData
                .optString("batch_virtual_transactions", "false")
                .equals("true");
    }

    public int getVirtualTransactionsMaxBatchSize(){
        return optInt("virtual_transactions_max_batch_size",DefaultRuntimeValues.TRANSACTION_MAX_BATCH_SIZE);

    }
    public long getTransactionSenderInterval(){
        return optLong("transaction_sender_interval", DefaultRuntimeValues.TRANSACTION_SENDER_INTERVAL);
    }

    public int getVirtualTransactionsQueueSendTrigger(){
        return optInt("virtual_transactions_queue_send_trigger",DefaultRuntimeValues.TRANSACTION_QUEUE_SEND_TRIGGER);
    }

    public boolean duplicateCreateIap(){
        return mRawData
                .optString("duplicate_create_iap", "false")
                .equals("true");
    }

    public boolean duplicateHandleIap(){
        return mRawData
                .optString("duplicate_handle_iap", "false")
                .equals("true");
    }

    /**
     * Unlike the other numeric getters, this uses JSONObject.optInt directly, so its coercion
     * rules come from the library and not from the private helper.
     */
    public int eventSenderInterval(){
        return mRawData.optInt("event_send_interval", DefaultRuntimeValues.EVENT_SENDER_INTERVAL);
    }


    /**
     * Example: "25" gives 25. A missing key yields an empty string and keeps defaultValue. "abc"
     * or "2.5" throw NumberFormatException, which is logged and also keeps defaultValue.
     */
    private int optInt(String key, int defaultValue){
        int returnVal = defaultValue;

        String stringValue = mRawData.optString(key);

        if (stringValue != null && stringValue.length() != 0){
            try {
                returnVal = Integer.parseInt(stringValue);
            }
            catch (NumberFormatException e){
                EconomyLog.e(LOG_TAG,"parse int failed");
            }
        }

        return returnVal;
    }

    /**
     * Same rules as optInt but with Long.parseLong, so values beyond the int range, such as
     * "5000000000", still parse.
     */
    private long optLong(String key, long defaultValue){
        long returnVal = defaultValue;

        String stringValue = mRawData.optString(key);

        if (stringValue != null && stringValue.length() != 0){
            try {
                returnVal = Long.parseLong(stringValue);
            }
            catch (NumberFormatException e){
                EconomyLog.e(LOG_TAG, "parse long failed");
            }
        }

        return returnVal;



    }



}
