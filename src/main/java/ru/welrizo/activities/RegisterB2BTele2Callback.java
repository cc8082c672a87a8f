/*
 * Drives the request step of the RegisterB2BTele2 screen. Sync events show their first string in a
 * message dialog. When the sync ends, open dialogs are dismissed and the screen moves to its code
 * step.
 */
package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.ui.DialogUtils;

class RegisterB2BTele2Callback implements SyncCallbacks {

    final RegisterB2BTele2 activity;

    RegisterB2BTele2Callback(RegisterB2BTele2 context) {
        this.activity = context;
    }

    @Override
    public void onSyncStart() {

    }

    @Override
    public void onSyncEvent(String message, String exceptionMessage) {
        DialogUtils.showMessageDialog(this.activity, message);
    }

    @Override
    public void onSyncEnd() {
        // Dismissing first means no message dialog is left covering the code step.
        DialogUtils.dismissAll();
        activity.showCodeStep();
    }
}
