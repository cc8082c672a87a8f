/*
 * Callback passed with an SOS send; it holds its receiver, but all three sync callbacks are empty.
 */
package ru.welrizo.datalog_gps;

import ru.welrizo.network.SyncCallbacks;

class SosSendCallback implements SyncCallbacks {
    final SosReceiverL301 receiver;

    SosSendCallback(SosReceiverL301 receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncEvent(String event, String status) {
    }

    @Override
    public void onSyncEnd() {
    }
}
