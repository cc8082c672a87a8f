/*
 * Handles a resend-code request from RegisterB2CTele2Profile: the event text of each server event
 * is shown in a message dialog, and on completion a new-code-sent notice appears and the resend
 * countdown starts again.
 */
package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;

class ProfileResendCallback implements SyncCallbacks {
	
	final RegisterB2CTele2Profile profile;
	
	ProfileResendCallback(RegisterB2CTele2Profile profile) {
		this.profile = profile;
	}

	@Override
	public void onSyncStart() {
		
	}

	@Override
	public void onSyncEvent(final String event, final String message) {
		DialogUtils.showMessageDialog(profile,
				event);
	}

	@Override
	public void onSyncEnd() {
		DialogUtils.showSimpleMessage(profile,
				profile.getString(R.string.message_new_code_sent));
		profile.startResendTimer();
	}
}
