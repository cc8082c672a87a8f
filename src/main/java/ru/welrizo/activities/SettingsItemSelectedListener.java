package ru.welrizo.activities;

import android.view.View;
import android.widget.AdapterView;

/**
 * A new sync or GPS search interval of the manual profile is saved.
 */
class SettingsItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final Settings settings;

    SettingsItemSelectedListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The save runs on every selection, including the spinner's first report on layout.
        settings.saveSettings();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
