/*
 * For each received broadcast, starts tracking, stores a device_reboot event and logs that it
 * arrived.
 */
package ru.welrizo.datalog_status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.welrizo.core.Application;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.util.AppLogger;

/**
 * Receives boot intent to mark device reboot.
 */
public class EventReceiverDeviceReboot extends BroadcastReceiver {
    /**
     * Marks device reboot.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Application.startTracking(context);
        // The event is stored on every call, with no check for a repeat.
        Application.storeEvent(context, new EventRecord("device_reboot"));
        AppLogger.getInstance().log("Boot intent received!");
    }
}
