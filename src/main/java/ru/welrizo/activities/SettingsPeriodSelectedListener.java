/*
 * Each pick refreshes the description of the profile used while charging, then saves all settings.
 * The picked position is not passed on, and a cleared selection does nothing.
 */
package ru.welrizo.activities;

import android.view.View;
import android.widget.AdapterView;

/**
 * A new profile while charging shows its description and is saved.
 */
class SettingsPeriodSelectedListener implements AdapterView.OnItemSelectedListener {
    final Settings settings;

    SettingsPeriodSelectedListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        settings.updateWorkModeOnChargingDescription();
        settings.saveSettings();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
