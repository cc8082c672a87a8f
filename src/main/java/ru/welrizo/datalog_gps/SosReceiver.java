/*
 * Runs one SOS episode per broadcast while none is active: it holds a partial wake lock, listens
 * to every GPS update, runs a SearchRetryTask every 60 s and a SearchTimeoutTask after a delay
 * taken from a resource. After startSync, checkSync treats a changed last sync time as success and
 * calls stopProcessing. That method cancels the timers, drops the listener, releases the lock and
 * clears the flag. processing and syncing are static and shared, while the timers, listener and
 * wake lock belong to the instance that started them.
 */
package ru.welrizo.datalog_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import ru.welrizo.datalog_status.GpsState;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.tracker.R;
import ru.welrizo.util.AppLogger;

public class SosReceiver extends BroadcastReceiver {
    Context context = null;
    private PowerManager.WakeLock wakeLock = null;
    private LocationManager locationManager = null;
    private LocationListener locationListener = null;
    private Timer statusTimer = null;
    private Timer gpsTimeoutTimer = null;
    private static boolean processing = false;
    private static boolean syncing = false;
    /**
     * Sync time seen when syncing started or at the last check; it is compared with
     * GpsStatusController's value to detect a finished sync.
     */
    private long lastSyncTime = 0;

    private LocationManager getLocationManager() {
        if (null == locationManager) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }

    public static void trigger(Context context) {
        // SOS mode goes on before the broadcast, so the next fix that LocationPollerReceiver
        // records is tagged SOS and bypasses its filters.
        LocationPollerReceiver.enableSos(context);
        Intent intent = new Intent(context.getApplicationContext(), SosReceiver.class);
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            applicationContext.sendBroadcast(intent);
        }
    }

    private PowerManager.WakeLock getWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running with the screen off. It is created once per
            // instance and acquired without a timeout, so only stopProcessing releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock");
        }
        return wakeLock;
    }

    private void acquireWakeLock() {
        getWakeLock().acquire();
    }

    private void releaseWakeLock() {
        // A second stop (search timeout, finished sync or GPS turned off) finds it released.
        if (getWakeLock().isHeld()) {
            getWakeLock().release();
        }
    }

    private void startProcessing() {
        processing = true;
        acquireWakeLock();
        startLocationUpdates();
        startStatusTimer();
        startGpsTimeout();
        AppLogger.getInstance().debug("Init processing");
    }

    // Called from the timer threads and the main thread, so one stop runs at a time.
    final synchronized void stopProcessing() {
        stopStatusTimer();
        stopLocationUpdates();
        stopGpsTimeout();
        releaseWakeLock();
        processing = false;
        AppLogger.getInstance().debug("Stop processing");
    }

    private void startGpsTimeout() {
        // Cancelling first keeps at most one pending timeout per instance.
        stopGpsTimeout();
        gpsTimeoutTimer = new Timer();
        TimerTask gpsTimeoutTask = new SearchTimeoutTask(this);
        gpsTimeoutTimer.schedule(gpsTimeoutTask, context.getResources().getInteger(R.integer.sos_search_timeout_ms));
        AppLogger.getInstance().debug("Init GPS-search timeout timer");
    }

    private void stopGpsTimeout() {
        if (gpsTimeoutTimer != null) {
            gpsTimeoutTimer.cancel();
            gpsTimeoutTimer = null;
            AppLogger.getInstance().debug("Stop GPS-search timeout timer");
        }
    }

    private void startStatusTimer() {
        stopStatusTimer();
        statusTimer = new Timer();
        TimerTask statusRequestTask = new SearchRetryTask(this);
        // Delay 0 makes the first run immediate, then it repeats every 60000 ms until
        // stopStatusTimer cancels the Timer and its thread.
        statusTimer.schedule(statusRequestTask, 0, 60000);
        AppLogger.getInstance().debug("Init status update timer");
    }

    private void stopStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
            AppLogger.getInstance().debug("Stop status update timer");
        }
    }

    private void startLocationUpdates() {
        stopLocationUpdates();
        locationListener = new SosLocationListener(this);
        // Minimum time and distance of 0 ask for every GPS update the provider produces.
        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        AppLogger.getInstance().debug("Init location listener");
    }

    final void stopLocationUpdates() {
        if (locationListener != null) {
            getLocationManager().removeUpdates(locationListener);
            locationListener = null;
            AppLogger.getInstance().debug("Stop location listener");
        }
    }

    /**
     * Does nothing unless startSync has run since the last completed sync.
     */
    final void checkSync() {
        if (syncing) {
            GpsState state = GpsStatusController.copyState();
            // A changed sync time counts as a completed sync; otherwise the sync is requested
            // again on the next check.
            if (state.getLastSyncTime() != lastSyncTime) {
                AppLogger.getInstance().debug("Stop sync listener, sync complete");
                syncing = false;
                stopProcessing();
            }
            else {
                lastSyncTime = state.getLastSyncTime();
                AppLogger.getInstance().debug("Sync failed, retrying...");
                DataLogPoller.requestAutoSync(context);
            }
        }
    }

    final void startSync() {
        syncing = true;
        // The baseline is taken now, and a later checkSync that sees a different value ends
        // processing.
        lastSyncTime = GpsStatusController.copyState().getLastSyncTime();
        AppLogger.getInstance().debug("Init sync listener");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        ru.welrizo.core.Application.startTracking(context);
        // The static flag makes a repeated SOS broadcast during an episode do nothing; it is
        // cleared only in stopProcessing.
        if (!processing) {
            startProcessing();
        }
    }
}
