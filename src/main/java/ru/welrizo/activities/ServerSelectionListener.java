/*
 * Listener for the developer-mode server spinner on RegisterEntry: the selected position is saved
 * as the server index and logged, and an auth check is requested when the GPS status copy says
 * registration is not required.
 */
package ru.welrizo.activities;

import android.view.View;
import android.widget.AdapterView;

import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.HttpApiPoller;
import ru.welrizo.util.AppLogger;

class ServerSelectionListener implements AdapterView.OnItemSelectedListener {

	final RegisterEntry entry;
	
	ServerSelectionListener(RegisterEntry entry) {
		this.entry = entry;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Application
				.getSettings(entry)
				.setDeveloperModeServer(position);
		AppLogger.getInstance().log("Developer mode, server selected: " + position);
		// Re-check authorization after the server changed
		if (!GpsStatusController.copyState().isRegistrationRequired()) {
			HttpApiPoller.requestAuthCheck(entry);
		}
	}

	/**
	 * Clearing the selection leaves the saved server index unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
			
	}
}
