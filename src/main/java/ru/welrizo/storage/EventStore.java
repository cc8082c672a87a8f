package ru.welrizo.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import ru.welrizo.util.AppLogger;

/**
 * Store of event records.
 */
public class EventStore extends RecordStore {
    /**
     * Create store of EVENT records in database with specified maximum number of "rows".
     *
     * @param maxRows - maximum number of rows in store table.
     */
    public EventStore(long maxRows) {
        super(maxRows);
    }

    @Override
    protected Object selectOne(SQLiteDatabase database) {
        return selectEvent(database);
    }

    @Override
    protected void insertOne(SQLiteDatabase database, Object record) {
        insertEvent(database, (EventRecord) record);
    }

    /**
     * Put event record to table events.
     *
     * @param eventRecord - event record to log.
     */
    protected void insertEvent(SQLiteDatabase database, EventRecord eventRecord) {
        ContentValues values = new ContentValues();
        values.put(TrackerDatabaseHelper.EVENT_COLUMNS[1], eventRecord.getTime());
        values.put(TrackerDatabaseHelper.EVENT_COLUMNS[2], eventRecord.getEventType());

        database.insert(TrackerDatabaseHelper.TABLE_EVENT_RECORD, null, values);

        AppLogger.getInstance().info("Insert new record: " + eventRecord.toString());
    }

    @Override
    protected long countRows(SQLiteDatabase database) {
        return DatabaseUtils.queryNumEntries(database, TrackerDatabaseHelper.TABLE_EVENT_RECORD);
    }

    @Override
    protected void deleteOne(SQLiteDatabase database, Object record) {
        deleteEvent(database, (EventRecord) record);
    }

    /**
     * Delete record from event table.
     *
     * @param event - event record to delete
     */
    protected void deleteEvent(SQLiteDatabase database, EventRecord event) {
        AppLogger.getInstance().info("Delete record: " + event.toString());
        database.delete(TrackerDatabaseHelper.TABLE_EVENT_RECORD, BaseColumns._ID + "=" + event.getId(), null);
    }

    /**
     * Fetch oldest record from event table, but not remove it.
     *
     * @return Event record or null if table is empty.
     */
    protected EventRecord selectEvent(SQLiteDatabase database) {
        Cursor cursor = null;
        EventRecord eventRecord = new EventRecord();

        try {
            // No ORDER BY; the first row is the oldest only in insertion order of the
            // AUTOINCREMENT key.
            cursor = database.query(TrackerDatabaseHelper.TABLE_EVENT_RECORD, TrackerDatabaseHelper.EVENT_COLUMNS, null, new String[0], null, null, null);

            if (null == cursor) {
                return null;
            }

            //check if table is empty
            if (0 == cursor.getCount()) {
                return null;
            }

            cursor.moveToFirst();

            eventRecord.setId(cursor.getLong(cursor.getColumnIndex(TrackerDatabaseHelper.EVENT_COLUMNS[0])));
            eventRecord.setTime(cursor.getLong(cursor.getColumnIndex(TrackerDatabaseHelper.EVENT_COLUMNS[1])));
            eventRecord.setEventType(cursor.getString(cursor.getColumnIndex(TrackerDatabaseHelper.EVENT_COLUMNS[2])));

            AppLogger.getInstance().info("Select record: " + eventRecord.toString());
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return eventRecord;
    }
}
