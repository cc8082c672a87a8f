package ru.welrizo.datalog_gps;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

/**
	 * Counts satellites used in the current fix.
	 */
	class SatelliteFixCounter implements GpsStatus.Listener {
		/**
		 * Parent class.
		 */
		final LocationPollerReceiver receiver;
		final LocationManager locationManager;

		/**
		 * Restricted constructor.
		 *
		 * @param lpr    LocationPollerReceiver object
		 * @param lm     LocationManager to use
		 */
		SatelliteFixCounter(final LocationPollerReceiver lpr, final LocationManager lm) {
			receiver = lpr;
			locationManager = lm;
		}

		/**
		 * Counts *used* satellites.
		 */
		@Override
		public void onGpsStatusChanged(final int event) {
			int count = 0;
			// The status is read on every event, whatever its type; the event argument is ignored.
			final GpsStatus status = locationManager.getGpsStatus(null);
			for (final GpsSatellite sat : status.getSatellites()) {
				// Only satellites used in the fix are counted; visible but unused ones add
				// nothing.
				count = sat.usedInFix() ? count + 1 : count;
			}
			// The used-satellite count is written into LocationPollerReceiver.usedSatellites, a
			// static field shared by every instance.
			LocationPollerReceiver.usedSatellites = count;
		}
	}
