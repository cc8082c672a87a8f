/*
 * Starts at most one SOS send at a time, passing the last location only when the GPS state reports
 * it fresh.
 */
package ru.welrizo.network;

import android.content.Context;

import ru.welrizo.datalog_status.GpsState;
import ru.welrizo.datalog_status.GpsStatusController;

public class SosSender implements SyncMarker {
	/**
	 * Reset in both branches of SosTask.onPostExecute; until then further sends return without
	 * effect.
	 */
	static boolean sosInProgress = false;
	
	public static void send(Context context, SyncCallbacks callback) {
		if(sosInProgress) return;
		sosInProgress = true;
		
		SosTask task;
		
		GpsState state = GpsStatusController.copyState();
		if(state.hasFreshLocation()) {
			task = new SosTask(context, callback, state.getLastLocation());
		} else {
			task = new SosTask(context, callback, null);
		}
		
		task.execute();
	}
}
