/*
 * Passes the hour of day (0 to 23) and the minute picked in the start time dialog straight to
 * Settings.setStartTime, without a check of its own.
 */
package ru.welrizo.activities;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * The start time picker sets the schedule's start.
 */
class SettingsStartTimeListener implements TimePickerDialog.OnTimeSetListener {
    final Settings settings;

    SettingsStartTimeListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        settings.setStartTime(hourOfDay, minute);
    }
}
