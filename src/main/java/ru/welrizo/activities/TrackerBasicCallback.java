/*
 * Handles a RegisterB2CTele2Tracker request: server event text appears in a message dialog, and on
 * completion all dialogs close and the screen moves on to its code step.
 */
package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.ui.DialogUtils;

class TrackerBasicCallback implements SyncCallbacks {
	
	final RegisterB2CTele2Tracker tracker;
	
	TrackerBasicCallback(RegisterB2CTele2Tracker tracker) {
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
		DialogUtils.dismissAll();
		tracker.showCodeStep();
	}
}
