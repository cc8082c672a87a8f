package ru.welrizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;

import ru.welrizo.activities.MainUi;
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
    public void aStoredFix() {
        Application.startTracking(app);
        Location location = new Location("gps");
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        Application.storeLocation(app, new GpsRecord(location, "IDLE", 6, 80, 40));
    }

    @Test
    public void acceptedUploadEmptiesTheBuffersAndArmsTheNextSync() throws Exception {
        linkDevice();
        runUpload();
        String log = StandInServer.log();
        assertTrue(log.contains("EVENT " + deviceId + " -> OK"));
        assertTrue(log.contains("|application_start"));
        assertTrue(log.contains("LOCATION " + deviceId + " -> OK") && log.contains("|IDLE|55.75|37.61|12.0|"));
        assertEquals(0, Application.getTotalCount(app));
        assertEquals(1, GpsStatusController.copyState().getMode());
        assertTrue(GpsStatusController.copyState().getStartTime() > 0);
        assertNotNull(alarmFor(DataLogPoller.class));
    }

    @Test
    public void refusedDeviceKeepsItsRecordsAndMustRegister() throws Exception {
        runUpload();
        assertEquals(2, GpsStatusController.copyState().getMode());
        assertTrue(GpsStatusController.copyState().isRunning());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100));
        assertTrue(Application.getLocationQueue(app).size() > 0);
    }

    @Test
    public void noServerKeepsTheRecordsAndTriesAgainLater() throws Exception {
        linkDevice();
        setAppProperty("data_server_port", "1");
        runUpload();
        assertEquals(0, GpsStatusController.copyState().getMode());
        assertEquals(1, Application.getLocationQueue(app).size());
        assertNotNull(alarmFor(DataLogPoller.class));
    }

    @Test
    public void authCheckSendsAnUnknownDeviceToRegistration() throws Exception {
        Application.getSettings(app).markDemoTourCompleted();
        MainUi ui = open(MainUi.class);
        awaitLog("AUTH " + deviceId + " -> ERROR|AUTH");
        idleUntil(() -> RegisterEntry.class.getName().equals(nextStartedActivity()));
        assertFalse(Application.getSettings(app).isDeviceIdAuthorized());

        // Once linked, the next check clears the registration need.
        linkDevice();
        ui.findViewById(ru.welrizo.tracker.R.id.buttonSync).performClick();
        idleUntil(() -> Application.getSettings(app).isDeviceIdAuthorized());
        assertFalse(GpsStatusController.copyState().isRunning());
    }
}
