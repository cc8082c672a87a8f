/*
 * Saves the selected spinner position as the developer-mode server index and logs it. Then, only
 * when a copy of the GPS status shows that no registration is required, it asks HttpApiPoller for
 * an authorization check.
 */
package ru.welrizo.activities;

import android.view.View;
import android.widget.AdapterView;

import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.HttpApiPoller;
import ru.welrizo.util.AppLogger;

/**
 * Stores the chosen server; a registered device checks its authorization against it.
 */
class RegisterB2BServerSelectedListener implements AdapterView.OnItemSelectedListener {
    final RegisterB2BTele2 activity;

    RegisterB2BServerSelectedListener(RegisterB2BTele2 activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Application.getSettings(activity).setDeveloperModeServer(position);
        AppLogger.getInstance().log("Developer mode, server selected: " + position);
        // A device that still needs to register gets no authorization check from this listener.
        if (!GpsStatusController.copyState().isRegistrationRequired()) {
            HttpApiPoller.requestAuthCheck(activity);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
