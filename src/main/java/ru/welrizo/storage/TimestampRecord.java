package ru.welrizo.storage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class represents a record of its creation time and a GSM cell's mcc, mnc, lac and cid.
 */
public class TimestampRecord implements Cloneable {
    private long createdAt;
    private long mcc;
    private long mnc;
    private long lac;
    private long cid;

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

    public void setMcc(long mcc) {
        this.mcc = mcc;
    }

    public long getMcc() {
        return mcc;
    }

    public void setMnc(long mnc) {
        this.mnc = mnc;
    }

    public long getMnc() {
        return mnc;
    }

    public void setLac(long lac) {
        this.lac = lac;
    }

    public long getLac() {
        return lac;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public long getCid() {
        return cid;
    }

    /**
     * Check if this TimestampRecord was created after the given moment.
     * @param moment moment to compare with.
     * @return true if created after the given moment.
     */
    public boolean isCreatedAfter(long moment) {
        // Strictly after: a record created in the same millisecond returns false.
        return createdAt > moment;
    }

    public String toLogString() {
        StringBuilder result = new StringBuilder();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the creation time is formatted as UTC; the cell values are printed as raw numbers.
        String utcTime =sdf.format(new Date(createdAt));
        result.append(utcTime);
        result.append("|");
        result.append(this.getMcc());
        result.append("|");
        result.append(this.getMnc());
        result.append("|");
        result.append(this.getLac());
        result.append("|");
        result.append(this.getCid());

        return result.toString();
    }
}
