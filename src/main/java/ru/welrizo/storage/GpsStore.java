/*
 * Maps GpsRecord objects to and from the record_gps table for RecordStore, which calls selectOne,
 * insertOne, deleteOne and countRows with a database it has already opened. An insert writes
 * columns 1 to 11 of GPS_COLUMNS and leaves _ID to SQLite. A select reads the first row the cursor
 * yields, including its _ID, so a later delete can address that same row. The indexes used here
 * must stay in step with the order of GPS_COLUMNS.
 */
package ru.welrizo.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import ru.welrizo.util.AppLogger;

/**
 * Store of GPS records.
 */
public class GpsStore extends RecordStore {
    /**
     * Create GPS record store for database with specified maximum number of "rows".
     *
     * @param maxRows - maximum number of rows in store table.
     */
    public GpsStore(long maxRows) {
        // maxRows is a soft cap. RecordStore.trimExcess deletes selected rows while the count
        // exceeds it, and trim re-inserts cached records only while the count is below it.
        super(maxRows);
    }

    @Override
    protected Object selectOne(SQLiteDatabase database) {
        return selectGps(database);
    }

    @Override
    protected void insertOne(SQLiteDatabase database, Object record) {
        // The cast throws ClassCastException for anything but a GpsRecord, so only GpsRecord
        // objects may be pushed into this store.
        insertGps(database, (GpsRecord) record);
    }

    /**
     * Put GPS record to table record_gps.
     *
     * @param gpsRecord - GPS record to log.
     */
    protected void insertGps(SQLiteDatabase database, GpsRecord gpsRecord) {
        ContentValues values = new ContentValues();

        // Index 0 (_ID) is skipped, so AUTOINCREMENT picks the key and the record's own id plays
        // no part in the insert.
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[1], gpsRecord.getTime());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[2], gpsRecord.getEventType());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[3], gpsRecord.getLatitude());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[4], gpsRecord.getLongitude());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[5], gpsRecord.getAltitude());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[6], gpsRecord.getAccuracy());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[7], gpsRecord.getBearing());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[8], gpsRecord.getSpeed());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[9], gpsRecord.getBattery());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[10], gpsRecord.getGsmLevel());
        values.put(TrackerDatabaseHelper.GPS_COLUMNS[11], gpsRecord.getSatellites());

        // The new row id returned by insert is not stored on the record, so a pushed record keeps
        // its id until it is read back by selectGps.
        database.insert(TrackerDatabaseHelper.TABLE_GPS_RECORD, null, values);
        AppLogger.getInstance().info("Insert new record: " + gpsRecord.toString());
    }

    @Override
    protected long countRows(SQLiteDatabase database) {
        return DatabaseUtils.queryNumEntries(database, TrackerDatabaseHelper.TABLE_GPS_RECORD);
    }

    @Override
    protected void deleteOne(SQLiteDatabase database, Object record) {
        deleteGps(database, (GpsRecord) record);
    }

    /**
     * Delete record from record_gps table.
     *
     * @param gpsRecord - GPS record to delete.
     */
    protected void deleteGps(SQLiteDatabase database, GpsRecord gpsRecord) {
        AppLogger.getInstance().info("Delete record: " + gpsRecord.toString());
        // The row is matched by _ID only. A record with id 0 that was never read back matches no
        // row, because AUTOINCREMENT keys start at 1.
        database.delete(TrackerDatabaseHelper.TABLE_GPS_RECORD, BaseColumns._ID + "=" + gpsRecord.getId(), null);
    }

    /**
     * Fetch oldest record from GPS table, but not remove it.
     *
     * @return GPS record or null if table is empty.
     */
    protected GpsRecord selectGps(SQLiteDatabase database) {
        Cursor cursor = null;
        GpsRecord gpsRecord = new GpsRecord();

        try {
            // There is no selection, ordering or limit, so the whole table is queried and the
            // record built is whichever row the cursor yields first.
            cursor = database.query(TrackerDatabaseHelper.TABLE_GPS_RECORD, TrackerDatabaseHelper.GPS_COLUMNS, null, new String[0], null, null, null);

            if (null ==  cursor) {
                return null;
            }

            //check if table is empty
            if (0 ==  cursor.getCount()) {
                // An empty table gives null, and the finally block still closes the cursor.
                return null;
            }

            cursor.moveToFirst();

            gpsRecord.setId(cursor.getLong(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[0])));
            gpsRecord.setTime(cursor.getLong(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[1])));
            gpsRecord.setEventType(cursor.getString(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[2])));
            gpsRecord.setLatitude(cursor.getDouble(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[3])));
            gpsRecord.setLongitude(cursor.getDouble(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[4])));
            gpsRecord.setAltitude(cursor.getDouble(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[5])));
            gpsRecord.setAccuracy(cursor.getFloat(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[6])));
            gpsRecord.setBearing(cursor.getFloat(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[7])));
            // setSpeed is used, not setSpeedFromMs, because the stored value is already km/h;
            // converting again would multiply it by 3.6 a second time.
            gpsRecord.setSpeed(cursor.getFloat(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[8])));
            gpsRecord.setBattery(cursor.getInt(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[9])));
            gpsRecord.setGsmLevel(cursor.getInt(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[10])));
            gpsRecord.setSatellites(cursor.getInt(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_COLUMNS[11])));

            AppLogger.getInstance().info("Select record: " + gpsRecord.toString());
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        // A new object is built on every call, and GpsRecord does not override equals.
        // RecordStore.remove therefore drops the cache entry only when given the very object that
        // pop returned.
        return gpsRecord;
    }
}
