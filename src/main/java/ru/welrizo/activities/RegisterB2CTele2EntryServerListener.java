/*
 * Handles a choice in the developer-mode server list. It saves the selected position in the
 * settings and logs it. Unless registration is still required, it then asks the poller for an
 * authorization check.
 */
package ru.welrizo.activities;

import android.view.View;
import android.widget.AdapterView;

import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.HttpApiPoller;
import ru.welrizo.util.AppLogger;

class RegisterB2CTele2EntryServerListener implements AdapterView.OnItemSelectedListener {

    final RegisterB2CTele2Entry entry;

    RegisterB2CTele2EntryServerListener(RegisterB2CTele2Entry context) {
        this.entry = context;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The raw list index is stored, so the saved value depends on the order of the list's
        // items.
        Application.getSettings(entry).setDeveloperModeServer(position);
        AppLogger.getInstance().logMessage("Developer mode, server selected: " + position);

        // While registration is still required, the choice is only saved and no authorization
        // check is sent.
        if (!GpsStatusController.copyState().isRegistrationRequired()) {
            HttpApiPoller.requestAuthCheck(entry);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

}
