/*
 * Telephony listener that GpsMonitor registers. It writes the in-service flag and the signal
 * percent into the shared state while holding its lock.
 */
package ru.welrizo.datalog_status;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import ru.welrizo.core.Application;

/**
 * GSM signal strength and service state listener.
 */
class SignalStateListener extends PhoneStateListener {
	/**
	 * Owning monitor.
	 */
	final GpsMonitor monitor;

	/**
	 * Internal constructor.
	 */
	SignalStateListener(final GpsMonitor monitor) {
		super();
		this.monitor = monitor;
	}

	@Override
	public void onServiceStateChanged(final ServiceState serviceState) {
		final int state = serviceState.getState();
		synchronized (GpsStatusController.state) {
			// Only STATE_IN_SERVICE stores true; out of service, emergency only and power off all
			// store false.
			GpsStatusController.state.setInService((state == ServiceState.STATE_IN_SERVICE));
		}
	}

	@Override
	public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
		final int percent = Application.getSignalPercent(monitor.activity, signalStrength);
		synchronized (GpsStatusController.state) {
			GpsStatusController.state.setSignalStrength(percent);
		}
		// Only signal changes run the UI callback here; a service change appears on screen at the
		// next callback from any other update.
		monitor.runCallback();
	}
}
