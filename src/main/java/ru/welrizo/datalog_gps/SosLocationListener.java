/*
 * Handles location updates for a SosReceiver. A fix stops further updates, starts a sync and is
 * forwarded as a broadcast to LocationPollerReceiver; a disabled provider stops the whole
 * processing.
 */
package ru.welrizo.datalog_gps;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import ru.welrizo.util.AppLogger;

class SosLocationListener implements LocationListener {
    final SosReceiver receiver;

    SosLocationListener(SosReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Deliver fix through LocationPollerReceiver.
        Intent intent = new Intent(receiver.context, LocationPollerReceiver.class);
        // Uses the same location extra key that LocationResultListener puts on its fix broadcast.
        intent.putExtra("ru.welrizo.tracker.EXTRA_LOCATION", location);
        // Updates are stopped and the sync started before the broadcast is sent.
        receiver.stopLocationUpdates();
        receiver.startSync();
        receiver.context.sendBroadcast(intent);
        AppLogger.getInstance().log("Success: location sent by broadcast");
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Ends processing as soon as the provider is turned off, without waiting for the search
        // timeout.
        receiver.stopProcessing();
    }

    @Override
    public void onProviderEnabled(String provider) {
        // No processing
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // No processing
    }
}
