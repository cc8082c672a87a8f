package ru.welrizo.core;

import android.content.Context;

/**
 * Pauses tracking while the device must register: nothing is searched or uploaded for a device
 * the server does not know.
 */
public class ErrorWatcher {

    /**
     * No state is kept here; each call goes straight to the tracker.
     */
    public void start(Context context) {
        Application.getTracker(context).disable(context);
    }

    public void stop(Context context) {
        Application.getTracker(context).enable(context);
    }
}
