/*
 * Shows and edits the tracker's settings: the work mode, the mode while charging, the optimization
 * mode, the manual GPS and sync intervals, the schedule days and time range, the profile-switch
 * notification flag, and unlinking the device. onCreate fills each spinner from resource string
 * arrays, selects the values held in the SettingsStore returned by Application.getSettings, hides
 * the sections that the store's visibility flags turn off, applies fonts, and then attaches
 * listener objects that are built with this activity. Schedule edits are written at once and
 * followed by the tracker's updateRule. The other choices are written by saveSettings, which calls
 * updateRule and requests an auto sync once, and only when something changed. The two dialog
 * fields are shared by every method that shows a dialog, so onStop can dismiss whichever dialog is
 * still open.
 */
package ru.welrizo.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ru.welrizo.core.Application;
import ru.welrizo.core.Rule;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.network.ServerRequests;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.MultiSelectionSpinner;
import ru.welrizo.ui.SingleSelectionSpinner;
import ru.welrizo.util.AppLogger;
import ru.welrizo.util.FontLoader;

public class Settings extends Activity {

    /**
     * Assigned in onCreate. updateScheduleViews and setScheduleDays dereference it, so both may
     * only run after onCreate has set it.
     */
    MultiSelectionSpinner scheduleDaysSpinner;
    /**
     * Holds only the most recently created alert; each dialog method overwrites it, so onStop
     * dismisses just that one.
     */
    AlertDialog messageDialog = null;
    /**
     * Set by the unlink and deactivation paths through showLoaderDialog; onStop dismisses it and
     * clears it.
     */
    Dialog loaderDialog = null;
    /**
     * Last event key passed to updateProfile; it stays null until the first call in this
     * activity's lifetime.
     */
    private String profileName = null;

    /**
     * Stores a new schedule start and keeps the range from inverting by pulling the end forward.
     * The end is read before the start is written. Example: the end is 08:30 and the user picks
     * 09:15, so the end also becomes 09:15 and both buttons show "09:15".
     */
    final void setStartTime(int hourOfDay, int minute) {
        SettingsStore settings = Application.getSettings(this);
        int[] finishTime = settings.getScheduleTimeTo();
        settings.setScheduleTimeFrom(hourOfDay, minute);
        if (finishTime[0] < hourOfDay || (finishTime[0] == hourOfDay && finishTime[1] < minute)) {
            settings.setScheduleTimeTo(hourOfDay, minute);
            setTimeButtonText(R.id.selectScheduleEndTime, hourOfDay, minute);
        }
        setTimeButtonText(R.id.selectScheduleStartTime, hourOfDay, minute);
        // Called after both ends are written, so the tracker rebuilds its rule from a consistent
        // range.
        Application.getTracker(this).updateRule();
    }

    /**
     * Zero-padded 24-hour text, for example hour 7 and minute 5 give "07:05".
     */
    private void setTimeButtonText(int id, int hour, int minute) {
        ((Button) findViewById(id)).setText(String.format("%02d:%02d", hour, minute));
    }

    /**
     * Persists the flag, then refreshes every schedule widget from the store before the tracker
     * recomputes its rule.
     */
    void setScheduleEnabled(boolean enabled) {
        SettingsStore settings = Application.getSettings(this);
        settings.setScheduleEnabled(enabled);
        updateScheduleViews();
        Application.getTracker(this).updateRule();
    }

    /**
     * Mirror of setStartTime: if the stored start is later than the new end, the start is pulled
     * back. Example: the start is 18:00 and the user picks 17:45 as the end, so the start becomes
     * 17:45 as well.
     */
    final void setEndTime(int hourOfDay, int minute) {
        SettingsStore settings = Application.getSettings(this);
        int[] startTime = settings.getScheduleTimeFrom();
        settings.setScheduleTimeTo(hourOfDay, minute);
        if (startTime[0] > hourOfDay || (startTime[0] == hourOfDay && startTime[1] > minute)) {
            settings.setScheduleTimeFrom(hourOfDay, minute);
            setTimeButtonText(R.id.selectScheduleStartTime, hourOfDay, minute);
        }
        setTimeButtonText(R.id.selectScheduleEndTime, hourOfDay, minute);
        Application.getTracker(this).updateRule();
    }

    /**
     * Turns a stored value into a spinner position by scanning the int resource array that runs
     * parallel to the spinner's string array. The first matching entry wins. A value missing from
     * the array leaves index at 0, so the first entry is shown.
     */
    private void setSpinnerSelection(int spinnerId, int arrayId, int value) {
        Spinner spinner = (Spinner) findViewById(spinnerId);
        int[] array = getResources().getIntArray(arrayId);
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                index = i;
                break;
            }
        }
        spinner.setSelection(index);
    }

    /**
     * Reverse of setSpinnerSelection: the selected position indexes the value array directly. A
     * position outside the array raises an exception, which saveSettings catches and reports with
     * a toast.
     */
    private int getSpinnerValue(int spinnerId, int arrayId) {
        Spinner spinner = (Spinner) findViewById(spinnerId);
        int[] array = getResources().getIntArray(arrayId);
        return array[spinner.getSelectedItemPosition()];
    }

    /**
     * Builds a cancellable alert whose OK button uses the no-op listener, then restyles it.
     */
    final void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new SettingsNoOpCancelListener(this));
        messageDialog = builder.create();
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.setCancelable(true);
        messageDialog.show();

        // Styling happens after show() because the dialog's button and message views only exist
        // once it has been shown; the null checks skip any view that is absent.
        int fontSize = Application.getIntProperty(getApplicationContext(), "font.common.size");
        Button dialogButton = (Button) messageDialog.findViewById(android.R.id.button1);
        if (dialogButton != null) {
            dialogButton.setTextSize(fontSize);
            dialogButton.setTypeface(FontLoader.getTypeface(this, "font.common.family"));
        }

        TextView dialogMessage = (TextView) messageDialog.findViewById(android.R.id.message);
        if (dialogMessage != null) {
            dialogMessage.setTextSize(fontSize);
            dialogMessage.setGravity(Gravity.CENTER);
            dialogMessage.setTypeface(FontLoader.getTypeface(this, "font.common.family"));
        }
    }

    /**
     * Copies the stored days, both times and the enabled flag into the widgets. When the schedule
     * is off, the inner schedule controls are hidden. The state is logged on every call.
     */
    private void updateScheduleViews() {
        SettingsStore settings = Application.getSettings(this);

        boolean[] scheduleDays = settings.getScheduleDays();
        scheduleDaysSpinner.setSelectionFlags(scheduleDays);

        int[] startTime = settings.getScheduleTimeFrom();
        int[] finishTime = settings.getScheduleTimeTo();

        setTimeButtonText(R.id.selectScheduleStartTime, startTime[0], startTime[1]);
        setTimeButtonText(R.id.selectScheduleEndTime, finishTime[0], finishTime[1]);

        boolean enabled = settings.isScheduleEnabled();

        if (enabled) {
            AppLogger.getInstance().log("Schedule enabled");
        } else {
            AppLogger.getInstance().log("Schedule disabled");
        }

        CheckBox enableSchedule = (CheckBox) findViewById(R.id.cbToggleSchedule);
        // The checkbox listener is attached in onCreate before this first runs, so setChecked
        // triggers it whenever the stored flag differs from the box's current state.
        enableSchedule.setChecked(enabled);
        findViewById(R.id.layoutScheduleInnerControls).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks the description by spinner position: positions 0, 2, 3, 4 and 5 have their own text.
     * Position 1, the manual mode in saveSettings, and any other position fall through to the
     * default description.
     */
    final void updateOperationModeDescription() {
        Spinner profile = (Spinner) findViewById(R.id.spinnerOperationMode);
        int mode = profile.getSelectedItemPosition();
        String profile_description;

        if (mode == 0) {
            profile_description = getResources().getString(R.string.profiles_disabled_description);
        } else if (mode == 2) {
            profile_description = getResources().getString(R.string.profiles_very_frequent_description);
        } else if (mode == 3) {
            profile_description = getResources().getString(R.string.profiles_frequent_description);
        } else if (mode == 4) {
            profile_description = getResources().getString(R.string.profiles_common_description);
        } else if (mode == 5) {
            profile_description = getResources().getString(R.string.profiles_power_saving_description);
        } else {
            profile_description = getResources().getString(R.string.profiles_default_description);
        }

        TextView profile_tv = (TextView) findViewById(R.id.tvOperationModeDescription);
        // Html.fromHtml lets the description resources carry markup.
        profile_tv.setText(Html.fromHtml(profile_description));
    }

    /**
     * Positions 0 to 4 map to texts. Any other position leaves the description null, and the view
     * is then hidden instead of being emptied.
     */
    final void updateWorkModeOnChargingDescription() {
        Spinner spinCharging = (Spinner) findViewById(R.id.spinnerWorkModeOnCharging);
        int mode = spinCharging.getSelectedItemPosition();
        String profile_description = null;

        if (mode == 0) {
            profile_description = getResources().getString(R.string.work_mode_on_charging_disabled_description);
        } else if (mode == 1) {
            profile_description = getResources().getString(R.string.profiles_very_frequent_description);
        } else if (mode == 2) {
            profile_description = getResources().getString(R.string.profiles_frequent_description);
        } else if (mode == 3) {
            profile_description = getResources().getString(R.string.profiles_common_description);
        } else if (mode == 4) {
            profile_description = getResources().getString(R.string.profiles_power_saving_description);
        }

        TextView desc = (TextView) findViewById(R.id.tvWorkModeOnChargingDescription);

        if (profile_description == null) {
            desc.setVisibility(View.GONE);
        } else {
            desc.setVisibility(View.VISIBLE);
            desc.setText(Html.fromHtml(profile_description));
        }
    }

    /**
     * Position 1 gets the simple text and 2 the adaptive text; every other position, 0 included,
     * shows the disabled text.
     */
    final void updateOptimizationModeDescription() {
        Spinner optimization = (Spinner) findViewById(R.id.spinnerOptimizationMode);
        int mode = optimization.getSelectedItemPosition();
        String profile_description;

        if (mode == 1) {
            profile_description = getResources().getString(R.string.simple_optimization_description);
        } else if (mode == 2) {
            profile_description = getResources().getString(R.string.adaptive_optimization_description);
        } else {
            profile_description = getResources().getString(R.string.battery_optimization_disabled_description);
        }

        TextView optimization_tv = (TextView) findViewById(R.id.tvOptimizationModeDescription);
        optimization_tv.setText(Html.fromHtml(profile_description));
    }

    /**
     * Toggles the sections by the selected work mode. Position 1 shows the GPS and sync controls
     * and hides optimization and charging. Every other position hides GPS and sync and shows
     * optimization and charging. Position 0 then also hides optimization, schedule and charging. A
     * section is only touched when its store flag says it is visible, so sections that the flags
     * turn off are never shown here.
     */
    final void updateControlsVisibility() {
        SettingsStore settings = Application.getSettings(this);
        Spinner profile = (Spinner) findViewById(R.id.spinnerOperationMode);
        int mode = profile.getSelectedItemPosition();

        View layoutGPSControls = findViewById(R.id.layoutGpsControls);
        View layoutSyncControls = findViewById(R.id.layoutSyncControls);
        View layoutScheduleControls = findViewById(R.id.layoutScheduleControls);
        View layoutOptimizationControls = findViewById(R.id.layoutOptimizationControls);
        View layoutChargingControls = findViewById(R.id.layoutWorkModeOnChargingLayout);

        // Shown first; the mode 0 block further down hides it again.
        if (settings.isScheduleSettingsVisible()) {
            layoutScheduleControls.setVisibility(View.VISIBLE);
        }

        if (mode == 1) // MANUAL
        {
            layoutGPSControls.setVisibility(View.VISIBLE);
            layoutSyncControls.setVisibility(View.VISIBLE);

            if (settings.isOptimizationSettingsVisible()) {
                layoutOptimizationControls.setVisibility(View.GONE);
            }

            if (settings.isModeOnChargingSettingsVisible()) {
                layoutChargingControls.setVisibility(View.GONE);
            }
        } else {
            layoutGPSControls.setVisibility(View.GONE);
            layoutSyncControls.setVisibility(View.GONE);

            if (settings.isOptimizationSettingsVisible()) {
                layoutOptimizationControls.setVisibility(View.VISIBLE);
            }

            if (settings.isModeOnChargingSettingsVisible()) {
                layoutChargingControls.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the if/else above and overrides it. Example: at position 0, optimization is
        // first shown by the else branch and then hidden here.
        if (mode == 0) // DISABLED
        {
            if (settings.isOptimizationSettingsVisible()) {
                layoutOptimizationControls.setVisibility(View.GONE);
            }

            if (settings.isScheduleSettingsVisible()) {
                layoutScheduleControls.setVisibility(View.GONE);
            }

            if (settings.isModeOnChargingSettingsVisible()) {
                layoutChargingControls.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Full-screen loader that neither a tap outside nor back can cancel. It is stored in the field
     * and also returned, and every caller assigns the returned value to the field again.
     */
    @SuppressLint("InflateParams")
    private Dialog showLoaderDialog() {
        loaderDialog = new Dialog(this, R.style.LoaderSpinnerDialog);
        LayoutInflater loaderInflater = getLayoutInflater();
        loaderDialog.setContentView(loaderInflater.inflate(R.layout.loader, null));
        loaderDialog.setCanceledOnTouchOutside(false);
        loaderDialog.setCancelable(false);
        loaderDialog.show();
        return loaderDialog;
    }

    /**
     * Success alert after an unlink. OK and cancelling both go to the back-click listener. The
     * rest of the styling matches showMessageDialog.
     */
    final void showUnlinkSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.unlink_successful));
        builder.setPositiveButton("OK", new SettingsBackClickListener(this));
        builder.setOnCancelListener(new SettingsBackClickListener(this));
        messageDialog = builder.create();
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.setCancelable(true);
        messageDialog.show();

        int fontSize = Application.getIntProperty(getApplicationContext(), "font.common.size");
        Button dialogButton = (Button) messageDialog.findViewById(android.R.id.button1);
        if (dialogButton != null) {
            dialogButton.setTextSize(fontSize);
            dialogButton.setTypeface(FontLoader.getTypeface(this, "font.common.family"));
        }

        TextView dialogMessage = (TextView) messageDialog.findViewById(android.R.id.message);
        if (dialogMessage != null) {
            dialogMessage.setTextSize(fontSize);
            dialogMessage.setGravity(Gravity.CENTER);
            dialogMessage.setTypeface(FontLoader.getTypeface(this, "font.common.family"));
        }

        // The auto sync is requested as soon as the dialog is up, without waiting for the user to
        // close it.
        DataLogPoller.requestAutoSync(this);
    }

    // Halves intervals above the minimum, clamped to the configured auto-timeout range.
    int adjustGpsInterval(int gpsSearchInterval) {
        // Worked example with min 30 and max 300: 600 halves to 300, 1000 halves to 500 and is
        // clamped to 300, and 40 halves to 20 and is raised to 30. An input of 30 or less is
        // returned unchanged, even one below min.
        int min = getResources().getInteger(R.integer.gps_auto_timeout_min_secs);
        int max = getResources().getInteger(R.integer.gps_auto_timeout_max_secs);
        int newValue = gpsSearchInterval;

        if (gpsSearchInterval > min) {
            newValue = gpsSearchInterval / 2;

            if (newValue < min) {
                newValue = min;
            } else if (newValue > max) {
                newValue = max;
            }
        }

        return newValue;
    }

    /**
     * Reads every mode spinner, writes only the values that changed, logs and stores an event for
     * each change, and at the end updates the rule and requests a sync once. Everything runs
     * inside one try, so a failure shows a toast and keeps any writes that were already made.
     */
    void saveSettings() {
        try {
            SettingsStore settings = Application.getSettings(this);

            Spinner spinprofiles = (Spinner) findViewById(R.id.spinnerOperationMode);
            int selected_profile = spinprofiles.getSelectedItemPosition();
            // The raw position is passed through validateMode before any comparison, so the stored
            // mode and the selection are compared in the same range.
            selected_profile = SettingsStore.validateMode(selected_profile);

            boolean settingsChanged;

            if (settings.getMode() == selected_profile && selected_profile != 1) {
                // the manual rule is only rewritten when the profile changes or the manual profile is selected
                settingsChanged = false;
            } else {
                // Builds the manual rule from the GPS spinner value, the timeout derived from it
                // by adjustGpsInterval, and the sync spinner value. The mode is written only after
                // the rule.
                int gpsSearchInterval = getSpinnerValue(R.id.spinnerGPSSuccessInterval, R.array.gps_interval_values);

                int gpsSearchTimeout = adjustGpsInterval(gpsSearchInterval);

                int syncInterval = getSpinnerValue(R.id.spinnerSyncInterval, R.array.sync_interval_values);
                settings.setManualRule(Rule.createDefault(gpsSearchInterval, gpsSearchTimeout, syncInterval));

                settings.setMode(selected_profile);
                settingsChanged = true;
            }

            // Maps the mode to an event key for updateProfile. That method stores an event only
            // when the key differs from the previous call, so this runs on every save without
            // duplicating events.
            if ((selected_profile == 0)) {
                updateProfile("mobitracker_work_profile_changed_to_disabled");
            } else if (selected_profile == 1) {
                updateProfile("mobitracker_work_profile_changed_to_manual");
            } else if (selected_profile == 2) {
                updateProfile("mobitracker_work_profile_changed_to_very_frequent");
            } else if (selected_profile == 3) {
                updateProfile("mobitracker_work_profile_changed_to_frequent");
            } else if (selected_profile == 4) {
                updateProfile("mobitracker_work_profile_changed_to_common");
            } else if (selected_profile == 5) {
                updateProfile("mobitracker_work_profile_changed_to_power_saving");
            } else {
                AppLogger.getInstance().logEvent("Profile changed to id: " + selected_profile);
            }

            // The charging mode is normalized with validateChargingMode. It is written, logged and
            // stored as an event only when it differs from the stored value, and then it marks the
            // settings as changed.
            Spinner spinCharging = (Spinner) findViewById(R.id.spinnerWorkModeOnCharging);
            int selected_charging_mode = spinCharging.getSelectedItemPosition();
            selected_charging_mode = SettingsStore.validateChargingMode(selected_charging_mode);
            if (settings.getModeOnCharging() != selected_charging_mode) {
                settings.setModeOnCharging(selected_charging_mode);
                settingsChanged = true;
                if (selected_charging_mode == 0) {
                    AppLogger.getInstance().logEvent("Profile (on charging) changed to: DISABLED");
                    Application.storeEvent(this, new EventRecord("mobitracker_work_mode_on_charging_changed_to_disabled"));
                } else if (selected_charging_mode == 1) {
                    AppLogger.getInstance().logEvent("Profile (on charging) changed to: VERY_FREQUENT");
                    Application.storeEvent(this, new EventRecord("mobitracker_work_mode_on_charging_changed_to_very_frequent"));
                } else if (selected_charging_mode == 2) {
                    AppLogger.getInstance().logEvent("Profile (on charging) changed to: FREQUENT");
                    Application.storeEvent(this, new EventRecord("mobitracker_work_mode_on_charging_changed_to_frequent"));
                } else if (selected_charging_mode == 3) {
                    AppLogger.getInstance().logEvent("Profile (on charging) changed to: COMMON");
                    Application.storeEvent(this, new EventRecord("mobitracker_work_mode_on_charging_changed_to_common"));
                } else if (selected_charging_mode == 4) {
                    AppLogger.getInstance().logEvent("Profile (on charging) changed to: POWER_SAVING");
                    Application.storeEvent(this, new EventRecord("mobitracker_work_mode_on_charging_changed_to_power_saving"));
                } else {
                    AppLogger.getInstance().logEvent("Profile (on charging) changed to id: " + selected_charging_mode);
                }
            }

            // The optimization position is normalized with normalizeSourceMode. Positions other
            // than 1 and 2 are logged and stored as the disabled event.
            Spinner spinoptimization = (Spinner) findViewById(R.id.spinnerOptimizationMode);
            int selected_optimization = spinoptimization.getSelectedItemPosition();
            selected_optimization = SettingsStore.normalizeSourceMode(selected_optimization);
            if (settings.getOptimizationMode() != selected_optimization) {
                settings.setOptimizationMode(selected_optimization);
                settingsChanged = true;
                if (selected_optimization == 1) {
                    AppLogger.getInstance().logEvent("Optimization swiched to: SIMPLE");
                    Application.storeEvent(this, new EventRecord("mobitracker_optimization_changed_to_simple"));
                } else if (selected_optimization == 2) {
                    AppLogger.getInstance().logEvent("Optimization swiched to: ADAPTIVE");
                    Application.storeEvent(this, new EventRecord("mobitracker_optimization_changed_to_adaptive"));
                } else {
                    AppLogger.getInstance().logEvent("Optimization swiched to: DISABLED");
                    Application.storeEvent(this, new EventRecord("mobitracker_optimization_changed_to_disabled"));
                }
            }

            // A single rule update and sync after all writes, so the tracker never sees a
            // half-saved set of choices.
            if (settingsChanged) {
                Application.getTracker(this).updateRule();
                DataLogPoller.requestAutoSync(this);
            }

        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.toast_settings_not_saved), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirmation before unlinking: OK goes to SettingsDialogOkListener and Cancel to the no-op
     * listener. button1 is the positive button and button2 the negative one, and both are styled.
     */
    void showUnlinkConfirmDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.unlink_prompt_message));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new SettingsDialogOkListener(this));
        builder.setNegativeButton(android.R.string.cancel, new SettingsNoOpCancelListener(this));
        messageDialog = builder.create();
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.setCancelable(true);
        messageDialog.show();

        int fontSize = Application.getIntProperty(getApplicationContext(), "font.common.size");
        Button dialogButton = (Button) messageDialog.findViewById(android.R.id.button1);
        if (dialogButton != null) {
            dialogButton.setTextSize(fontSize);
            dialogButton.setTypeface(FontLoader.getTypeface(this, "font.common.family"));
        }

        dialogButton = (Button) messageDialog.findViewById(android.R.id.button2);
        if (dialogButton != null) {
            dialogButton.setTextSize(fontSize);
            dialogButton.setTypeface(FontLoader.getTypeface(this, "font.common.family"));
        }

        TextView dialogMessage = (TextView) messageDialog.findViewById(android.R.id.message);
        if (dialogMessage != null) {
            dialogMessage.setTextSize(fontSize);
            dialogMessage.setGravity(Gravity.CENTER);
            dialogMessage.setTypeface(FontLoader.getTypeface(this, "font.common.family"));
        }
    }

    /**
     * The first call only records the key, so opening settings and saving the same profile stores
     * no event. Later calls store an event only on a change. Example: the first save with manual
     * records the key, and a later save with very frequent logs and stores that key.
     */
    void updateProfile(String newProfile) {
        if (profileName == null) {
            profileName = newProfile;
        } else if (!profileName.equals(newProfile)) {
            AppLogger.getInstance().logEvent("Profile changed to: " + newProfile);
            Application.storeEvent(this, new EventRecord(newProfile));
            profileName = newProfile;
        }
    }

    /**
     * saveScheduleDays reports whether the stored days actually changed. Only then are the spinner
     * and the tracker rule refreshed, so reselecting the same days does nothing.
     */
    public void setScheduleDays(boolean[] days) {

        SettingsStore settings = Application.getSettings(this);
        boolean changed = settings.saveScheduleDays(days);

        if (changed) {
            scheduleDaysSpinner.setSelectionFlags(days);
            Application.getTracker(this).updateRule();
        }
    }

    /**
     * The activation_type property decides which server call ends the link. The text "null" means
     * no type, and two specific values are sent to their own deactivation methods, which return
     * early. Every other value falls back to the generic unlinkTracker request.
     */
    void startUnlink() {
        String activation_type = Application.getAppProperty(this, "activation_type");
        if (!activation_type.equals("null")) {
            if (activation_type.equals("tele2_b2c")) {
                startTele2B2cDeactivation();
                return;
            } else if (activation_type.equals("tele2_b2b")) {
                startTele2B2bDeactivation();
                return;
            }
        }

        SettingsStore settings = Application.getSettings(this);
        final String deviceId = settings.getDeviceId();

        // The loader is shown before the request starts. It stays up until it is dismissed
        // elsewhere or by onStop.
        loaderDialog = showLoaderDialog();

        ServerRequests.unlinkTracker(this, deviceId, new SettingsRequestCallback(this));
    }

    /**
     * Both a Java null and the literal text "null" count as unset; onCreate uses this to hide
     * footer links that have no address.
     */
    boolean isSettingEmpty(String settingName) {
        String settingValue = Application.getAppProperty(getApplicationContext(), settingName);
        if (settingValue == null || settingValue.equals("null")) {
            return true;
        }
        return false;
    }

    /**
     * Same steps as the generic unlink path, but it calls deactivateB2c with the same kind of
     * callback.
     */
    void startTele2B2cDeactivation() {
        SettingsStore settings = Application.getSettings(this);
        final String deviceId = settings.getDeviceId();

        loaderDialog = showLoaderDialog();

        ServerRequests.deactivateB2c(this, deviceId, new SettingsRequestCallback(this));
    }

    /**
     * finish() comes before overridePendingTransition so the slide animation applies to this
     * activity's exit; the back button does the same.
     */
    public void closeSettings(View view) {
        finish();
        overridePendingTransition(Application.getSlideOverlapLeftIn(), Application.getSlideOverlapRightOut());
    }

    /**
     * Same steps as the generic unlink path, but it calls deactivateTele2.
     */
    void startTele2B2bDeactivation() {
        SettingsStore settings = Application.getSettings(this);
        final String deviceId = settings.getDeviceId();
        loaderDialog = showLoaderDialog();

        ServerRequests.deactivateTele2(this, deviceId, new SettingsRequestCallback(this));
    }

    public void goLinkAboutService(View v) {
        String link = Application.getAppProperty(getApplicationContext(), "link.about_service");
        if (!(link.startsWith("http://") || link.startsWith("https://"))) {
            link = "http://" + link;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Same steps as goLinkAboutService, with the legal information property.
     */
    public void goLinkLegalInformation(View v) {
        String link = Application.getAppProperty(getApplicationContext(), "link.legal_information");
        if (!(link.startsWith("http://") || link.startsWith("https://"))) {
            link = "http://" + link;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Same steps as goLinkAboutService, with the services-provided-by property.
     */
    public void goLinkServicesProvidedBy(View v) {
        String link = Application.getAppProperty(getApplicationContext(), "link.services_provided_by");
        if (!(link.startsWith("http://") || link.startsWith("https://"))) {
            link = "http://" + link;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Same steps as goLinkAboutService, with the link.tehnoliga_device property.
     */
    public void goLinkTehnoligaDevice(View v) {
        String link = Application.getAppProperty(getApplicationContext(), "link.tehnoliga_device");
        if (!(link.startsWith("http://") || link.startsWith("https://"))) {
            link = "http://" + link;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Ends the activity itself instead of calling super, so back uses the same slide transition as
     * the close button.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(Application.getSlideOverlapLeftIn(), Application.getSlideOverlapRightOut());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SettingsStore settings = Application.getSettings(this);

        // The manual profile's rule fills the GPS and sync spinners even when another mode is
        // active, so switching to manual starts from the saved manual values.
        Rule ruleToBeDisplayed = settings.loadManualProfile();
        int currentProfile = settings.getMode();
        currentProfile = SettingsStore.validateMode(currentProfile);
        int currentChargingMode = settings.getModeOnCharging();
        currentChargingMode = SettingsStore.validateChargingMode(currentChargingMode);

        String[] profiles = getResources().getStringArray(R.array.work_modes);
        SingleSelectionSpinner spinprofiles = (SingleSelectionSpinner) findViewById(R.id.spinnerOperationMode);
        spinprofiles.setItems(profiles);
        // The mode number is used directly as the spinner position; saveSettings reads it back
        // with the same numbering.
        spinprofiles.setSelection(currentProfile);

        String[] chargingModes = getResources().getStringArray(R.array.work_modes_on_charging);
        SingleSelectionSpinner spinCharging = (SingleSelectionSpinner) findViewById(R.id.spinnerWorkModeOnCharging);
        spinCharging.setItems(chargingModes);
        spinCharging.setSelection(currentChargingMode);

        String[] gpsintervals = getResources().getStringArray(R.array.gps_interval_strings);
        SingleSelectionSpinner spingpsinterval = (SingleSelectionSpinner) findViewById(R.id.spinnerGPSSuccessInterval);
        spingpsinterval.setItems(gpsintervals);
        // Stored seconds are mapped to spinner positions through the parallel value arrays.
        setSpinnerSelection(R.id.spinnerGPSSuccessInterval, R.array.gps_interval_values, ruleToBeDisplayed.gpsSearchInterval);

        String[] syncintervals = getResources().getStringArray(R.array.sync_interval_strings);
        SingleSelectionSpinner spinsyncinterval = (SingleSelectionSpinner) findViewById(R.id.spinnerSyncInterval);
        spinsyncinterval.setItems(syncintervals);
        setSpinnerSelection(R.id.spinnerSyncInterval, R.array.sync_interval_values, ruleToBeDisplayed.syncInterval);

        String[] days = getResources().getStringArray(R.array.schedule_days);
        String[] shortdays = getResources().getStringArray(R.array.schedule_days_short);
        scheduleDaysSpinner = (MultiSelectionSpinner) findViewById(R.id.spinnerScheduleDays);
        scheduleDaysSpinner.setItems(days, shortdays);

        CheckBox cbToggleSchedule = (CheckBox) findViewById(R.id.cbToggleSchedule);
        // Both schedule listeners are attached before updateScheduleViews runs further down.
        cbToggleSchedule.setOnCheckedChangeListener(new SettingsTrackingCheckListener(this));

        scheduleDaysSpinner.setOnItemSelectedListener(new SettingsDaysSelectedListener(this));

        int currentOptimization = settings.getOptimizationMode();
        currentOptimization = SettingsStore.normalizeSourceMode(currentOptimization);

        String[] optimizations = getResources().getStringArray(R.array.optimization_modes);
        SingleSelectionSpinner spinoptimizations = (SingleSelectionSpinner) findViewById(R.id.spinnerOptimizationMode);
        spinoptimizations.setItems(optimizations);
        spinoptimizations.setSelection(currentOptimization);

        // updateControlsVisibility only handles sections whose flag is on. The explicit hides that
        // follow are what remove the sections whose flags are off.
        updateControlsVisibility();

        updateScheduleViews();

        View layoutChargingControls = findViewById(R.id.layoutWorkModeOnChargingLayout);
        if (!settings.isModeOnChargingSettingsVisible()) {
            layoutChargingControls.setVisibility(View.GONE);
        }

        View layoutScheduleControls = findViewById(R.id.layoutScheduleControls);
        if (!settings.isScheduleSettingsVisible()) {
            layoutScheduleControls.setVisibility(View.GONE);
        }

        View layoutOptimizationControls = findViewById(R.id.layoutOptimizationControls);
        if (!settings.isOptimizationSettingsVisible()) {
            layoutOptimizationControls.setVisibility(View.GONE);
        }

        View layoutNotificationsControls = findViewById(R.id.layoutNotificationsControls);
        if (!settings.isPushNotificationsSettingsVisible()) {
            layoutNotificationsControls.setVisibility(View.GONE);
        }

        // The mode and interval listeners are attached only after every initial selection has been
        // set.
        spinprofiles.setOnItemSelectedListener(new SettingsModeSelectedListener(this));

        spinCharging.setOnItemSelectedListener(new SettingsPeriodSelectedListener(this));

        spinsyncinterval.setOnItemSelectedListener(new SettingsItemSelectedListener(this));

        spingpsinterval.setOnItemSelectedListener(new SettingsItemSelectedListener(this));

        spinoptimizations.setOnItemSelectedListener(new SettingsHourSelectedListener(this));

        CheckBox notifyAboutProfileSwitching = (CheckBox) findViewById(R.id.cbNotifyAboutProfileSwitching);
        boolean checked = settings.isAllowPushOnProfileSwitching();
        notifyAboutProfileSwitching.setChecked(checked);

        // The notification listener is handed the same settings store that supplied the initial
        // checked state.
        notifyAboutProfileSwitching.setOnCheckedChangeListener(new SettingsLoggingCheckListener(this, settings));

        Button unlinkButton = (Button) findViewById(R.id.buttonUnlink);
        // Unlinking starts from a long click on the button.
        unlinkButton.setOnLongClickListener(new SettingsLongClickListener(this));

        // Labels and descriptions take the settings font family.
        int[] items = new int[]{
                R.id.tvOperationModeDescription,
                R.id.tvWorkModeOnChargingDescription,
                R.id.tvOptimizationModeDescription,
                R.id.buttonCloseSettings,
                R.id.tvWorkModeLabel,
                R.id.tvWorkModeOnChargingLabel,
                R.id.tvOptimizationModeLabel,
                R.id.tvLabelUnlink,
                R.id.tvGPSSuccessInterval,
                R.id.tvSyncInterval,
                R.id.activationHeader,
                R.id.tvScheduleDays,
                R.id.tvScheduleTimeRange,
                R.id.tvAboutService,
                R.id.tvLegalInformation,
                R.id.tvTehnoligaDevice,
                R.id.tvServicesProvidedBy};

        FontLoader.applyFontByKey(this, "font.family.settings", items);

        // Interactive controls take the accent font family.
        items = new int[]{
                R.id.spinnerOperationMode,
                R.id.spinnerGPSSuccessInterval,
                R.id.spinnerSyncInterval,
                R.id.spinnerWorkModeOnCharging,
                R.id.cbToggleSchedule,
                R.id.cbNotifyAboutProfileSwitching,
                R.id.spinnerOptimizationMode,
                R.id.buttonStartActivityHelp,
                R.id.buttonUnlink};

        FontLoader.applyFontByKey(this, "font.accent.family", items);

        // Descriptions are filled only once all spinners carry their stored selections.
        updateOperationModeDescription();

        updateWorkModeOnChargingDescription();

        updateOptimizationModeDescription();

        // Each footer link text is set from a resource and is hidden when its link property is
        // unset.
        TextView aboutService = (TextView) findViewById(R.id.tvAboutService);
        aboutService.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_about_service)));
        if (isSettingEmpty("link.about_service")) {
            aboutService.setVisibility(View.GONE);
        }

        TextView legalInformation = (TextView) findViewById(R.id.tvLegalInformation);
        legalInformation.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_legal_information)));
        if (isSettingEmpty("link.legal_information")) {
            legalInformation.setVisibility(View.GONE);
        }

        TextView tehnoligaDevice = (TextView) findViewById(R.id.tvTehnoligaDevice);
        tehnoligaDevice.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_tehnoliga_device)));
        if (isSettingEmpty("link.tehnoliga_device")) {
            tehnoligaDevice.setVisibility(View.GONE);
        }

        TextView servicesProvidedBy = (TextView) findViewById(R.id.tvServicesProvidedBy);
        servicesProvidedBy.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_services_provided_by)));
        if (isSettingEmpty("link.services_provided_by")) {
            servicesProvidedBy.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // The active tag is added in onResume and removed here, so it is present only while the
        // activity is in the foreground.
        Application.removeActiveTag("Settings");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.addActiveTag("Settings");
    }

    /**
     * Dismisses any open loader or alert before the window goes away. The fields are cleared so a
     * later stop does not dismiss the same dialog again.
     */
    @Override
    protected void onStop() {
        if (loaderDialog != null) {
            loaderDialog.dismiss();
            loaderDialog = null;
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        super.onStop();
    }

    /**
     * 24-hour picker that opens on the stored end time; the chosen time goes to
     * SettingsFinishTimeListener.
     */
    public void openTimePickerEndTime(View view) {
        SettingsStore settings = Application.getSettings(this);
        int[] endTimeValue = settings.getScheduleTimeTo();
        TimePickerDialog picker;
        picker = new TimePickerDialog(Settings.this, new SettingsFinishTimeListener(this), endTimeValue[0], endTimeValue[1], true);
        picker.setTitle(getString(R.string.dialog_title_end_at));
        picker.setCanceledOnTouchOutside(true);
        picker.setCancelable(true);
        picker.show();
    }

    /**
     * Same as the end picker, but it opens on the stored start time and uses
     * SettingsStartTimeListener.
     */
    public void openTimePickerStartTime(View view) {
        SettingsStore settings = Application.getSettings(this);
        int[] startTimeValue = settings.getScheduleTimeFrom();
        TimePickerDialog picker;
        picker = new TimePickerDialog(Settings.this, new SettingsStartTimeListener(this), startTimeValue[0], startTimeValue[1], true);
        picker.setTitle(getString(R.string.dialog_title_start_at));
        picker.setCanceledOnTouchOutside(true);
        picker.setCancelable(true);
        picker.show();
    }

    /**
     * Opens the Demo activity on top of settings without finishing this one.
     */
    public void startActivityHelp(View v) {
        Intent i = new Intent(this, Demo.class);
        startActivity(i);
    }
}
