package ru.welrizo.datalog_gps;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import ru.welrizo.core.Application;

/**
	 * Provides signal strength and gsm service state.
	 */
	class PhoneStateWatcher extends PhoneStateListener {
		/**
		 * Parent class.
		 */
		final LocationPollerReceiver receiver;

		/**
		 * Restricted constructor.
		 *
		 * @param lpr LocationPollerReceiver to use
		 */
		PhoneStateWatcher(final LocationPollerReceiver lpr) {
			super();
			receiver = lpr;
		}

		/**
		 * Remembers gsm state.
		 */
		@Override
		public void onServiceStateChanged(final ServiceState state) {
			// A service state of 0 is taken as in service; every other state clears the static
			// trackingEnabled flag.
			LocationPollerReceiver.trackingEnabled = state.getState() == 0;
		}

		/**
		 * Stores signal strength.
		 */
		@Override
		public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
			// The percentage is stored in a static field, so the last watcher to report overwrites
			// the value for all receivers.
			LocationPollerReceiver.trackingValue = Application.getSignalPercent(
					receiver.context,
					signalStrength
			);
		}
	}
