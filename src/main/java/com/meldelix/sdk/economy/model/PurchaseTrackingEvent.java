/*
 * Models one purchase-flow tracking event that is queued locally and later serialized to JSON.
 * Each of the three constructors sets a purchase id and, when given a null x-data, an empty one.
 * addToEventQueue looks in LocalStorage for a queued event with the same classification, event
 * name and purchase id. If it finds one, mergeEvents folds that event into this one and the queue
 * entry is updated; otherwise this event is appended. toJSONObject puts the identity fields at the
 * top level and every other field under x_data, writing into the event's own x-data object.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.util.DateUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseTrackingEvent extends TrackingEvent {

    /**
     * Event names for each step of a purchase. toString gives the lowercase, underscore-separated
     * form, which toJSONObject emits as event_type when one of these constants is the event name.
     */
    public enum PurchaseEventName implements EventName {
        UNKNOWN,
        SCREEN_ON,
        SCREEN_OFF,
        SCREEN_REJECTED,
        SCREEN_SUCCEEDED,
        SCREEN_TIMED_OUT_OR_FAILED,
        PAYMENT_INITIATE_FAILED,
        PAYMENT_INITIATED,
        PAYMENT_FAILED_TRANSIENTLY,
        PAYMENT_FAILED,
        PAYMENT_CANCELLED,
        PAYMENT_COMPLETED,
        PURCHASE_SUCCEEDED,
        PURCHASE_REJECTED,
        CREATE_PURCHASE_FAILED_TRANSIENTLY,
        FINISH_PURCHASE_SUCCEEDED,
        GRANT_QUEUE_SUCCEEDED,
        FINISH_PURCHASE_FAILED_TRANSIENTLY,
        HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY,
        GRANT_QUEUE_FAILED_OR_TIMED_OUT_TRANSIENTLY,
        REFUNDED,
        CHARGED_BACK;

        @Override
        public String toString() {
            // Every constant has a case below, so this fallback is returned only for a constant
            // added without one.
            String retVal = "null";
            switch (this) {
                case UNKNOWN:
                    retVal = "unknown";
                    break;
                case SCREEN_ON:
                    retVal = "screen_on";
                    break;
                case SCREEN_OFF:
                    retVal = "screen_off";
                    break;
                case SCREEN_REJECTED:
                    retVal = "screen_rejected";
                    break;
                case SCREEN_SUCCEEDED:
                    retVal = "screen_succeeded";
                    break;
                case SCREEN_TIMED_OUT_OR_FAILED:
                    retVal = "screen_timed_out_or_failed";
                    break;
                case PAYMENT_INITIATE_FAILED:
                    retVal = "payment_initiate_failed";
                    break;
                case PAYMENT_INITIATED:
                    retVal = "payment_initiated";
                    break;
                case PAYMENT_FAILED_TRANSIENTLY:
                    retVal = "payment_failed_transiently";
                    break;
                case PAYMENT_FAILED:
                    retVal = "payment_failed";
                    break;
                case PAYMENT_CANCELLED:
                    retVal = "payment_cancelled";
                    break;
                case PAYMENT_COMPLETED:
                    retVal = "payment_completed";
                    break;
                case PURCHASE_SUCCEEDED:
                    retVal = "purchase_succeeded";
                    break;
                case PURCHASE_REJECTED:
                    retVal = "purchase_rejected";
                    break;
                case CREATE_PURCHASE_FAILED_TRANSIENTLY:
                    retVal = "create_purchase_failed_transiently";
                    break;
                case FINISH_PURCHASE_SUCCEEDED:
                    retVal = "finish_purchase_succeeded";
                    break;
                case GRANT_QUEUE_SUCCEEDED:
                    retVal = "grant_queue_succeeded";
                    break;
                case FINISH_PURCHASE_FAILED_TRANSIENTLY:
                    retVal = "finish_purchase_failed_transiently";
                    break;
                case HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY:
                    retVal = "handle_purchase_timed_out_transiently";
                    break;
                case GRANT_QUEUE_FAILED_OR_TIMED_OUT_TRANSIENTLY:
                    retVal = "grant_queue_failed_or_timed_out_transiently";
                    break;
                case REFUNDED:
                    retVal = "refunded";
                    break;
                case CHARGED_BACK:
                    retVal = "charged_back";
                    break;
            }
            return retVal;
        }
    }

    private String mPurchaseId = null;
    private String mItemCode = null; /*< itemCode */
    private String mItemVariant = null; /*< itemVariant */
    private String mItemSku = null; /*< itemSku */
    private String mTimeStamp = null; /*< occurredAt */
    /**
     * Time of the earliest merged occurrence. Only the full constructor and mergeEvents set it,
     * and it is left out of the JSON while null.
     */
    private String mOccurredFirst = null;
    private String mOccurredLast = null;
    private HashMap<String, Integer> mErrors = null; /*< Errors encountered during handling */
    private String mStorefrontId = null; /*< storefrontId */
    private String mLocale = null; /*< locale */
    /**
     * Number of occurrences this event stands for. mergeEvents adds the count of each absorbed
     * event, so 1 + 3 gives 4.
     */
    private int mCount = 1; /*< Number of events to be merged */
    private int mQuantity = 1; /*< Quantity */
    private String mTotalPriceAmount = null; /*< totalPriceAmount */
    private String mLocalizedTotalPriceAmount = null; /*< localizedTotalPriceAmount */
    private String mLocalizedUnitPriceCurrencyCode = null; /*< localizedUnitPriceCurrencyCode */
    private String mReceiptData = null; /*< receiptData */

    public PurchaseTrackingEvent(String purchaseId,
                                 EventName eventName,
                                 String eventId,
                                 JSONObject xData,
                                 String itemCode,
                                 String itemSku,
                                 String itemVariant,
                                 String occurredAt,
                                 String occurredFirst,
                                 String occurredLast,
                                 HashMap<String, Integer> errors,
                                 String storefrontId,
                                 String locale,
                                 int count,
                                 int quantity,
                                 String totalPriceAmount,
                                 String localizedTotalPriceAmount,
                                 String localizedUnitPriceCurrencyCode,
                                 String receiptData) {
        super(eventName, TrackingEvent.Classification.PURCHASETRACKING, eventId);
        this.mPurchaseId = (null == purchaseId) ? this.generateUUID() : purchaseId;
        this.mItemCode = itemCode;
        this.mItemVariant = itemVariant;
        this.mItemSku = itemSku;

        this.mTimeStamp = (null == occurredAt) ? DateUtils.getServerTimeString() : occurredAt;

        // Optional events
        this.mOccurredFirst = occurredFirst;
        this.mOccurredLast = occurredLast;
        this.mErrors = errors;
        this.mStorefrontId = storefrontId;
        this.mLocale = locale;

        // Zero or negative values become 1, so a count of 0 or -2 is stored as 1. The other
        // constructors instead keep a quantity of 0.
        this.mCount = (count > 0) ? count : 1;
        this.mQuantity = (quantity > 0) ? quantity : 1;

        this.mTotalPriceAmount = totalPriceAmount;
        this.mLocalizedTotalPriceAmount = localizedTotalPriceAmount;
        this.mLocalizedUnitPriceCurrencyCode = localizedUnitPriceCurrencyCode;
        this.mReceiptData = receiptData;

        this.mXData = xData;
        if (this.mXData == null) {
            this.mXData = new JSONObject();
        }

        if (this.getPurchaseId() == null) {
            mPurchaseId = this.generateUUID();
        }
    }

    /**
     * Builds an event for a new occurrence from a catalogue item. It always gets a fresh event id
     * and the current server time, and the optional single error becomes an error map entry with a
     * count of 1.
     */
    public PurchaseTrackingEvent(String purchaseId, EventName eventName , JSONObject xData, String error, Item itemRequested, int requestedQuantity, String storefrontId) {
        super(eventName, TrackingEvent.Classification.PURCHASETRACKING, generateUUID());
        // The map is created even without an error, so this constructor never leaves mErrors null.
        // An empty map is omitted from the JSON.
        HashMap<String, Integer> errors = new HashMap<String, Integer>();
        if (error != null) {
            errors.put(error, 1);
        }
        this.mErrors = errors;
        mPurchaseId = (purchaseId != null) ? purchaseId : this.generateUUID();
        // With a null item, the code, sku and variant stay null and are omitted from x_data.
        if (itemRequested != null) {
            mItemCode = itemRequested.getCode();
            mItemSku = itemRequested.getSku();
            mItemVariant = itemRequested.getVariantName();
        }
        mStorefrontId = storefrontId;
        mXData = (xData != null) ? xData : new JSONObject();
        // Only a negative quantity becomes 1. A requested quantity of 0 is kept, and since
        // toJSONObject writes quantity only when it is above 0, it is then absent from the JSON.
        mQuantity = (requestedQuantity >= 0) ? requestedQuantity : 1;
        mCount = 1;
        mTimeStamp = DateUtils.getServerTimeString();
    }

    /**
     * Like the constructor above, but the error map is stored as given. mergeEvents reads a null
     * map as empty.
     */
    public PurchaseTrackingEvent(String purchaseId, EventName eventName , JSONObject xData, HashMap<String, Integer> errors, String itemCode, String itemProcessorSku, String itemVariant, int requestedQuantity, String storefrontId) {
        super(eventName, TrackingEvent.Classification.PURCHASETRACKING, generateUUID());
        this.mErrors = errors;
        this.mPurchaseId = (purchaseId != null) ? purchaseId : this.generateUUID();
        this.mItemCode = itemCode;
        // The processor sku fills the same field as the item sku and is serialized as item_sku.
        this.mItemSku = itemProcessorSku;
        this.mItemVariant = itemVariant;
        this.mStorefrontId = storefrontId;
        this.mXData = (xData != null) ? xData : new JSONObject();
        this.mQuantity = (requestedQuantity >= 0) ? requestedQuantity : 1;
        this.mCount = 1;
        this.mTimeStamp = DateUtils.getServerTimeString();
    }


    /**
     * Replaces the x-data object that toJSONObject fills. Null is accepted; serialization then
     * starts from a new empty object that is not stored back.
     */
    public void setXData(JSONObject xData) {
        this.mXData = xData;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Delegates to toJSONObject, which builds the object.
        return this.toJSONObject();
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public boolean mergeEvents(TrackingEvent eventToBeIncluded) {
        boolean retValue = false;
        // Merge error JSON
        if (eventToBeIncluded != null) {
            PurchaseTrackingEvent existingPurchaseTrackingEvent = (PurchaseTrackingEvent) eventToBeIncluded;
            // Error. A null error map counts as empty.
            HashMap<String, Integer> firstEventsErrors = (this.getErrors() != null) ? this.getErrors() : new HashMap<String, Integer>();
            // When the other event has a map, this is that map itself, so codes removed from it
            // below are also removed from the other event.
            HashMap<String, Integer> secondEventsErrors = (existingPurchaseTrackingEvent.getErrors() != null) ? existingPurchaseTrackingEvent.getErrors() : new HashMap<String, Integer>();

            HashMap<String, Integer> mergedErrors = new HashMap<String, Integer>();
            // Adding items in the list to be included
            Set<String> errorList = firstEventsErrors.keySet();
            // Worked example: this event has {timeout: 2} and the other has {timeout: 1, network:
            // 3}. Here timeout becomes 2 + 1 = 3, and network 3 is added by the second loop.
            for (String code : errorList) {
                int addedValue = 0;
                // A null count in this event's map counts as 0.
                if (firstEventsErrors.get(code) == null)
                    addedValue = 0;
                else
                    addedValue = firstEventsErrors.get(code);

                if (secondEventsErrors.containsKey(code)) {
                    addedValue += secondEventsErrors.get(code);
                    // removing the code from the other event's errors
                    secondEventsErrors.remove(code);
                }
                mergedErrors.put(code, addedValue);
            }
            // adding the remaining items in the errors to be added
            for (String code : secondEventsErrors.keySet()) {
                mergedErrors.put(code, secondEventsErrors.get(code));
            }

            // Assigning the merged hash-map to this event
            this.setErrors(mergedErrors);

            // Count
            int firstEventsCount = this.getCount();
            int secondEventsCount = existingPurchaseTrackingEvent.getCount();

            this.setCount(firstEventsCount + secondEventsCount);

            // OccurredAt, OccurredFirst, OccurredLast
            this.setOccurredFirst(existingPurchaseTrackingEvent.getOccurredFirst() != null ? existingPurchaseTrackingEvent.getOccurredFirst() : existingPurchaseTrackingEvent.getTimeStamp());
            this.setOccurredLast(this.getTimeStamp());

            // Event_Id
            this.mEventIdentifier = existingPurchaseTrackingEvent.mEventIdentifier;

            retValue = true;
        }
        return retValue;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public String getOccurredFirst() {
        return mOccurredFirst;
    }

    public void setOccurredFirst(String occurredFirst) {
        mOccurredFirst = occurredFirst;
    }

    public void setOccurredLast(String occurredLast) {
        mOccurredLast = occurredLast;
    }

    public HashMap<String, Integer> getErrors() {
        return mErrors;
    }

    public void setErrors(HashMap<String, Integer> errors) {
        mErrors = errors;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // Mandatory fields
        jsonObject.put("event_id", mEventIdentifier);
        jsonObject.put("event_type", this.getEventName().toString());
        jsonObject.put("classification", this.getClassification().toString());

        // When mXData is set, the fields are written into that same object, so they stay in the
        // event's x-data afterwards and a second call overwrites the same keys.
        JSONObject xData = (mXData == null) ? new JSONObject() : mXData;

        // Adding other X-Data
        if (mPurchaseId != null) {
            xData.putOpt("purchase_id", mPurchaseId);
        }

        if (mItemCode != null) {
            xData.putOpt("item_code", mItemCode);
        }

        if (mItemVariant != null) {
            xData.putOpt("item_variant", mItemVariant);
        }

        if (mItemSku != null) {
            xData.putOpt("item_sku", mItemSku);
        }

        if (mTimeStamp != null) {
            xData.putOpt("occurred_at", mTimeStamp);
        }

        // Optional X-Data
        if (mOccurredFirst != null) {
            xData.putOpt("occurred_first", mOccurredFirst);
        }

        if (mOccurredLast != null) {
            xData.putOpt("occurred_last", mOccurredLast);
        }

        // Errors
        if (mErrors != null && mErrors.size()>0) {
            xData.putOpt("errors", new JSONObject(mErrors));
        }

        if (mStorefrontId != null) {
            xData.putOpt("storefront_id", mStorefrontId);
        }

        if (mLocale != null) {
            xData.putOpt("locale", mLocale);
        }

        if (mCount > 0) {
            xData.putOpt("count", mCount);
        }

        if (mQuantity > 0) {
            xData.putOpt("quantity", mQuantity);
        }

        if (mTotalPriceAmount != null) {
            xData.putOpt("total_price_amount", mTotalPriceAmount);
        }

        if (mLocalizedTotalPriceAmount != null) {
            xData.putOpt("localized_total_price_amount", mLocalizedTotalPriceAmount);
        }

        if (mLocalizedUnitPriceCurrencyCode != null) {
            xData.putOpt("localized_unit_price_currency_code", mLocalizedUnitPriceCurrencyCode);
        }

        if (mReceiptData != null) {
            xData.putOpt("receipt_data", mReceiptData);
        }

        jsonObject.put("x_data", xData);

        return jsonObject;
    }

    @Override
    public boolean addToEventQueue() {
        List<TrackingEvent> eventQueue = LocalStorage.getInstance().getAllEvents();

        for (TrackingEvent existingEvent : eventQueue) {
            if (existingEvent.mClassification == this.mClassification &&
                existingEvent.mEventName == this.mEventName) {
                if (existingEvent instanceof PurchaseTrackingEvent) {
                    if (this instanceof PurchaseTrackingEvent) {
                        // The constructors here all set a purchase id, so for events built by this
                        // class it is not null.
                        if (((PurchaseTrackingEvent)existingEvent).getPurchaseId().equals(this.getPurchaseId())) {
                            // Sanity check passed.
                            // Solid enough to perform the merge
                            if (mergeEvents(existingEvent)) {
                                return LocalStorage.getInstance().updateEventInQueue(this);
                            }
                        }
                    }
                }
            }
        }
        // No event to be merged found.
        return LocalStorage.getInstance().addEventToQueue(this);
    }
}
