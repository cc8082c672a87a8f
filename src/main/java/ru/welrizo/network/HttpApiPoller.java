package ru.welrizo.network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import ru.welrizo.core.Application;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.util.AppLogger;

/**
 * Asks the data server in the background whether this device id is linked to an account. A
 * device it does not know is marked for registration; a known one leaves it.
 */
public class HttpApiPoller extends AsyncTask<String, Void, String> {
    private final Context context;

    HttpApiPoller(Context context) {
        this.context = context;
    }

    public static void requestAuthCheck(Context context) {
        // The application context keeps the task from holding an activity after it closes.
        new HttpApiPoller(context.getApplicationContext()).execute();
    }

    @Override
    protected String doInBackground(String... params) {
        try (Socket socket = DataLogPollerService.connect(context)) {
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // The AUTH packet has an empty record, for example "2|123|AUTH||END".
            return DataLogPollerService.send(context, writer, reader, "AUTH", "");
        } catch (Exception e) {
            AppLogger.getInstance().log("Auth check failed", e);
            // Any failure gives null, which onPostExecute ignores, leaving the id and registration
            // state unchanged.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        // AsyncTask runs this on the UI thread.
        SettingsStore settings = Application.getSettings(context);
        if ("OK".equals(answer)) {
            settings.setDeviceId(settings.getDeviceId());
            if (GpsStatusController.copyState().isRegistrationRequired()) {
                GpsStatusController.clearRegistrationRequired(context);
            }
        } else if ("ERROR|AUTH".equals(answer)) {
            settings.clearDeviceId();
            GpsStatusController.markRegistrationRequired(context);
        }
    }
}
