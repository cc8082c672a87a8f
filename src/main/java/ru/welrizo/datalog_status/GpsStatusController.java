package ru.welrizo.datalog_status;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import ru.welrizo.core.Application;
import ru.welrizo.network.HttpApiPoller;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.storage.GpsRecord;
import ru.welrizo.storage.TimestampRecord;
import ru.welrizo.util.AppLogger;

/**
 * Shared gps, network and signal state with change listeners.
 */
public class GpsStatusController {
	/**
	 * Starts a GpsMonitor which runs the callback on the UI thread
	 * whenever the state changes.
	 *
	 * @param context
	 * @param callback UI update callback
	 * @return GpsMonitor object to allow us to stop callback on tab hide
	 */
	public static GpsMonitor startMonitor(final Activity context, final Runnable callback) {
		final GpsMonitor monitor = new GpsMonitor();
		monitor.start(context, callback);
		return monitor;
	}

	/**
	 * Sets the syncing flag, which the main screen shows as the sync animation.
	 */
	public static void markSyncing() {
		synchronized (state) {
			state.setSyncing(true);
		}
		notifyListeners();
	}

	/**
	 * Marks that this device must register and starts the error watcher.
	 *
	 * @param context
	 */
	public static void markRegistrationRequired(final Context context) {
		synchronized (state) {
			state.setRegistrationRequired(true);
		}
		Application.getErrorWatcher(context).start(context);
		notifyListeners();
	}

	/**
	 * Sets the sync result. Result 1 stores the sync time, result 2 also marks
	 * that this device must register and starts the error watcher.
	 *
	 * @param context
	 * @param result 0 failed, 1 done, 2 refused
	 */
	public static void setSyncResult(final Context context, final int result) {
		// All result changes share one lock, so readers never see a half-applied result.
		synchronized (state) {
			// Each result clears the syncing flag; markSyncing sets it again later.
			state.setSyncing(false);
			state.setSyncResult(result);
			if (result == 1) {
				state.setLastSyncTime(SystemClock.elapsedRealtime());
			}
			if (result == 2) {
				state.setRegistrationRequired(true);
				// The error watcher starts while the state lock is held.
				Application.getErrorWatcher(context).start(context);
			}
		}
		Application.resetCounters(context);
		notifyListeners();
	}

	/**
	 * Stores network availability and records a network event on change.
	 *
	 * @param context
	 * @param status
	 */
	public static void setNetworkEnabled(final Context context, final boolean status) {
		synchronized (state) {
			// An event is recorded only on a real change; repeated reports of the same state do
			// nothing.
			if (state.isNetworkEnabled() != status) {
				state.setNetworkEnabled(status);
				// Authorization is checked again only when the network comes back after tracking
				// has started.
				if (state.isTrackingStarted() && state.isNetworkEnabled()) {
					if (!Application.getSettings(context).isDeviceIdAuthorized()) {
						HttpApiPoller.requestAuthCheck(context);
					}
				}
				// Network events are stored once tracking has started, but not for the first report.
				if (state.isTrackingStarted() && !state.isFirstNetworkReport()) {
					if (status) {
						Application.storeEvent(context, new EventRecord("network_enabled"));
					} else {
						Application.storeEvent(context, new EventRecord("network_disabled"));
					}
				}
			}
			// The first-report flag is cleared on every call, even one that changes nothing.
			state.setFirstNetworkReport(false);
		}
		// Listeners are notified outside the state lock, so the UI callbacks never hold it.
		notifyListeners();
	}

	/**
	 * Save last gps location locally.
	 *
	 * @param loc
	 */
	public static void setLastLocation(final GpsRecord loc) {
		synchronized (state) {
			state.setLastLocation(loc);
		}
		notifyListeners();
	}

	/**
	 * Store the last GSM cell location.
	 *
	 * @param cellLocation mcc, mnc, lac and cid of the cell
	 */
	public static void setLastCellLocation(final TimestampRecord cellLocation) {
		synchronized (state) {
			state.setLastCellLocation(cellLocation);
		}
		notifyListeners();
	}

	/**
	 * @return copy of the current state
	 */
	public static GpsState copyState() {
		synchronized (state) {
			try {
				// The copy also clones the last location, so callers can read it without holding
				// the lock.
				return state.copyState();
			} catch (final CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Marks that this device is registered and stops the error watcher.
	 */
	public static void clearRegistrationRequired(final Context context) {
		synchronized (state) {
			state.setRegistrationRequired(false);
		}
		Application.getErrorWatcher(context).stop(context);
		notifyListeners();
	}

	/**
	 * Updates the gps provider state.
	 */
	public static void setGpsEnabled(final Context context, final boolean enabled) {
		synchronized (state) {
			updateGpsEnabled(context, enabled);
		}
		notifyListeners();
	}

	/**
	 * Marks the start of a GPS search period.
	 */
	public static void startSearch() {
		synchronized (state) {
			state.startSearch();
		}
	}

	/**
	 * Increments the gps error counter and logs the total.
	 */
	public static void logGpsErrors(final Context context) {
		synchronized (state) {
			state.incrementGpsErrors(context);
			// Logging runs under the lock so the logged total matches the increment.
			AppLogger.getInstance().log("Total gps errors: " + state.getGpsErrorCount(context));
		}
	}

	/**
	 * @return GPS search duration, or -1
	 */
	public static int getFixDuration(final Context context) {
		synchronized (state) {
			return state.getSearchDuration(context);
		}
	}

	/**
	 * Marks the end of a GPS search period.
	 */
	public static void stopSearch() {
		synchronized (state) {
			state.stopSearch();
		}
	}

	/**
	 * Common gps state internals.
	 */
	static final GpsState state = new GpsState();

	/**
	 * Registered monitors whose UI callbacks run on state changes.
	 */
	final static List<GpsMonitor> listeners = new ArrayList<GpsMonitor>();

	/**
	 * @return stored gps error count
	 */
	public static int getGpsErrorCount(final Context context) {
		synchronized (state) {
			return state.getGpsErrorCount(context);
		}
	}

	/**
	 * Sets the tracking started flag if it is not set yet.
	 */
	public static void markTrackingStarted() {
		synchronized (state) {
			if (!state.isTrackingStarted()) {
				state.setTrackingStarted(true);
			}
		}
	}

	/**
	 * Resets gps error counter.
	 *
	 * @param context
	 */
	public static void clearGpsErrors(final Context context) {
		synchronized (state) {
			if (state.getGpsErrorCount(context) != 0) {
				state.saveGpsErrorCount(context, 0);
				AppLogger.getInstance().log("Total gps errors: " + state.getGpsErrorCount(context));
			}
		}
	}

	/**
	 * @return true until tracking has started
	 */
	public static boolean isTrackingStopped() {
		synchronized (state) {
			return !state.isTrackingStarted();
		}
	}

	/**
	 * @return true for green network status indicator, and false for red one.
	 */
	public static boolean isNetworkEnabled(final Context context) {
		synchronized (state) {
			return state.isNetworkEnabled();
		}
	}

	/**
	 * Runs the callback of every registered monitor.
	 */
	private static void notifyListeners() {
		// Callbacks run while the list is locked, so a monitor cannot be added or removed
		// mid-loop.
		synchronized (listeners) {
			for (GpsMonitor listener : listeners) {
				listener.runCallback();
			}
		}
	}

	/**
	 * Updates the gps provider flag and records a gps event on change.
	 * Callers hold the state lock.
	 *
	 * @param enabled
	 * @param context
	 */
	static void updateGpsEnabled(final Context context, final boolean enabled) {
		// gpsProviderEnabled holds the last seen provider state; an event is stored only on a real change.
		if (state.isGpsProviderEnabled() != enabled) {
			state.setGpsProviderEnabled(enabled);
			if (state.isTrackingStarted()) {
				// Events are skipped while firstGpsReport is true; it is cleared below on every
				// call, so at most the first change after it was set goes unrecorded.
				if (!state.isFirstGpsReport()) {
					if (enabled) {
						Application.storeEvent(context, new EventRecord("gps_enabled"));
					} else {
						Application.storeEvent(context, new EventRecord("gps_disabled"));
					}
				}
			}
		}
		state.setFirstGpsReport(false);
	}
}
