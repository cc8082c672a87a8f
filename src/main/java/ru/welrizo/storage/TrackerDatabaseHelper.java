package ru.welrizo.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import ru.welrizo.util.AppLogger;

/**
 * Database helper class which represents local database as sequence of small tables.
 * These tables are used for local storage of GPS records, GPS statistic and
 * service events. The stores use the tables as buffers of limited size.
 * <p/>
 * EVENT records are stored in a separate table and contain just time and event message.
 */
public class TrackerDatabaseHelper extends SQLiteOpenHelper {
    // Current database schema version
    private static final int DATABASE_VERSION = 5;
    // Database file name
    private static final String DATABASE_NAME = "mobitracker.db";

    // All table names.
    public static final String TABLE_GPS_RECORD = "record_gps";
    public static final String TABLE_GPS_STATS = "record_gps_stats";
    public static final String TABLE_EVENT_RECORD = "record_event";

    // Table columns names for "record_gps"
    public static final String[] GPS_COLUMNS = new String[]{
        BaseColumns._ID,
        "time_utc",
        "event_type",
        "latitude",
        "longitude",
        "altitude",
        "accuracy",
        "bearing",
        "speed",
        "battery",
        "gsm_level",
        "satellites"
    };

    public static final String[] GPS_STATS_COLUMNS = new String[]{
        BaseColumns._ID,
        "time_utc",
        "gps_timeout"
    };

    public static final String[] EVENT_COLUMNS = new String[]{
        BaseColumns._ID,
        "time_utc",
        "event_type",
    };

    /**
     * Create database helper.
     *
     * @param context of the object to create database in.
     */
    public TrackerDatabaseHelper(Context context) {
        // Raising DATABASE_VERSION triggers onUpgrade, which drops and recreates every table.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Executes all tables creation logic.
     *
     * @param database - DB instance to create tables in
     */
    private void createTables(SQLiteDatabase database) {
        //drop all previous tables versions
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GPS_RECORD);
        // Dropping first lets onUpgrade reuse this method; every buffered row is lost on any
        // schema change.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GPS_STATS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_RECORD);

        // Create GPS record table with the following fields:
        // - numeric id (primary key)
        // - time of record creation in utc.
        // - event type
        // - location values, battery, GSM level and number of satellites
        StringBuilder gpsRecordSql = new StringBuilder();

        gpsRecordSql.append("CREATE TABLE ");
        gpsRecordSql.append(TABLE_GPS_RECORD);
        gpsRecordSql.append("(");
        // AUTOINCREMENT keeps ids growing, so the first row of an unordered query is normally the
        // oldest.
        gpsRecordSql.append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        gpsRecordSql.append("time_utc INTEGER NOT NULL, ");
        // event_type may be null, unlike the measurement columns below.
        gpsRecordSql.append("event_type TEXT, ");
        gpsRecordSql.append("latitude REAL NOT NULL, ");
        gpsRecordSql.append("longitude REAL NOT NULL, ");
        gpsRecordSql.append("altitude REAL NOT NULL, ");
        gpsRecordSql.append("accuracy REAL NOT NULL, ");
        gpsRecordSql.append("bearing REAL NOT NULL, ");
        gpsRecordSql.append("speed REAL NOT NULL, ");
        gpsRecordSql.append("battery INTEGER NOT NULL, ");
        gpsRecordSql.append("gsm_level INTEGER NOT NULL, ");
        gpsRecordSql.append("satellites INTEGER NOT NULL");

        // The column order here must match GPS_COLUMNS, since stores address columns by index into
        // that array.
        gpsRecordSql.append(");");

        database.execSQL(gpsRecordSql.toString());

        StringBuilder gpsStatsRecordSql = new StringBuilder();

        gpsStatsRecordSql.append("CREATE TABLE ");
        gpsStatsRecordSql.append(TABLE_GPS_STATS);
        gpsStatsRecordSql.append("(");
        gpsStatsRecordSql.append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        gpsStatsRecordSql.append("time_utc INTEGER NOT NULL, ");
        // gps_timeout holds milliseconds; getAdaptiveTimeout divides the maximum by 1000.
        gpsStatsRecordSql.append("gps_timeout INTEGER NOT NULL");
        gpsStatsRecordSql.append(");");

        database.execSQL(gpsStatsRecordSql.toString());

        StringBuilder eventRecordSql = new StringBuilder();
        eventRecordSql.append("CREATE TABLE ");
        eventRecordSql.append(TABLE_EVENT_RECORD);
        eventRecordSql.append("(");
        eventRecordSql.append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        eventRecordSql.append("time_utc INTEGER NOT NULL, ");
        eventRecordSql.append("event_type TEXT");
        eventRecordSql.append(");");

        database.execSQL(eventRecordSql.toString());
    }

    /**
     * Adds one entry to event table.
     *
     * @param database - DB instance with event table
     * @param event    - type of event
     */
    private void insertEventRecord(SQLiteDatabase database, String event) {
        ContentValues values = new ContentValues();
        values.put("time_utc", System.currentTimeMillis());
        values.put("event_type", event);
        database.insert(TABLE_EVENT_RECORD, null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        AppLogger.getInstance().debug("Creating database...");
        createTables(database);
        // A marker row records that the tables were created empty.
        insertEventRecord(database, "database_wipe");
        AppLogger.getInstance().debug("Database created.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Equal versions mean nothing to migrate, so the existing tables are kept.
        if (oldVersion == newVersion)
            return;

        AppLogger.getInstance().debug("Upgrading database... " + oldVersion + " > " + newVersion);
        createTables(database);
        // Marks that the tables were recreated and all earlier rows discarded.
        insertEventRecord(database, "database_upgrade");
        AppLogger.getInstance().debug("Database upgraded.");
    }
}
