/*
 * Maps each model type to a ContentValues row for writing and back from a Cursor row for reading,
 * with one reader and one writer per table. Readers find columns by name, so a missing column
 * throws, while a NULL integer falls back to a given default. Real and virtual purchases share one
 * table and are told apart by purchase_state. Every tracking event is rebuilt as a
 * PurchaseTrackingEvent from its stored x_data. JSON columns and prices that fail to parse are
 * logged and read as null, so the rest of the row still loads.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts model objects to and from the rows of the local database tables. JSON objects and
 * prices are stored as JSON text, dates as ISO 8601 text and booleans as 0/1.
 */
class ModelConversionHelper {
    private static final String LOG_TAG = ModelConversionHelper.class.getSimpleName();

    /**
     * purchase_state tells which Purchase subclass a purchases row holds.
     */
    private static final String REAL_PURCHASE = "real";
    private static final String VIRTUAL_PURCHASE = "virtual";

    private ModelConversionHelper() {
    }

    // config_currencies

    static Currency getCurrency(Cursor cursor) {
        // The ordinal column is written but not read here; a Currency holds only its code and two
        // names.
        return new Currency(getString(cursor, "identifier"), getString(cursor, "singular_name"),
                getString(cursor, "plural_name"));
    }

    static ContentValues getContentValues(Currency currency, int ordinal) {
        ContentValues values = new ContentValues();
        // The ordinal comes from the caller, not from the Currency.
        values.put("ordinal", ordinal);
        values.put("identifier", currency.getCode());
        values.put("singular_name", currency.getNameSingular());
        values.put("plural_name", currency.getNamePlural());
        return values;
    }

    // goods

    /**
     * Stored goods are never deleted ones, since GoodsDataHome removes those.
     */
    static Good getGood(Cursor cursor) {
        // A NULL durable reads as 0 and so false; x_data that is not JSON becomes null.
        return new Good(getString(cursor, "code"), getString(cursor, "name"), jsonFromString(getString(cursor, "x_data")),
                getInt(cursor, "durable", 0) != 0, getString(cursor, "type"), false);
    }

    static ContentValues getContentValues(Good good) {
        ContentValues values = new ContentValues();
        values.put("code", good.getCode());
        values.put("name", good.getName());
        values.put("type", good.getType());
        // ContentValues takes the Boolean directly; getGood reads it back as an int compared with
        // 0.
        values.put("durable", good.isDurable());
        values.put("x_data", (good.getXData() != null) ? good.getXData().toString() : null);
        return values;
    }

    // event_queue

    /**
     * x_data holds the event's x_data as its JSON gives it, so for a PurchaseTrackingEvent it also
     * carries the purchase id, item, times, errors and count that are read back here.
     */
    static TrackingEvent getTrackingEvent(Cursor cursor) throws JSONException {
        String xDataString = getString(cursor, "x_data");
        // NULL x_data becomes an empty object, so every opt call below returns its default: null
        // strings, count and quantity of 1, and no errors.
        JSONObject xData = (xDataString != null) ? new JSONObject(xDataString) : new JSONObject();

        String eventType = getString(cursor, "event_type");
        PurchaseTrackingEvent.PurchaseEventName eventName = PurchaseTrackingEvent.PurchaseEventName.UNKNOWN;
        // There is no break, so every name is checked and the last one whose toString matches
        // wins; an unrecognised event_type stays UNKNOWN.
        for (PurchaseTrackingEvent.PurchaseEventName name : PurchaseTrackingEvent.PurchaseEventName.values()) {
            if (name.toString().equals(eventType)) {
                eventName = name;
            }
        }

        // Merging needs a non-null error map.
        HashMap<String, Integer> errors = new HashMap<String, Integer>();
        JSONObject errorsJson = xData.optJSONObject("errors");
        if (errorsJson != null) {
            Iterator<String> keys = errorsJson.keys();
            while (keys.hasNext()) {
                String code = keys.next();
                // getInt throws JSONException for a value that is not a number, and that
                // propagates to the caller. Example: errors holding E1 with value 2 gives a map
                // from E1 to 2.
                errors.put(code, errorsJson.getInt(code));
            }
        }

        // A PurchaseTrackingEvent is built whatever event_classification holds, since that column
        // is written but never read. The whole x_data object is also passed in unchanged.
        return new PurchaseTrackingEvent(xData.optString("purchase_id", null), eventName,
                getString(cursor, "event_identifier"), xData, xData.optString("item_code", null),
                xData.optString("item_sku", null), xData.optString("item_variant", null),
                xData.optString("occurred_at", null), xData.optString("occurred_first", null),
                xData.optString("occurred_last", null), errors, xData.optString("storefront_id", null),
                xData.optString("locale", null), xData.optInt("count", 1), xData.optInt("quantity", 1),
                xData.optString("total_price_amount", null), xData.optString("localized_total_price_amount", null),
                xData.optString("localized_unit_price_currency_code", null), xData.optString("receipt_data", null));
    }

    static ContentValues getContentValues(TrackingEvent event) throws JSONException {
        // Only the nested x_data object of the event's JSON is kept, and getTrackingEvent reads
        // the purchase fields back out of it, so any field outside x_data is lost. A missing
        // x_data stores NULL.
        JSONObject xData = event.toJsonObject().optJSONObject("x_data");
        ContentValues values = new ContentValues();
        values.put("event_identifier", event.getIdentifier());
        values.put("event_type", event.getEventNameString());
        values.put("event_classification", event.getClassificationString());
        values.put("x_data", (xData != null) ? xData.toString() : null);
        return values;
    }

    // transaction_records

    /**
     * The purchase and adjustments live in their own tables; TransactionHistoryDataHome adds them.
     * A missing checkpoint or track reads as -1, a missing or 0 receiver snid as null.
     */
    static TransactionRecord getTransactionRecord(Cursor cursor) {
        // Read with a default of 0, so NULL and 0 both mean no receiver.
        int receiverSnid = getInt(cursor, "receiver_snid", 0);
        // Status.valueOf throws IllegalArgumentException for text that is not a constant name, so
        // status must hold what name() wrote. The purchase is passed as null here.
        return new TransactionRecord(getString(cursor, "guid"), DateUtils.dateFromISO8601(getString(cursor, "date")),
                TransactionRecord.Status.valueOf(getString(cursor, "status")), null, getString(cursor, "reason"),
                getInt(cursor, "checkpoint", -1), getInt(cursor, "track", -1),
                (receiverSnid == 0) ? null : Economy.createSnid(receiverSnid), getString(cursor, "receiver_zid_string"),
                getInt(cursor, "transfer", 0) != 0, getString(cursor, "economy_digest"));
    }

    /**
     * is_real is set for a record whose purchase is a RealMoneyPurchase.
     */
    static ContentValues getContentValues(TransactionRecord record) {
        ContentValues values = new ContentValues();
        values.put("guid", record.getTransactionIdentifier());
        values.put("date", record.getDateAsString());
        values.put("status", record.getStatus().name());
        values.put("reason", record.getReason());
        values.put("checkpoint", record.getCheckpoint());
        // The checkpoint goes into two columns; getTransactionRecord reads only checkpoint.
        values.put("integer_checkpoint", record.getCheckpoint());
        values.put("track", record.getTrack());
        // Stores the snid's toString parsed as an Integer, so that text must be a whole number in
        // int range or NumberFormatException is thrown; a null snid stores NULL.
        values.put("receiver_snid", (record.getReceiverSnid() != null) ? Integer.valueOf(record.getReceiverSnid().toString()) : null);
        values.put("receiver_zid_string", record.getReceiverZid());
        values.put("transfer", record.isTransfer());
        values.put("economy_digest", record.getEconomyDigest());
        values.put("is_real", record.isRealPurchase());
        return values;
    }

    // purchases

    static Purchase getPurchase(Cursor cursor) {
        String itemCode = getString(cursor, "item_identifier");
        String variantCode = getString(cursor, "variant_code");
        String itemName = getString(cursor, "item_name");
        String itemDescription = getString(cursor, "item_descripiton");
        // A NULL quantity reads as 0.
        int quantity = getInt(cursor, "quantity", 0);
        Date timestamp = DateUtils.dateFromISO8601(getString(cursor, "timestamp"));
        String transactionIdentifier = getString(cursor, "transaction_guid");
        JSONObject itemXData = jsonFromString(getString(cursor, "item_user_meta_data"));
        boolean isRestore = getInt(cursor, "is_restore", 0) != 0;
        String itemSku = getString(cursor, "item_sku");

        // Only the exact text real selects RealMoneyPurchase; virtual, NULL or any other value is
        // read as a VirtualPurchase.
        if (REAL_PURCHASE.equals(getString(cursor, "purchase_state"))) {
            return new RealMoneyPurchase(itemCode, variantCode, itemName, itemDescription, quantity, timestamp,
                    transactionIdentifier, itemXData, isRestore, itemSku,
                    priceFromString(getString(cursor, "item_real_price")),
                    priceFromString(getString(cursor, "item_localized_real_price")),
                    getString(cursor, "receipt_data"), getString(cursor, "receipt_signature"),
                    getString(cursor, "developer_payload"), getString(cursor, "notification_id"),
                    getString(cursor, "receipt_user"), jsonFromString(getString(cursor, "x_data")),
                    getString(cursor, "tracking_identifier"));
        }
        // VirtualPurchase takes the SKU as its first argument, unlike RealMoneyPurchase, where it
        // comes after isRestore.
        return new VirtualPurchase(itemSku, itemCode, variantCode, itemName, itemDescription, quantity, timestamp,
                transactionIdentifier, itemXData, isRestore, priceFromString(getString(cursor, "virtual_price")));
    }

    static ContentValues getContentValues(Purchase purchase) {
        ContentValues values = new ContentValues();
        values.put("transaction_guid", purchase.getTransactionIdentifier());
        values.put("item_identifier", purchase.getItemCode());
        values.put("variant_code", purchase.getItemVariantCode());
        values.put("item_name", purchase.getItemName());
        values.put("item_descripiton", purchase.getItemDescription());
        values.put("quantity", purchase.getQuantity());
        // Written as ISO 8601 text, which getPurchase parses back with DateUtils.dateFromISO8601.
        values.put("timestamp", DateUtils.dateToISO8601(purchase.getTimestamp()));
        values.put("item_user_meta_data", (purchase.getItemXData() != null) ? purchase.getItemXData().toString() : null);
        values.put("is_restore", purchase.isRestore());
        values.put("item_sku", purchase.getItemSku());

        // Only the columns for the purchase's own kind are put here; the other kind's columns are
        // not set.
        if (purchase instanceof RealMoneyPurchase) {
            RealMoneyPurchase realMoneyPurchase = (RealMoneyPurchase) purchase;
            values.put("purchase_state", REAL_PURCHASE);
            values.put("item_real_price", priceToString(realMoneyPurchase.getItemPrice()));
            values.put("item_localized_real_price", priceToString(realMoneyPurchase.getItemLocalizedPrice()));
            values.put("receipt_data", realMoneyPurchase.getReceiptData());
            values.put("receipt_signature", realMoneyPurchase.getReceiptSignature());
            values.put("developer_payload", realMoneyPurchase.getDeveloperPayload());
            values.put("notification_id", realMoneyPurchase.getNotificationId());
            values.put("receipt_user", realMoneyPurchase.getReceiptUser());
            values.put("x_data", (realMoneyPurchase.getXData() != null) ? realMoneyPurchase.getXData().toString() : null);
            values.put("tracking_identifier", realMoneyPurchase.getTrackingId());
        } else {
            values.put("purchase_state", VIRTUAL_PURCHASE);
            // Any Purchase that is not a RealMoneyPurchase is cast to VirtualPurchase, so any
            // other subclass throws ClassCastException.
            values.put("virtual_price", priceToString(((VirtualPurchase) purchase).getItemPrice()));
        }
        return values;
    }

    // adjustment_records

    static AccountAdjustmentRecord getAdjustmentRecord(Cursor cursor) {
        // type must hold a Type constant name, as getContentValues writes with name(); any other
        // text throws IllegalArgumentException.
        return new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.valueOf(getString(cursor, "type")),
                getString(cursor, "identifier"), cursor.getLong(cursor.getColumnIndexOrThrow("amount")));
    }

    static ContentValues getContentValues(AccountAdjustmentRecord record, String transactionIdentifier) {
        ContentValues values = new ContentValues();
        // The caller supplies the guid that links this adjustment row to its transaction.
        values.put("transaction_guid", transactionIdentifier);
        values.put("type", record.getType().name());
        values.put("identifier", record.getCode());
        values.put("amount", record.getAmount());
        return values;
    }

    // helpers

    private static String getString(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing; a NULL
        // value comes back as null.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor cursor, String column, int defaultValue) {
        int index = cursor.getColumnIndexOrThrow(column);
        // isNull is checked first, so a NULL column yields defaultValue instead of whatever getInt
        // returns for NULL.
        return cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    /**
     * Null for null text; text that is not JSON is logged and also gives null.
     */
    private static JSONObject jsonFromString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not parse stored JSON " + text, e);
            return null;
        }
    }

    private static Price priceFromString(String text) {
        try {
            // A parse failure is logged with the raw text and gives null, so one bad price does
            // not stop the row from loading.
            return Price.fromJsonString(text);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not parse stored price " + text, e);
            return null;
        }
    }

    private static String priceToString(Price price) {
        // A null price stores NULL and is never serialized.
        if (price == null) {
            return null;
        }
        try {
            return price.toJsonString();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not write price " + price, e);
            return null;
        }
    }
}
