/*
 * On each poll broadcast, starts tracking, passes the intent to
 * LocationPollerService.requestLocation and marks the GPS search as started.
 */
package ru.welrizo.datalog_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.welrizo.datalog_status.GpsStatusController;

public class LocationPoller extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ru.welrizo.core.Application.startTracking(context);
        LocationPollerService.requestLocation(context, intent);
        GpsStatusController.startSearch();
    }

}
