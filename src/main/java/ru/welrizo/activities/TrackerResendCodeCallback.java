/*
 * Handles a resend-code request from RegisterB2CTele2Tracker: server event text appears in a
 * message dialog, and on completion a new-code-sent notice is shown and the resend countdown
 * starts again.
 */
package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;

class TrackerResendCodeCallback implements SyncCallbacks {
	
	final RegisterB2CTele2Tracker tracker;
	
	TrackerResendCodeCallback(RegisterB2CTele2Tracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void onSyncStart() {
		
	}

	@Override
	public void onSyncEvent(final String event,
			final String message) {
		DialogUtils.showMessageDialog(tracker,
				event);
	}

	@Override
	public void onSyncEnd() {
		DialogUtils.showSimpleMessage(tracker,
				tracker.getString(R.string.message_new_code_sent));
		tracker.startResendTimer();
	}
}
