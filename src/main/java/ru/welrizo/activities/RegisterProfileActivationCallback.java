/*
 * Each error event shows its event text in a dialog. The successful end of the request shows the
 * registration success message and clears the registration-required flag in GpsStatusController.
 */
package ru.welrizo.activities;

import android.app.Activity;

import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.ui.DialogUtils;

/**
 * Result of a registration by e-mail or by tracker login: success, or the error.
 */
class RegisterProfileActivationCallback implements SyncCallbacks {
    final Activity activity;

    RegisterProfileActivationCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncEvent(String event, String message) {
        // Only the event text is shown; the message argument is not used.
        DialogUtils.showMessageDialog(activity, event);
    }

    @Override
    public void onSyncEnd() {
        DialogUtils.showRegistrationSuccess(activity);
        GpsStatusController.clearRegistrationRequired(activity);
    }
}
