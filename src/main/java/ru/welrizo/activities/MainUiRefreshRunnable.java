package ru.welrizo.activities;

/**
 * Redraws the main screen's status panels.
 */
class MainUiRefreshRunnable implements Runnable {
    final MainUi ui;

    MainUiRefreshRunnable(MainUi ui) {
        this.ui = ui;
    }

    @Override
    public void run() {
        // This runs on the UI thread, posted by MainUiPollTask.
        ui.updateStatusPanels();
    }
}
