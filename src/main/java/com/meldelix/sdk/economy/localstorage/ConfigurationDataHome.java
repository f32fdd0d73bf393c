/*
 * Keeps a local SQLite copy of the currency list in the config_currencies table of config.db,
 * storing each currency with its position in the list as ordinal. setCurrencies writes the list
 * inside one transaction, and getCurrencies reads it back sorted by ordinal, so list position is
 * what ties the two together. The inherited openDatabase must run before either method, since both
 * use the shared mDatabase.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

class ConfigurationDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = ConfigurationDataHome.class.getSimpleName();

    public ConfigurationDataHome(Context context) {
        mDatabaseHelper = new ConfigurationDbHelper(context);
    }

    /**
     * Returns true only when the transaction commits. When the sizes are equal, rows are updated
     * in place by position; any change in size rewrites the table. Example: stored [A,B,C] and
     * incoming [A,B',C] updates only the row with ordinal 1, while incoming [A,B] deletes all
     * three rows and inserts two with ordinals 0 and 1. Any exception skips
     * setTransactionSuccessful, so endTransaction rolls back every change.
     */
    public boolean setCurrencies(List<Currency> currencies) {
        mDatabase.beginTransaction();
        try {
            // Read inside the same transaction, so it sees the rows as they stand before this
            // write.
            List<Currency> previous = this.getCurrencies();
            if (previous.size() != currencies.size()) {
                mDatabase.delete("config_currencies", null, null);
                for (int ordinal = 0; ordinal < currencies.size(); ordinal++) {
                    insertCurrency(currencies.get(ordinal), ordinal);
                }
            } else {
                for (int ordinal = 0; ordinal < currencies.size(); ordinal++) {
                    Currency original = previous.get(ordinal);
                    Currency incoming = currencies.get(ordinal);
                    if (!original.isExactMatch(incoming)) {
                        updateCurrency(incoming, ordinal);
                    }
                }
            }
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write currencies to local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    public List<Currency> getCurrencies() {
        List<Currency> currencies = new ArrayList<Currency>(10);
        // Sorting by ordinal makes list index i match ordinal i, which setCurrencies relies on
        // when it compares by position.
        String orderByClause = "ordinal ASC";
        Cursor cursor =
                mDatabase.query("config_currencies", null, null, null, null, null, orderByClause);
        try {
            while (cursor.moveToNext()) {
                currencies.add( ModelConversionHelper.getCurrency(cursor) );
            }
            return currencies;
        } finally {
            cursor.close();
        }
    }

    private void insertCurrency(Currency currency, int ordinal) {
        ContentValues values = ModelConversionHelper.getContentValues(currency,ordinal);
        mDatabase.insert("config_currencies", null, values);
    }

    private void updateCurrency(Currency currency, int ordinal) {
        ContentValues values = ModelConversionHelper.getContentValues(currency, ordinal);
        String whereClause = "ordinal = ?";
        // The ordinal is passed as a string bind argument; if no row has that ordinal, the update
        // changes nothing and raises no error.
        mDatabase.update("config_currencies", values, whereClause,
                new String[] { ordinal + "" });
    }

    private static String getCreateCurrenciesTableStatement() {
        String tableCreateStatement =
                "CREATE TABLE " + "config_currencies" + "(" + "pk" +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + "ordinal" + " INTEGER, " +
                "identifier" + " TEXT, " + "singular_name" +
                " TEXT, " + "plural_name" + " TEXT" + ")";
        return tableCreateStatement;
    }

    /**
     * Nested sub-class to facilitate DB creation and upgrades
     */
    private static class ConfigurationDbHelper extends SQLiteOpenHelper {

        public ConfigurationDbHelper(Context context) {
            // Version 20: SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
            // stored version is lower.
            super(context, "config.db", null, 20);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db, "config_currencies", getCreateCurrenciesTableStatement());
            alterTablesOnCreation(db);
        }

        public void alterTablesOnCreation(SQLiteDatabase db){
            // try to alter the created tables here
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only databases older than version 4 lose their currency rows; from version 4 upward
            // the table is kept as is.
            if (oldVersion < 4) {
                dropTable(db, "config_currencies");
                createTable(db, "config_currencies", getCreateCurrenciesTableStatement());
            }
        }
    }

}
