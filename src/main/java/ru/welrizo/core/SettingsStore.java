/*
 * Persists the tracker's work settings in the private preferences file "startActivitySettings" and
 * turns them into a Schedule of Rules. Most settings have a private read helper that takes no lock
 * and supplies a default, often from app resources, plus public accessors that synchronize on the
 * shared prefs object so read-compare-write steps stay atomic within this process.
 * buildProfileSchedule reads mode, optimization mode, charging mode and the schedule window under
 * one lock, picks a profile Rule through buildProfile and the create*Profile factories, and
 * appends a priority-0 rule. Changing a mode clears GPS errors through GpsStatusController, and
 * the GPS error count in turn decides when buildProfile swaps in a power-saving profile.
 */
package ru.welrizo.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.tracker.R;
import ru.welrizo.util.AppLogger;

public class SettingsStore {

    /**
     * Used for resource defaults, for GpsStatusController and Application calls, and to open the
     * preferences file.
     */
    private final Context context;

    /**
     * Preferences handle and also the monitor every synchronized block locks; Java monitors are
     * reentrant, so a locked method may call another locked method here, such as
     * isShowAllSettingsInDeveloperMode, without deadlock.
     */
    private final SharedPreferences prefs;

    /**
     * Package-private, so instances are created from within ru.welrizo.core; MODE_PRIVATE limits
     * the file to this app.
     */
    SettingsStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("startActivitySettings", Context.MODE_PRIVATE);
    }

    /**
     * A stored flag wins; when the key was never written, the boolean resource supplies the
     * default. The other boolean read helpers below follow the same pattern with their own key and
     * resource.
     */
    private boolean readShowAllSettingsInDeveloperMode() {
        return prefs.getBoolean(
                "show_all_settings_in_developer_mode",
                context.getResources().getBoolean(R.bool.show_all_settings_in_developer_mode)
        );
    }

    private boolean readPushNotificationsSettingsVisible() {
        return prefs.getBoolean(
                "is_visible_settings_push_notifications",
                context.getResources().getBoolean(R.bool.is_visible_settings_push_notifications)
        );
    }
    private boolean readAllowPushOnProfileSwitching() {
        return prefs.getBoolean(
                "allow_push_on_profile_switching",
                context.getResources().getBoolean(R.bool.defaults_allow_push_notifications_on_profile_switching)
        );
    }
    private boolean readScheduleSettingsVisible() {
        return prefs.getBoolean(
                "is_visible_settings_schedule",
                context.getResources().getBoolean(R.bool.is_visible_settings_schedule)
        );
    }
    private boolean readOptimizationSettingsVisible() {
        return prefs.getBoolean(
                "is_visible_settings_optimization",
                context.getResources().getBoolean(R.bool.is_visible_settings_optimization)
        );
    }
    private boolean readModeOnChargingSettingsVisible() {
        return prefs.getBoolean(
                "is_visible_settings_mode_on_charging",
                context.getResources().getBoolean(R.bool.is_visible_settings_mode_on_charging)
        );
    }
    /**
     * Only affects the visibility getters below, and only while developer mode is on.
     */
    public boolean isShowAllSettingsInDeveloperMode() {
        synchronized (prefs) {
            return readShowAllSettingsInDeveloperMode();
        }
    }

    /**
     * Developer mode together with show-all forces this section visible regardless of its own
     * flag; otherwise the stored flag or resource default decides. The schedule, optimization and
     * charging visibility getters apply the same override.
     */
    public boolean isPushNotificationsSettingsVisible() {
        synchronized (prefs) {
            if (readDeveloperMode() && isShowAllSettingsInDeveloperMode()) {
                return true;
            }
            return readPushNotificationsSettingsVisible();
        }
    }
    public boolean isAllowPushOnProfileSwitching() {
        synchronized (prefs) {
            return readAllowPushOnProfileSwitching();
        }
    }
    public boolean isScheduleSettingsVisible() {
        synchronized (prefs) {
            if (readDeveloperMode() && isShowAllSettingsInDeveloperMode()) {
                return true;
            }
            return readScheduleSettingsVisible();
        }
    }
    public boolean isOptimizationSettingsVisible() {
        synchronized (prefs) {
            if (readDeveloperMode() && isShowAllSettingsInDeveloperMode()) {
                return true;
            }
            return readOptimizationSettingsVisible();
        }
    }
    public boolean isModeOnChargingSettingsVisible() {
        synchronized (prefs) {
            if (readDeveloperMode() && isShowAllSettingsInDeveloperMode()) {
                return true;
            }
            return readModeOnChargingSettingsVisible();
        }
    }

    public int getOptimizationMode() {
        synchronized (prefs) {
            return readOptimizationMode();
        }
    }

    /**
     * Falls back to the default_optimization_mode resource. In buildProfile, 0 disables both
     * optimizations, 2 enables the adaptive timeout cap and the error-driven saving profile, and
     * any other nonzero value enables only the saving profile on GPS errors.
     */
    private int readOptimizationMode() {
        return prefs.getInt("optimization_mode", context.getResources().getInteger(R.integer.default_optimization_mode));
    }

    /**
     * commit() persists synchronously before returning, so a later buildProfileSchedule sees the
     * new value.
     */
    public void setOptimizationMode(int mode) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("optimization_mode", mode);
            editor.commit();
        }
    }

    public int getMode() {
        synchronized (prefs) {
            return readMode();
        }
    }

    // Modes: 0 disabled, 1 manual, 2 very frequent, 3 frequent, 4 common, 5 power saving.
    public static int validateMode(final int mode) {
        // Any value outside 0..5 collapses to 0, so 7 or -1 become disabled; valid values pass
        // through unchanged.
        if (!(mode == 0 || mode == 1 || mode == 2 ||
                mode == 3 || mode == 4 || mode == 5)) {
            return 0;
        }
        return mode;
    }

    /**
     * @return The profile mode for the given mode-on-charging value (1..4 become 2..5), or 0 for any other value.
     */
    public static int shiftMode(final int mode) {
        int shiftedMode;
        // The result is passed to buildProfile as a mode, so charging value 1 builds the very
        // frequent profile; no charging value maps to mode 1, the manual rule.
        switch (mode) {
            case 0:
                shiftedMode = 0;
                break;
            case 1:
                shiftedMode = 2;
                break;
            case 2:
                shiftedMode = 3;
                break;
            case 3:
                shiftedMode = 4;
                break;
            case 4:
                shiftedMode = 5;
                break;
            default:
                shiftedMode = 0;
                break;
        }

        return shiftedMode;
    }

    /**
     * Charging modes run 0..4, one fewer than validateMode because there is no manual entry; for
     * example 5 becomes 0.
     */
    public static int validateChargingMode(final int mode) {
        if (!(mode == 0 || mode == 1 ||
                mode == 2 || mode == 3 || mode == 4)) {
            return 0;
        }
        return mode;
    }

    /**
     * Default comes from default_work_mode; getEffectiveOperationMode also returns this when no
     * effective mode has been recorded.
     */
    private int readMode() {
        return prefs.getInt("mode", context.getResources().getInteger(R.integer.default_work_mode));
    }

    /**
     * A value of 0 means buildProfileSchedule adds no charging rule.
     */
    private int readModeOnCharging() {
        return prefs.getInt("mode_on_charging", context.getResources().getInteger(R.integer.default_work_mode_on_charging));
    }

    public int getModeOnCharging() {
        synchronized (prefs) {
            return readModeOnCharging();
        }
    }

    /**
     * Writes the mode and, only when it differs from the stored value, clears recorded GPS errors,
     * which buildProfile compares against the saving-profile thresholds. The clear runs after
     * commit and outside the lock.
     */
    public void setMode(int mode) {
        boolean changed = false;
        synchronized (prefs) {
            // An absent key reads as 0 here rather than the resource default, so setting any
            // nonzero mode on a fresh install counts as a change.
            int oldMode = prefs.getInt("mode", 0);
            if (oldMode != mode) {
                changed = true;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("mode", mode);
            editor.commit();
        }
        if (changed) {
            GpsStatusController.clearGpsErrors(context);
        }
    }

    /**
     * Same flow as setMode for the mode_on_charging key, including the GPS error clear on change.
     */
    public void setModeOnCharging(int mode) {
        boolean changed = false;
        synchronized (prefs) {
            int oldMode = prefs.getInt("mode_on_charging", 0);
            if (oldMode != mode) {
                changed = true;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("mode_on_charging", mode);
            editor.commit();
        }
        if (changed) {
            GpsStatusController.clearGpsErrors(context);
        }
    }

    public void setScheduleEnabled(final boolean value) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("schedule_enabled", value);
            editor.commit();
        }
    }

    /**
     * Expects seven entries, one per schedule_day_ index. Returns whether any day differs from
     * what readScheduleDays reported before the write.
     */
    @SuppressLint("Assert")
    public boolean saveScheduleDays(boolean[] days) {
        assert days.length == 7;

        boolean changed = false;

        synchronized (prefs) {
            // The baseline includes readScheduleDays' fallback, so with nothing stored, saving the
            // first five days true and the last two false returns false even though the keys are
            // written for the first time.
            boolean[] oldDays = readScheduleDays();

            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < days.length; ++i) {
                // All seven keys are rewritten even when unchanged; changed only records whether
                // some day differed.
                if (oldDays[i] != days[i]) {
                    changed = true;
                }
                editor.putBoolean("schedule_day_" + i, days[i]);
            }
            editor.commit();
        }

        return changed;
    }

    /**
     * Defaults to off; methods already holding the lock call this helper directly.
     */
    private boolean readDeveloperMode() { return prefs.getBoolean("developer_mode", false); }

    private int readDeveloperModeServer() { return prefs.getInt("developer_mode_server", 0); }

    public void setDeveloperModeServer(int value) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("developer_mode_server", value);
            editor.commit();
        }
    }

    public int getDeveloperModeServer() {
        synchronized (prefs) {
            return readDeveloperModeServer();
        }
    }

    public boolean isDeveloperMode() {
        synchronized (prefs) {
            return readDeveloperMode();
        }
    }

    /**
     * Turning developer mode off also resets developer_mode_server to 0 in the same commit, so
     * both keys change together.
     */
    public void setDeveloperMode(boolean value) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("developer_mode", value);
            if (value == false) {
                editor.putInt("developer_mode_server", 0);
            }
            editor.commit();
        }
    }

    public boolean isScheduleEnabled() {
        synchronized (prefs) {
            return readScheduleEnabled();
        }
    }

    /**
     * The schedule is off unless explicitly enabled.
     */
    private boolean readScheduleEnabled() {
        return prefs.getBoolean("schedule_enabled", false);
    }

    /**
     * Stored as seconds since midnight, default 8 * 3600 = 28800. Split into {hour, minute}: 30600
     * gives 30600 / 3600 = 8 and (30600 % 3600) / 60 = 1800 / 60 = 30, i.e. {8, 30}; leftover
     * seconds are dropped.
     */
    private int[] readScheduleTimeFrom() {
        int[] result = new int[2];
        int timeValue = prefs.getInt("schedule_time_from", 8 * 3600);
        result[0] = timeValue / 3600;
        result[1] = (timeValue % 3600) / 60;
        return result;
    }

    /**
     * Same split as readScheduleTimeFrom with default 18 * 3600 = 64800, which reads back as {18,
     * 0}.
     */
    private int[] readScheduleTimeTo() {
        int[] result = new int[2];
        int timeValue = prefs.getInt("schedule_time_to", 18 * 3600);
        result[0] = timeValue / 3600;
        result[1] = (timeValue % 3600) / 60;
        return result;
    }

    /**
     * Returns a fresh array on each call, so callers may modify it.
     */
    public int[] getScheduleTimeFrom() {
        synchronized (prefs) {
            return readScheduleTimeFrom();
        }
    }

    public int[] getScheduleTimeTo() {
        synchronized (prefs) {
            return readScheduleTimeTo();
        }
    }

    public boolean[] getScheduleDays() {
        synchronized (prefs) {
            return readScheduleDays();
        }
    }

    /**
     * Public but takes no lock itself; getScheduleDays is the locked entry point. Reads flags
     * schedule_day_0 through schedule_day_6, each defaulting to false.
     */
    public boolean[] readScheduleDays() {
        boolean[] result = new boolean[7];
        for (int i = 0; i < 7; ++i) {
            result[i] = prefs.getBoolean("schedule_day_" + i, false);
        }

        boolean atLeastOneDayChecked = false;
        for (int i = 0; i < 7; ++i) {
            if (result[i] == true) {
                atLeastOneDayChecked = true;
                break;
            }
        }
        // With no day checked, including when nothing was ever stored, indices 0 through 4 become
        // true and 5 and 6 stay false, so the returned set always has at least one day.
        if (atLeastOneDayChecked == false) {
            for (int i = 0; i < 5; ++i) {
                result[i] = true;
            }
        }

        return result;
    }

    /**
     * Stores seconds since midnight: 9:15 becomes 3600 * 9 + 60 * 15 = 33300, which
     * readScheduleTimeFrom splits back into {9, 15}.
     */
    public void setScheduleTimeFrom(int hour, int minute) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("schedule_time_from", 3600 * hour + 60 * minute);
            editor.commit();
        }
    }


    /**
     * Same encoding as setScheduleTimeFrom; buildProfileSchedule subtracts the start from this
     * value to get the rule duration.
     */
    public void setScheduleTimeTo(int hour, int minute) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("schedule_time_to", 3600 * hour + 60 * minute);
            editor.commit();
        }
    }

    public void setAllowPushOnProfileSwitching(final boolean allow) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("allow_push_on_profile_switching", allow);
            editor.commit();
        }
    }

    /**
     * Generic accessors on the same file and lock; a key also used by a typed method here shares
     * its stored value.
     */
    public void setInt(String key, int v) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, v);
            editor.commit();
        }
    }

    public int getInt(String key, int defaultValue) {
        synchronized (prefs) {
            return prefs.getInt(key, defaultValue);
        }
    }


    /**
     * Stores the rule in serialized text form; loadManualProfile parses it back.
     */
    public void setManualRule(Rule rule) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("manual_rule", rule.serialize());
            editor.commit();
        }
    }


    /**
     * Writes and logs only when the value changes. Because an absent key reads as -1, the first
     * call after install counts as a change for any mode except -1.
     */
    public void setEffectiveOperationMode(int mode) {
        synchronized (prefs) {
            int oldMode = prefs.getInt("current_state_effective_operation_mode", -1);
            if (oldMode != mode) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("current_state_effective_operation_mode", mode);
                editor.commit();
                // Modes 0..5 are logged by name, matching the list in validateMode; any other
                // value is logged as its number.
                if (mode == 0) {
                    AppLogger.getInstance().debug("Effective profile: DISABLED");
                }
                else if (mode == 1) {
                    AppLogger.getInstance().debug("Effective profile: MANUAL");
                }
                else if (mode == 2) {
                    AppLogger.getInstance().debug("Effective profile: VERY_FREQUENT");
                }
                else if (mode == 3) {
                    AppLogger.getInstance().debug("Effective profile: FREQUENT");
                }
                else if (mode == 4) {
                    AppLogger.getInstance().debug("Effective profile: COMMON");
                }
                else if (mode == 5) {
                    AppLogger.getInstance().debug("Effective profile: POWER_SAVING");
                }
                else {
                    AppLogger.getInstance().debug("Effective profile: " + mode);
                }
            }
        }
    }

    /**
     * -1 means no effective mode has been recorded yet, and the configured mode from readMode is
     * returned instead.
     */
    public int getEffectiveOperationMode() {
        synchronized (prefs) {
            int result = prefs.getInt("current_state_effective_operation_mode", -1);
            if (result == -1) {
                result = readMode();
            }
            return result;
        }
    }

    /**
     * Keeps disabled (0) and manual (1) and folds every other value into 2; for example 4, 5 and
     * -1 all become 2.
     */
    public static int normalizeSourceMode(int mode) {
        if (mode == 0 || mode == 1) {
            return mode;
        }
        return 2;
    }

    /**
     * Stored flag read back by isWorkModeOnCharging, which defaults to false.
     */
    public void setCurrentStateIsWorkModeOnCharging(boolean value) {
        synchronized (prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("current_state_is_work_mode_on_charging", value);
            editor.commit();
        }
    }

    public boolean isWorkModeOnCharging() {
        synchronized (prefs) {
            return prefs.getBoolean("current_state_is_work_mode_on_charging", false);
        }
    }

    /**
     * Parses the stored manual rule and forces priority 1, the manual mode number. If parsing or
     * setPriority throws, the common profile without an adaptive cap is returned; that fallback
     * keeps priority 4 and is not written back.
     */
    public Rule loadManualProfile() {
        synchronized (prefs) {
            String serializedRule = prefs.getString("manual_rule", "");
            Rule rule;
            try {
                rule = Rule.parse(serializedRule);
                rule.setPriority(1);
            } catch (Exception ex) {
                rule = createDefaultProfile();
            }
            return rule;
        }
    }

    public Rule createDefaultProfile() {
        // -1 means no adaptive limit, so the resource timeout is used unchanged.
        return createCommonProfile(-1);
    }

    /**
     * Builds the very frequent profile from its three resources with priority 2. If the resource
     * timeout were 120, an adaptive timeout of 90 yields 90 and the "strong" label, while 150, 0
     * or -1 keep 120 and no label.
     */
    public Rule createVeryFrequentProfile(int adaptiveTimeout) {
        int gpsSearchTimeout = context.getResources().getInteger(R.integer.profiles_veryFrequent_gpsSearchTimeout);

        boolean isStrongPowerSaving = false;

        // A positive adaptive timeout below the resource timeout caps the timeout and labels the
        // rule "strong"; 0 or negative leaves it alone.
        if (adaptiveTimeout > 0 && adaptiveTimeout < gpsSearchTimeout) {
            gpsSearchTimeout = adaptiveTimeout;
            isStrongPowerSaving = true;
        }

        Rule rule = Rule.createDefault(
                context.getResources().getInteger(R.integer.profiles_veryFrequent_gpsSearchInterval),
                gpsSearchTimeout,
                context.getResources().getInteger(R.integer.profiles_veryFrequent_syncInterval)
        );
        rule.setPriority(2);

        if (isStrongPowerSaving) {
            rule.setLabel("strong");
        }

        return rule;
    }

    /**
     * Same capping rule as createVeryFrequentProfile with the frequent resources and priority 3.
     */
    public Rule createFrequentProfile(int adaptiveTimeout) {
        int gpsSearchTimeout = context.getResources().getInteger(R.integer.profiles_frequent_gpsSearchTimeout);

        boolean isStrongPowerSaving = false;

        if (adaptiveTimeout > 0 && adaptiveTimeout < gpsSearchTimeout) {
            gpsSearchTimeout = adaptiveTimeout;
            isStrongPowerSaving = true;
        }

        Rule rule = Rule.createDefault(
                context.getResources().getInteger(R.integer.profiles_frequent_gpsSearchInterval),
                gpsSearchTimeout,
                context.getResources().getInteger(R.integer.profiles_frequent_syncInterval)
        );

        rule.setPriority(3);
        if (isStrongPowerSaving) {
            rule.setLabel("strong");
        }

        return rule;
    }

    /**
     * Same capping rule with the common resources and priority 4; createDefaultProfile calls it
     * with -1.
     */
    public Rule createCommonProfile(int adaptiveTimeout) {
        int gpsSearchTimeout = context.getResources().getInteger(R.integer.profiles_common_gpsSearchTimeout);

        boolean isStrongPowerSaving = false;

        if (adaptiveTimeout > 0 && adaptiveTimeout < gpsSearchTimeout) {
            gpsSearchTimeout = adaptiveTimeout;
            isStrongPowerSaving = true;
        }

        Rule rule = Rule.createDefault(
                context.getResources().getInteger(R.integer.profiles_common_gpsSearchInterval),
                gpsSearchTimeout,
                context.getResources().getInteger(R.integer.profiles_common_syncInterval)
        );

        rule.setPriority(4);
        if (isStrongPowerSaving) {
            rule.setLabel("strong");
        }

        return rule;
    }

    /**
     * Same capping rule with the power-saving resources and priority 5; buildProfile uses it for
     * mode 5 whatever the error count.
     */
    public Rule createPowerSavingProfile(int adaptiveTimeout) {
        int gpsSearchTimeout = context.getResources().getInteger(R.integer.profiles_powerSaving_gpsSearchTimeout);

        boolean isStrongPowerSaving = false;

        if (adaptiveTimeout > 0 && adaptiveTimeout < gpsSearchTimeout) {
            gpsSearchTimeout = adaptiveTimeout;
            isStrongPowerSaving = true;
        }

        Rule rule = Rule.createDefault(
                context.getResources().getInteger(R.integer.profiles_powerSaving_gpsSearchInterval),
                gpsSearchTimeout,
                context.getResources().getInteger(R.integer.profiles_powerSaving_syncInterval)
        );

        rule.setPriority(5);
        if (isStrongPowerSaving) {
            rule.setLabel("strong");
        }

        return rule;
    }

    /**
     * Applies the adaptive cap to the weak power-saving resources but, unlike the mode profiles,
     * sets priority 5 and the "strong" label whether or not the cap applied.
     */
    public Rule createWeakPowerSavingProfile(int adaptiveTimeout) {
        int gpsSearchTimeout = context.getResources().getInteger(R.integer.profiles_weakPowerSaving_gpsSearchTimeout);

        if (adaptiveTimeout > 0 && adaptiveTimeout < gpsSearchTimeout) {
            gpsSearchTimeout = adaptiveTimeout;
        }

        Rule rule = Rule.createDefault(
                context.getResources().getInteger(R.integer.profiles_weakPowerSaving_gpsSearchInterval),
                gpsSearchTimeout,
                context.getResources().getInteger(R.integer.profiles_weakPowerSaving_syncInterval)
        );

        rule.setPriority(5);
        rule.setLabel("strong");

        return rule;
    }

    /**
     * Same as createWeakPowerSavingProfile with the strong power-saving resources.
     */
    public Rule createStrongPowerSavingProfile(int adaptiveTimeout) {
        int gpsSearchTimeout = context.getResources().getInteger(R.integer.profiles_strongPowerSaving_gpsSearchTimeout);

        if (adaptiveTimeout > 0 && adaptiveTimeout < gpsSearchTimeout) {
            gpsSearchTimeout = adaptiveTimeout;
        }

        Rule rule = Rule.createDefault(
                context.getResources().getInteger(R.integer.profiles_strongPowerSaving_gpsSearchInterval),
                gpsSearchTimeout,
                context.getResources().getInteger(R.integer.profiles_strongPowerSaving_syncInterval)
        );

        rule.setPriority(5);
        rule.setLabel("strong");

        return rule;
    }

    /**
     * Chooses between the weak and strong saving profiles: reaching gpsMaxErrorsStrong selects
     * strong, fewer errors select weak. Worked case: 10 errors, strong threshold 8, adaptive 45
     * picks strong first, then the under-60 rule switches to weak and its resource timeout, the
     * cap lowers that to 45 if it was larger, and createWeakPowerSavingProfile receives the
     * result.
     */
    public Rule createSavingProfile(int adaptiveTimeout, int gpsErrorCount, int gpsMaxErrorsStrong) {
        int gpsSearchTimeout = 0;
        String powerSavingProfileLabel = "";
        if (gpsErrorCount >= gpsMaxErrorsStrong) {
            gpsSearchTimeout = context.getResources().getInteger(R.integer.profiles_strongPowerSaving_gpsSearchTimeout);
            powerSavingProfileLabel = "strong";
        }
        else {
            gpsSearchTimeout = context.getResources().getInteger(R.integer.profiles_weakPowerSaving_gpsSearchTimeout);
            powerSavingProfileLabel = "weak";
        }

        // An adaptive timeout under 60 forces the weak profile even when errors reached the strong
        // threshold.
        if (adaptiveTimeout > 0 && adaptiveTimeout < 60) {
            powerSavingProfileLabel = "weak";
            gpsSearchTimeout = context.getResources().getInteger(R.integer.profiles_weakPowerSaving_gpsSearchTimeout);
        }

        // The chosen timeout is passed on as the factory's adaptiveTimeout; a value equal to the
        // factory's own resource timeout is not below it, so only an actual cap changes anything
        // there.
        if (adaptiveTimeout > 0 && adaptiveTimeout < gpsSearchTimeout) {
            gpsSearchTimeout = adaptiveTimeout;
        }

        if (powerSavingProfileLabel.equals("weak")) {
            return createWeakPowerSavingProfile(gpsSearchTimeout);
        }
        else {
            return createStrongPowerSavingProfile(gpsSearchTimeout);
        }
    }

    /**
     * Mode 0 yields a single priority-0 rule with all-zero settings. Otherwise the rules array
     * holds, in order, an optional charging rule, the mode's rule and a priority-0 zero rule, all
     * built from values read under one lock.
     */
    public Schedule buildProfileSchedule() {
        synchronized (prefs) {
            Schedule schedule;


            int mode = readMode();
            int optimizationMode = readOptimizationMode();
            int modeOnCharging = readModeOnCharging();

            if (mode == 0) {
                Rule rule = Rule.createDefault(0, 0, 0);
                rule.setPriority(0);
                schedule = new Schedule(rule);
            } else {
                boolean scheduleEnabled = readScheduleEnabled();
                boolean[] scheduleDays = readScheduleDays();
                int[] startTime = readScheduleTimeFrom();
                int[] endTime = readScheduleTimeTo();

                // Start and end are rebuilt as seconds from their {hour, minute} form: 08:00 to
                // 18:00 gives time 28800 and duration 64800 - 28800 = 36000. An end before the
                // start gives a negative duration.
                int scheduleTime, scheduleDuration;
                scheduleTime = startTime[0] * 3600 + startTime[1] * 60;
                scheduleDuration = (endTime[0] * 3600 + endTime[1] * 60) - scheduleTime;

                Rule rule = buildProfile(mode, optimizationMode);
                // Days, time and duration are set only when the schedule is enabled; otherwise the
                // rule keeps the values it was built with.
                if (scheduleEnabled) {
                    rule.setDays(scheduleDays);
                    rule.setTime(scheduleTime);
                    rule.setDuration(scheduleDuration);
                }

                if (modeOnCharging == 0) {
                    // With no charging mode, the array is the mode rule followed by the priority-0
                    // zero rule.
                    Rule[] rules = {rule, Rule.createDefault(0, 0, 0)};
                    rules[1].setPriority(0);
                    if (scheduleEnabled) {
                        // With the schedule enabled the zero rule is marked to force a search;
                        // without a schedule it stays as created.
                        rules[1].setForceSearch(true);
                    }
                    schedule = new Schedule(rules);
                } else {
                    // The charging rule is built with optimization mode 0, so it never uses
                    // adaptive limits or switches to a saving profile on GPS errors.
                    Rule chargingRule = buildProfile(shiftMode(modeOnCharging), 0);
                    // Flags this rule through setChargerConnected and then gives it the same
                    // schedule window as the main rule.
                    chargingRule.setChargerConnected();
                    if (scheduleEnabled) {
                        chargingRule.setDays(scheduleDays);
                        chargingRule.setTime(scheduleTime);
                        chargingRule.setDuration(scheduleDuration);
                    }
                    // Order is charging rule, main rule, zero rule; the zero rule gets the same
                    // priority 0 and force-search handling as in the branch above.
                    Rule[] rules = {chargingRule, rule, Rule.createDefault(0, 0, 0)};
                    rules[2].setPriority(0);
                    if (scheduleEnabled) {
                        rules[2].setForceSearch(true);
                    }
                    schedule = new Schedule(rules);
                }
            }
            return schedule;
        }
    }

    /**
     * Mode 1 returns the stored manual rule. Modes 2..4 read their error thresholds, and mode 5
     * goes straight to the power-saving profile. Any other mode keeps both thresholds at
     * Integer.MAX_VALUE and ends in a priority-0 zero rule unless the error count reaches that
     * value.
     */
    private Rule buildProfile(int mode, int optimizationMode) {
        Rule profile = null;

        if (mode == 1) {
            profile = loadManualProfile();
        }
        else {
            // Read once per call; setMode and setModeOnCharging clear this count when the mode
            // changes.
            int gpsErrorCount = GpsStatusController.getGpsErrorCount(context);

            int gpsMaxErrors = Integer.MAX_VALUE;
            int gpsMaxErrorsStrong = Integer.MAX_VALUE;


            if (mode == 2) {
                gpsMaxErrors = context.getResources().getInteger(R.integer.profiles_veryFrequent_gpsMaxErrors);
                gpsMaxErrorsStrong = context.getResources().getInteger(R.integer.profiles_veryFrequent_gpsMaxErrors_strong);
            }

            if (mode == 3) {
                gpsMaxErrors = context.getResources().getInteger(R.integer.profiles_frequent_gpsMaxErrors);
                gpsMaxErrorsStrong = context.getResources().getInteger(R.integer.profiles_frequent_gpsMaxErrors_strong);
            }

            if (mode == 4) {
                gpsMaxErrors = context.getResources().getInteger(R.integer.profiles_common_gpsMaxErrors);
                gpsMaxErrorsStrong = context.getResources().getInteger(R.integer.profiles_common_gpsMaxErrors_strong);
            }

            if (mode == 5) {
                // Power saving mode ignores GPS errors; optimization only decides whether
                // the adaptive timeout limits the search timeout.
                if (optimizationMode == 2) {
                    final int adaptiveTimeout = Application.getAdaptiveTimeout(context);

                    profile = createPowerSavingProfile(adaptiveTimeout);
                }
                else {
                    profile = createPowerSavingProfile(-1);
                }

            } else {
                int adaptiveTimeout;

                // Under optimization mode 2, adaptiveTimeout comes from Application; any other
                // optimization mode sets it to -1, which no factory treats as a cap.
                int optimizationModeForCurrentProfile = optimizationMode;
                // Only optimization mode 2 limits the search timeout by the adaptive timeout
                if (optimizationModeForCurrentProfile == 2) {
                    adaptiveTimeout = Application.getAdaptiveTimeout(context);
                }
                else {
                    adaptiveTimeout = -1;
                }

                // The saving profile replaces the mode profile only when optimization is nonzero
                // and errors have reached the mode's threshold. Example: common mode, threshold 5,
                // 6 errors, optimization 1 gives createSavingProfile(-1, 6, strong threshold).
                if (optimizationModeForCurrentProfile != 0 &&
                        gpsErrorCount >= gpsMaxErrors) {
                    profile = createSavingProfile(adaptiveTimeout, gpsErrorCount, gpsMaxErrorsStrong);
                } else {
                    if (mode == 2) {
                        // Very frequent mode is always built without an adaptive limit, even under
                        // optimization mode 2.
                        profile = createVeryFrequentProfile(-1);
                    } else if (mode == 3) {
                        // Frequent and common profiles take the adaptive cap, which is -1 unless
                        // optimization mode is 2.
                        profile = createFrequentProfile(adaptiveTimeout);
                    } else if (mode == 4) {
                        profile = createCommonProfile(adaptiveTimeout);
                    } else {
                        // Reached for any mode other than 1..5, for example a charging value
                        // outside 1..4 that shiftMode turned into 0.
                        profile = Rule.createDefault(0, 0, 0);
                        profile.setPriority(0);
                    }
                }
            }
        }

        return profile;
    }

    /**
     * The first call stores an application_start event through Application and then commits
     * first_start as false; later calls find false and do nothing. The flag is committed after the
     * event is stored, so if storeEvent throws, first_start stays true.
     */
    public void handleFirstStart() {
        synchronized (prefs) {
            boolean firstStart = prefs.getBoolean("first_start", true);
            if (firstStart) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("first_start", false);

                EventRecord eventRecord = new EventRecord("application_start");
                Application.storeEvent(context, eventRecord);

                editor.commit();
            }
        }
    }

    /**
     * Stores the id and marks it authorized in one commit. The device and activation methods from
     * here on take no lock.
     */
    public void setDeviceId(String id) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("device_id", id);
        editor.putBoolean("device_id_authorized", true);
        editor.commit();
    }

    public boolean isDeviceIdAuthorized() {
        return prefs.getBoolean("device_id_authorized", false);
    }

    /**
     * When no id is stored, Application.getDeviceId supplies it; that default is computed on every
     * call, even when a stored id exists.
     */
    public String getDeviceId() {
        String defaultDeviceId = Application.getDeviceId(context);
        return prefs.getString("device_id", defaultDeviceId);
    }

    /**
     * putString with null removes the key, so getDeviceId falls back to Application.getDeviceId
     * afterwards; authorization is reset in the same commit.
     */
    public void clearDeviceId() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("device_id", null);
        editor.putBoolean("device_id_authorized", false);
        editor.commit();
    }

    /**
     * Returns null when no phone was stored or after clearActivationPhone removed it.
     */
    public String getActivationPhone() {
        return prefs.getString("activation_phone", null);
    }

    public void setActivationPhone(String phone) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activation_phone", phone);
        editor.commit();
    }

    public void clearActivationPhone() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("activation_phone");
        editor.commit();
    }


    /**
     * Returns null when no email has been stored.
     */
    public String getActivationEmail() {
        return prefs.getString("activation_email", null);
    }

    public void setActivationEmail(String email) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activation_email", email);
        editor.commit();
    }


    public void clearTariffPlanId() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("tariff_plan_id");
        editor.commit();
    }

    /**
     * When the is_demo_tour_allowed property is false the tour counts as completed; otherwise the
     * stored flag decides, defaulting to not completed.
     */
    public boolean isDemoTourCompleted() {
        Boolean demoTourAllowed = Application.getBooleanProperty(context, "is_demo_tour_allowed");
        if (!demoTourAllowed) {
            return true;
        }

        return prefs.getBoolean("is_demo_tour_completed_v1", false);
    }

    /**
     * Writes the flag only when isDemoTourCompleted reports false, so nothing is stored while the
     * tour is not allowed.
     */
    public void markDemoTourCompleted() {
        if (!isDemoTourCompleted()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_demo_tour_completed_v1", true);
            editor.commit();
        }
    }
}
