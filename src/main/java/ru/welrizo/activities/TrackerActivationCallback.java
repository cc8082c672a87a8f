/*
 * Callbacks for the tracker-activation request from RegisterB2CTele2Tracker: the event text of
 * each server event is shown in a message dialog, and on completion a success result dialog
 * appears and the registration-required flag is cleared.
 */
package ru.welrizo.activities;

import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;

/**
 * Handles server response on tracker activation
 */
class TrackerActivationCallback implements SyncCallbacks {
	
	final RegisterB2CTele2Tracker tracker;
	
	TrackerActivationCallback(RegisterB2CTele2Tracker tracker) {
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
		DialogUtils.showResultDialog(tracker,
				R.string.tele2_activation_success);
		// Resetting GPS errors
		GpsStatusController.clearRegistrationRequired(tracker);
	}
}
