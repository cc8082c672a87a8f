package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.ui.DialogUtils;

/**
 * Result of the phone check: a known phone gets an SMS code, an error is shown.
 */
class RegisterB2BCallback implements SyncCallbacks {
    final RegisterB2BTele2 activity;
    final String phone;

    RegisterB2BCallback(RegisterB2BTele2 activity, String phone) {
        this.activity = activity;
        this.phone = phone;
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncEvent(String event, String message) {
        // Only the event text is shown; message is not used.
        DialogUtils.showMessageDialog(activity, event);
    }

    @Override
    public void onSyncEnd() {
        // Only the end requests the SMS code, for the phone captured at construction.
        activity.requestSmsCode(phone);
    }
}
