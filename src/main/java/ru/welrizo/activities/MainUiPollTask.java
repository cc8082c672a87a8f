package ru.welrizo.activities;

import java.util.TimerTask;

/**
 * Timer tick of the main screen: redraws the status panels on the UI thread.
 */
class MainUiPollTask extends TimerTask {
    final MainUi ui;

    MainUiPollTask(MainUi ui) {
        this.ui = ui;
    }

    @Override
    public void run() {
        // TimerTask runs on the timer thread, and views may only be touched on the UI thread.
        ui.runOnUiThread(new MainUiRefreshRunnable(ui));
    }
}
