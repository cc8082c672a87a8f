package ru.welrizo.datalog_status;

import android.content.Context;

import ru.welrizo.core.Application;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.storage.GpsRecord;
import ru.welrizo.storage.TimestampRecord;

/**
 * Snapshot of gps, network and signal state.
 */
public class GpsState implements Cloneable {
	/**
	 * Current GPS mode.
	 */
	private int mode = 1;
	private boolean gpsEnabled = false;
	private boolean running = false;
	private boolean restartRequested = false;
	/**
	 * Mode start timestamp.
	 */
	private long startTime = 0;
	/**
	 * Starts true, so network events are not stored until the first setNetworkEnabled call clears
	 * it.
	 */
	private boolean searchActive = true;
	/**
	 * Current network state.
	 */
	private boolean networkEnabled = true;
	private boolean gpsAvailable = true;
	private boolean gpsWanted = true;
	private boolean forced = false;
	private long trackingStart = 0L;
	private long trackingStop = 0L;
	/**
	 * Cached gps error count, -1 until loaded from settings.
	 */
	private int gpsErrorCount = -1;
	private int usedSatelliteCount = 0;
	private int satelliteCount = 0;
	private float accuracy = 0;
	private boolean gpsAllowed = true;
	private int signalStrength = 100;
	/**
	 * Last known location.
	 */
	private GpsRecord lastLocation = null;
	private TimestampRecord lastCellLocation = null;
	private int lastUsed = -1;
	private int lastTotal = -1;

	/**
	 * Maximum age of a fresh location, ms.
	 */
	private static final long MAX_LOCATION_AGE = 120 * 1000;

	/**
	 * Starts a tracking period.
	 */
	public void start() {
		trackingStart = System.currentTimeMillis();
		// A stop of -1 marks a period still running, so the duration stays -1 until stop is
		// called.
		trackingStop = -1L;
	}

	/**
	 * Ends the current tracking period.
	 */
	public void stop() {
		trackingStop = System.currentTimeMillis();
	}

	/**
	 * Returns the tracking period duration when no gps errors are stored.
	 * @return duration, msec, or -1
	 */
	public int getTrackingDuration(final Context context) {
		// Example: start 1000 and stop 4500 with no errors give 3500; any stored error gives -1.
		// The cast to int wraps for periods over about 24.8 days.
		return (int) (
				trackingStart > 0 && trackingStop > 0 && getGpsErrorCount(context) <= 0 ?
						(trackingStop - trackingStart) : -1
		);
	}

	/**
	 * @param theSearchActive
	 */
	public void setSearchActive(final boolean theSearchActive) {
		this.searchActive = theSearchActive;
	}

	/**
	 * @return
	 */
	public boolean isSearchActive() {
		return searchActive;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyState();
	}

	/**
	 * Copies this state together with its last location.
	 *
	 * @return copy
	 * @throws CloneNotSupportedException
	 */
	public GpsState copyState() throws CloneNotSupportedException {
		// The shallow clone shares the last cell location; only the location is cloned.
		GpsState copy = (GpsState) super.clone();
		if (getLastLocation() != null)
			copy.setLastLocation((GpsRecord) getLastLocation().clone());
		else
			copy.setLastLocation(null);
		return copy;
	}

	/**
	 * @param mode
	 */
	public void setMode(final int mode) {
		this.mode = mode;
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * @param theRunning the running to set
	 */
	public void setRunning(final boolean theRunning) {
		this.running = theRunning;
	}

	/**
	 * @return the running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * @param theRestartRequested the restartRequested to set
	 */
	public void setRestartRequested(final boolean theRestartRequested) {
		this.restartRequested = theRestartRequested;
	}

	/**
	 * @return the restartRequested
	 */
	public boolean isRestartRequested() {
		return restartRequested;
	}

	/**
	 * @param theStartTime the startTime to set
	 */
	public void setStartTime(final long theStartTime) {
		this.startTime = theStartTime;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param theGpsEnabled the gpsEnabled to set
	 */
	public void setGpsEnabled(final boolean theGpsEnabled) {
		this.gpsEnabled = theGpsEnabled;
	}

	/**
	 * @return the gpsEnabled
	 */
	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * @param theNetworkEnabled the networkEnabled to set
	 */
	public void setNetworkEnabled(final boolean theNetworkEnabled) {
		this.networkEnabled = theNetworkEnabled;
	}

	/**
	 * @return the networkEnabled
	 */
	public boolean isNetworkEnabled() {
		return networkEnabled;
	}

	/**
	 * @param theGpsAvailable the gpsAvailable to set
	 */
	public void setGpsAvailable(final boolean theGpsAvailable) {
		this.gpsAvailable = theGpsAvailable;
	}

	/**
	 * @return the gpsAvailable
	 */
	public boolean isGpsAvailable() {
		return gpsAvailable;
	}

	/**
	 * @param theGpsWanted the gpsWanted to set
	 */
	public void setGpsWanted(final boolean theGpsWanted) {
		this.gpsWanted = theGpsWanted;
	}

	/**
	 * @return the gpsWanted
	 */
	public boolean isGpsWanted() {
		return gpsWanted;
	}

	/**
	 * @param theForced the forced to set
	 */
	public void setForced(final boolean theForced) {
		this.forced = theForced;
	}

	/**
	 * @param theGpsAllowed the gpsAllowed to set
	 */
	public void setGpsAllowed(final boolean theGpsAllowed) {
		this.gpsAllowed = theGpsAllowed;
	}

	/**
	 * @param theSignalStrength the signalStrength to set
	 */
	public void setSignalStrength(final int theSignalStrength) {
		this.signalStrength = theSignalStrength;
	}

	/**
	 * @param context
	 * @return the gpsErrorCount
	 */
	public int getGpsErrorCount(final Context context) {
		if (gpsErrorCount < 0) {
			gpsErrorCount = Application.getSettings(context).getInt("gps_errors_count", 0);
		}
		return gpsErrorCount;
	}

	/**
	 * @param theUsedSatelliteCount the usedSatelliteCount to set
	 */
	public void setUsedSatelliteCount(final int theUsedSatelliteCount) {
		this.usedSatelliteCount = theUsedSatelliteCount;
	}

	/**
	 * @param theSatelliteCount the satelliteCount to set
	 */
	public void setSatelliteCount(final int theSatelliteCount) {
		this.satelliteCount = theSatelliteCount;
	}

	/**
	 * @param theAccuracy the accuracy to set
	 */
	public void setAccuracy(final float theAccuracy) {
		this.accuracy = theAccuracy;
	}

	/**
	 * @return the lastLocation
	 */
	public GpsRecord getLastLocation() {
		return lastLocation;
	}

	/**
	 * @param theLastLocation the lastLocation to set
	 */
	public void setLastLocation(final GpsRecord theLastLocation) {
		this.lastLocation = theLastLocation;
	}

	/**
	 * @return the lastCellLocation
	 */
	public TimestampRecord getLastCellLocation() {
		return lastCellLocation;
	}

	/**
	 * @param theLastCellLocation the lastCellLocation to set
	 */
	public void setLastCellLocation(final TimestampRecord theLastCellLocation) {
		this.lastCellLocation = theLastCellLocation;
	}

	/**
	 * Checks if the last location exists and is not older than MAX_LOCATION_AGE.
	 *
	 * @return gps fix status
	 */
	public boolean hasFreshLocation() {
		// Example: a fix stamped 119 s ago is fresh and one 120 s ago is not. A location is only
		// fresh while GPS is wanted.
		return isGpsWanted() && (getLastLocation() != null) && (System.currentTimeMillis() - getLastLocation().getTime() < MAX_LOCATION_AGE);
	}

	/**
	 * Increments the stored gps error count.
	 */
	public void incrementGpsErrors(final Context context) {
		final SettingsStore settings = Application.getSettings(context);
		// The stored value is loaded first so the increment does not start from -1.
		if (gpsErrorCount < 0) {
			gpsErrorCount = settings.getInt("gps_errors_count", 0);
		}
		gpsErrorCount++;
		// Each increment is written to settings at once, so the count survives a restart.
		settings.setInt("gps_errors_count", gpsErrorCount);
	}

	/**
	 * Stores a new gps error count; negative values are ignored.
	 */
	public void saveGpsErrorCount(final Context context, final int newTotal) {
		// Negative values are ignored, so -1 cannot be written back as the not-loaded sentinel.
		if (newTotal >= 0) {
			final SettingsStore settings = Application.getSettings(context);
			settings.setInt("gps_errors_count", newTotal);
			gpsErrorCount = newTotal;
		}
	}
}
