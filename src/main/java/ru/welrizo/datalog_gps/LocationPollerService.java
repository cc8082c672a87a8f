package ru.welrizo.datalog_gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Runs one location poll per GPS alarm: a LocationPollerThread under a partial wake lock, whose
 * result is broadcast as a copy of the alarm's EXTRA_INTENT.
 */
public class LocationPollerService extends Service {
    /**
     * Timeout of the running poll, ms.
     */
    static int timeout = 0;

    /**
     * All alarm extras are copied, so timeout, provider and result intent reach onStartCommand.
     */
    static void requestLocation(Context context, Intent alarm) {
        Intent intent = new Intent(context, LocationPollerService.class);
        intent.putExtras(alarm);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A timeout of 0 comes with the stop broadcast of a rule without GPS search.
        int requested = (intent == null) ? 0 : intent.getIntExtra("ru.welrizo.tracker.EXTRA_TIMEOUT", 0);
        if (requested <= 0) {
            // stopSelf(startId) stops the service only if no later start arrived meanwhile.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The field is static, so a newer poll overwrites the timeout of one still running.
        timeout = requested;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationPoller");
        // The lock is acquired without a timeout; the thread receives it and owns its release.
        wakeLock.acquire();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = intent.getStringExtra("ru.welrizo.tracker.EXTRA_PROVIDER");
        Intent result = intent.getParcelableExtra("ru.welrizo.tracker.EXTRA_INTENT");
        new LocationPollerThread(this, wakeLock, locationManager, provider, result).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
