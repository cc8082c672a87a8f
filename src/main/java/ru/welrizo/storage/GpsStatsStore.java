package ru.welrizo.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import ru.welrizo.util.AppLogger;

/**
 * Store of GPS statistic records.
 */
public class GpsStatsStore extends RecordStore {
    /**
     * Lower bound in seconds for the adaptive GPS timeout.
     */
    public static int MIN_GPS_TIMEOUT = 40; // in sec.
    public static int TIMEOUT_MARGIN = 10; // in sec.

    private long minRecords = 10;

    /**
     * Stats rows older than 4 hours, 14400 seconds, are removed on cleanup.
     */
    private long maxAgeSeconds = 4 * 60 * 60;

    /**
     * Create store of GPS timeout records in databases with specified maximum number of "rows".
     *
     * @param maxRows - maximum number of rows in store table.
     * @param minRecords - number of records needed to compute adaptive timeout.
     */
    public GpsStatsStore(long maxRows, long minRecords) {
        super(maxRows);
        // Keeps the record threshold below the row cap so it can be reached: maxRows 10 and
        // minRecords 15 give 9.
        if (minRecords >= maxRows) {
            minRecords = maxRows - 1;
        }
        this.minRecords = minRecords;
    }

    @Override
    protected Object selectOne(SQLiteDatabase database) {
        return selectStats(database);
    }

    @Override
    protected void insertOne(SQLiteDatabase database, Object record) {
        insertStats(database, (GpsStatsRecord) record);
    }

    /**
     * Put GPS timeout record to table record_gps_stats.
     *
     * @param stats record to log.
     */
    protected void insertStats(SQLiteDatabase database, GpsStatsRecord stats) {
        ContentValues values = new ContentValues();

        values.put(TrackerDatabaseHelper.GPS_STATS_COLUMNS[1], stats.getTime());
        values.put(TrackerDatabaseHelper.GPS_STATS_COLUMNS[2], stats.getTimeout());

        database.insert(TrackerDatabaseHelper.TABLE_GPS_STATS, null, values);
        AppLogger.getInstance().info("Insert new record: " + stats.toString());
    }

    @Override
    protected long countRows(SQLiteDatabase database) {
        return DatabaseUtils.queryNumEntries(database, TrackerDatabaseHelper.TABLE_GPS_STATS);
    }

    @Override
    protected void deleteOne(SQLiteDatabase database, Object record) {
        deleteStats(database, (GpsStatsRecord) record);
    }

    /**
     * Delete record from record_gps_stats table.
     *
     * @param stats - record to delete.
     */
    protected void deleteStats(SQLiteDatabase database, GpsStatsRecord stats) {
        // Guards against a null returned from an empty table.
        if (stats != null) {
            AppLogger.getInstance().info("Delete record: " + stats.toString());
            database.delete(TrackerDatabaseHelper.TABLE_GPS_STATS, BaseColumns._ID + "=" + stats.getId(), null);
        }
    }

    @Override
    void trimExcess(SQLiteDatabase database) {
        // reduce records amount to the maximum number.
        long rowCount = this.countRows(database);
        long maxRows = this.getMaxRows();
        database.beginTransaction();
        while(rowCount > maxRows) {
            deleteStats(database, selectStats(database));
            rowCount--;
        }
        database.setTransactionSuccessful();
        database.endTransaction();

        // remove old records, older than maxAge seconds
        long maxAgeMs = maxAgeSeconds * 1000;
        // Example: at now = 20000000 ms the cut time is 20000000 - 14400000 = 5600000.
        long cutTime = System.currentTimeMillis() - maxAgeMs;
        AppLogger.getInstance().info("Trying to clean up records older than timestamp: " + cutTime);
        database.beginTransaction();
        database.delete(
                TrackerDatabaseHelper.TABLE_GPS_STATS,
                TrackerDatabaseHelper.GPS_STATS_COLUMNS[1] + "<?",
                new String[]{String.valueOf(cutTime)}
        );
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Fetch oldest record from GPS stats table, but not remove it.
     *
     * @return GPS stats record or null if table is empty.
     */
    protected GpsStatsRecord selectStats(SQLiteDatabase database) {
        Cursor cursor = null;
        GpsStatsRecord stats = new GpsStatsRecord();

        try {
            cursor = database.query(TrackerDatabaseHelper.TABLE_GPS_STATS, TrackerDatabaseHelper.GPS_STATS_COLUMNS, null, new String[0], null, null, null);

            if (null ==  cursor) {
                return null;
            }

            //check if table is empty
            if (0 ==  cursor.getCount()) {
                return null;
            }

            cursor.moveToFirst();

            stats.setId(cursor.getLong(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_STATS_COLUMNS[0])));
            stats.setTime(cursor.getLong(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_STATS_COLUMNS[1])));
            stats.setTimeout(cursor.getInt(cursor.getColumnIndex(TrackerDatabaseHelper.GPS_STATS_COLUMNS[2])));

            AppLogger.getInstance().info("Select record: " + stats.toString());
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return stats;
    }

    /**
     * Get timeout for GPS receiver according to statistic records.
     * The timeout must be MIN_GPS_TIMEOUT at least.
     *
     * @return timeout in sec, or -1 if there is not enough data.
     */
    public int getAdaptiveTimeout() {
        int timeout = -1;
        Cursor cursor = null;
        if (DatabaseManager.isInitialized()) {

            SQLiteDatabase database = DatabaseManager.getInstance().open();
            long rowsNumber = this.countRows(database);
            //if there is less then minRecord records - do nothing.
            if (rowsNumber < minRecords) {
                DatabaseManager.getInstance().close();
                // Too few rows: the connection is released and -1 returned.
                AppLogger.getInstance().info("Adaptive GPS timeout: waiting for data... " + (minRecords - rowsNumber) + " left");
                return timeout;
            }
            //else compute new timeout

            // timeout is maximum of timeout values in the table
            long newTimeout;
            try {
                cursor = database.rawQuery("SELECT MAX(" + TrackerDatabaseHelper.GPS_STATS_COLUMNS[2] + ") FROM " + TrackerDatabaseHelper.TABLE_GPS_STATS,
                        null);

                if (null == cursor) {
                    // These early returns skip the close() at 1362.
                    return timeout;
                }

                //check if table is empty
                if (0 == cursor.getCount()) {
                    return timeout;
                }

                cursor.moveToFirst();
                // MAX over a non-empty table; with no rows it would be NULL and read as 0.
                newTimeout = cursor.getLong(0);

            } finally {
                if (cursor != null)
                    cursor.close();
            }

            DatabaseManager.getInstance().close();

            // Milliseconds to seconds, truncated: 25500 ms gives 25 s.
            newTimeout = newTimeout / 1000;

            // A 25 s maximum gives 35, then raised to the 40 s floor.
            timeout = (int) newTimeout + TIMEOUT_MARGIN;

            if (timeout < MIN_GPS_TIMEOUT)
                timeout = MIN_GPS_TIMEOUT;

            AppLogger.getInstance().info("Adaptive GPS timeout: " + timeout + " seconds");

        }

        return timeout;
    }
}
