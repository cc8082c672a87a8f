/*
 * Records a battery_low event once per change into the low state. The last state is kept in a
 * static flag that all receiver instances share.
 */
package ru.welrizo.datalog_status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.welrizo.core.Application;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.util.AppLogger;

/**
 * Tracks battery low state.
 */
public class EventReceiverBatteryStatus extends BroadcastReceiver {
    private static boolean batteryLow = false;

    /**
     * Checks battery status.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than BATTERY_LOW counts as not low. Example: LOW, LOW, other, LOW
        // stores two events.
        boolean nowLow = "android.intent.action.BATTERY_LOW".equalsIgnoreCase(intent.getAction());
        if (batteryLow != nowLow) {
            batteryLow = nowLow;
            if (batteryLow) {
                Application.storeEvent(context, new EventRecord("battery_low"));
                AppLogger.getInstance().log("Battery low intent received!");
            }
        }
    }
}
