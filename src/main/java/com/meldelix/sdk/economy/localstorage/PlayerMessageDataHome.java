/*
 * Stores the player's messages in a local SQLite table and reads them back. setPlayerMessages
 * reconciles the table with a new list in one transaction, and getPlayerMessages rebuilds the
 * messages in insertion order. The two update methods change a single column of the rows found by
 * code. The constructor creates the helper, and every method works on the inherited mDatabase, so
 * it must be open before any of them is called.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Keeps the player messages in player_messages.db: each message's JSON text
 * (PlayerMessage.toJsonString) with its code, acknowledged flag and economy digest in columns of
 * their own, so those two can change without rewriting the message.
 */
class PlayerMessageDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = PlayerMessageDataHome.class.getSimpleName();

    public PlayerMessageDataHome(Context context) {
        mDatabaseHelper = new PlayerMessageDbHelper(context);
    }

    /**
     * Makes the stored messages those of the list, in one transaction: new codes are inserted and
     * codes absent from the list deleted. A message already stored keeps its row, so its
     * acknowledged flag and economy digest change only through acknowledgePlayerMessage and
     * updatePlayerMessageEconomyDigest. Any exception rolls back and returns false.
     */
    public boolean setPlayerMessages(List<PlayerMessage> playerMessages) {
        mDatabase.beginTransaction();
        try {
            List<String> storedCodes = new ArrayList<String>();
            // Reads every stored code up front, so the loops below can tell new messages from kept
            // ones without a query per message.
            Cursor cursor = mDatabase.query("player_messages", new String[] { "code" }, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    storedCodes.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
            List<String> codes = new ArrayList<String>();
            for (PlayerMessage playerMessage : playerMessages) {
                codes.add(playerMessage.getCode());
                if (!storedCodes.contains(playerMessage.getCode())) {
                    ContentValues values = new ContentValues();
                    values.put("code", playerMessage.getCode());
                    values.put("message_json", playerMessage.toJsonString());
                    values.put("acknowledged", playerMessage.isAcknowledged());
                    values.put("economy_digest", playerMessage.getEconomyDigest());
                    mDatabase.insert("player_messages", null, values);
                    // Recording the code as stored means a code listed twice in the input is
                    // inserted only once, and the delete loop below treats it as kept.
                    storedCodes.add(playerMessage.getCode());
                }
            }
            // Runs only after all inserts. A stored code missing from the new list is deleted, and
            // since the delete matches on code, every row with that code goes. An empty list
            // removes every row.
            for (String code : storedCodes) {
                if (!codes.contains(code)) {
                    mDatabase.delete("player_messages", "code = ?", new String[] { code });
                }
            }
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write player messages to local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * The acknowledged flag and economy digest come from their columns. A row whose JSON cannot
     * be read is logged and skipped.
     */
    public List<PlayerMessage> getPlayerMessages() {
        List<PlayerMessage> playerMessages = new ArrayList<PlayerMessage>();
        // pk is AUTOINCREMENT, so ordering by it returns the messages in the order they were first
        // inserted.
        Cursor cursor = mDatabase.query("player_messages", null, null, null, null, null, "pk ASC");
        try {
            while (cursor.moveToNext()) {
                try {
                    PlayerMessage stored = PlayerMessage.fromJsonString(cursor.getString(cursor.getColumnIndexOrThrow("message_json")));
                    // The message is rebuilt because its JSON holds the flag and digest as they
                    // were at insert time; the column values replace them. Exceptions other than
                    // JSONException are not caught per row and leave the method after the cursor
                    // is closed.
                    playerMessages.add(new PlayerMessage(stored.getCode(), stored.getType(), stored.getDate(),
                            stored.getTitle(), stored.getMessage(), stored.getSenderSnid(), stored.getSenderZid(),
                            stored.getCurrencyAdjustments(), stored.getGoodAdjustments(),
                            cursor.getInt(cursor.getColumnIndexOrThrow("acknowledged")) != 0,
                            cursor.getString(cursor.getColumnIndexOrThrow("economy_digest"))));
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Could not read a stored player message", e);
                }
            }
            return playerMessages;
        } finally {
            cursor.close();
        }
    }

    /**
     * False when no stored message has this code or the write fails.
     */
    public boolean acknowledgePlayerMessage(String code) {
        ContentValues values = new ContentValues();
        // SQLite keeps the boolean as 1, and getPlayerMessages reads any non-zero value as
        // acknowledged.
        values.put("acknowledged", true);
        return updatePlayerMessage(code, values);
    }

    /**
     * An unknown code updates no row and the caller is not told; only an exception is logged.
     */
    public void updatePlayerMessageEconomyDigest(String code, String economyDigest) {
        ContentValues values = new ContentValues();
        values.put("economy_digest", economyDigest);
        updatePlayerMessage(code, values);
    }

    private boolean updatePlayerMessage(String code, ContentValues values) {
        try {
            // update returns the number of rows changed, so zero means no row has this code.
            return mDatabase.update("player_messages", values, "code = ?", new String[] { code }) > 0;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update player message " + code + " in local database", e);
            return false;
        }
    }

    private static String getCreatePlayerMessagesTableStatement() {
        // code has no UNIQUE constraint, so one row per code depends entirely on setPlayerMessages
        // skipping codes it already stored.
        return "CREATE TABLE " + "player_messages" + "(" + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "code" + " TEXT, " + "message_json" + " TEXT, " + "acknowledged" + " INTEGER, " +
                "economy_digest" + " TEXT" + ")";
    }

    /**
     * Nested sub-class to facilitate DB creation and upgrades
     */
    private static class PlayerMessageDbHelper extends SQLiteOpenHelper {

        public PlayerMessageDbHelper(Context context) {
            // SQLiteOpenHelper compares this version with the one stored in the file, and raising
            // it makes onUpgrade run on existing databases.
            super(context, "player_messages.db", null, 20);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db, "player_messages", getCreatePlayerMessagesTableStatement());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade takes the same creation path as a fresh install, through the inherited
            // createTable.
            createTable(db, "player_messages", getCreatePlayerMessagesTableStatement());
        }
    }

}
