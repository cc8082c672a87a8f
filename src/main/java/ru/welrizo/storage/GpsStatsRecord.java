/*
 * Holds one GPS timeout sample: an id, a millisecond time and a timeout value. It defaults to id
 * 0, time 0 and timeout -1 until set. GpsStatsStore stores time and timeout, reads rows back with
 * their id, and takes the MAX of the timeout column divided by 1000.
 */
package ru.welrizo.storage;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Single GPS timeout record object.
 */
public class GpsStatsRecord implements Cloneable {
    private long id;
    private long time;
    private int timeout;

    /**
     * Create GPS stat record object.
     */
    public GpsStatsRecord() {
        this.id = 0;
        this.time = 0;
        // If stored unchanged, -1 only wins that MAX when no row holds a non-negative timeout.
        this.timeout = -1;
    }

    public long getId() {
        return id;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public String toString() {
        StringBuilder result = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A zero time formats as the start of the epoch, not as a bare 0.
        String utcTime = sdf.format(new Date(this.getTime()));

        result.append("time="); result.append(utcTime);
        result.append(", gpsTimeout="); result.append(this.getTimeout());

        return result.toString();
    }
}
