/*
 * Drives the main screen of a linked device that has finished the tour. Its status panels must
 * follow the shared state as that state changes, and its buttons must start the sync service, show
 * a toast or open the system and app settings screens. The panels update asynchronously, so each
 * state change is followed by idleUntil on the view it should affect rather than by an immediate
 * check.
 */
package ru.welrizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.welrizo.activities.MainUi;
import ru.welrizo.activities.Settings;
import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.DataLogPollerService;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.tracker.R;

public class MainUiTest extends TrackerTestBase {

    @Before
    public void registeredAfterTheTour() throws Exception {
        linkDevice();
        Application.getSettings(app).markDemoTourCompleted();
        // With the GPS provider on, the GPS error panel stays hidden, which the first test relies
        // on.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static int visibility(MainUi ui, int id) {
        return ui.findViewById(id).getVisibility();
    }

    private static String text(MainUi ui, int id) {
        return ((TextView) ui.findViewById(id)).getText().toString();
    }

    @Test
    public void statusPanelsFollowTheState() throws Exception {
        MainUi ui = open(MainUi.class);
        // Waits until the device is authorized before any state is changed.
        idleUntil(() -> Application.getSettings(app).isDeviceIdAuthorized());
        Application.storeEvent(app, new EventRecord("test"));
        GpsStatusController.setNetworkEnabled(app, false);
        // A stored event and a lost network should bring up the network panel while GPS stays
        // fine.
        idleUntil(() -> visibility(ui, R.id.layoutPanelNetworkError) == View.VISIBLE);
        assertEquals(View.GONE, visibility(ui, R.id.layoutPanelGpsError));
        // The buffer line is sync_buffer_size formatted with the app's total record count, which
        // includes the event just stored.
        assertEquals(app.getString(R.string.sync_buffer_size, Application.getTotalCount(app)), text(ui, R.id.tvSyncBufferUsed));
        // Item 4 of work_modes_panel is the name expected for the profile in force before any mode
        // is set here.
        assertEquals(app.getResources().getStringArray(R.array.work_modes_panel)[4], text(ui, R.id.tvEffectiveMode));
        assertEquals(app.getString(R.string.sync_awaiting), text(ui, R.id.tvSync));

        // A fresh sync shows its time; the disabled profile swaps the mode panel for its notice.
        GpsStatusController.setSyncResult(app, 1);
        Application.getSettings(app).setMode(0);
        idleUntil(() -> visibility(ui, R.id.layoutPanelApplicationDisabled) == View.VISIBLE);
        assertEquals(View.GONE, visibility(ui, R.id.layoutPanelModeInfo));
        assertEquals(app.getString(R.string.sync_disabled), text(ui, R.id.tvSync));
        // Back on mode 4, the sync status turns to the "just now" text for the sync result set
        // above.
        Application.getSettings(app).setMode(4);
        idleUntil(() -> app.getString(R.string.sync_time_ago_now).equals(text(ui, R.id.tvSync)));
    }

    @Test
    public void buttonsOpenTheirScreensAndSync() throws Exception {
        MainUi ui = open(MainUi.class);
        // Services started while the screen opened are cleared, so the next started service is the
        // one the sync click starts.
        shadowOf(app).clearStartedServices();
        ui.findViewById(R.id.buttonSync).performClick();
        assertEquals(DataLogPollerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ui.findViewById(R.id.imageViewSOSButton).performClick();
        // A single tap on the SOS button only shows a hint toast.
        assertEquals(app.getString(R.string.toast_sos_hint), ShadowToast.getTextOfLatestToast());

        shadowOf(app).clearNextStartedActivities();
        // The error panels are clickable: GPS leads to the system location settings, network to
        // the general settings.
        ui.findViewById(R.id.layoutPanelGpsError).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedActivity());
        ui.findViewById(R.id.layoutPanelNetworkError).performClick();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, nextStartedActivity());
        // The settings button is found by its text among the touchable views, and every match is
        // clicked.
        for (View button : ui.findViewById(android.R.id.content).getTouchables()) {
            if (button instanceof TextView && app.getString(R.string.settings).contentEquals(((TextView) button).getText())) {
                button.performClick();
            }
        }
        assertEquals(Settings.class.getName(), nextStartedActivity());
    }
}
