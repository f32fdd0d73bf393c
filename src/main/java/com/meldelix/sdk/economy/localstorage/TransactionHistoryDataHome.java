/*
 * Keeps a local SQLite history of economy transactions in four tables: transaction records, their
 * purchases, their account adjustments, and a queue of item purchases keyed by an id. Purchase and
 * adjustment rows point back to a transaction through transaction_guid, which equals the record's
 * guid; addTransactionRecord writes all three inside one database transaction, and the readers
 * rebuild each TransactionRecord by querying its purchase and adjustments row by row. Status,
 * track and digest updates change transaction rows in place, while the queue methods store a
 * purchase's variant code, tracking id and JSON properties and look them up later by id. The
 * nested helper builds the schema on a fresh database and upgrades older ones by adding columns
 * step by step, raising a static flag for upgrades from below version 12.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

class TransactionHistoryDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = TransactionHistoryDataHome.class.getSimpleName();

    /**
     * Static, so it is shared by every instance and can be read through needsReceiptUpdate()
     * without one; the only shown writer sets it to true during a schema upgrade, and it then
     * holds for the life of the process.
     */
    private static boolean mNeedsReceiptUpdate = false;

    /**
     * Only the helper is created here; every method below dereferences mDatabase, so that field
     * has to be set before any of them is called.
     */
    public TransactionHistoryDataHome(Context context) {
        mDatabaseHelper = new TransactionHistoryDbHelper(context);
    }

    /**
     * Clears the three transaction tables in a single transaction, so either all three are emptied
     * or none are; purchase_queue is left untouched, and a failure is only logged, with no signal
     * to the caller.
     */
    public void wipe() {
        mDatabase.beginTransaction();

        try {
            // Wipe out all db records
            mDatabase.delete("transaction_records", null, null);
            mDatabase.delete("purchases", null, null);
            mDatabase.delete("adjustment_records", null, null);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", e);
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Works in two passes: it first flags as real every transaction that owns a RealMoneyPurchase
     * row, then deletes the flagged rows whose status is FINISHED. The flagging must come first
     * because the delete selects on is_real. Neither pass runs inside a database transaction, and
     * purchase and adjustment rows of the deleted records stay in their tables.
     */
    public void removeAllFinishedVirtualTransactions() {
        // Collect the transaction identifiers of all real money purchases
        Set<String> realTransactionRecordIdentifiers = new HashSet<String>();
        // Each purchase row is converted so the instanceof check can tell real-money purchases
        // apart; a HashSet keeps each transaction id once even if several purchases share it.
        Cursor cursor = mDatabase.query("purchases", null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            Purchase p = ModelConversionHelper.getPurchase(cursor);
            if (p instanceof RealMoneyPurchase) {
                realTransactionRecordIdentifiers.add(p.getTransactionIdentifier());
            }
        }
        cursor.close();

        for (String s : realTransactionRecordIdentifiers) {
            // Mark this transaction record as real
            ContentValues cv = new ContentValues();
            cv.put("is_real", true);

            // put(true) is stored as 1, which is what the is_real = 1 condition in the delete
            // below matches. Example: purchases exist for A (real money) and B (not real money),
            // and both records are FINISHED, so only A is flagged and only A is deleted.
            mDatabase.update("transaction_records",
                             cv,
                             "guid = ?",
                             new String[]{ s });
        }

        // Remove all finished transactions flagged as real
        mDatabase.delete("transaction_records",
                         "is_real = 1 and status = ?",
                         new String[]{ TransactionRecord.Status.FINISHED.name() });
    }

    public List<TransactionRecord> getAllTransactionRecords() {
        return getTransactionRecords(null, null);
    }

    /**
     * is_real becomes 1 only through removeAllFinishedVirtualTransactions, so a record counts as
     * real here only after that method has flagged it.
     */
    public List<TransactionRecord> getAllRealTransactionRecords() {
        String selection = "is_real = 1";
        return getTransactionRecords(selection, null);
    }

    public List<TransactionRecord> getAllVirtualTransactionRecords() {
        // Rows that were never flagged keep the column default of 0, so every record not yet
        // marked real is returned here.
        String selection = "is_real = 0";
        return getTransactionRecords(selection, null);
    }

    /**
     * Status is stored as the enum's name() string, so the same conversion is needed for the
     * match; a null status throws before any query runs.
     */
    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status transactionStatus) {
        String selection = "status = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = transactionStatus.name();

        return getTransactionRecords(selection, selectionArgs);
    }

    /**
     * Takes the maximum integer_checkpoint over every row, whatever its status; SQL max skips NULL
     * values, so rows 3, 7 and NULL give 7.
     */
    public int getHighestIncurredCheckpoint() {
        // Query the maximum incurred checkpoint we have in the db (0 if none)
        int max = 0;

        String maxAlias = "max";
        // The scalar subquery puts the same maximum on every returned row, so reading only the
        // first row is enough; the ORDER BY on integer_checkpoint does not change that value.
        String[] columns = { String.format("(SELECT max(%s) FROM %s) AS %s", "integer_checkpoint", "transaction_records", maxAlias) };

        Cursor cursor = mDatabase.query("transaction_records", columns, null, null, null, null, "integer_checkpoint");

        // An empty table returns no rows, so moveToFirst fails and the method falls back to 0.
        if (cursor != null && cursor.moveToFirst()) {
            max = cursor.getInt(cursor.getColumnIndex(maxAlias));
        }
        if (cursor != null) {
            cursor.close();
        }

        return max;
    }

    /**
     * The main row, its purchase and its adjustments are written in one database transaction; any
     * exception before setTransactionSuccessful causes endTransaction to roll back every insert
     * done here, and the method then returns false.
     */
    public boolean addTransactionRecord(TransactionRecord record) {
        mDatabase.beginTransaction();

        try {
            // Insert main transaction row
            ContentValues values = ModelConversionHelper.getContentValues(record);
            mDatabase.insert("transaction_records", null, values);

            // Insert any purchase rows
            Purchase p = record.getPurchase();
            if (p != null) {
                insertPurchase(p);
            }

            // Insert any adjustment rows
            List<AccountAdjustmentRecord> list = record.getAdjustmentRecords();
            // Each adjustment row is tagged with the parent's transaction identifier so that the
            // readers can find it through transaction_guid; an empty list adds nothing beyond the
            // main row and any purchase.
            for (AccountAdjustmentRecord r : list) {
                insertAdjustmentRecord(r, record.getTransactionIdentifier());
            }

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not insert transaction record into local db", e);
            // Returning from the catch still runs the finally block, so endTransaction is always
            // paired with beginTransaction, here as a rollback.
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Matches on guid and stores the enum name; the count of updated rows is ignored, so an
     * unknown identifier still returns true.
     */
    public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status status) {
        mDatabase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("status", status.name());

            String whereClause = "guid = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = transactionIdentifier;

            mDatabase.update("transaction_records", values, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Overwrites economy_digest on the row whose guid matches; as with the status update, a guid
     * that matches no row still returns true.
     */
    public boolean updateTransactionEconomyDigest(String transactionIdentifier, String economyDigest) {
        mDatabase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("economy_digest", economyDigest);

            String whereClause = "guid = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = transactionIdentifier;

            mDatabase.update("transaction_records", values, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Sets track on INCURRED rows at or below the given checkpoint. Both this method and
     * updateIncurredTransactionsStatus select on INCURRED, so to tag and then promote the same
     * rows, this one has to be called first.
     */
    public boolean updateIncurredTransactionsTrack(int track, int checkpoint) {
        mDatabase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("track", track);

            // The checkpoint is bound as a string, so checkpoint 5 gives the arguments INCURRED
            // and "5".
            String whereClause = "status = ? AND checkpoint <= ?";
            String[] whereArgs = new String[2];
            whereArgs[0] = TransactionRecord.Status.INCURRED.name();
            whereArgs[1] = String.valueOf(checkpoint);

            mDatabase.update("transaction_records", values, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update transaction record track in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Moves INCURRED rows at or below the checkpoint to PENDING; once moved, those rows no longer
     * match the INCURRED filter used by the track update.
     */
    public boolean updateIncurredTransactionsStatus(int checkpoint) {
        mDatabase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("status", TransactionRecord.Status.PENDING.name());

            String whereClause = "status = ? AND checkpoint <= ?";
            String[] whereArgs = new String[2];
            whereArgs[0] = TransactionRecord.Status.INCURRED.name();
            whereArgs[1] = String.valueOf(checkpoint);

            mDatabase.update("transaction_records", values, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update transaction record track in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Runs a single adjustment insert in its own database transaction, so it can be added after
     * the record was stored; nothing checks that the parent guid exists.
     */
    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adj, String transactionIdentifier) {
        mDatabase.beginTransaction();

        try {
            insertAdjustmentRecord(adj, transactionIdentifier);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not insert adjustment record into local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Stores the data needed later when a real purchase completes, keyed by id; the three lookup
     * methods below read it back, and deleteItemPurchaseFromQueueTable removes it.
     */
    public boolean addItemPurchaseToQueueTable(final String sku, final String variantCode, final String id, final JSONObject additionalProperties, final String trackingId) {
        mDatabase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("sku", sku);
            values.put("variant_code", variantCode);
            // The JSON is stored as text, and a null object is kept as SQL NULL so that
            // getAdditionalPropertiesFromQueueTable can return null for it.
            values.put("additional_properties", (additionalProperties != null) ? additionalProperties.toString() : null);
            values.put("tracking_id", trackingId);

            mDatabase.insert("purchase_queue", null, values);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not insert purchased item into queue. Real purchase will possibly be ambiguous as variant code won't be retrieved", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Returns the variant code of the first queue row with this id, or null when no row matches or
     * the query fails, since the failure is logged instead of thrown.
     */
    public String getItemVariantCodeFromQueueTable(final String id) {
        String variantCode = null;
        Cursor cursor = null;

        try {
            String whereClause = "id = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            cursor = mDatabase.query("purchase_queue", null, whereClause, whereArgs, null, null, null);

            // If several rows share the id, only the first row the query returns is used.
            if (cursor.moveToFirst()) {
                variantCode = cursor.getString(cursor.getColumnIndex("variant_code"));
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's variant code from local db", e);
        } finally {
            cursor.close();
        }
        return variantCode;
    }

    /**
     * Same lookup as the variant code, reading tracking_id instead; no match, a NULL value and a
     * failure all return null.
     */
    public String getEventTrackingIdentifierFromQueueTable(final String id) {
        String trackingIdentifier = null;
        Cursor cursor = null;

        try {
            String whereClause = "id = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            cursor = mDatabase.query("purchase_queue", null, whereClause, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {
                trackingIdentifier = cursor.getString(cursor.getColumnIndex("tracking_id"));

                // The early return still runs the finally block, so the cursor is closed on this
                // path too.
                if (trackingIdentifier != null) {
                    return trackingIdentifier;
                }
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's tracking Id from local db", e);
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Rebuilds the JSON object from the stored text; a NULL column gives null, and text that will
     * not parse raises a JSONException, which is logged and also gives null.
     */
    public JSONObject getAdditionalPropertiesFromQueueTable(final String id) {
        JSONObject additionalProperties = null;
        Cursor cursor = null;

        try {
            String whereClause = "id = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            cursor = mDatabase.query("purchase_queue", null, whereClause, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {
                String additionalPropertiesJSONString = cursor.getString(cursor.getColumnIndex("additional_properties"));

                if (additionalPropertiesJSONString != null) {
                    additionalProperties = new JSONObject(additionalPropertiesJSONString);
                }
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's additional properties from local db", e);
        } finally {
            cursor.close();
        }
        return additionalProperties;
    }

    /**
     * Returns false when no row had this id, so callers can tell a removed entry from an absent
     * one.
     */
    public boolean deleteItemPurchaseFromQueueTable(final String id) {
        mDatabase.beginTransaction();

        try {
            String whereClause = "id = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            int numRowsDeleted = mDatabase.delete("purchase_queue", whereClause, whereArgs);

            // The transaction is marked successful before the row count is checked, so the false
            // return for zero rows still commits, with nothing to undo.
            mDatabase.setTransactionSuccessful();

            if (numRowsDeleted <= 0) {
                return false;
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not delete item purchase info from local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Returns null when no transaction matches the guid; otherwise it builds the record from the
     * first matching row and attaches its purchase and adjustments. Exceptions are not caught
     * here, but the finally block still closes every cursor that was opened.
     */
    public TransactionRecord getTransactionRecord(String transactionIdentifier) {
        TransactionRecord record = null;
        String whereClause = "guid = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = transactionIdentifier;

        Cursor transactionCursor = mDatabase.query("transaction_records", null, whereClause, whereArgs, null, null, null);
        Cursor purchaseCursor = null;
        Cursor adjustmentCursor = null;

        String purchaseWhereClause = "transaction_guid = ?";
        String adjustmentWhereClause = "transaction_guid = ?";

        try {
            // On a fresh cursor, moveToNext lands on the first row, so only one record is built
            // even if guids repeat.
            if (transactionCursor.moveToNext()) {
                // Read the first matching transaction record
                record = ModelConversionHelper.getTransactionRecord(transactionCursor);

                // See if this transaction has a purchase
                purchaseCursor = mDatabase.query("purchases",
                                                 null,
                                                 purchaseWhereClause,
                                                 new String[]{ record.getTransactionIdentifier() },
                                                 null,
                                                 null,
                                                 null);

                // At most one purchase is attached; extra purchase rows for the same guid are
                // ignored.
                if (purchaseCursor.moveToFirst()) {
                    Purchase p = ModelConversionHelper.getPurchase(purchaseCursor);
                    record.setPurchase(p);
                }

                adjustmentCursor = mDatabase.query("adjustment_records",
                                                   null,
                                                   adjustmentWhereClause,
                                                   new String[]{ record.getTransactionIdentifier() },
                                                   null,
                                                   null,
                                                   null);

                // Adjustments are added in the order the query returns them, and none may exist.
                while (adjustmentCursor.moveToNext()) {
                    AccountAdjustmentRecord adj = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);
                    record.addAdjustment(adj);
                }
            }

        } finally {
            // The purchase and adjustment cursors stay null when no transaction matched, hence the
            // checks before closing.
            if (purchaseCursor != null) {
                purchaseCursor.close();
            }

            if (adjustmentCursor != null) {
                adjustmentCursor.close();
            }

            transactionCursor.close();
        }

        return record;
    }

    /**
     * Removes the transaction row and the purchase and adjustment rows linked to it, all in one
     * database transaction; the result reports only whether the main row existed.
     */
    public boolean deleteTransactionRecord(String transactionIdentifier) {
        mDatabase.beginTransaction();

        try {
            // Delete main record
            String whereClause = "guid = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = transactionIdentifier;

            int numRowsDeleted = mDatabase.delete("transaction_records", whereClause, whereArgs);

            // Delete purchase from table
            whereClause = "transaction_guid = ?";
            // The same whereArgs array serves all three deletes, since guid and transaction_guid
            // hold the same identifier.
            mDatabase.delete("purchases", whereClause, whereArgs);

            // Delete adjustments from table
            whereClause = "transaction_guid = ?";
            mDatabase.delete("adjustment_records", whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();

            // This check comes after setTransactionSuccessful, so linked rows with no main record
            // are still deleted and committed while the method returns false.
            if (numRowsDeleted <= 0) {
                return false;
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not delete transaction record from local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Shared by the public list getters: a null selection returns all rows, and each record is
     * completed with one purchase query and one adjustment query, so n records cost 2n + 1
     * queries.
     */
    private List<TransactionRecord> getTransactionRecords(String selection, String[] selectionArgs) {
        // date is a TEXT column, so the descending order compares the stored strings.
        String sortOrder = "date DESC";
        List<TransactionRecord> recordList = null;

        Cursor transactionCursor = mDatabase.query("transaction_records", null, selection, selectionArgs, null, null, sortOrder);
        Cursor purchaseCursor = null;
        Cursor adjustmentCursor = null;

        String purchaseWhereClause = "transaction_guid = ?";
        String adjustmentWhereClause = "transaction_guid = ?";

        try {
            // A query with no matching rows yields an empty list, not null; an exception
            // propagates to the caller after the finally block closes the cursors.
            recordList = new ArrayList<TransactionRecord>();

            while (transactionCursor.moveToNext()) {
                // Add transaction record to list
                TransactionRecord record = ModelConversionHelper.getTransactionRecord(transactionCursor);
                recordList.add(record);

                // See if this transaction has a purchase
                if (purchaseCursor != null) {
                    purchaseCursor.close();
                }
                // The previous iteration's cursor is closed just above before this reassignment,
                // so at most one purchase cursor and one adjustment cursor are open at a time.
                purchaseCursor = mDatabase.query("purchases",
                                                 null,
                                                 purchaseWhereClause,
                                                 new String[]{ record.getTransactionIdentifier() },
                                                 null,
                                                 null,
                                                 null);

                // Only the first purchase row is attached, matching getTransactionRecord.
                if (purchaseCursor.moveToFirst()) {
                    Purchase p = ModelConversionHelper.getPurchase(purchaseCursor);
                    record.setPurchase(p);
                }

                if (adjustmentCursor != null) {
                    adjustmentCursor.close();
                }
                adjustmentCursor = mDatabase.query("adjustment_records",
                                                   null,
                                                   adjustmentWhereClause,
                                                   new String[]{ record.getTransactionIdentifier() },
                                                   null,
                                                   null,
                                                   null);

                // Every adjustment row linked to this guid is added to the current record.
                while (adjustmentCursor.moveToNext()) {
                    AccountAdjustmentRecord adj = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);
                    record.addAdjustment(adj);
                }
            }

        } finally {
            // The loop leaves the cursors of the last record open, so they are closed here along
            // with the transaction cursor.
            if (purchaseCursor != null) {
                purchaseCursor.close();
            }

            if (adjustmentCursor != null) {
                adjustmentCursor.close();
            }

            transactionCursor.close();
        }

        return recordList;
    }

    /**
     * Callers run this inside their own database transaction; the purchase converts to its own
     * row, with no transaction id passed here.
     */
    private void insertPurchase(Purchase p) {
        ContentValues values = ModelConversionHelper.getContentValues(p);
        mDatabase.insert("purchases", null, values);
    }

    /**
     * The transaction identifier is passed separately so the row can carry the parent's guid.
     */
    private void insertAdjustmentRecord(AccountAdjustmentRecord record, String transactionIdentifier) {
        ContentValues values = ModelConversionHelper.getContentValues(record, transactionIdentifier);
        mDatabase.insert("adjustment_records", null, values);
    }

    /**
     * Base columns only; economy_digest, receiver_snid, transfer, receiver_zid_string,
     * integer_checkpoint, track and is_real are added by the alter steps, both on creation and on
     * upgrade.
     */
    private static String getCreateTransactionRecordsTableStatement() {
        StringBuilder statement = new StringBuilder();

        statement.append("CREATE TABLE ").append("transaction_records").append("(");
        statement.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        statement.append("guid").append(" TEXT, ");
        statement.append("date").append(" TEXT, ");
        statement.append("status").append(" TEXT, ");
        statement.append("reason").append(" TEXT, ");
        statement.append("checkpoint").append(" TEXT");

        statement.append(")");

        return statement.toString();
    }

    /**
     * variant_code, x_data and tracking_identifier are added later by the alter steps.
     */
    private static String getCreatePurchasesTableStatement() {
        StringBuilder statement = new StringBuilder();

        statement.append("CREATE TABLE ").append("purchases").append("(");

        statement.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        statement.append("transaction_guid").append(" TEXT, ");
        statement.append("item_identifier").append(" TEXT, ");
        statement.append("item_name").append(" TEXT, ");
        statement.append("item_descripiton").append(" TEXT, ");
        statement.append("quantity").append(" INTEGER, ");
        statement.append("timestamp").append(" TEXT, ");
        statement.append("item_user_meta_data").append(" TEXT, ");

        statement.append("is_restore").append(" INTEGER, ");
        statement.append("item_sku").append(" TEXT, ");
        statement.append("item_real_price").append(" TEXT, ");
        statement.append("item_localized_real_price").append(" TEXT, ");
        statement.append("receipt_data").append(" TEXT, ");
        statement.append("receipt_signature").append(" TEXT, ");

        statement.append("developer_payload").append(" TEXT, ");
        statement.append("notification_id").append(" TEXT, ");
        statement.append("purchase_state").append(" TEXT, ");
        statement.append("receipt_user").append(" TEXT, ");
        statement.append("virtual_price").append(" TEXT");
        statement.append(")");

        return statement.toString();
    }

    /**
     * Each row links to its transaction through transaction_guid; several rows may share one guid.
     */
    private static String getCreateAdjustmentRecordsTableStatement() {
        StringBuilder statement = new StringBuilder();

        statement.append("CREATE TABLE ").append("adjustment_records").append("(");
        statement.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        statement.append("transaction_guid").append(" TEXT, ");
        statement.append("type").append(" TEXT, ");
        statement.append("identifier").append(" TEXT, ");
        statement.append("amount").append(" NUMERIC");

        statement.append(")");

        return statement.toString();
    }

    /**
     * Starts with id, sku and variant_code; additional_properties and tracking_id are added by the
     * alter steps.
     */
    private static String getCreatePurchaseQueueTableStatement() {
        StringBuilder statement = new StringBuilder();

        statement.append("CREATE TABLE ").append("purchase_queue").append("(");
        statement.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        statement.append("id").append(" TEXT, ");
        statement.append("sku").append(" TEXT, ");

        // This column is declared without a type, so SQLite gives it no type affinity.
        statement.append("variant_code");

        statement.append(")");

        return statement.toString();
    }

    /**
     * Returns the statement instead of running it; the callers pass it to execSQL.
     */
    private static String getAlterPurchasesTableStatement16() {
        StringBuilder alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("purchases");
        alterTableStatement.append(" ADD COLUMN ").append("variant_code").append(" TEXT");

        return alterTableStatement.toString();
    }

    /**
     * Adds economy_digest to transaction_records, the column written by
     * updateTransactionEconomyDigest.
     */
    private static void execAlterTransactionRecordsTableStatement17(SQLiteDatabase db) {
        StringBuilder alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("transaction_records");
        alterTableStatement.append(" ADD COLUMN ").append("economy_digest").append(" VARCHAR(64)");

        db.execSQL(alterTableStatement.toString());
    }

    /**
     * Both columns added here go to transaction_records, not to purchases.
     */
    private static void execAlterPurchasesTableStatement17(SQLiteDatabase db) {
        StringBuilder alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("transaction_records");
        alterTableStatement.append(" ADD COLUMN ").append("receiver_snid").append(" INTEGER");

        db.execSQL(alterTableStatement.toString());

        alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("transaction_records");
        alterTableStatement.append(" ADD COLUMN ").append("transfer").append(" INTEGER");

        db.execSQL(alterTableStatement.toString());
    }

    /**
     * Adds receiver_zid_string to transaction_records.
     */
    private static void execAlterPurchasesTableStatement23(SQLiteDatabase db) {
        StringBuilder alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("transaction_records");
        alterTableStatement.append(" ADD COLUMN ").append("receiver_zid_string").append(" TEXT");

        db.execSQL(alterTableStatement.toString());
    }

    /**
     * Adds integer_checkpoint, read by getHighestIncurredCheckpoint, and track, written by
     * updateIncurredTransactionsTrack.
     */
    private static void execAlterTransactionRecordsTableStatement24(SQLiteDatabase db) {
        StringBuilder alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("transaction_records");
        alterTableStatement.append(" ADD COLUMN ").append("integer_checkpoint").append(" INTEGER");

        db.execSQL(alterTableStatement.toString());

        alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("transaction_records");
        alterTableStatement.append(" ADD COLUMN ").append("track").append(" INTEGER");

        db.execSQL(alterTableStatement.toString());
    }

    private static void execAlterTransactionRecordsTableStatement30(SQLiteDatabase db) {
        StringBuilder alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("transaction_records");
        // SQLite gives existing rows the DEFAULT, so records present before this step read as
        // is_real = 0, which getAllVirtualTransactionRecords selects.
        alterTableStatement.append(" ADD COLUMN ").append("is_real").append(" INTEGER DEFAULT 0");

        db.execSQL(alterTableStatement.toString());
    }

    /**
     * Adds additional_properties to purchase_queue and x_data to purchases.
     */
    private static void execAlterTransactionRecordsTableStatement31(SQLiteDatabase db) {
        StringBuilder alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("purchase_queue");
        alterTableStatement.append(" ADD COLUMN ").append("additional_properties").append(" TEXT");

        db.execSQL(alterTableStatement.toString());

        alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("purchases");
        alterTableStatement.append(" ADD COLUMN ").append("x_data").append(" TEXT");

        db.execSQL(alterTableStatement.toString());
    }

    /**
     * Adds tracking_id to purchase_queue, read by getEventTrackingIdentifierFromQueueTable, and
     * tracking_identifier to purchases.
     */
    private static void execAlterPurchaseQueueTableStatement31(SQLiteDatabase db) {
        StringBuilder alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("purchase_queue");
        alterTableStatement.append(" ADD COLUMN ").append("tracking_id").append(" TEXT");

        db.execSQL(alterTableStatement.toString());

        alterTableStatement = new StringBuilder();

        alterTableStatement.append("ALTER TABLE ").append("purchases");
        alterTableStatement.append(" ADD COLUMN ").append("tracking_identifier").append(" TEXT");

        db.execSQL(alterTableStatement.toString());
    }

    public static boolean needsReceiptUpdate() {
        return mNeedsReceiptUpdate;
    }

    private static void setNeedsReceiptUpdate(boolean needsReceiptUpdate) {
        TransactionHistoryDataHome.mNeedsReceiptUpdate = needsReceiptUpdate;
    }

    /**
     * Opens history.db; SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
     * stored version is below 20, each inside its own transaction, so a failing statement leaves
     * the stored version unchanged.
     */
    private static class TransactionHistoryDbHelper extends SQLiteOpenHelper {

        public TransactionHistoryDbHelper(Context context) {
            super(context, "history.db", null, 20);
        }

        /**
         * Creates all four tables and then applies every alter step, so a fresh database ends with
         * the same columns as one upgraded through every step; the tables must exist before the
         * alters run.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db, "transaction_records", getCreateTransactionRecordsTableStatement());
            createTable(db, "purchases", getCreatePurchasesTableStatement());
            createTable(db, "adjustment_records", getCreateAdjustmentRecordsTableStatement());
            createTable(db, "purchase_queue", getCreatePurchaseQueueTableStatement());

            // Alter any tables in case of upgrades not being called
            alterTablesOnCreation(db);
        }

        /**
         * The version checks are cumulative, not exclusive: every block whose limit is above
         * oldVersion runs, in order. Example: from version 15, the blocks for 16, 19 and 20 add
         * integer_checkpoint, track, is_real, additional_properties, x_data, tracking_id and
         * tracking_identifier.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Below version 4, three tables are dropped and rebuilt from the base statements,
            // losing their rows; the later blocks still run afterward and add the newer columns.
            if (oldVersion < 4) {
                dropTable(db, "transaction_records");
                dropTable(db, "purchases");
                dropTable(db, "adjustment_records");

                createTable(db, "transaction_records", getCreateTransactionRecordsTableStatement());
                createTable(db, "purchases", getCreatePurchasesTableStatement());
                createTable(db, "adjustment_records", getCreateAdjustmentRecordsTableStatement());
            }
            // purchase_queue is created here rather than in the block above, so databases from
            // below version 4 get it through this block as well.
            if (oldVersion < 6) {
                createTable(db, "purchase_queue", getCreatePurchaseQueueTableStatement());
                db.execSQL(getAlterPurchasesTableStatement16());
            }
            if (oldVersion < 8) {
                execAlterPurchasesTableStatement17(db);
                execAlterTransactionRecordsTableStatement17(db);
            }
            // Alters nothing; it only raises the static flag that needsReceiptUpdate() reports.
            if (oldVersion < 12) {
                setNeedsReceiptUpdate(true);
            }
            if (oldVersion < 15) {
                execAlterPurchasesTableStatement23(db);
            }
            if (oldVersion < 16) {
                execAlterTransactionRecordsTableStatement24(db);
            }
            if (oldVersion < 19) {
                execAlterTransactionRecordsTableStatement30(db);
            }
            if (oldVersion < 20) {
                execAlterTransactionRecordsTableStatement31(db);
                execAlterPurchaseQueueTableStatement31(db);
            }
        }

        /**
         * Runs every alter step in the same order as the upgrade path, so that a fresh database
         * matches an upgraded one; calling it on a database whose tables already have these
         * columns would fail on the first duplicate column.
         */
        public void alterTablesOnCreation(SQLiteDatabase db) {
            db.execSQL(getAlterPurchasesTableStatement16());

            // Execute all a la carte alter table statements
            execAlterPurchasesTableStatement17(db);
            execAlterTransactionRecordsTableStatement17(db);
            execAlterPurchasesTableStatement23(db);
            execAlterTransactionRecordsTableStatement24(db);
            execAlterTransactionRecordsTableStatement30(db);
            execAlterTransactionRecordsTableStatement31(db);
            execAlterPurchaseQueueTableStatement31(db);
        }
    }
}
