/*
 * Reports the outcome of an activation request to the RegisterB2BTele2 screen. Each sync event
 * shows its first string in a message dialog. When the sync ends, a success dialog appears and the
 * registration-required flag is cleared.
 */
package ru.welrizo.activities;

import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;

class RegisterB2BTele2ActivationCallback implements SyncCallbacks {

    final RegisterB2BTele2 activity;

    RegisterB2BTele2ActivationCallback(RegisterB2BTele2 context) {
        this.activity = context;
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncEvent(String event, String message) {
        // Only the event text is shown; the second argument is ignored.
        DialogUtils.showMessageDialog(this.activity, event);
    }
    @Override

    public void onSyncEnd() {
        DialogUtils.showResultDialog(this.activity, R.string.tele2_activation_success);
        GpsStatusController.clearRegistrationRequired(this.activity);
    }
}
