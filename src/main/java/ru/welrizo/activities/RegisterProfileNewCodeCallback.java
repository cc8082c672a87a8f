/*
 * After a successful resend request, shows the new-code-sent string and starts a fresh cooldown
 * through RegisterProfile.startResendTimer. An error event only shows its event text in a dialog
 * and starts no cooldown.
 */
package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;

/**
 * Result of a code resend: a notice and a new cooldown, or the error.
 */
class RegisterProfileNewCodeCallback implements SyncCallbacks {
    final RegisterProfile activity;

    RegisterProfileNewCodeCallback(RegisterProfile activity) {
        this.activity = activity;
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncEvent(String event, String message) {
        DialogUtils.showMessageDialog(activity, event);
    }

    @Override
    public void onSyncEnd() {
        DialogUtils.showSimpleMessage(activity, activity.getString(R.string.message_new_code_sent));
        activity.startResendTimer();
    }
}
