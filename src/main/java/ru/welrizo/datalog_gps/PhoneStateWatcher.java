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
			// Only STATE_IN_SERVICE sets the static inService flag; every other state clears it.
			LocationPollerReceiver.inService = state.getState() == ServiceState.STATE_IN_SERVICE;
		}

		/**
		 * Stores signal strength.
		 */
		@Override
		public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
			// The percentage is stored in a static field, so the last watcher to report overwrites
			// the value for all receivers.
			LocationPollerReceiver.signalPercent = Application.getSignalPercent(
					receiver.context,
					signalStrength
			);
		}
	}
