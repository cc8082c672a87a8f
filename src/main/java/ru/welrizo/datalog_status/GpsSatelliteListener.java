/*
 * Listener that GpsMonitor registers for GPS status. On each satellite status event it counts the
 * visible satellites and those used in the fix, stores both in the shared state and runs the
 * monitor's UI callback.
 */
package ru.welrizo.datalog_status;

import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * GPS stats listener.
 */
class GpsSatelliteListener implements GpsStatus.Listener {
	final GpsMonitor monitor;

	GpsSatelliteListener(final GpsMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onGpsStatusChanged(final int e) {
		switch (e) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
				// Any exception here drops this update without changing the state or running the
				// callback.
				try {
					// Count all satellites and the ones used in fix
					final GpsStatus status = monitor.locationManager.getGpsStatus(null);
					int count = 0;
					int used = 0;
					for (final GpsSatellite sat : status.getSatellites()) {
						// Example: five satellites with two in the fix give count 5 and used 2.
						used = sat.usedInFix() ? used + 1 : used;
						count++;
					}

					synchronized (GpsStatusController.state) {
						GpsStatusController.state.setSatelliteCount(count);
						GpsStatusController.state.setUsedSatelliteCount(used);
					}

					monitor.runCallback();
				} catch (final Exception ignored) {
				}
			}
			break;
			// All other GPS event types are ignored.
			default: {

			}
			break;
		}
	}
}
