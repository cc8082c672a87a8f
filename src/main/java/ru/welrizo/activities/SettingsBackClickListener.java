package ru.welrizo.activities;

import android.content.DialogInterface;

/**
 * OK or cancel of the unlink success dialog leaves Settings as the back key does.
 */
class SettingsBackClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final Settings settings;

    SettingsBackClickListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK and cancel both leave Settings, so the dialog never leaves the user on this screen.
        settings.onBackPressed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        settings.onBackPressed();
    }
}
