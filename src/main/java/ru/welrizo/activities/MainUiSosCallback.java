package ru.welrizo.activities;

import ru.welrizo.network.SyncCallbacks;
import ru.welrizo.tracker.R;

/**
 * Shows the progress of an SOS send on the SOS button: it pulses while sending, and is dimmed if
 * the send failed.
 */
class MainUiSosCallback implements SyncCallbacks {
    final MainUi ui;

    MainUiSosCallback(MainUi ui) {
        this.ui = ui;
    }

    @Override
    public void onSyncStart() {
        // Start pulses the button. The sent flag is ignored while pulsing.
        ui.postStatusUpdate(R.id.imageViewSOSButton, true, true);
    }

    @Override
    public void onSyncEvent(String event, String message) {
        // An event means the send failed: the pulse stops and the button is dimmed.
        ui.postStatusUpdate(R.id.imageViewSOSButton, false, false);
    }

    @Override
    public void onSyncEnd() {
        // The end stops the pulse and shows the button at full alpha.
        ui.postStatusUpdate(R.id.imageViewSOSButton, false, true);
    }
}
