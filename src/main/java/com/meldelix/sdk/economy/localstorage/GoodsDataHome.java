/*
 * Keeps a local SQLite copy of goods in the goods table of goods.db, where each row is found by
 * its code column. setGoods merges an incoming list into the stored rows inside one transaction:
 * it uses getGoods to learn what exists and the private insert, update and remove helpers to apply
 * the changes. clearGoods empties the table. The inherited openDatabase must be called before any
 * of these.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GoodsDataHome extends DataHome implements LocalStorageConstants {

    private static final String LOG_TAG = GoodsDataHome.class.getSimpleName();

    public GoodsDataHome(Context context) {
        mDatabaseHelper = new GoodsDbHelper(context);
    }

    /**
     * Returns a boxed Boolean: true once the delete commits, false after a logged rollback.
     */
    public Boolean clearGoods() {
        mDatabase.beginTransaction();
        try {
            mDatabase.delete("goods", null, null);
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not clear the local goods database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Merges by code. Example: stored A, B, C and incoming A (changed), B (marked deleted), D
     * gives A updated, B removed and D inserted; C is removed only when replaceAll is true. Any
     * exception rolls back every step and returns false.
     */
    public boolean setGoods(List<Good> goods, boolean replaceAll) {
        mDatabase.beginTransaction();
        try {
            // Whatever is left in this map after the loop is a stored good the incoming list never
            // named, and those are what replaceAll removes.
            Map<String, Good> existing = new HashMap<String, Good>();
            for (Good good : getGoods()) {
                existing.put( good.getCode(), good );
            }
            for (Good good : goods) {
                if (good.isDeleted()) {
                    EconomyLog.w(LOG_TAG, "GOODS REMOVE DELETED " + good.getCode() );
                    removeGood(good);
                    existing.remove( good.getCode() );
                } else {
                    // If a code appears twice in goods, the first pass takes it out of the map, so
                    // the second finds nothing and is inserted as another row.
                    if (existing.get( good.getCode() ) == null) {
                        insertGood(good);
                    } else {
                        if (!good.isExactMatch( existing.get( good.getCode() ) )) {
                            updateGood(good);
                        }
                        existing.remove( good.getCode() );
                    }
                }
            }
            if (replaceAll) {
                for (Good good : existing.values()) {
                    removeGood(good);
                }
            }
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write goods to local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    public List<Good> getGoods() {
        List<Good> goods = new ArrayList<Good>();
        Cursor cursor = mDatabase.query("goods", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                goods.add(ModelConversionHelper.getGood(cursor));
            }
            return goods;
        } finally {
            cursor.close();
        }
    }

    private void insertGood(Good good) {
        ContentValues values = ModelConversionHelper.getContentValues(good);
        mDatabase.insert("goods", null, values);
    }

    private void updateGood(Good good) {
        ContentValues values = ModelConversionHelper.getContentValues(good);
        // code has no unique constraint in the table, so this update and the delete below act on
        // every row with that code.
        mDatabase.update("goods", values, "code" + " = ?", new String[] { good.getCode() });
    }

    private void removeGood(Good good) {
        mDatabase.delete("goods", "code" + " = ?", new String[]{good.getCode()});
    }

    private static String getCreateGoodsTableStatement() {
        String tableCreateStatement =
                "CREATE TABLE " + "goods" + "(" + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "code" + " TEXT, " + "name" + " TEXT, " + "type" + " TEXT, " +
                "durable" + " INTEGER, " + "x_data" + " TEXT" + ")";
        return tableCreateStatement;
    }

    /**
     * Nested sub-class to facilitate DB creation and upgrades
     */
    private static class GoodsDbHelper extends SQLiteOpenHelper {

        public GoodsDbHelper(Context context) {
            super(context, "goods.db", null, 20);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db, "goods", getCreateGoodsTableStatement());
            alterTablesOnCreation(db);
        }

        public void alterTablesOnCreation(SQLiteDatabase db){
            // try to alter the created tables here
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases older than version 4 lose all stored goods; from version 4 upward the
            // table is kept.
            if (oldVersion < 4) {
                dropTable(db, "goods");
                createTable(db, "goods", getCreateGoodsTableStatement());
            }
        }
    }

}
