package ru.welrizo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.welrizo.core.Application;

/**
 * Target of the Scheduler's one-shot sync alarm; it and the two request methods start an upload
 * of the record buffers by DataLogPollerService.
 */
public class DataLogPoller extends BroadcastReceiver {

    /**
     * Auto and manual requests start the same upload.
     */
    public static void requestAutoSync(Context context) {
        startSync(context);
    }

    public static void requestManualSync(Context context) {
        startSync(context);
    }

    private static void startSync(Context context) {
        context.startService(new Intent(context, DataLogPollerService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Tracking is started before the sync, so the alarm also brings tracking back.
        Application.startTracking(context);
        startSync(context);
    }
}
