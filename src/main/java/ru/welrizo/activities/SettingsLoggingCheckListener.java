package ru.welrizo.activities;

import android.widget.CompoundButton;

import ru.welrizo.core.SettingsStore;

/**
 * The notification check box allows or stops the notice on a profile switch.
 */
class SettingsLoggingCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings settings;
    final SettingsStore store;

    SettingsLoggingCheckListener(Settings settings, SettingsStore store) {
        this.settings = settings;
        this.store = store;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // This is written straight to the store, not through saveSettings.
        store.setAllowPushOnProfileSwitching(isChecked);
    }
}
