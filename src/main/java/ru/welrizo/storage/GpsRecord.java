/*
 * Holds one location fix together with device readings (satellites, battery, GSM level) and an
 * event type. It is built either empty with zeroed defaults or from an Android Location. Speed is
 * always kept in km/h: the Location constructor converts from m/s, while setSpeed stores its
 * argument as given, which is how GpsStore restores saved rows. A record counts as an event record
 * whenever its type is anything but "IDLE", and event records are never judged less accurate. Two
 * text forms are offered: a pipe-separated log line and a labelled one.
 */
package ru.welrizo.storage;

import android.annotation.SuppressLint;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class represent single record of GPS location with all it's parameters.
 * Instances of this class are created from Location objects,
 * they can represent also EVENT type for more convenient data manipulation.
 */
public class GpsRecord implements Cloneable {
    private long id;
    private String eventType;
    private long time;
    private float speed;
    private double latitude;
    private double longitude;
    private float accuracy;
    private double altitude;
    private double bearing;
    private int satellites;
    private int battery;
    private int gsmLevel;

    /**
     * Create GPS record object and reset those fields:
     * bearing = 0.0;
     * altitude = 0.0;
     * time = 0;
     * accuracy = 0.0;
     * speed = 0.0;
     * latitude = 0.0;
     * longitude = 0.0;
     *
     * Also this field sets defaults:
     * id = 0;
     * eventType = IDLE;
     * satellites = 0;
     * battery = 0;
     * gsmLevel = 0;
     */
    public GpsRecord() {
        this.id = 0;
        this.eventType = "IDLE";
        this.bearing = 0.0;
        this.altitude = 0.0;
        this.time = 0;
        this.accuracy = 0;
        this.speed = 0.f;
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.satellites = 0;
        this.battery = 0;
        this.gsmLevel = 0;
    }

    /**
     * Create new GPS record object with values from given location.
     * @param loc - location to fill object from.
     */
    public GpsRecord(Location loc, String eventType, int satellites, int battery, int gsmLevel) {
        // Optional Location values that are absent (speed, bearing, altitude, accuracy) keep the
        // zero defaults. A null Location leaves time and coordinates at 0 as well, but the type
        // and the device readings are still applied.
        this();
        if (loc != null) {
            if (loc.hasSpeed()) {
                this.setSpeedFromMs(loc.getSpeed());
            }

            if (loc.hasBearing()) {
                this.setBearing(loc.getBearing());
            }

            if (loc.hasAltitude()) {
                this.setAltitude(loc.getAltitude());
            }

            if (loc.hasAccuracy()) {
                this.setAccuracy(loc.getAccuracy());
            }

            // Time and coordinates are copied without a has-check, unlike the optional values
            // above.
            this.setTime(loc.getTime());

            this.setLatitude(loc.getLatitude());
            this.setLongitude(loc.getLongitude());

        }

        this.setEventType(eventType);

        this.setSatellites(satellites);
        this.setBattery(battery);
        this.setGsmLevel(gsmLevel);
    }

    public long getId() {
        return id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setSpeedFromMs(float speed) {
        // Converts m/s to km/h by multiplying by 3.6; for example, 10 m/s is stored as 36 km/h.
        this.speed = speed * 3.6f;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Set GPS speed.
     * @param speed in km/h
     */
    public void setSpeed(float speed) {
        // No conversion is done here, so the caller must already hold km/h, as the values read
        // back from the record_gps table do.
        this.speed = speed;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setGsmLevel(int gsmLevel) {
        this.gsmLevel = gsmLevel;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public float getSpeed() {
        return speed;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public boolean isLessAccurateThan(float accuracy) {
        // True only for a plain "IDLE" fix whose accuracy radius exceeds the threshold. For
        // example, accuracy 50 against a threshold of 20 gives true for an "IDLE" record but false
        // for any other type. An unset accuracy of 0 never exceeds a non-negative threshold.
        return this.getAccuracy() > accuracy && !this.isEventRecord();
    }

    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public float getAccuracy() {
        return accuracy;
    }
    public double getAltitude() {
        return altitude;
    }
    public double getBearing() {
        return bearing;
    }

    public int getSatellites() {
        return satellites;
    }

    public int getBattery() {
        return battery;
    }

    public int getGsmLevel() {
        return gsmLevel;
    }

    @SuppressLint("SimpleDateFormat")
    public String toLogString() {
        StringBuilder result = new StringBuilder();

        // A zero time is printed as 0 rather than as a formatted UTC date.
        if (this.getTime() == 0) {
            result.append(this.getTime());
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTime = sdf.format(new Date(this.getTime()));
            result.append(utcTime);
        }

        // The field order is fixed: time, type, latitude, longitude, accuracy, altitude, bearing,
        // speed, satellites, battery, GSM level. Accuracy comes before altitude here but after it
        // in toString.
        result.append("|");
        result.append(this.getEventType());
        result.append("|");
        result.append(this.getLatitude());
        result.append("|");
        result.append(this.getLongitude());
        result.append("|");
        result.append(this.getAccuracy());
        result.append("|");
        result.append(this.getAltitude());
        result.append("|");
        result.append(this.getBearing());
        result.append("|");
        result.append(this.getSpeed());
        result.append("|");
        result.append(this.getSatellites());
        result.append("|");
        result.append(this.getBattery());
        result.append("|");
        result.append(this.getGsmLevel());

        return result.toString();
    }

    public boolean isEventRecord() {
        // The type must be non-null, and the comparison is case-sensitive, so "idle" counts as an
        // event record.
        return !this.getEventType().equals("IDLE");
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Unlike toLogString, a zero time is formatted too, and the event type is left out of this
        // form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date(this.getTime()));

        result.append("time="); result.append(utcTime);
        result.append(" lat="); result.append(this.getLatitude());
        result.append(" lon="); result.append(this.getLongitude());
        result.append(" alt="); result.append(this.getAltitude());
        result.append(" spd="); result.append(this.getSpeed());
        result.append(" acc="); result.append(this.getAccuracy());
        result.append(" bear="); result.append(this.getBearing());
        result.append(" sat="); result.append(this.satellites);
        result.append(" battery="); result.append(this.battery);
        result.append(" signal="); result.append(this.gsmLevel);


        return result.toString();
    }
}
