package ru.welrizo.datalog_status;

import android.app.Activity;
import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Timer;

/**
 * Controllable gps status monitor. Allows callers to 
 * stop state monitoring.
 */
public class GpsMonitor {
	/**
	 * Android context to work with
	 */
	Activity activity;
	/**
	 * UI callback from code to run on ui thread
	 */
	private Runnable callback;
	/**
	 * Android location manager
	 */
	LocationManager locationManager = null;
	/**
	 * Callback to count sattelites
	 */
	private GpsStatus.Listener gpsListener = null;
	/**
	 * Android telephony manager
	 */
	private TelephonyManager telephonyManager = null;
	/**
	 * Callback to update signal strength
	 */
	private PhoneStateListener phoneListener = null;
	/**
	 * Android gps poll timer to check if gps was enabled or disabled
	 */
	private Timer pollTimer = null;

	/**
	 * Starts status monitor which updates statistics on gps and
	 * network state.
	 *
	 * @param context  activity to run the callback on
	 * @param callback UI update callback
	 */
	final void start(final Activity context, final Runnable callback) {
		activity = context;
		this.callback = callback;

		// Initialize values on first run
		synchronized (GpsStatusController.state) {
			GpsStatusController.state.setSatelliteCount(0);
			GpsStatusController.state.setUsedSatelliteCount(0);
			GpsStatusController.state.setAccuracy(0);
			GpsStatusController.state.setSignalStrength(100);
			GpsStatusController.state.setInService(true);
			GpsStatusController.state.setForced(false);
		}

		// Runs the callback once at once so the UI shows the reset values before any listener
		// reports.
		runCallback();
		synchronized (GpsStatusController.listeners) {
			// Registration comes after the first callback, so notifyListeners cannot reach this
			// monitor before it is set up.
			GpsStatusController.listeners.add(this);
		}

		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		gpsListener = new GpsSatelliteListener(this);
		locationManager.addGpsStatusListener(gpsListener);
		telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new SignalStateListener(this);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
		startPolling();
	}

	/**
	 * Runs UI update callback in UI thread.
	 */
	final void runCallback() {
		activity.runOnUiThread(callback);
	}

	/**
	 * Starts polling the gps provider state every second.
	 */
	private void startPolling() {
		// Any earlier timer is cancelled so a second start does not leave two pollers running.
		stopPolling();
		pollTimer = new Timer();
		final GpsPollTask task = new GpsPollTask(this);
		// Polls at once and then every 1000 ms.
		pollTimer.schedule(task, 0, 1000);
	}

	/**
	 * Cancels gps state poll.
	 */
	private void stopPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	/**
	 * Stop polling and remove all registered listeners.
	 */
	public void stop() {
		synchronized (GpsStatusController.listeners) {
			GpsStatusController.listeners.remove(this);
		}
		// Calling stop before start throws, because the managers are still null.
		locationManager.removeGpsStatusListener(gpsListener);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		stopPolling();
	}
}
