package ru.welrizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import ru.welrizo.core.Application;
import ru.welrizo.core.SchedulerReceiver;
import ru.welrizo.datalog_gps.LocationPoller;
import ru.welrizo.datalog_gps.LocationPollerReceiver;
import ru.welrizo.datalog_gps.LocationPollerService;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.storage.GpsRecord;

/** The GPS state reads the host's clock, so a poll searches as long as the test lets that clock run. */
@Config(instrumentedPackages = "ru.welrizo.datalog_status")
public class GpsPollingTest extends TrackerTestBase {
    private LocationManager lm;

    @Before
    public void tracking() throws Exception {
        linkDevice();
        lm = app.getSystemService(LocationManager.class);
        // GPS is on before tracking starts, so the polls see an enabled provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Application.startTracking(app);
    }

    private static Location fix(float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** The GPS alarm fires with the Scheduler's intent; the service it starts begins the poll. */
    private ServiceController<LocationPollerService> poll(int timeoutMs) {
        // The intent saved in the scheduled GPS alarm, so the poll runs with the extras the
        // Scheduler set.
        Intent alarm = shadowOf(alarmFor(LocationPoller.class).operation).getSavedIntent();
        // Zero keeps the Scheduler's timeout; a positive value replaces it, in milliseconds.
        if (timeoutMs > 0) {
            alarm.putExtra("ru.welrizo.tracker.EXTRA_TIMEOUT", timeoutMs);
        }
        new LocationPoller().onReceive(app, alarm);
        // LocationPoller only starts the service; the test builds it from that intent and sends
        // one start command.
        Intent start = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LocationPollerService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void alarmPollsGpsAndStoresTheFix() throws Exception {
        GpsStatusController.logGpsErrors(app);
        ServiceController<LocationPollerService> service = poll(0);
        // The fix is sent only after the poll has asked for GPS updates; sent earlier, no listener
        // would receive it.
        idleUntil(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Stamped with the current time, so it counts as fresh.
        shadowOf(lm).simulateLocation(fix(20, System.currentTimeMillis()));
        idleUntil(() -> Application.getLocationCount(app) > 0);
        GpsRecord stored = (GpsRecord) Application.getLocationQueue(app).pop();
        // Stored as an IDLE record with the fix's accuracy, and a poll that got a fix counts no
        // GPS error.
        assertEquals("IDLE", stored.getEventType());
        assertEquals(20f, stored.getAccuracy(), 0f);
        assertEquals(0, GpsStatusController.getGpsErrorCount(app));
        // The service stops itself once the poll ends.
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pollsWithoutAFixCountGpsErrors() throws Exception {
        // A 200 ms timeout with no fix ends the poll as one GPS error.
        ServiceController<LocationPollerService> first = poll(200);
        idleUntil(() -> GpsStatusController.getGpsErrorCount(app) == 1);
        // The poll's thread removes its location updates as it ends, after the error is sent.
        idleUntil(() -> shadowOf(first.get()).isStoppedBySelf());
        // With the provider off, the second poll also ends as an error.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        poll(200);
        idleUntil(() -> GpsStatusController.getGpsErrorCount(app) == 2);
        // The count is kept in the settings, for the saving profiles of a later start.
        assertEquals(2, Application.getSettings(app).getInt("gps_errors_count", 0));
        // Neither poll stored a fix.
        assertEquals(0, Application.getLocationCount(app));
    }

    /** A fix handed on as the poll's broadcast reaches it on a phone: a new receiver for each one. */
    private void deliver(Location fix) {
        new LocationPollerReceiver().onReceive(app, new Intent(app, LocationPollerReceiver.class).putExtra("ru.welrizo.tracker.EXTRA_LOCATION", fix));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void poorOrOutdatedFixesAreSkipped() {
        long now = System.currentTimeMillis();
        // A fix with 150 m accuracy is refused outright.
        deliver(fix(150, now));
        assertEquals(0, Application.getLocationCount(app));
        // Taken after the first receiver has run, to compare with the listener at the end.
        PhoneStateListener phoneListener = shadowOf(app.getSystemService(TelephonyManager.class)).getListener();
        deliver(fix(20, now));
        // The last fix outlives its receiver: older and less accurate than that one is skipped.
        deliver(fix(90, now - 10000));
        assertEquals(1, Application.getLocationCount(app));
        // More than 30 s newer wins whatever its accuracy.
        deliver(fix(90, now + 40000));
        assertEquals(2, Application.getLocationCount(app));
        // The first receiver's phone listener serves the later ones.
        assertSame(phoneListener, shadowOf(app.getSystemService(TelephonyManager.class)).getListener());
    }

    @Test
    public void adaptiveOptimizationCapsTheSearchByPastSearches() throws Exception {
        Application.getSettings(app).setOptimizationMode(2);
        new SchedulerReceiver().onReceive(app, new Intent());
        Intent alarm = shadowOf(alarmFor(LocationPoller.class).operation).getSavedIntent();
        // In mode 2, before any search has been measured, the alarm asks for 89000 ms.
        assertEquals(89000, alarm.getIntExtra("ru.welrizo.tracker.EXTRA_TIMEOUT", 0));

        // Five polls that end in a fix after searching this many seconds.
        for (int seconds : new int[] {20, 60, 30, 25, 41}) {
            ServiceController<LocationPollerService> service = poll(0);
            idleUntil(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
            // The clock runs for the search's length before the fix comes, so the poll measures
            // that many seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            shadowOf(lm).simulateLocation(fix(20, System.currentTimeMillis()));
            idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        }
        // The longest search (60 s) plus a 10 s margin.
        assertEquals(70, Application.getAdaptiveTimeout(app));
        new SchedulerReceiver().onReceive(app, new Intent());
        alarm = shadowOf(alarmFor(LocationPoller.class).operation).getSavedIntent();
        // 70 s gives 69000 ms on the alarm, one second under the adaptive timeout.
        assertEquals(69000, alarm.getIntExtra("ru.welrizo.tracker.EXTRA_TIMEOUT", 0));
    }
}
