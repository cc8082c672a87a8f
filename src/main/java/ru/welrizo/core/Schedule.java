/*
 * Holds an ordered array of rules, writes them as a header line, one RULE line per rule and a
 * closing ENDSCHEDULE, and picks the first rule whose conditions all hold.
 */
package ru.welrizo.core;

public class Schedule {
    private final Rule rules[];
    private final String header;

    public Schedule(Rule rule) {
        this.rules = new Rule[1];
        this.rules[0] = rule;
        this.header = "";
    }

    public Schedule(Rule[] rules) {
        this.rules = rules;
        this.header = "";
    }

    public String serialize() {
        StringBuilder b = new StringBuilder();
        b.append(header);
        b.append("\n");
        for (Rule r : rules) {
            b.append(r.serialize());
            b.append("\n");
        }
        b.append("ENDSCHEDULE");
        return b.toString();
    }

    public Rule selectRule(Conditions conditions) {
        // Earlier rules win; with time 28800 and duration 3600 the window covers seconds 28800 to
        // 32399.
        for (Rule r : rules)
            if (conditions.charger >= r.charger)
                if (conditions.battery >= r.batteryMin && conditions.battery <= r.batteryMax)
                    if (conditions.time >= r.time && conditions.time < r.time + r.duration)
                        if ((r.days & (1 << conditions.day)) != 0)
                            return r;
        return null;
    }
}
