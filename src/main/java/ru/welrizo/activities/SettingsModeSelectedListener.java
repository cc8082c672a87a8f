/*
 * Each work profile pick updates the description first, then shows or hides the controls that
 * depend on the profile, then saves. The position is not passed on, and a cleared selection does
 * nothing.
 */
package ru.welrizo.activities;

import android.view.View;
import android.widget.AdapterView;

/**
 * A new work profile shows its description and controls, and is saved.
 */
class SettingsModeSelectedListener implements AdapterView.OnItemSelectedListener {
    final Settings settings;

    SettingsModeSelectedListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        settings.updateOperationModeDescription();
        settings.updateControlsVisibility();
        settings.saveSettings();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
