/*
 * Checks which profile the tracker puts in force each time the scheduler's alarm fires. The cases
 * are a charging rule while plugged in, a schedule of days, and the saving profiles that GPS
 * errors lead to when optimization is on. Each case sets the settings store and the battery, fires
 * SchedulerReceiver directly, then reads the effective mode, the rescheduled GPS and sync alarms
 * and the profile notice posted under id 200.
 */
package ru.welrizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

import ru.welrizo.core.Application;
import ru.welrizo.core.SchedulerReceiver;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.datalog_gps.LocationPoller;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.tracker.R;

public class SchedulerTest extends TrackerTestBase {
    private SettingsStore store;

    @Before
    public void settings() {
        store = Application.getSettings(app);
    }

    /** The Scheduler's periodic alarm fires. */
    private void alarm() {
        // Fires the receiver in place of the alarm, so each test decides when the profile is
        // chosen again.
        new SchedulerReceiver().onReceive(app, new Intent(app, SchedulerReceiver.class));
    }

    private Notification profileNotice() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(200);
    }

    @Test
    public void chargingRuleWinsWhilePluggedAndTheSwitchIsNotified() {
        store.setMode(3);
        store.setModeOnCharging(1);
        setBattery(80, BatteryManager.BATTERY_PLUGGED_AC);
        Application.startTracking(app);
        // While plugged in, charging mode 1 puts profile 2 in force, and its GPS alarm repeats
        // every 60 s.
        assertEquals(2, store.getEffectiveOperationMode());
        assertTrue(store.isWorkModeOnCharging());
        assertEquals(60000, alarmFor(LocationPoller.class).interval);
        // The sync alarm is due about 300 s from now, within a 1 s margin.
        assertEquals(300000, alarmFor(DataLogPoller.class).triggerAtTime - android.os.SystemClock.elapsedRealtime(), 1000);
        assertNotNull(alarmFor(SchedulerReceiver.class));

        setBattery(80, 0);
        alarm();
        // Unplugged, the next alarm returns to mode 3 with a 300 s GPS interval and posts a switch
        // notice.
        assertEquals(3, store.getEffectiveOperationMode());
        assertFalse(store.isWorkModeOnCharging());
        assertEquals(300000, alarmFor(LocationPoller.class).interval);
        Notification notice = profileNotice();
        assertEquals(app.getString(R.string.notice_profile_switched_title), notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notice_profile_switched_to_frequent_ticker), notice.tickerText.toString());

        // With the notice switched off, a switch back is silent.
        app.getSystemService(NotificationManager.class).cancelAll();
        store.setAllowPushOnProfileSwitching(false);
        setBattery(80, BatteryManager.BATTERY_PLUGGED_USB);
        alarm();
        assertEquals(2, store.getEffectiveOperationMode());
        assertNull(profileNotice());
    }

    @Test
    public void outsideTheScheduleDaysTrackingStops() {
        // Maps Calendar's day, Sunday 1 to Saturday 7, to an index counted from Monday 0: Monday
        // gives (2+5)%7 = 0, Sunday gives (1+5)%7 = 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        boolean[] days = {true, true, true, true, true, true, true};
        days[today] = false;
        store.saveScheduleDays(days);
        store.setScheduleEnabled(true);
        Application.startTracking(app);
        assertEquals(0, store.getEffectiveOperationMode());
        assertNull(alarmFor(LocationPoller.class));
        assertEquals(app.getString(R.string.notice_profile_switched_to_disabled_by_schedule_ticker), profileNotice().tickerText.toString());

        days[today] = true;
        store.saveScheduleDays(days);
        // The whole day is now allowed, so the next alarm brings tracking back on mode 4.
        store.setScheduleTimeFrom(0, 0);
        store.setScheduleTimeTo(23, 59);
        alarm();
        assertEquals(4, store.getEffectiveOperationMode());
        assertNotNull(alarmFor(LocationPoller.class));
    }

    @Test
    public void gpsErrorsSwitchToASavingProfileUnlessOptimizationIsOff() {
        store.setMode(4);
        store.setOptimizationMode(1);
        Application.startTracking(app);
        // Three GPS errors are logged before the alarm reads them.
        for (int i = 0; i < 3; i++) {
            GpsStatusController.logGpsErrors(app);
        }
        alarm();
        assertEquals(5, store.getEffectiveOperationMode());
        // Saving profile 5 searches every 30 minutes; three more errors stretch the interval to an
        // hour.
        assertEquals(1800000, alarmFor(LocationPoller.class).interval);
        assertEquals(app.getString(R.string.notice_profile_switched_by_optimization_title),
                profileNotice().extras.getString(Notification.EXTRA_TITLE));

        for (int i = 0; i < 3; i++) {
            GpsStatusController.logGpsErrors(app);
        }
        alarm();
        assertEquals(3600000, alarmFor(LocationPoller.class).interval);

        store.setOptimizationMode(0);
        alarm();
        // With optimization off, mode 4 is in force again, searching every 15 minutes.
        assertEquals(4, store.getEffectiveOperationMode());
        assertEquals(900000, alarmFor(LocationPoller.class).interval);
    }
}
