/*
 * At the successful end of the request, closes every dialog through DialogUtils.dismissAll and
 * moves RegisterProfile to its confirmation step. An error event instead shows its event text in a
 * dialog and keeps the current step.
 */
package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.ui.DialogUtils;

/**
 * The confirmation code was sent: the code step is shown.
 */
class RegisterProfileLoginCallback implements SyncCallbacks {
    final RegisterProfile activity;

    RegisterProfileLoginCallback(RegisterProfile activity) {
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
        DialogUtils.dismissAll();
        activity.showConfirmationStep();
    }
}
