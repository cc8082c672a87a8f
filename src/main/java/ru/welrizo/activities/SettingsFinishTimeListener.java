/*
 * Passes the hour of day (0 to 23) and the minute picked in the end time dialog straight to
 * Settings.setEndTime, without a check of its own.
 */
package ru.welrizo.activities;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * The end time picker sets the schedule's end.
 */
class SettingsFinishTimeListener implements TimePickerDialog.OnTimeSetListener {
    final Settings settings;

    SettingsFinishTimeListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        settings.setEndTime(hourOfDay, minute);
    }
}
