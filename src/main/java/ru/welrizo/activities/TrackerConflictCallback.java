/*
 * Handles a RegisterB2CTele2Tracker request for a login. An event whose message is exactly the
 * email-in-use or the username-not-unique error makes the screen request an SMS code for that
 * login, and other events show their event text. Completion shows the login-not-found error text.
 */
package ru.welrizo.activities;

import ru.welrizo.network.ServerRequests;
import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.ui.DialogUtils;

class TrackerConflictCallback implements SyncCallbacks {
	
	final RegisterB2CTele2Tracker tracker;
	final String login;
	
	TrackerConflictCallback(RegisterB2CTele2Tracker tracker, String login) {
		this.tracker = tracker;
		this.login = login;
	}

	@Override
	public void onSyncStart() {
		
	}

	@Override
	public void onSyncEvent(final String event,
			final String message) {
		if (message.equals("Error: email in use") ||
				message.equals("Error: username not unique")) {
			tracker.requestSmsCode(login);
		} else
			DialogUtils.showMessageDialog(tracker,
					event);
	}

	@Override
	public void onSyncEnd() {
		DialogUtils.showMessageDialog(tracker, ServerRequests.getErrorMessage(
				tracker,
				"Error: login not found"));
	}
}
