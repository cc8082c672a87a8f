package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.ui.DialogUtils;

/**
 * Result of the e-mail check: a free e-mail gets a confirmation code, an error is shown.
 */
class RegisterProfileSendCallback implements SyncCallbacks {
    final RegisterProfile activity;
    final String email;

    RegisterProfileSendCallback(RegisterProfile activity, String email) {
        this.activity = activity;
        // The e-mail is captured now, so later edits of the field do not change the code's
        // address.
        this.email = email;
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
        // Only the end asks for the code; an event only shows its error.
        activity.sendConfirmationCode(email);
    }
}
