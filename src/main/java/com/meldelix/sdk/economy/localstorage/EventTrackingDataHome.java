/*
 * Holds a queue of tracking events in the event_queue table of event.db, one row per event with
 * its identifier, type and classification. Callers add events, read them back as a capped batch or
 * as the whole queue, rewrite them by identifier and delete them. Each write runs in its own
 * transaction on the shared mDatabase opened through openDatabase. ModelConversionHelper turns
 * rows to and from TrackingEvent, and rows it cannot parse as JSON are logged and left out of
 * every read.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.util.EconomyConstants.DefaultRuntimeValues;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class EventTrackingDataHome extends DataHome implements LocalStorageConstants {


    private static final String LOG_TAG = EventTrackingDataHome.class.getSimpleName();

    public EventTrackingDataHome(Context context) {
        mDatabaseHelper = new EventTrackingDbHelper(context);
    }

    /**
     * Empties the queue in one transaction; a failure is logged and rolled back, leaving all rows
     * in place.
     */
    public void wipe() {
        mDatabase.beginTransaction();
        try {
            mDatabase.delete("event_queue", null, null);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", e);
            return;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * SQLiteDatabase.insert returns -1 when the row is not written, so only a positive row id
     * counts as success.
     */
    public boolean addEventToQueue(TrackingEvent event) {
        boolean added = false;
        mDatabase.beginTransaction();
        try {


            ContentValues values = ModelConversionHelper.getContentValues(event);


            long rowId = mDatabase.insert("event_queue", null, values);

            mDatabase.setTransactionSuccessful();

            if (rowId > 0){
                added = true;
            }

        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not insert event into queue");
        } finally {
            mDatabase.endTransaction();
        }
        return added;
    }


    /**
     * Matches rows on event_identifier alone, so every row sharing that identifier is overwritten.
     * Returns false when no row matched or the write threw.
     */
    public boolean updateEventInQueue(TrackingEvent event){
        boolean updated = true;
        mDatabase.beginTransaction();

        try{

            ContentValues values = ModelConversionHelper.getContentValues(event);

            long rowsUpdated = mDatabase.update("event_queue",
                    values,
                    "event_identifier" + " = ?",
                    new String[]{event.getIdentifier()});

            mDatabase.setTransactionSuccessful();

            if (rowsUpdated > 0){
                updated = true;
            }
            else{
                updated = false;
            }
        }
        catch (Exception e){
            EconomyLog.e(LOG_TAG,"Could not insert event into queue");
            updated = false;
        }
        finally {
            mDatabase.endTransaction();
        }

        return updated;

    }

    public boolean deleteEventInQueue(TrackingEvent event){
        return deleteEventInQueue(event.getIdentifier(), event.getEventNameString(), event.getClassificationString());
    }

    /**
     * Runs one transaction per event. An empty list returns false through hasAddedOne. Once a
     * deletion fails, the && stops calling deleteEventInQueue for the remaining events, so they
     * stay in the queue, and the result is false.
     */
    public boolean deleteEventsInQueue(List<TrackingEvent> events){
        boolean success = true;
        boolean hasAddedOne = false;
        for (TrackingEvent event: events){
            success = ((success) && (deleteEventInQueue(event)));
            hasAddedOne = true;
        }

        return ((success) && hasAddedOne);
    }

    /**
     * Deletes only rows that match all three fields. True means at least one row was deleted;
     * false means none matched or an exception rolled the delete back.
     */
    public boolean deleteEventInQueue(String eventId, String eventName, String classification) {

        boolean deleted = true;

        mDatabase.beginTransaction();

        try{
            String whereClause = "event_classification" +
                    " = ?" + " AND " + "event_type" + " = ?" + " AND " + "event_identifier" + " = ?";
            // The arguments follow the order of the placeholders: classification, then type, then
            // identifier.
            String[] whereArgs = {classification, eventName, eventId};
            int rowsDeleted = mDatabase.delete("event_queue", whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();

            if (rowsDeleted > 0) {
                deleted = true;
            }
            else {
                deleted = false;
            }

        }
        catch (Exception e){
            EconomyLog.e(LOG_TAG,"Could not delete event from local db",e);
            deleted = false;
        }

        finally {

            mDatabase.endTransaction();
        }

        return deleted;
    }



    /**
     * Returns at most EVENT_MAX_BATCH_SIZE events, in whatever order the query yields them, since
     * it has no ORDER BY. Rows that fail JSON parsing are skipped without counting toward the cap.
     * Example: with a cap of 2 and rows [good, bad, good, good], the first and third rows are
     * returned and the loop stops at the fourth.
     */
    public List<TrackingEvent> getEvents() {
        List<TrackingEvent> events = new ArrayList<TrackingEvent>();

        Cursor eventCursor = mDatabase.query("event_queue",
                null,
                null,
                null,
                null,
                null,
                null);
        try
        {

            int eventsRetrieved = 0;

            while (eventCursor.moveToNext()){
                // The cap is checked before parsing, so the loop stops at the first row after the
                // cap is reached instead of reading the rest.
                if (eventsRetrieved < DefaultRuntimeValues.EVENT_MAX_BATCH_SIZE){
                    TrackingEvent event;
                    try{
                        event = ModelConversionHelper.getTrackingEvent(eventCursor);
                        events.add(event);

                        eventsRetrieved++;

                    }
                    catch (JSONException e){
                        EconomyLog.e(LOG_TAG,"Error parsing JSON for event tracking",e);
                    }
                }
                else{
                    break;
                }
            }
        }
        finally {
            if (eventCursor != null){
                eventCursor.close();
            }

        }

        return events;
    }

    public List<TrackingEvent> getAllEventsInQueue(){
        List<TrackingEvent> events = new ArrayList<TrackingEvent>();

        Cursor eventCursor = mDatabase.query("event_queue",
                null,
                null,
                null,
                null,
                null,
                null);
        try
        {

            while (eventCursor.moveToNext()){

                TrackingEvent event;
                try{
                    event = ModelConversionHelper.getTrackingEvent(eventCursor);
                    events.add(event);

                }
                catch (JSONException e){
                    EconomyLog.e(LOG_TAG,"Error parsing JSON for event tracking",e);
                }


            }
        }
        finally {
            if (eventCursor != null){
                eventCursor.close();
            }

        }

        return events;

    }


    /**
     * Loads and parses every row just to count them, so unparsable rows are not counted and the
     * cost grows with the queue.
     */
    public int sizeOfEventsQueue(){
        return this.getAllEventsInQueue().size();
    }




    /**
     * Nested sub-class to facilitate DB creation and upgrades
     */
    private static class EventTrackingDbHelper extends SQLiteOpenHelper {

        public EventTrackingDbHelper(Context context) {
            // Version 20: a new file triggers onCreate, and a lower stored version triggers
            // onUpgrade.
            super(context, "event.db", null, 20);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db, "event_queue", getCreateEventQueueTableStatement());
            alterTablesOnCreation(db);
        }

        public void alterTablesOnCreation(SQLiteDatabase db){
            // try to alter the created tables here
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // createTable runs the statement only when event_queue is missing, so an upgrade keeps
            // any queued rows.
            if (oldVersion < 20) {
                createTable(db, "event_queue", getCreateEventQueueTableStatement());
            }
        }


        private static String getCreateEventQueueTableStatement() {
            String tableCreateStatement =
                    "CREATE TABLE " + "event_queue" + "(" + "pk" +
                            " INTEGER PRIMARY KEY AUTOINCREMENT, " + "event_identifier" +
                            " TEXT, " + "event_type" +" TEXT, " +
                            "event_classification" + " TEXT, " +
                            "x_data" + " TEXT" + ")";
            return tableCreateStatement;

        }
    }

}
