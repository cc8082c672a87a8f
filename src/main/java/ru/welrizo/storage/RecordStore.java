package ru.welrizo.storage;

import android.database.sqlite.SQLiteDatabase;

import java.util.Stack;

import ru.welrizo.util.AppLogger;

/**
 * Base implementation of record store with common logic
 * for all child stores.
 */
public class RecordStore {
    /**
     * Cleanup of oversized tables runs at most once every 5 minutes (300000 ms) per store.
     */
    private static long CLEANUP_INTERVAL_MS = 5 * 60 * 1000;

    // Cache of records taken from database
    private final Stack pending;

    // Maximum number of records in table
    private final long maxRows;

    /**
     * A value of -1 forces cleanup on the first push.
     */
    private long lastCleanupTime = -1;

    /**
     * Create record store with limited number of rows.
     * @param maxRows - maximum number of rows in store table.
     */
    RecordStore(long maxRows) {
        this.maxRows = maxRows;
        this.pending = new Stack();
    }

    private void cleanUpIfDue(SQLiteDatabase database) {
        long currentTimeMs = System.currentTimeMillis();
        // The first call always cleans; later ones only after the interval elapses.
        if(lastCleanupTime <= 0 || (currentTimeMs - lastCleanupTime) > CLEANUP_INTERVAL_MS) {
            AppLogger.getInstance().info("Database clean up started...");
            lastCleanupTime = currentTimeMs;
            trimExcess(database);
            AppLogger.getInstance().info("Database clean up complete");
        }
    }

    public long getMaxRows() {
        return maxRows;
    }

    Object selectOne(SQLiteDatabase database) {
        AppLogger.getInstance().warn("Override selectOne-method in child class");

        return null;
    }

    void insertOne(SQLiteDatabase database, Object record) {
        AppLogger.getInstance().warn("Override insert-method in child class");
    }

    /**
     * Insert new item in storage and trim oversized tables if needed.
     * @param record - record to store.
     */
    public void push(Object record) {
        // Locking on the cache serializes all operations of one store, not across stores.
        synchronized (pending) {
            SQLiteDatabase database = DatabaseManager.getInstance().open();
            // Insert and cleanup commit together in one transaction.
            database.beginTransaction();
            // First save to database.
            this.insertOne(database, record);
            // As soon as we get new records - check if we need clean up
            this.cleanUpIfDue(database);
            database.setTransactionSuccessful();
            database.endTransaction();
            DatabaseManager.getInstance().close();
        }
    }

    public long size() {
        synchronized (pending) {
            SQLiteDatabase database = DatabaseManager.getInstance().open();
            long rowCount = countRows(database);
            DatabaseManager.getInstance().close();

            return rowCount;
        }
    }

    long countRows(SQLiteDatabase database) {
        AppLogger.getInstance().warn("Override countRows-method in child class");

        return 0;
    }

    void deleteOne(SQLiteDatabase database, Object of) {
        AppLogger.getInstance().warn("Override deleteOne-method in child class");
    }

    /**
     * Remove given record from pending storage, if contains.
     * Also it removes record from permanent database.
     * @param record to remove.
     */
    public void remove(Object record) {
        synchronized (pending) {
            SQLiteDatabase database = DatabaseManager.getInstance().open();
            database.beginTransaction();
            this.deleteOne(database, record);
            database.setTransactionSuccessful();
            database.endTransaction();
            DatabaseManager.getInstance().close();

            // The cache is matched by equals, which these record classes do not override, so only
            // the same instance is removed.
            pending.remove(record);
        }
    }

    /**
     * Write cached records back to database while the table has less than maxRows rows,
     * then clear the cache.
     */
    public void trim() {
        synchronized (pending) {
            SQLiteDatabase database = DatabaseManager.getInstance().open();
            database.beginTransaction();

            //current number of rows
            long rowCount = countRows(database);
            while (rowCount < maxRows && pending.size() > 0) {
                this.insertOne(database, pending.pop());
                rowCount++;
            }
            //cleanup cache
            pending.clear();

            database.setTransactionSuccessful();
            database.endTransaction();
            DatabaseManager.getInstance().close();
        }
    }

    void trimExcess(SQLiteDatabase database) {
        long rowCount = this.countRows(database);
        long maxRows = this.getMaxRows();
        database.beginTransaction();
        // Deletes the first-selected row once per excess row: 105 rows with maxRows 100 removes 5.
        while(rowCount > maxRows) {
            deleteOne(database, selectOne(database));
            rowCount--;
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Get oldest record from database without removing it
     * and push it to cache.
     * @return record or null if there is no more records in the database.
     */
    public Object pop() {
        synchronized (pending) {
            SQLiteDatabase database = DatabaseManager.getInstance().open();

            //select top record from database
            Object record = selectOne(database);

            DatabaseManager.getInstance().close();
            // An empty table leaves the cache unchanged.
            if (null == record) {
                return null;
            }

            //push record to cache
            pending.push(record);

            return record;
        }
    }
}
