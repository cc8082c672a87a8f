/*
 * Drives the request step of the RegisterB2CTele2Profile screen. Sync events show their first
 * string in a message dialog. When the sync ends, open dialogs are dismissed and the screen moves
 * to its code step.
 */
package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.ui.DialogUtils;

class RegisterB2CTele2ProfileCallback implements SyncCallbacks {

    final RegisterB2CTele2Profile profile;

    RegisterB2CTele2ProfileCallback(RegisterB2CTele2Profile context) {
        this.profile = context;
    }

    @Override
    public void onSyncStart() {

    }

    @Override
    public void onSyncEvent(String event, String details) {
        DialogUtils.showMessageDialog(this.profile, event);
    }

    @Override
    public void onSyncEnd() {
        // Dismissing first means no message dialog is left covering the code step.
        DialogUtils.dismissAll();
        profile.showCodeStep();
    }
}
