package ru.welrizo.storage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class represents a record of its creation time and four timestamps.
 */
public class TimestampRecord implements Cloneable {
    private long createdAt;
    private long stampOne;
    private long stampTwo;
    private long stampThree;
    private long stampFour;

    /**
     * Create timestamp object, remembering the moment of creation.
     */
    public TimestampRecord() {
        // Wall-clock milliseconds at construction; isCreatedAfter compares against this.
        createdAt = System.currentTimeMillis();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setStampOne(long stampOne) {
        this.stampOne = stampOne;
    }

    public long getStampOne() {
        return stampOne;
    }

    public void setStampTwo(long stampTwo) {
        this.stampTwo = stampTwo;
    }

    public long getStampTwo() {
        return stampTwo;
    }

    public void setStampThree(long stampThree) {
        this.stampThree = stampThree;
    }

    public long getStampThree() {
        return stampThree;
    }

    public void setStampFour(long stampFour) {
        this.stampFour = stampFour;
    }

    public long getStampFour() {
        return stampFour;
    }

    /**
     * Check if this TimestampRecord was created after the given moment.
     * @param scriptStartedAt moment to compare with.
     * @return true if created after the given moment.
     */
    public boolean isCreatedAfter(long scriptStartedAt) {
        // Strictly after: a record created in the same millisecond returns false.
        return createdAt > scriptStartedAt;
    }

    public String toLogString() {
        StringBuilder result = new StringBuilder();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the creation time is formatted as UTC; the four stamps are printed as raw numbers.
        String utcTime =sdf.format(new Date(createdAt));
        result.append(utcTime);
        result.append("|");
        result.append(this.getStampOne());
        result.append("|");
        result.append(this.getStampTwo());
        result.append("|");
        result.append(this.getStampThree());
        result.append("|");
        result.append(this.getStampFour());

        return result.toString();
    }
}
