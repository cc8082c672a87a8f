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
	 * Result of the last sync: 0 failed, 1 done, 2 refused because the device is not registered.
	 */
	private int syncResult = 1;
	private boolean syncing = false;
	private boolean registrationRequired = false;
	private boolean trackingStarted = false;
	/**
	 * Time of the last sync that was done, on the elapsedRealtime clock; 0 before the first.
	 */
	private long lastSyncTime = 0;
	/**
	 * Starts true, so network events are not stored until the first setNetworkEnabled call clears
	 * it.
	 */
	private boolean firstNetworkReport = true;
	/**
	 * Current network state.
	 */
	private boolean networkEnabled = true;
	private boolean firstGpsReport = true;
	private boolean gpsProviderEnabled = true;
	private boolean forced = false;
	private long searchStart = 0L;
	private long searchStop = 0L;
	/**
	 * Cached gps error count, -1 until loaded from settings.
	 */
	private int gpsErrorCount = -1;
	private int usedSatelliteCount = 0;
	private int satelliteCount = 0;
	private float accuracy = 0;
	private boolean inService = true;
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
	 * Starts a GPS search period.
	 */
	public void startSearch() {
		searchStart = System.currentTimeMillis();
		// A stop of -1 marks a period still running, so the duration stays -1 until stopSearch
		// is called.
		searchStop = -1L;
	}

	/**
	 * Ends the current GPS search period.
	 */
	public void stopSearch() {
		searchStop = System.currentTimeMillis();
	}

	/**
	 * Returns the GPS search period duration when no gps errors are stored.
	 * @return duration, msec, or -1
	 */
	public int getSearchDuration(final Context context) {
		// Example: start 1000 and stop 4500 with no errors give 3500; any stored error gives -1.
		// The cast to int wraps for periods over about 24.8 days.
		return (int) (
				searchStart > 0 && searchStop > 0 && getGpsErrorCount(context) <= 0 ?
						(searchStop - searchStart) : -1
		);
	}

	/**
	 * @param theFirstNetworkReport
	 */
	public void setFirstNetworkReport(final boolean theFirstNetworkReport) {
		this.firstNetworkReport = theFirstNetworkReport;
	}

	/**
	 * @return
	 */
	public boolean isFirstNetworkReport() {
		return firstNetworkReport;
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
	 * @param syncResult
	 */
	public void setSyncResult(final int syncResult) {
		this.syncResult = syncResult;
	}

	/**
	 * @return the syncResult
	 */
	public int getSyncResult() {
		return syncResult;
	}

	/**
	 * @param theRegistrationRequired the registrationRequired to set
	 */
	public void setRegistrationRequired(final boolean theRegistrationRequired) {
		this.registrationRequired = theRegistrationRequired;
	}

	/**
	 * @return the registrationRequired
	 */
	public boolean isRegistrationRequired() {
		return registrationRequired;
	}

	/**
	 * @param theTrackingStarted the trackingStarted to set
	 */
	public void setTrackingStarted(final boolean theTrackingStarted) {
		this.trackingStarted = theTrackingStarted;
	}

	/**
	 * @return the trackingStarted
	 */
	public boolean isTrackingStarted() {
		return trackingStarted;
	}

	/**
	 * @param theLastSyncTime the lastSyncTime to set
	 */
	public void setLastSyncTime(final long theLastSyncTime) {
		this.lastSyncTime = theLastSyncTime;
	}

	/**
	 * @return the lastSyncTime
	 */
	public long getLastSyncTime() {
		return lastSyncTime;
	}

	/**
	 * @param theSyncing the syncing to set
	 */
	public void setSyncing(final boolean theSyncing) {
		this.syncing = theSyncing;
	}

	/**
	 * @return the syncing
	 */
	public boolean isSyncing() {
		return syncing;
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
	 * @param theFirstGpsReport the firstGpsReport to set
	 */
	public void setFirstGpsReport(final boolean theFirstGpsReport) {
		this.firstGpsReport = theFirstGpsReport;
	}

	/**
	 * @return the firstGpsReport
	 */
	public boolean isFirstGpsReport() {
		return firstGpsReport;
	}

	/**
	 * @param theGpsProviderEnabled the gpsProviderEnabled to set
	 */
	public void setGpsProviderEnabled(final boolean theGpsProviderEnabled) {
		this.gpsProviderEnabled = theGpsProviderEnabled;
	}

	/**
	 * @return the gpsProviderEnabled
	 */
	public boolean isGpsProviderEnabled() {
		return gpsProviderEnabled;
	}

	/**
	 * @param theForced the forced to set
	 */
	public void setForced(final boolean theForced) {
		this.forced = theForced;
	}

	/**
	 * @param theInService the inService to set
	 */
	public void setInService(final boolean theInService) {
		this.inService = theInService;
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
		// fresh while the GPS provider is enabled.
		return isGpsProviderEnabled() && (getLastLocation() != null) && (System.currentTimeMillis() - getLastLocation().getTime() < MAX_LOCATION_AGE);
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
