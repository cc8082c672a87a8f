/*
 * Checks that battery, boot, network, GPS and cell-location changes become buffered status events,
 * screen panels or upload lines. Each test raises the system change through Robolectric shadows or
 * a broadcast and lets the main looper run. It then drains the event buffer with storedEvents,
 * which removes what it returns, so a second drain sees only newer events.
 */
package ru.welrizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.welrizo.activities.MainUi;
import ru.welrizo.core.Application;
import ru.welrizo.tracker.R;

public class StatusEventsTest extends TrackerTestBase {

    private void broadcast(String action) throws InterruptedException {
        app.sendBroadcast(new Intent(action));
        // The condition already holds, yet idleUntil idles the looper for 50 ms before checking
        // it, and that idle is what delivers the broadcast.
        idleUntil(() -> true);
    }

    @Test
    public void batteryLowIsRecordedOncePerLowSpell() throws Exception {
        Application.startTracking(app);
        broadcast(Intent.ACTION_BATTERY_LOW);
        broadcast(Intent.ACTION_BATTERY_LOW);
        broadcast(Intent.ACTION_BATTERY_OKAY);
        broadcast(Intent.ACTION_BATTERY_LOW);
        // LOW, LOW, OKAY, LOW gives 2: the second LOW falls in the same low spell and is dropped,
        // and OKAY ends the spell.
        assertEquals(2, Collections.frequency(storedEvents(), "battery_low"));
    }

    @Test
    public void rebootStartsTrackingAndFirstStartIsRecordedOnce() throws Exception {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(Arrays.asList("database_wipe", "application_start", "device_reboot"), storedEvents());
        // The next process starts without a first-start event.
        resetStatics();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(Arrays.asList("device_reboot"), storedEvents());
    }

    @Test
    public void networkAndGpsChangesReachTheScreenAndTheBuffer() throws Exception {
        linkDevice();
        Application.getSettings(app).markDemoTourCompleted();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainUi ui = open(MainUi.class);
        // Drains the events from opening the screen, so the final list holds only those caused by
        // the changes below.
        storedEvents();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

        // The first change after a start is taken as the initial state and not recorded.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        idleUntil(() -> ui.findViewById(R.id.layoutPanelNetworkError).getVisibility() == View.VISIBLE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        idleUntil(() -> ui.findViewById(R.id.layoutPanelNetworkError).getVisibility() == View.GONE);

        // The GPS provider change reaches the app with no broadcast sent here, so the panel is
        // polled until it shows.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idleUntil(() -> ui.findViewById(R.id.layoutPanelGpsError).getVisibility() == View.VISIBLE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idleUntil(() -> ui.findViewById(R.id.layoutPanelGpsError).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("network_enabled", "gps_disabled", "gps_enabled"), storedEvents());
    }

    @Test
    public void cellChangeReachesTheUpload() throws Exception {
        linkDevice();
        Application.startTracking(app);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 0x1A2B3C);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
        runUpload();
        // mcc|mnc|lac|cid, with the low 16 bits of the cell id.
        assertTrue(StandInServer.log().matches("(?s).*CELL " + deviceId + " -> OK \\d{14}\\|250\\|1\\|1234\\|11068\n.*"));
    }
}
