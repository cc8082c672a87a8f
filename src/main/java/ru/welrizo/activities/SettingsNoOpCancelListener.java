package ru.welrizo.activities;

import android.content.DialogInterface;

/**
 * OK of a message and cancel of the unlink prompt: the dialog closes and nothing else happens.
 */
class SettingsNoOpCancelListener implements DialogInterface.OnClickListener {
    final Settings settings;

    SettingsNoOpCancelListener(Settings settings) {
        this.settings = settings;
    }

    /**
     * Android closes the dialog on a button press itself, so nothing is needed here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
