/*
 * Holds one transaction: its account adjustments, optional purchase, status, receiver, checkpoint,
 * track and economy digest. toJsonObject and fromJsonString form a round trip, with fromJsonString
 * putting back the absent or default values that toJsonObject left out. addAdjustment merges
 * same-code adjustments into one entry rather than appending duplicates. Equality and hashing use
 * only the transaction identifier, so two records with the same identifier are interchangeable in
 * sets and maps whatever their other fields hold.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object describing a single transaction. The object contains
 * the list of account adjustments performed in this transaction and,
 * if the transaction was a purchase, details about that purchase. The
 * TransactionRecord also provides the transaction date, a reason for the
 * transaction and a transaction identifier.
 * 
 */
public class TransactionRecord implements JsonSerializable, JsonSerializingConstants
{
    public static enum Status
    {
        PENDING,
        PROCESSED,
        FINISHED,
        FAILED,
        INCURRED,
        RECONCILED
    }
    
    private final List<AccountAdjustmentRecord> mAdjustmentRecords = new ArrayList<AccountAdjustmentRecord>();
    /**
     * A negative checkpoint or track means none: toJsonObject omits it and fromJsonString reads a
     * missing one back as -1.
     */
    private final int mCheckpoint;
    private int mTrack;
    private final String mReason;
    private final String mTransactionIdentifier;
    protected Economy.Snid mReceiverSnid;
    protected String mReceiverZid;
    private final Date mDate;
    protected boolean mTransfer;
    private Status mStatus;
    private Purchase mPurchase;
    private String mEconomyDigest;

    /**
     * Adjustments are not passed in; the list starts empty and is filled through addAdjustment,
     * setAdjustments or fromJsonString.
     */
    public TransactionRecord(String identifier, Date date, Status status, Purchase purchase,
            String reason, int checkpoint, int track, Economy.Snid targetSnid, String targetZid,
            boolean isTransfer, String economyDigest)
    {
        mTransactionIdentifier = identifier;
        mDate = date;
        mStatus = status;
        mPurchase = purchase;
        mReason = reason;
        mCheckpoint = checkpoint;
        mTrack = track;
        mReceiverSnid = targetSnid;
        mReceiverZid = targetZid;
        mTransfer = isTransfer;
        mEconomyDigest = economyDigest;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        // Written for reference only; fromJsonString does not read this key.
        json.put("class", this.getClass().getName());
        json.put("transactionIdentifier", mTransactionIdentifier);
        json.put("date", DateUtils.dateToISO8601(mDate));
        // Status must be non-null; it is stored by enum name and restored with Status.valueOf.
        json.put("status", mStatus.name());
        json.put("adjustments", JsonSerializingHelper.jsonArrayFromObjects(mAdjustmentRecords));
        // Stored as a nested JSON string rather than an object, and parsed back with
        // Purchase.fromJsonString. A record without a purchase leaves the key out.
        json.put("purchase", (mPurchase != null) ? mPurchase.toJsonString() : null);
        json.put("reason", mReason);
        // Any negative value is dropped, so a checkpoint of -5 comes back from fromJsonString as
        // -1.
        if (mCheckpoint >= 0)
        	json.put("checkpoint", mCheckpoint);
        if (mTrack >= 0)
        	json.put("track", mTrack);
        // The Snid's text must parse as an integer. A null Snid leaves the key out, which
        // fromJsonString reads as 0 and turns back into null, so an Snid whose text is "0" also
        // comes back as null.
        json.put("receiverSnid", (mReceiverSnid != null) ? Integer.valueOf(mReceiverSnid.toString()) : null);
        // A null zid leaves the key out; optString then yields an empty string, which
        // fromJsonString maps back to null, as it does an empty zid.
        json.put("receiverZid", mReceiverZid);
        json.put("transferTransaction", mTransfer);
        json.put("economyDigest", mEconomyDigest);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException
    {
        return toJsonObject().toString();
    }

    public static TransactionRecord fromJsonString(String string) throws JSONException
    {
        JSONObject json = new JSONObject(string);
        String transactionIdentifier = json.getString("transactionIdentifier");
        Date date = DateUtils.dateFromISO8601(json.getString("date"));
        Status status = Status.valueOf(json.getString("status"));
        @SuppressWarnings("unchecked")
        List<AccountAdjustmentRecord> adjustmentRecords = (List<AccountAdjustmentRecord>) JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("adjustments"));
        Purchase purchase = json.has("purchase") ? Purchase.fromJsonString(json.getString("purchase")) : null;
        // Reason is required here, and isMigration and isSync call equals on it, so a record needs
        // a non-null reason.
        String reason = json.getString("reason");
        int checkpoint = json.optInt("checkpoint", -1);
        int track = json.optInt("track", -1);
        int receiverSnid = json.optInt("receiverSnid", 0);
        String receiverZid = json.optString("receiverZid");
        boolean transferTransaction = json.getBoolean("transferTransaction");
        // A missing digest stays null rather than becoming an empty string.
        String economyDigest = json.optString("economyDigest", null);

        TransactionRecord transactionRecord = new TransactionRecord(transactionIdentifier, date, status, purchase, reason, checkpoint, track,
                    (receiverSnid == 0) ? null : Economy.createSnid(String.valueOf(receiverSnid)), 
                    "".equals(receiverZid) ? null : receiverZid, transferTransaction, economyDigest);
        // Adjustments are copied in directly, skipping addAdjustment, so stored entries are kept
        // as they were and not merged again.
        transactionRecord.mAdjustmentRecords.addAll(adjustmentRecords);

        return transactionRecord;
    }

    /**
     * Merges into the first existing entry with the same code and kind, mutating that entry and
     * discarding the argument. Two currency adjustments with code "coins" end up as one entry.
     * Anything unmatched is appended.
     */
    public void addAdjustment(AccountAdjustmentRecord adjustment)
    {
        if (adjustment.isCurrencyAdjustment()) 
        {
            for (AccountAdjustmentRecord existingAdjustment : mAdjustmentRecords)
            {
                if (!existingAdjustment.isCurrencyAdjustment()) continue;
                if (existingAdjustment.getCode().equals(adjustment.getCode()))
                {
                    existingAdjustment.combineWithAdjustment(adjustment);
                    return;
                }
            }
        } 
        // Goods merge only when both the new and existing adjustment have zero duration; timed
        // goods always stay separate entries.
        if (adjustment.isGoodAdjustment() && adjustment.getDuration() == 0) 
        {
            for (AccountAdjustmentRecord existingAdjustment : mAdjustmentRecords)
            {
                if (!existingAdjustment.isGoodAdjustment()) continue;
                if (existingAdjustment.getCode().equals(adjustment.getCode()))
                {
                    // A same-code good with a duration does not stop the search; a later
                    // zero-duration entry with that code can still absorb the new one.
                    if (existingAdjustment.getDuration() != 0) continue;
                    existingAdjustment.combineWithAdjustment(adjustment);
                    return;
                }
            }
        }
        mAdjustmentRecords.add(adjustment);
    }

    public String getTransactionIdentifier()
    {
        return mTransactionIdentifier;
    }

    public Date getDate()
    {
        return mDate;
    }

    public String getDateAsString()
    {
        return DateUtils.dateToISO8601(mDate);
    }

    public Economy.Snid getReceiverSnid()
    {
        return mReceiverSnid;
    }
    
    public String getReceiverZid()
    {
        return mReceiverZid;
    }
    
    public Status getStatus()
    {
        return mStatus;
    }
    
    public boolean isTransfer()
    {
        return mTransfer;
    }

    /**
     * The adjustment's signed amount for this player. A transfer's adjustments are what the
     * receiver gets, so they leave the sender.
     */
    public long getAmountForPlayer(AccountAdjustmentRecord adjustment)
    {
        // For a transfer whose adjustment has a plus-or-minus amount of 50, this returns -50.
        return mTransfer ? -adjustment.getAmountPlusOrMinus() : adjustment.getAmountPlusOrMinus();
    }
    
    /**
     * Replaces the contents rather than the list itself, so the field stays final and no merging
     * is applied to the new entries.
     */
    public void setAdjustments(List<AccountAdjustmentRecord> adjustments)
    {
        mAdjustmentRecords.clear();
        mAdjustmentRecords.addAll(adjustments);
    }

    public void setStatus(Status status)
    {
        mStatus = status;
    }

    public void setTrack(int newTrack)
    {
        mTrack = newTrack;
    }
    
    public List<AccountAdjustmentRecord> getAdjustmentRecords()
    {
        // Returns the live list; changes made by the caller change this record and its serialized
        // adjustments.
        return mAdjustmentRecords;
    }

    /**
     * Returns the purchase details of this transaction record. This object is only non-null if this
     * transaction was caused by a purchase.
     */
    public Purchase getPurchase()
    {
        return mPurchase;
    }

    public void setPurchase(Purchase purchase)
    {
        mPurchase = purchase;
    }

    /**
     * Returns the reason for the transaction. This reason is not the transaction
     * identifier, that is what the {@link #getTransactionIdentifier()} property is for.
     */
    public String getReason()
    {
        return mReason;
    }
    public boolean isPurchase()
    {
        return mPurchase != null;
    }

    public boolean isGift()
    {
        // A gift is a purchase with both receiver fields set; a purchase with only one of them is
        // not a gift.
        return isPurchase() && mReceiverSnid != null && mReceiverZid != null;
    }

    public boolean isVirtualPurchase()
    {
        if (!isPurchase()) return false;
        return mPurchase instanceof VirtualPurchase;
    }

    public boolean isRealPurchase()
    {
        if (!isPurchase()) return false;
        return mPurchase instanceof RealMoneyPurchase;
    }

    public int getCheckpoint()
    {
        return mCheckpoint;
    }

    public int getTrack()
    {
    	return mTrack;
    }
    
    public String getEconomyDigest()
    {
        return mEconomyDigest;
    }
    
    public void setEconomyDigest(String economyDigest)
    {
        mEconomyDigest = economyDigest;
    }
    
    /**
     * Checks whether this transaction is a migration transaction.
     * @return true if transaction is a migration transaction, false if not.
     */
    public boolean isMigration()
    {
        // Migration and sync transactions are recognized only by these reserved reason strings.
        return mReason.equals("__migration");
    }
    
    /**
     * Checks whether this transaction is a "sync" transaction.
     * @return true if transaction is a sync transaction, false if not
     */
    public boolean isSync()
    {
        return mReason.equals("__sync");
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean result;

        if (this == o)
        {
            result = true;
        }
        else if (!(o instanceof TransactionRecord))
        {
            result = false;
        }
        else
        {
            TransactionRecord transactionRecord = (TransactionRecord) o;

            // Only the identifier is compared, so records that differ in status, adjustments or
            // purchase still count as equal.
            result = EqualsUtils.areEqual(mTransactionIdentifier, transactionRecord.mTransactionIdentifier);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same single field that equals compares, keeping hashing consistent with
        // equality.
        return HashCodeUtils.hash(23, mTransactionIdentifier);
    }
}
