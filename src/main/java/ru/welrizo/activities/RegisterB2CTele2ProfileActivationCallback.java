/*
 * Reports the outcome of an activation request to the RegisterB2CTele2Profile screen. Each sync
 * event shows its first string in a message dialog. When the sync ends, a success dialog appears
 * and the registration-required flag is cleared.
 */
package ru.welrizo.activities;

import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;

class RegisterB2CTele2ProfileActivationCallback implements SyncCallbacks {

    final RegisterB2CTele2Profile profile;

    RegisterB2CTele2ProfileActivationCallback(RegisterB2CTele2Profile context) {
        this.profile = context;
    }

    @Override
    public void onSyncStart() {

    }

    @Override
    public void onSyncEvent(String event, String details) {
        // Only the event text is shown; the details argument is ignored.
        DialogUtils.showMessageDialog(this.profile, event);
    }

    @Override
    public void onSyncEnd() {
        DialogUtils.showResultDialog(this.profile, R.string.tele2_activation_success);
        GpsStatusController.clearRegistrationRequired(this.profile);
    }
}
