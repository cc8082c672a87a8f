/*
 * Each pick refreshes the optimization mode description, then saves all settings. The picked
 * position itself is not passed on, and a cleared selection does nothing.
 */
package ru.welrizo.activities;

import android.view.View;
import android.widget.AdapterView;

/**
 * A new optimization mode shows its description and is saved.
 */
class SettingsHourSelectedListener implements AdapterView.OnItemSelectedListener {
    final Settings settings;

    SettingsHourSelectedListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        settings.updateOptimizationModeDescription();
        settings.saveSettings();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
