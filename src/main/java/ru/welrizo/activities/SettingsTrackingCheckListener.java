package ru.welrizo.activities;

import android.widget.CompoundButton;

/**
 * The schedule check box switches the schedule on and off.
 */
class SettingsTrackingCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings settings;

    SettingsTrackingCheckListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The schedule follows the box on every change, user or programmatic.
        settings.setScheduleEnabled(isChecked);
    }
}
