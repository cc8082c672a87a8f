package ru.welrizo.activities;

import android.content.DialogInterface;

/**
 * Confirmed unlink prompt: the tracker is unlinked from its account.
 */
class SettingsDialogOkListener implements DialogInterface.OnClickListener {
    final Settings settings;

    SettingsDialogOkListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The unlink starts only from the OK button of the prompt.
        settings.startUnlink();
    }
}
