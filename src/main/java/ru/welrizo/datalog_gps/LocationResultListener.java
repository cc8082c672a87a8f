/*
 * Takes the first fix for a LocationPollerThread. It cancels the pending timeout, broadcasts a
 * copy of the poller's intent with the location and ends the poller; the other provider callbacks
 * do nothing.
 */
package ru.welrizo.datalog_gps;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class LocationResultListener implements LocationListener {
    final LocationPollerThread poller;

    LocationResultListener(LocationPollerThread poller) {
        this.poller = poller;
    }

    @Override
    public void onLocationChanged(Location l) {
        // Removing the timeout first stops a timeout broadcast from following the fix.
        poller.handler.removeCallbacks(poller.timeoutTask);
        Intent locIntent = new Intent(poller.intent);
        locIntent.putExtra("ru.welrizo.tracker.EXTRA_LOCATION", l);
        poller.service.sendBroadcast(locIntent);
        poller.quit();
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }
}
