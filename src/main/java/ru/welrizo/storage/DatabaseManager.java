package ru.welrizo.storage;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class used to manage database connection.
 */
public class DatabaseManager {
    //singleton-instance of this manager
    private static DatabaseManager instance;
    private static TrackerDatabaseHelper helper;
    private SQLiteDatabase database;

    //reference counter
    private final AtomicInteger refCount = new AtomicInteger();

    /**
     * Initialize this manager and setups database helper.
     *
     * @param dbHelper helper used to open the database
     */
    public static synchronized void initialize(TrackerDatabaseHelper dbHelper) {
        // Later calls are ignored, so the helper passed first stays in use for the life of the
        // process.
        if (null == instance) {
            instance = new DatabaseManager();
            helper = dbHelper;
        }
    }

    public static boolean isInitialized() {
        return (null != instance);
    }

    /**
     * Get initialized and functional instance of the manager.
     *
     * @return instance reference
     */
    public static synchronized DatabaseManager getInstance() {
        if (null == instance) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initialize(..) method first.");
        }

        return instance;
    }

    /**
     * Opens if needed reference counted connection to the writable database and returns
     * it to the caller.
     *
     * @return writable database
     */
    public synchronized SQLiteDatabase open() {
        // Only the first of overlapping callers opens the database; every open() must be paired
        // with exactly one close().
        if (refCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Release database reference to be closed when no more references remained.
     */
    public synchronized void close() {
        // The connection closes only when the last holder releases it; an extra close() drives the
        // count below zero and the next open() would not reopen.
        if (refCount.decrementAndGet() == 0) {
            database.close();
        }
    }
}
