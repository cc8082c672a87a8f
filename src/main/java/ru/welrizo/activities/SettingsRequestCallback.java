package ru.welrizo.activities;

import ru.welrizo.core.Application;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.network.SyncCallbacks;

/**
 * Result of an unlink or deactivation request: an error is shown; on success the device forgets
 * its id, activation phone and tariff plan.
 */
class SettingsRequestCallback implements SyncCallbacks {
    final Settings settings;

    SettingsRequestCallback(Settings settings) {
        this.settings = settings;
    }

    private void dismissLoader() {
        if (settings.loaderDialog != null) {
            settings.loaderDialog.dismiss();
            // The field is nulled, so a second call does nothing.
            settings.loaderDialog = null;
        }
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncEvent(String event, String message) {
        dismissLoader();
        settings.showMessageDialog(event);
    }

    @Override
    public void onSyncEnd() {
        // The loader is dismissed before the stored ids are cleared and the success dialog is
        // shown.
        dismissLoader();
        SettingsStore store = Application.getSettings(settings);
        store.clearDeviceId();
        store.clearActivationPhone();
        store.clearTariffPlanId();
        settings.showUnlinkSuccessDialog();
    }
}
