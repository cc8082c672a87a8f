/*
 * A long press on the entry screen's logo switches developer mode off in settings, hides the
 * server picker and sets the logo tap count back to zero.
 */
package ru.welrizo.activities;

import android.view.View;

import ru.welrizo.core.Application;
import ru.welrizo.tracker.R;

class DeveloperModeLongClickListener implements View.OnLongClickListener {

	final RegisterEntry entry;

	DeveloperModeLongClickListener(RegisterEntry entry) {
		this.entry = entry;
	}

	@Override
	public boolean onLongClick(View v) {
		/* Disabling developer mode */
		Application.getSettings(entry).setDeveloperMode(false);
		entry.findViewById(R.id.layoutSelectServer).setVisibility(
				View.GONE);
		entry.clickCount = 0;
		// The long press is reported as not consumed.
		return false;
	};

}
