/*
 * Timer task that GpsMonitor runs every second. It reads whether the GPS provider is on, passes
 * that to the shared state, zeroes the satellite counts when it is off, and runs the monitor's UI
 * callback.
 */
package ru.welrizo.datalog_status;

import android.location.LocationManager;

import java.util.TimerTask;

/**
 * Polls the gps provider state.
 */
class GpsPollTask extends TimerTask {
	final GpsMonitor monitor;

	GpsPollTask(final GpsMonitor monitor) {
		super();
		this.monitor = monitor;
	}

	@Override
	public void run() {
		if (monitor.locationManager != null) {
			final boolean enabled = monitor.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			synchronized (GpsStatusController.state) {
				if (monitor.locationManager != null) {
					// updateGpsEnabled needs the caller to hold the state lock, which this block
					// holds.
					GpsStatusController.updateGpsEnabled(monitor.activity, enabled);
					if (!enabled) {
						GpsStatusController.state.setSatelliteCount(0);
						GpsStatusController.state.setUsedSatelliteCount(0);
					}
				}
			}
			monitor.runCallback();
		}
	}
}
