/*
 * Tests the upload of buffered records and the device auth check against the local server. The
 * setup links the IMEI, starts tracking, waits until the start's auth check marks the device
 * authorized, stores one GPS fix and cancels every alarm. Each test therefore begins with the
 * start event and one fix buffered and no sync alarm. It then changes the server or the app, runs
 * one upload or opens the main screen, and reads the server log, the shared GPS status, the
 * buffers and the alarms.
 */
package ru.welrizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.welrizo.activities.MainUi;
import ru.welrizo.activities.RegisterB2CTele2Entry;
import ru.welrizo.activities.RegisterEntry;
import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.storage.GpsRecord;

/**
 * The upload of the record buffers and the auth check, against the stand-in data server.
 */
public class UploadTest extends TrackerTestBase {

    @Before
    public void aLinkedPhoneWithAStoredFix() throws Exception {
        linkDevice();
        Application.startTracking(app);
        // The start's auth check has answered before the test begins.
        idleUntil(() -> Application.getSettings(app).isDeviceIdAuthorized());
        Location location = new Location("gps");
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        Application.storeLocation(app, new GpsRecord(location, "IDLE", 6, 80, 40));
        // Only the upload under test may arm the next sync.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
    }

    @Test
    public void acceptedUploadEmptiesTheBuffersAndArmsTheNextSync() throws Exception {
        runUpload();
        String log = StandInServer.log();
        assertTrue(log.matches("(?s).*EVENT " + deviceId + " -> OK \\d{14}\\|application_start\n.*"));
        assertTrue(log.matches("(?s).*LOCATION " + deviceId + " -> OK \\d{14}\\|IDLE\\|55.75\\|37.61\\|12.0\\|.*"));
        // Both buffers end empty, since the start event and the fix were each confirmed in the log
        // above.
        assertEquals(0, Application.getTotalCount(app));
        // The sync result is 1 after an accepted upload, 2 after a refused one and 0 when no
        // server answers, as the other tests show.
        assertEquals(1, GpsStatusController.copyState().getSyncResult());
        assertTrue(GpsStatusController.copyState().getLastSyncTime() > 0);
        assertNotNull(alarmFor(DataLogPoller.class));
    }

    @Test
    public void refusedDeviceKeepsItsRecordsAndMustRegister() throws Exception {
        // Unlinking the IMEI on the server before the upload makes the server refuse it.
        api("unlink_tracker/" + deviceId);
        runUpload();
        assertEquals(2, GpsStatusController.copyState().getSyncResult());
        assertTrue(GpsStatusController.copyState().isRegistrationRequired());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100));
        assertTrue(Application.getLocationQueue(app).size() > 0);
        // The records stay buffered, but no next sync is armed while registration is required.
        assertNull(alarmFor(DataLogPoller.class));
    }

    @Test
    public void noServerKeepsTheRecordsAndTriesAgainLater() throws Exception {
        // Port 1 on the data server makes the connection fail; the one stored fix stays, and a
        // retry alarm is still set.
        setAppProperty("data_server_port", "1");
        runUpload();
        assertEquals(0, GpsStatusController.copyState().getSyncResult());
        assertEquals(1, Application.getLocationQueue(app).size());
        assertNotNull(alarmFor(DataLogPoller.class));
    }

    @Test
    public void authCheckSendsAnUnknownDeviceToRegistration() throws Exception {
        api("unlink_tracker/" + deviceId);
        Application.getSettings(app).markDemoTourCompleted();
        MainUi ui = open(MainUi.class);
        awaitLog("AUTH " + deviceId + " -> ERROR|AUTH");
        idleUntil(() -> RegisterEntry.class.getName().equals(nextStartedActivity()));
        assertTrue(lastStartClearsTask());
        assertFalse(Application.getSettings(app).isDeviceIdAuthorized());
        // A Tele2 B2C build opens its own entry screen.
        setAppProperty("activation_type", "tele2_b2c");
        idleUntil(() -> RegisterB2CTele2Entry.class.getName().equals(nextStartedActivity()));
        assertTrue(lastStartClearsTask());

        // Once linked again, the next check clears the registration need.
        api("register_tracker/u" + deviceId + "@mail.test/secret/" + deviceId);
        // The sync button triggers another auth check, which now passes and clears the
        // registration need.
        ui.findViewById(ru.welrizo.tracker.R.id.buttonSync).performClick();
        idleUntil(() -> Application.getSettings(app).isDeviceIdAuthorized());
        assertFalse(GpsStatusController.copyState().isRegistrationRequired());
    }
}
