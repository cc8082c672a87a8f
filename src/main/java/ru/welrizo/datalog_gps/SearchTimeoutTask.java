/*
 * Timer task that, when it fires, logs a failed search and tells its SosReceiver to stop
 * processing, ending the SOS search.
 */
package ru.welrizo.datalog_gps;

import java.util.TimerTask;

import ru.welrizo.util.AppLogger;

/**
 * GPS search timeout handler. Stops sos processing.
 */
class SearchTimeoutTask extends TimerTask {
    final SosReceiver receiver;

    SearchTimeoutTask(SosReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public void run() {
        AppLogger.getInstance().log("Failed: search timeout!");
        receiver.stopProcessing();
    }
}
