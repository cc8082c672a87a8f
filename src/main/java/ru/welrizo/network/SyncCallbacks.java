package ru.welrizo.network;

/**
 * Progress of a server request: its start, an error event with the server's message, and a
 * successful end.
 */
public interface SyncCallbacks {
    void onSyncStart();

    /**
     * event names what went wrong; message carries the server's own text for it.
     */
    void onSyncEvent(String event, String message);

    void onSyncEnd();
}
