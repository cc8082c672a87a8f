/*
 * Turns current device conditions into a chosen rule, and that rule into two alarms: a repeating
 * GPS poll broadcast and a one-shot sync broadcast. updateRule collects battery, charger, weekday
 * and time, takes the first matching rule of the profile schedule or else the default profile,
 * updates the effective mode and charging flag in settings, and rearms both alarms only when the
 * search settings changed. pause and resume act on the same alarms, and the shared paused flag
 * stops updateRule until enable clears it.
 */
package ru.welrizo.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.util.Calendar;

import ru.welrizo.datalog_gps.LocationPoller;
import ru.welrizo.datalog_gps.LocationPollerReceiver;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.ui.DialogUtils;
import ru.welrizo.util.AppLogger;

public class Scheduler {
    private Rule rule;

    private final Context context;
    private final Object lock = new Object();

    /**
     * False until the first updateRule completes, and it gates the profile notification, so the
     * very first selection shows none.
     */
    private boolean ruleActive = false;
    /**
     * Set by pause and cleared only by enable; while it is set, updateRule returns at once and
     * resume reschedules.
     */
    private boolean paused = false;

    Scheduler(Context context) {
        this.context = context;
        this.rule = null;
    }

    /**
     * Reads the sticky battery broadcast by passing a null receiver, then reads the local
     * calendar; any failure in the battery part gives charger 0 and battery -1, and -1 fails every
     * rule whose minimum is 0 or more.
     */
    private Conditions collectConditions() {
        int charger, battery, day, time;

        Context appContext = context.getApplicationContext();
        assert appContext != null;
        try {
            Intent intent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int quantity = -1;
            if (intent != null) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level != -1 && scale != -1) {
                    // Percentage from level and scale, e.g. level 45 of scale 50 gives 90; it
                    // stays -1 if either extra is missing.
                    quantity = (level * 100) / scale;
                }
            }
            // AC maps to 2 and USB to 1; any other plug state counts as no charger.
            switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    charger = 2;
                    break;

                case BatteryManager.BATTERY_PLUGGED_USB:
                    charger = 1;
                    break;

                default:
                    charger = 0;
                    break;
            }

            battery = quantity;
        }
        catch (Exception ex) {
            charger = 0;
            battery = -1;
            AppLogger.getInstance().error("Exception when getting battery level and charger state!");
        }

        Calendar calendar = Calendar.getInstance();
        // 0=mon, 1=tue, ..., 6=sun
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                day = 0;
                break;
            case Calendar.TUESDAY:
                day = 1;
                break;
            case Calendar.WEDNESDAY:
                day = 2;
                break;
            case Calendar.THURSDAY:
                day = 3;
                break;
            case Calendar.FRIDAY:
                day = 4;
                break;
            case Calendar.SATURDAY:
                day = 5;
                break;
            case Calendar.SUNDAY:
                day = 6;
                break;
            default:
                // Dead code
                day = -1;
                break;
        }
        // Seconds since local midnight, the same unit as Rule.time; for example, 13:05:30 gives
        // 47130.
        time = calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                calendar.get(Calendar.MINUTE) * 60 +
                calendar.get(Calendar.SECOND);

        return new Conditions(charger, battery, day, time);
    }

    // type: 1 = GPS polling alarm, 0 = data sync alarm
    private void scheduleReceiver(int type) {
        // With no rule stored yet (before the first updateRule) there is nothing to schedule, so
        // the call only logs.
        if (!isActive()) {
            AppLogger.getInstance().warning("Attempt to change state without collected active rule!");
            return;
        }

        if (1 == type) {
            int gpsInterval = rule.gpsSearchInterval * 1000;
            // The timeout is one second shorter than the rule's, so a 60 s rule gives 59000 ms;
            // both values are in milliseconds.
            int gpsTimeout = (rule.gpsSearchTimeout - 1) * 1000;
            Intent pollIntent = new Intent(context, LocationPoller.class);
            Intent resultIntent = new Intent(context, LocationPollerReceiver.class);
            pollIntent.putExtra("ru.welrizo.tracker.EXTRA_INTENT", resultIntent);
            pollIntent.putExtra("ru.welrizo.tracker.EXTRA_PROVIDER", LocationManager.GPS_PROVIDER);
            pollIntent.putExtra("ru.welrizo.tracker.EXTRA_POLLER_ID", "Scheduler");
            if (gpsInterval > 0) pollIntent.putExtra("ru.welrizo.tracker.EXTRA_TIMEOUT", gpsTimeout);
            else pollIntent.putExtra("ru.welrizo.tracker.EXTRA_TIMEOUT", 0);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Request code 10000 plus the component identifies the GPS alarm, so pause's equal
            // intent cancels it; FLAG_CANCEL_CURRENT replaces any earlier one and its extras.
            PendingIntent pollAlarmIntent = PendingIntent.getBroadcast(context, 10000, pollIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (gpsInterval > 0) {
                // Repeats from now, so the first poll fires at once and then every gpsInterval ms,
                // waking the device.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), gpsInterval, pollAlarmIntent);
                AppLogger.getInstance().debug("Creating GPS alarm for every "+gpsInterval+", with timeout "+gpsTimeout);
            }
            else {
                // An interval of 0 or less sends one poll straight away and removes the repeating
                // alarm.
                context.sendBroadcast(pollIntent);
                alarmManager.cancel(pollAlarmIntent);
                AppLogger.getInstance().debug("Stopping GPS alarm");
            }
        }
        else if (0 == type) {
            int syncInterval = rule.syncInterval * 1000;
            Intent intent = new Intent(context, DataLogPoller.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 10001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // This is a one-shot alarm at now plus the interval, so each further sync needs
            // another scheduleReceiver(0), for example through changeState(0).
            if (syncInterval > 0) alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + syncInterval, alarmIntent);
            else alarmManager.cancel(alarmIntent);
        }
        else {
            throw new RuntimeException("Unknown receiver type");
        }
    }

    public void changeState(int type) {
        synchronized (lock) {
            scheduleReceiver(type);
        }
    }

    /**
     * Resumes GPS polling before data sync, then ends the pause.
     */
    public void enable(Context context) {
        Application.getTracker(context).resume(1);
        Application.getTracker(context).resume(0);
        paused = false;
        AppLogger.getInstance().info("Scheduler tasks were enabled!");
    }

    public boolean isActive() {
        return ruleActive && rule != null;
    }

    public void updateRule() {
        // The flag is read outside the lock, so a paused scheduler skips selection and leaves the
        // alarms as pause left them.
        if (paused) return;

        synchronized (lock) {
            SettingsStore settings = Application.getSettings(context);
            int profile = settings.getMode();
            boolean scheduleRequired = settings.isScheduleEnabled();
            Schedule schedule = settings.buildProfileSchedule();
            Conditions conditions = collectConditions();

            Rule newRule = schedule.selectRule(conditions);
            // When no rule matches (for example battery -1 or a schedule with gaps), the code
            // falls back to the settings' default profile and mode -1.
            if (null == newRule) {
                AppLogger.getInstance().error("Null-value received by selectRule() call!");
                newRule = Application.getSettings(context).createDefaultProfile();
                // The profile is chosen as default
                settings.setEffectiveOperationMode(-1);
                // The profile is chosen as default, remove icon
                settings.setCurrentStateIsWorkModeOnCharging(false);
            }
            else {
                settings.setEffectiveOperationMode(newRule.getPriority());
                if (newRule.isChargerRequired()) settings.setCurrentStateIsWorkModeOnCharging(true);
                else settings.setCurrentStateIsWorkModeOnCharging(false);
                // The profile has not gps search
                if (newRule.gpsSearchTimeout <= 0) {
                    settings.setEffectiveOperationMode(0);
                    // The profile has not gps search, remove icon
                    settings.setCurrentStateIsWorkModeOnCharging(false);
                }
            }

            // skip reactivation if parameters not changed
            if (rule != null && rule.matchesSearch(newRule)) return;

            // Reached only on the first selection or when the search settings differ; a new rule
            // that differs only in window, charger or label is not stored, so rule may keep the
            // older one.
            rule = newRule;

            if(ruleActive) {
                boolean alwaysActive = newRule.isAlwaysActive() && scheduleRequired;
                DialogUtils.showProfileNotification(context, settings.getEffectiveOperationMode(),
                        alwaysActive, newRule.isChargerRequired(), newRule.hasLabel());
            }

            ruleActive = true;

            AppLogger.getInstance().debug("Using schedule (mode="+profile+" "+conditions+"): "+schedule.serialize());
            AppLogger.getInstance().debug("Changing rule to: "+rule);

            // The sync alarm is rearmed before GPS polling, and each call replaces the existing
            // alarm of its type.
            scheduleReceiver(0);
            scheduleReceiver(1);
        }
    }

    /**
     * Reschedules the given type while paused; one flag covers both types, so enable() ends the
     * pause only after resuming each of them.
     */
    public void resume(int type) {
        if (paused) {
            scheduleReceiver(type);
        }
    }

    public void disable(Context context) {
        // Pauses through the application's tracker rather than this instance; pause sets the
        // paused flag that only enable clears.
        Application.getTracker(context).pause(1);
        Application.getTracker(context).pause(0);
        AppLogger.getInstance().info("Scheduler tasks were disabled!");
    }

    public void pause(int type) {
        paused = true;

        if (1 == type) {
            // Builds the same intents as scheduleReceiver so the PendingIntent matches and can be
            // cancelled; one poll with timeout 0 is sent first, as when polling is off.
            Intent pollIntent = new Intent(context, LocationPoller.class);
            Intent resultIntent = new Intent(context, LocationPollerReceiver.class);
            pollIntent.putExtra("ru.welrizo.tracker.EXTRA_INTENT", resultIntent);
            pollIntent.putExtra("ru.welrizo.tracker.EXTRA_PROVIDER", LocationManager.GPS_PROVIDER);
            pollIntent.putExtra("ru.welrizo.tracker.EXTRA_POLLER_ID", "Scheduler");
            pollIntent.putExtra("ru.welrizo.tracker.EXTRA_TIMEOUT", 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pollAlarmIntent = PendingIntent.getBroadcast(context, 10000, pollIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            context.sendBroadcast(pollIntent);
            alarmManager.cancel(pollAlarmIntent);
            AppLogger.getInstance().debug("Stopping GPS alarm");
        }
        else if (0 == type) {
            Intent intent = new Intent(context, DataLogPoller.class);
            // Same component and request code 10001 as the sync alarm, so this cancels it.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 10001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
        }
        else {
            throw new RuntimeException("Unknown receiver type");
        }
    }
}
