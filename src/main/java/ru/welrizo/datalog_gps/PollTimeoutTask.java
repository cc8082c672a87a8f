/*
 * Runs when a poll gets no fix in time. It broadcasts a copy of the poller's intent with a timeout
 * error, a false provider-disabled flag and the last known location, then ends the poller.
 */
package ru.welrizo.datalog_gps;

import android.content.Intent;

class PollTimeoutTask implements Runnable {
    final LocationPollerThread poller;

    PollTimeoutTask(LocationPollerThread poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        Intent timeoutIntent = new Intent(poller.intent);
        timeoutIntent.putExtra("ru.welrizo.tracker.EXTRA_ERROR", "Timeout!");
        timeoutIntent.putExtra("ru.welrizo.tracker.EXTRA_ERROR_PROV_DISABLED", false);
        timeoutIntent.putExtra("ru.welrizo.tracker.EXTRA_LASTKNOWN", poller.locationManager.getLastKnownLocation(poller.provider));
        poller.service.sendBroadcast(timeoutIntent);
        poller.quit();
    }
}
