/*
 * Base for the local stores. A subclass sets mDatabaseHelper in its constructor, openDatabase then
 * fills mDatabase, and every query goes through that handle until closeDatabase clears it. The
 * static helpers check sqlite_master first, so creating a table that exists or dropping one that
 * is missing does nothing.
 */
package com.meldelix.sdk.economy.localstorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Abstract base class for database helper classes
 */
public abstract class DataHome {

    protected SQLiteOpenHelper mDatabaseHelper = null;
    protected SQLiteDatabase mDatabase = null;

    /**
     * Open the underlying database
     */
    public void openDatabase() {
        // Subclass methods use mDatabase directly, so they need this call first.
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Reflects only whether openDatabase has run and closeDatabase has not, not the state of the
     * underlying connection.
     */
    public boolean isOpen() {
        return (mDatabase != null);
    }

    /**
     * Close the underlying database
     */
    public void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
    }

    public static void dropTable(SQLiteDatabase db, String tableName) {
        String[] from = new String[1];
        from[0] = "name";
        Cursor results = db.query("sqlite_master", from, "type='table' AND name='" + tableName + "'", null, null, null, null);
        if (results.getCount() > 0) {
            db.execSQL("DROP TABLE " + tableName);
        }
        results.close();
    }

    public static void createTable(SQLiteDatabase db, String tableName, String createTableSql) {
        String[] from = new String[1];
        from[0] = "name";
        Cursor results = db.query("sqlite_master", from, "type='table' AND name='" + tableName + "'", null, null, null, null);
        if (results.getCount() == 0) {
            db.execSQL(createTableSql);
        }
        results.close();
    }

}
