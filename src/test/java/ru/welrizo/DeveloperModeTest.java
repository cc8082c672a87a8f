/*
 * Tests developer mode from the registration entry screen. Taps on the logo unlock a server
 * choice, and the chosen index is stored in SettingsStore. A later tracker registration request
 * then runs with developer mode on, and a long press on the logo resets both the mode and the
 * server index.
 */
package ru.welrizo;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.welrizo.activities.RegisterEntry;
import ru.welrizo.activities.RegisterTracker;
import ru.welrizo.core.Application;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.SingleSelectionSpinner;

public class DeveloperModeTest extends TrackerTestBase {

    @Test
    public void logoTapsUnlockTheServerChoiceAndRequestsGoToTheChosenServer() throws Exception {
        SettingsStore store = Application.getSettings(app);
        RegisterEntry entry = open(RegisterEntry.class);
        View logo = entry.findViewById(R.id.welrizoLogoImage);
        for (int i = 0; i < 6; i++) {
            logo.performClick();
        }
        // After six taps the toast reports one tap left and the server layout is still hidden, so
        // the seventh tap is the one that turns the mode on.
        assertEquals(app.getString(R.string.toast_developer_mode_clicks_left) + " 1", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, entry.findViewById(R.id.layoutSelectServer).getVisibility());
        logo.performClick();
        assertTrue(store.isDeveloperMode());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.layoutSelectServer).getVisibility());

        SingleSelectionSpinner servers = entry.findViewById(R.id.spinnerSelectServer);
        servers.performClick();
        // Calls the spinner's dialog handler directly with item 1, as a tap on the second server
        // would.
        servers.onClick(ShadowAlertDialog.getLatestAlertDialog(), 1);
        assertEquals(1, store.getDeveloperModeServer());

        RegisterTracker screen = open(RegisterTracker.class);
        ((EditText) screen.findViewById(R.id.etErrorFormLogin)).setText("nobody" + deviceId);
        ((EditText) screen.findViewById(R.id.etErrorFormPassword)).setText("secret");
        screen.findViewById(R.id.buttonDoRegisterTrackerSubmit).performClick();
        // The awaited log line holds the API path and the login typed above, and shows that the
        // request failed because that login is unknown.
        awaitLog("API /testing/v1/register_tracker/nobody" + deviceId + " -> Error: login not found");

        // A long press leaves developer mode and its server.
        logo.performLongClick();
        assertFalse(store.isDeveloperMode());
        assertEquals(0, store.getDeveloperModeServer());
        assertEquals(View.GONE, entry.findViewById(R.id.layoutSelectServer).getVisibility());
    }
}
