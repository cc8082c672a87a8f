/*
 * Runs one location request for a service while holding a wake lock. On start it either broadcasts
 * an error copy of the given intent when the provider is off, or posts a timeout task and asks for
 * updates. LocationResultListener and PollTimeoutTask read the shared handler, intent, provider
 * and timeoutTask fields, broadcast a result copy of the intent and call quit. Releasing the wake
 * lock removes the update listener, and stopping the thread stops the service.
 */
package ru.welrizo.datalog_gps;

import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;

import ru.welrizo.util.AppLogger;
import ru.welrizo.util.WakeLockThread;

class LocationPollerThread extends WakeLockThread {
    final LocationPollerService service;
    /**
     * One listener instance is kept so releaseWakeLock removes exactly the listener that
     * onThreadStart registered.
     */
    private final LocationListener locationListener = new LocationResultListener(this);
    final Handler handler = new Handler();

    LocationManager locationManager = null;
    String provider = null;
    Intent intent = null;
    Runnable timeoutTask = null;

    LocationPollerThread(LocationPollerService service, PowerManager.WakeLock wakeLock, LocationManager locationManager, String provider, Intent intent) {
        super(wakeLock, "LocationPoller-PollerThread");
        this.service = service;
        this.locationManager = locationManager;
        this.provider = provider;
        this.intent = intent;
    }

    @Override
    protected void onThreadStart() {
        final Intent errorIntent;
        // If Location Provider already disabled, give up
        if (!locationManager.isProviderEnabled(provider)) {
            // The copy keeps the caller's intent free of error extras; the last known location
            // added here may be null.
            errorIntent = new Intent(intent);
            errorIntent.putExtra("ru.welrizo.tracker.EXTRA_ERROR", "Location Provider disabled!");
            errorIntent.putExtra("ru.welrizo.tracker.EXTRA_ERROR_PROV_DISABLED", true);
            errorIntent.putExtra("ru.welrizo.tracker.EXTRA_LASTKNOWN", locationManager.getLastKnownLocation(provider));
            service.sendBroadcast(errorIntent);
            // No updates were requested, so the thread ends at once.
            quit();
        } else {
            timeoutTask = new PollTimeoutTask(this);
            // The timeout is posted before the request, so a provider that never answers still
            // ends the poll.
            handler.postDelayed(timeoutTask, LocationPollerService.timeout);

            try {
                // Zero minimum time and zero distance ask for a fix as soon as one is available.
                locationManager.requestLocationUpdates(provider, 0, 0f, locationListener);
            } catch (IllegalArgumentException ex) {
                AppLogger.getInstance().log("Exception requesting updates -- may be emulator issue", ex);
                quit();
            }

        }
    }

    @Override
    protected void releaseWakeLock() {
        try {
            // The finally block releases the wake lock even when removing updates throws.
            locationManager.removeUpdates(locationListener);
        } finally {
            super.releaseWakeLock();
        }
    }

    @Override
    protected void onThreadStop() {
        AppLogger.getInstance().log("WakeLock unlocked!");
        service.stopSelf();
    }
}
