/*
 * Opens the settings screen for a linked, tracking device and works its spinners, check boxes,
 * time picker and unlink button as a user would, then checks what the settings store holds.
 * Spinner choices go through the spinner's own dialog click handler. Each change of profile,
 * charging mode or optimization is also expected to leave a named event among the stored records.
 * The unlink test calls the server twice: once to unlink, then again for a device the server no
 * longer knows.
 */
package ru.welrizo;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.welrizo.activities.Settings;
import ru.welrizo.core.Application;
import ru.welrizo.core.Rule;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.MultiSelectionSpinner;
import ru.welrizo.ui.SingleSelectionSpinner;

public class SettingsTest extends TrackerTestBase {
    private SettingsStore store;

    @Before
    public void linkedAndTracking() throws Exception {
        linkDevice();
        Application.startTracking(app);
        store = Application.getSettings(app);
        // The start's auth check has answered before the test begins.
        idleUntil(store::isDeviceIdAuthorized);
    }

    /** Picks an item from the spinner's dialog as the user would. */
    private static void choose(Settings screen, int spinnerId, int index) {
        SingleSelectionSpinner spinner = screen.findViewById(spinnerId);
        // Opening the spinner shows its dialog; the choice is then passed to the spinner's click
        // handler along with that dialog.
        spinner.performClick();
        spinner.onClick(ShadowAlertDialog.getLatestAlertDialog(), index);
    }

    private static String text(Settings screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void profileChargingModeAndOptimizationAreSaved() {
        Settings screen = open(Settings.class);
        // Item 5 is the power saving profile, which hides the GPS controls.
        choose(screen, R.id.spinnerOperationMode, 5);
        assertEquals(5, store.getMode());
        assertEquals(app.getString(R.string.profiles_power_saving_description), text(screen, R.id.tvOperationModeDescription));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutGpsControls).getVisibility());

        choose(screen, R.id.spinnerWorkModeOnCharging, 2);
        choose(screen, R.id.spinnerOptimizationMode, 2);
        assertEquals(2, store.getModeOnCharging());
        assertEquals(2, store.getOptimizationMode());
        assertEquals(app.getString(R.string.adaptive_optimization_description), text(screen, R.id.tvOptimizationModeDescription));

        choose(screen, R.id.spinnerOperationMode, 0);
        assertEquals(0, store.getMode());
        // Each change made above is expected among the stored events, the switch to disabled
        // included.
        List<String> events = storedEvents();
        assertTrue(events.containsAll(Arrays.asList("mobitracker_work_mode_on_charging_changed_to_frequent",
                "mobitracker_optimization_changed_to_adaptive", "mobitracker_work_profile_changed_to_power_saving",
                "mobitracker_work_profile_changed_to_disabled")));
    }

    @Test
    public void manualProfileTakesTheChosenIntervals() {
        Settings screen = open(Settings.class);
        // The manual profile, item 1, shows the GPS interval controls.
        choose(screen, R.id.spinnerOperationMode, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutGpsControls).getVisibility());
        choose(screen, R.id.spinnerGPSSuccessInterval, 2);
        choose(screen, R.id.spinnerSyncInterval, 0);
        Rule manual = store.loadManualProfile();
        // Interval item 2 gives 600 s and sync item 0 gives 300 s.
        assertEquals(600, manual.gpsSearchInterval);
        // The search timeout is half the interval, within the auto-timeout range.
        assertEquals(300, manual.gpsSearchTimeout);
        assertEquals(300, manual.syncInterval);
        // The manual profile's priority is 1.
        assertEquals(1, manual.getPriority());
    }

    @Test
    public void scheduleDaysAndTimesAreSavedInOrder() {
        Settings screen = open(Settings.class);
        // Turning the schedule on reveals its day and time controls.
        screen.findViewById(R.id.cbToggleSchedule).performClick();
        assertTrue(store.isScheduleEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutScheduleInnerControls).getVisibility());

        MultiSelectionSpinner days = screen.findViewById(R.id.spinnerScheduleDays);
        days.performClick();
        // After day 5 is checked, only day 6, Sunday, is off in the store, and the spinner's label
        // lists the checked days by short name.
        days.onClick(ShadowAlertDialog.getLatestAlertDialog(), 5, true);
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, false}, store.getScheduleDays());
        assertEquals("Mo, Tu, We, Th, Fr, Sa", days.getAdapter().getItem(0));

        // A start after the stored end (18:00) moves the end with it.
        screen.findViewById(R.id.selectScheduleStartTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(19, 30);
        // Confirming sets the start to 19:30, later than the end, so both become 19:30 and the end
        // button shows it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new int[] {19, 30}, store.getScheduleTimeFrom());
        assertArrayEquals(new int[] {19, 30}, store.getScheduleTimeTo());
        assertEquals("19:30", ((Button) screen.findViewById(R.id.selectScheduleEndTime)).getText().toString());
    }

    @Test
    public void notificationSwitchAllowsOrStopsTheProfileNotice() {
        Settings screen = open(Settings.class);
        CheckBox notify = screen.findViewById(R.id.cbNotifyAboutProfileSwitching);
        // Profile notices are allowed by default; one tap turns them off in the store.
        assertTrue(notify.isChecked());
        notify.performClick();
        assertFalse(store.isAllowPushOnProfileSwitching());
    }

    @Test
    public void unlinkForgetsTheDeviceOrShowsTheServersError() throws Exception {
        Settings screen = open(Settings.class);
        // Unlinking needs a long press and then a confirmation.
        screen.findViewById(R.id.buttonUnlink).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(app.getString(R.string.unlink_successful));
        assertFalse(store.isDeviceIdAuthorized());
        assertTrue(StandInServer.log().contains("API /v1/unlink_tracker/" + deviceId + " -> OK"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on the success dialog closes the screen.
        idleUntil(screen::isFinishing);

        Settings again = open(Settings.class);
        // The device is already unlinked, so the server refuses a second unlink as an invalid
        // tracker id.
        again.findViewById(R.id.buttonUnlink).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(app.getString(R.string.reg_error_invalid_tracker_id));
    }
}
