/*
 * Drives the SOS path end to end against the local server: a long press on the main screen's SOS
 * button, or the SOS key broadcast, makes the app send an SOS location. The tests then check the
 * server log, the button's look and the stored records. JUnit runs this @Before after
 * TrackerTestBase's own setup, so it acts on a phone that is already reset, marks the demo tour
 * done and turns the GPS provider on for every test here.
 */
package ru.welrizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;

import ru.welrizo.activities.MainUi;
import ru.welrizo.core.Application;
import ru.welrizo.storage.GpsRecord;
import ru.welrizo.tracker.R;

public class SosTest extends TrackerTestBase {

    @Before
    public void gpsOn() {
        Application.getSettings(app).markDemoTourCompleted();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds a GPS fix at a fixed longitude of 37.61, stamped with the current time, so only
     * latitude and accuracy differ between tests.
     */
    private static Location fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.61);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void longPressSendsTheFreshFixAsSos() throws Exception {
        linkDevice();
        MainUi ui = open(MainUi.class);
        Application.storeLocation(app, new GpsRecord(fix(55.75, 10), "IDLE", 7, 80, 50));
        ImageView sos = ui.findViewById(R.id.imageViewSOSButton);
        sos.performLongClick();
        // The upload line must carry the 14-digit time, the SOS type and this fix's 55.75, 37.61
        // and accuracy 10.0, which shows that the stored fix was the one sent.
        String sent = "(?s).*LOCATION " + deviceId + " -> OK \\d{14}\\|SOS\\|55.75\\|37.61\\|10.0\\|.*";
        idleUntil(() -> StandInServer.log().matches(sent));
        // Once the send ends, the button's animation is cleared and full opacity returns; the next
        // test, with no linked account, ends at 0.5 instead.
        idleUntil(() -> sos.getAnimation() == null);
        assertEquals(1f, sos.getAlpha(), 0f);
    }

    @Test
    public void longPressOfAnUnknownDeviceKeepsTheSosAndDimsTheButton() throws Exception {
        MainUi ui = open(MainUi.class);
        ImageView sos = ui.findViewById(R.id.imageViewSOSButton);
        sos.performLongClick();
        idleUntil(() -> sos.getAlpha() == 0.5f);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100));
        GpsRecord kept = (GpsRecord) Application.getLocationQueue(app).pop();
        assertEquals("SOS", kept.getEventType());
    }

    @Test
    public void sosKeyWithoutFixSearchesGpsAndStoresTheSosFix() throws Exception {
        linkDevice();
        Application.startTracking(app);
        app.sendBroadcast(new Intent("ru.welrizo.tracker.action.SOS_KEY"));
        // Before any fix exists, the server already receives an SOS with a zero time and 0.0
        // coordinates.
        awaitLog("LOCATION " + deviceId + " -> OK 0|SOS|0.0|0.0|");
        LocationManager lm = app.getSystemService(LocationManager.class);
        idleUntil(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // An SOS fix is kept however poor its accuracy.
        shadowOf(lm).simulateLocation(fix(59.93, 500));
        idleUntil(() -> Application.getLocationCount(app) > 0);
        GpsRecord stored = (GpsRecord) Application.getLocationQueue(app).pop();
        assertEquals("SOS", stored.getEventType());
        assertEquals(59.93, stored.getLatitude(), 0);
    }
}
