/*
 * Each item event reads the days spinner's full set of selection flags and passes it to
 * Settings.setScheduleDays. Position and id are ignored, so a single tick in MultiSelectionSpinner
 * saves the whole selection.
 */
package ru.welrizo.activities;

import android.view.View;
import android.widget.AdapterView;

/**
 * A change of the schedule days is saved.
 */
class SettingsDaysSelectedListener implements AdapterView.OnItemSelectedListener {
    final Settings settings;

    SettingsDaysSelectedListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        settings.setScheduleDays(settings.scheduleDaysSpinner.getSelectionFlags());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
