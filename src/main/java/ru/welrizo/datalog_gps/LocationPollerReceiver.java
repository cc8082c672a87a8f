/*
 * Takes poll results, filters the fixes and stores them with satellite count, battery and signal
 * level. Listeners and the last stored fix sit in static fields, so they outlast a single
 * broadcast and are shared by every instance. A result without a location logs GPS errors; one
 * with a location stops the search, reads its duration and passes both to recordLocation. SOS
 * mode, set by enableSos, lets the next fix skip the filters, tags it SOS and requests a sync.
 */
package ru.welrizo.datalog_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.storage.GpsRecord;
import ru.welrizo.util.AppLogger;

public class LocationPollerReceiver extends BroadcastReceiver {
    private static GpsStatus.Listener gpsListener = null;
    /**
     * Package-visible network and satellite readings, read here only when a record is built.
     */
    static boolean inService = false;
    static int signalPercent = 0;
    static int usedSatellites = 0;
    private static boolean sosMode = false;
    /**
     * The last stored fix, used as the reference for isBetterLocation; it is null until the first
     * store, so the first acceptable fix is always kept.
     */
    private static Location lastLocation = null;
    private static PhoneStateWatcher phoneListener = null;
    Context context = null;

    /**
     * Only sets the flag; the next recordLocation call consumes it.
     */
    public static void enableSos(Context context) {
        sosMode = true;
    }

    private boolean stringsEqual(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    private int batteryLevel(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Context appContext = context.getApplicationContext();
        assert appContext != null;
        Intent intent = appContext.registerReceiver(null, intentFilter);
        assert intent != null;
        int battery = -1;

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Same percentage as in Scheduler: level 45 of scale 50 gives 90, or -1 when an extra is
        // missing.
        if (level != -1 && scale != -1) battery = (level * 100) / scale;
        return battery;
    }

    private int gsmLevel(Context context) {
        // Returns 0 while out of service, whatever signalPercent holds.
        return (inService) ? signalPercent : 0;
    }

    void recordLocation(Context context, Location location, int durationOfGpsSearch) {
        if (!sosMode) {
            // Accuracy is a radius in metres, so a fix worse than 100 m is dropped; SOS fixes skip
            // both checks.
            if (location.getAccuracy() > 100) {
                AppLogger.getInstance().debug("Skipping location: wrong accuracy "+location.getAccuracy());
                return;
            }
            if (lastLocation != null && !isBetterLocation(location, lastLocation)) {
                AppLogger.getInstance().debug("Skipping location: previous location is better");
                return;
            }
        }

        int battery = batteryLevel(context);
        int gsmLevel = gsmLevel(context);

        if(durationOfGpsSearch > 0) {
            ru.welrizo.core.Application.recordSearchDuration(context, durationOfGpsSearch);
        }

        if (sosMode) {
            ru.welrizo.core.Application.storeLocation(context, new GpsRecord(location, "SOS", usedSatellites, battery, gsmLevel));
            // Cleared right after the SOS record is stored, so later fixes go through the normal
            // filters and are tagged IDLE.
            sosMode = false;
            DataLogPoller.requestAutoSync(context);
            AppLogger.getInstance().debug("SOS location was added after GPS search");
        }
        else {
            ru.welrizo.core.Application.storeLocation(context, new GpsRecord(location, "IDLE", usedSatellites, battery, gsmLevel));
        }

        // Switch last location to the better one
        lastLocation = location;
    }

    /**
     * Returns true to keep the new fix. A fix more than 30 s newer always wins, and one more than
     * 30 s older always loses. In between, it wins if more accurate, if newer and not less
     * accurate, or if newer from the same provider and at most 200 m less accurate.
     */
    boolean isBetterLocation(Location newLocation, Location lastLocation) {
        if (null == lastLocation) return true;

        final int TIMEOUT = 30000;

        long ageDiff = newLocation.getTime() - lastLocation.getTime();
        boolean neverForget = ageDiff > TIMEOUT;
        boolean notYetCome = ageDiff < -TIMEOUT;
        boolean newer = ageDiff > 0;

        if (neverForget) return true;
        if (notYetCome) return false;

        // The float difference is truncated, so a change under 1 m counts as equal: 20.6 against
        // 20.0 gives 0, neither more nor less accurate.
        int accuracyDiff = (int) (newLocation.getAccuracy() - lastLocation.getAccuracy());
        boolean lessAccurate = accuracyDiff > 0;
        boolean moreAccurate = accuracyDiff < 0;
        boolean muchLessAccurate = accuracyDiff > 200;

        boolean sameProvider = stringsEqual(newLocation.getProvider(), lastLocation.getProvider());

        if (moreAccurate) return true;
        if (newer && !lessAccurate) return true;
        if (newer && !muchLessAccurate && sameProvider) return true;
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        ru.welrizo.core.Application.startTracking(context);

        // Registered at most once per process.
        if (phoneListener == null) {
            // The watcher keeps a reference to this first receiver instance, not to any later one.
            phoneListener = new PhoneStateWatcher(this);
            TelephonyManager telManager= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            telManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
        }

        if (gpsListener == null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsListener = new SatelliteFixCounter(this, locationManager);
            locationManager.addGpsStatusListener(gpsListener);
        }

        Bundle extras = intent.getExtras();
        assert extras != null;
        // When the location extra is absent, the error extra supplies the log text.
        Location location = (Location) intent.getExtras().get("ru.welrizo.tracker.EXTRA_LOCATION");
        String debugData;
        if (location == null) {
            debugData = intent.getStringExtra("ru.welrizo.tracker.EXTRA_ERROR");
            GpsStatusController.logGpsErrors(this.context); // Log GPS related errors
        }
        else {
            // The fix duration is read after the search stops, then recorded with the location.
            GpsStatusController.stopSearch();
            GpsStatusController.clearGpsErrors(this.context);
            int durationOfGpsSearch = GpsStatusController.getFixDuration(this.context);
            recordLocation(context, location, durationOfGpsSearch);
            debugData = location.toString();
        }

        if (debugData == null) debugData = "Invalid broadcast received!";

        AppLogger.getInstance().debug(debugData);
    }
}
