package ru.welrizo.activities;

import android.view.View;

/**
 * A long press on the unlink button asks whether to unlink.
 */
class SettingsLongClickListener implements View.OnLongClickListener {
    final Settings settings;

    SettingsLongClickListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onLongClick(View view) {
        settings.showUnlinkConfirmDialog(view);
        // The long press is consumed, so no click follows it.
        return true;
    }
}
