/*
 * Describes one schedule entry: when it applies (charger level, battery range, weekday bitmask,
 * start second and duration) and which GPS and sync settings to use then. The text form carries
 * only the nine numeric fields through parse and serialize, while priority, forceSearch and label
 * exist only in memory. Setters adjust the window and the flags, and matchesSearch compares just
 * the three search settings.
 */
package ru.welrizo.core;

import android.annotation.SuppressLint;

public class Rule {
    /**
     * Bounds of the day index, 0 for Monday through 6 for Sunday as Scheduler collects it; bit i
     * of days stands for day i.
     */
    public static int dayFirst = 0;
    public static int dayLast = 6;

    public int priority;

    /**
     * Minimum charger level: 0 needs none, 1 is met by USB or AC, and 2 only by AC, because
     * selection tests conditions.charger >= charger.
     */
    public int charger;
    public final int batteryMin;
    public final int batteryMax;
    public int days;
    public int time;
    public int duration;
    public final int gpsSearchInterval;
    public int gpsSearchTimeout;
    public final int syncInterval;

    public boolean forceSearch;
    public boolean hasLabel;
    public String label;

    private Rule(int charger, int batteryMin, int batteryMax, int days, int time, int duration, int gpsSearchInterval, int gpsSearchTimeout, int syncInterval) {
        priority = -1;
        forceSearch = false;
        hasLabel = false;
        label = null;

        this.charger = charger;
        this.batteryMin = batteryMin;
        this.batteryMax = batteryMax;
        this.days = days;
        this.time = time;
        this.duration = duration;
        this.gpsSearchInterval = gpsSearchInterval;
        this.gpsSearchTimeout = gpsSearchTimeout;
        this.syncInterval = syncInterval;
    }

    /**
     * Matches any charger, battery 0 to 100 and every day (mask 127 sets all seven bits), with a
     * window of 86400 seconds from second 0, which is the whole day.
     */
    public static Rule createDefault(int gpsSearchInterval, int gpsSearchTimeout, int syncInterval) {
        return new Rule(0 /* charger */, 0 /* battery */, 100 /* battery */, 127 /* days */,
                0 /* time */, 86400 /* duration */, gpsSearchInterval, gpsSearchTimeout, syncInterval);
    }

    public static Rule parse(String text) {
        // Limit -1 keeps trailing empty fields, so a line with a missing last value fails the
        // count check instead of being accepted; a bad number throws NumberFormatException.
        String[] parts = text.split("\\|", -1);
        if (parts.length != 13 || !"RULE".equals(parts[0])) {
            throw new IllegalArgumentException("Wrong rule syntax");
        }
        // Fields 7, 9 and 11 are skipped; serialize writes 0 there, so parse(serialize()) restores
        // all nine numeric values.
        return new Rule(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                Integer.parseInt(parts[5]), Integer.parseInt(parts[6]),
                Integer.parseInt(parts[8]), Integer.parseInt(parts[10]),
                Integer.parseInt(parts[12]));
    }

    public String serialize() {
        return "RULE|"+charger+"|"+batteryMin+"|"+batteryMax+"|"+days+"|"+time+"|"+duration+"|0|"+gpsSearchInterval+"|0|"+gpsSearchTimeout+"|0|"+syncInterval;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setForceSearch(boolean forceSearch) {
        this.forceSearch = forceSearch;
    }

    @SuppressLint("Assert")
    public void setDays(boolean[] days) {
        assert days.length == 7;
        int mask = 0;
        // Each true entry i sets bit i, so Monday and Friday give 1 | 16 = 17; the array needs at
        // least seven entries.
        for (int i = dayFirst; i <= dayLast; i++) {
            if (days[i])
                mask |= 1 << i;
        }
        this.days = mask;
    }

    public boolean matchesSearch(Rule other) {
        return (gpsSearchInterval == other.gpsSearchInterval &&
                gpsSearchTimeout == other.gpsSearchTimeout &&
                syncInterval == other.syncInterval);
    }

    public void setChargerConnected() {
        this.charger = 1;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setLabel(String label) {
        this.hasLabel = true;
        this.label = label;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean hasLabel() {
        return this.hasLabel;
    }

    public boolean[] getDays() {
        boolean[] days = new boolean[7];
        for (int i = dayFirst; i <= dayLast; i++)
            days[i] = (this.days & (1 << i)) != 0;
        return days;
    }

    // For a whole-day window, true only if at least one day is selected; otherwise always true
    public boolean isAllDay() {
        if (this.time == 0 && this.duration == 86400) {
            boolean[] days = this.getDays();
            for (boolean day : days) {
                if (day) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public boolean isAlwaysActive() {
        return (isAllDay() || forceSearch);
    }

    public boolean isChargerRequired() {
        return this.charger > 0;
    }

    @Override
    public String toString() {
        return "charger="+charger+" battery="+batteryMin+"-"+batteryMax+" days="+days+" time="+time+" duration="+duration+" gpsSearchInterval="+gpsSearchInterval+" gpsSearchTimeout="+gpsSearchTimeout+" syncInterval="+syncInterval;
    }
}
