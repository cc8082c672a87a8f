/*
 * Timer task that asks its SosReceiver to check the sync each time the timer fires.
 */
package ru.welrizo.datalog_gps;

import java.util.TimerTask;

/**
 * Timer trigger for a sync check.
 */
class SearchRetryTask extends TimerTask {
    final SosReceiver receiver;

    SearchRetryTask(SosReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.checkSync();
    }
}
