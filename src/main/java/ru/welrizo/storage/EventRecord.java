/*
 * Holds one service event as an id, a millisecond time and an event type string, and renders it as
 * text for logs. The no-argument constructor gives id 0, time 0 and type "IDLE". The typed
 * constructor chains to it and then stamps the current clock time. EventStore writes only time and
 * type, and fills the id back in when it reads a row, so a record built in memory keeps id 0 until
 * it is selected from the table.
 */
package ru.welrizo.storage;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Single event record object.
 */
public class EventRecord implements Cloneable {
    private long id;
    private long time ;
    private String eventType;

    /**
     * Create EventRecord object with default event type = IDLE.
     */
    public EventRecord() {
        this.id = 0;
        this.time = 0;
        this.eventType = "IDLE";
    }

    /**
     * Create EventRecord object with specified event type.
     */
    public EventRecord(String eventType) {
        // Chaining first resets id to 0 and type to "IDLE", and only then are time and type
        // overwritten.
        this();
        this.setTime(System.currentTimeMillis());
        this.setEventType(eventType);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getEventType() {
        return eventType;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Create csv-like text representation of event record.
     *
     * @return csv-like text representation of event record.
     */
    @SuppressLint("SimpleDateFormat")
    public String toLogString() {
        StringBuilder result = new StringBuilder();

        // A zero time is written as the literal 0 instead of a formatted date, so an untouched
        // record logs as "0|IDLE".
        if (this.getTime() == 0) {
            result.append(this.getTime());
        } else {
            // Each call builds its own formatter pinned to UTC, so the output does not depend on
            // the device time zone and is always 14 digits with no separators.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTime = sdf.format(new Date(this.getTime()));
            result.append(utcTime);
        }

        result.append("|");
        result.append(this.getEventType());

        return result.toString();
    }

    /**
     * Create text representation of event record.
     *
     * @return text representation of event record.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public String toString() {
        StringBuilder result = new StringBuilder();

        // Unlike toLogString, a zero time is formatted here too, so it prints as the start of the
        // epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date(this.getTime()));

        result.append("time="); result.append(utcTime);
        result.append(", event="); result.append(this.getEventType());

        return result.toString();
    }
}
