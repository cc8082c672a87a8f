/*
 * Immutable snapshot of charger state, battery percentage, weekday and second of the day, which
 * Schedule.selectRule tests each rule against.
 */
package ru.welrizo.core;

public class Conditions {
    public final int charger;
    public final int battery;
    public final int day;
    public final int time;

    public Conditions(int charger, int battery, int day, int time) {
        this.charger = charger;
        this.battery = battery;
        this.day = day;
        this.time = time;
    }

    @Override
    public String toString() {
        return "charger="+charger+" battery="+battery+" day="+day+" time="+time;
    }
}
