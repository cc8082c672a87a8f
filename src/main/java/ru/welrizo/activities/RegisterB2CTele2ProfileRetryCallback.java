/*
 * After a sync finishes, asks the profile screen to request an SMS code for the phone number
 * captured at construction. Events along the way show their first string in a message dialog.
 */
package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.ui.DialogUtils;

class RegisterB2CTele2ProfileRetryCallback implements SyncCallbacks {

    final RegisterB2CTele2Profile profile;
    /**
     * Kept so onSyncEnd can repeat the request with the same number.
     */
    final String phoneNumber;

    RegisterB2CTele2ProfileRetryCallback(RegisterB2CTele2Profile context, String phoneNumber) {
        this.profile = context;
        this.phoneNumber = phoneNumber;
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
        profile.requestSmsCode(phoneNumber);
    }
}
