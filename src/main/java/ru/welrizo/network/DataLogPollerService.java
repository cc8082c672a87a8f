package ru.welrizo.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.storage.GpsRecord;
import ru.welrizo.storage.RecordStore;
import ru.welrizo.storage.TimestampRecord;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;
import ru.welrizo.util.AppLogger;

/**
 * Uploads the record buffers to the data server over one TCP connection, one line a packet:
 * "version|device id|type|" + record + terminator. The server answers each packet with one line,
 * OK, ERROR|AUTH or another error; the first packet not answered OK ends the upload.
 */
public class DataLogPollerService extends Service {

    /**
     * Answers are compared whole and case-sensitive; anything else is a failure.
     */
    private static final String ANSWER_OK = "OK";
    private static final String ANSWER_AUTH = "ERROR|AUTH";

    /**
     * Wall-clock start of the last successful upload; a cell record created before it was sent
     * already.
     */
    private static long previousSync = 0;
    /**
     * This is checked and set under the class lock, then cleared by the sync thread, hence
     * volatile.
     */
    private static volatile boolean syncing = false;

    /**
     * Packet head: for example, version 2, device id 123 and type EVENT give "2|123|EVENT|".
     */
    public static String buildPacket(Context context, String type) {
        int version = context.getResources().getInteger(R.integer.protocol_version);
        return version + "|" + Application.getSettings(context).getDeviceId() + "|" + type + "|";
    }

    public static String getTerminator() {
        return "|END";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The lock makes check-and-set atomic, so two starts cannot both begin an upload.
        synchronized (DataLogPollerService.class) {
            // A sync already running sends whatever this request would send.
            if (syncing) {
                return START_NOT_STICKY;
            }
            syncing = true;
        }
        // Network I/O must stay off the main thread, which Android enforces.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sync(getApplicationContext());
                } finally {
                    // This is reset even when sync throws; otherwise no later request could start
                    // an upload.
                    syncing = false;
                    stopSelf();
                }
            }
        }, "DataLogPoller").start();
        return START_NOT_STICKY;
    }

    /**
     * Sync result after the upload: 1 all sent, 2 device not authorized, 0 any other failure.
     */
    static void sync(Context context) {
        GpsStatusController.markSyncing();
        String answer = upload(context);
        if (ANSWER_OK.equals(answer)) {
            GpsStatusController.setSyncResult(context, 1);
        } else if (ANSWER_AUTH.equals(answer)) {
            DialogUtils.showAuthFailureNotification(context);
            GpsStatusController.setSyncResult(context, 2);
        } else {
            // A closed connection gives a null answer, which lands here with result 0.
            AppLogger.getInstance().warn("Sync failed: " + answer);
            GpsStatusController.setSyncResult(context, 0);
        }
        // An auth failure leaves the tracker state as it is; every other result sets state 0.
        if (!ANSWER_AUTH.equals(answer)) {
            Application.getTracker(context).changeState(0);
        }
    }

    /**
     * @return OK when every record was accepted, else the first other answer or the error
     */
    private static String upload(Context context) {
        // The time is taken before connecting, so a cell record created during this upload counts
        // as new next time.
        long startedAt = System.currentTimeMillis();
        // Closing the socket also closes its streams.
        try (Socket socket = connect(context)) {
            // UTF-8 is given explicitly, not the platform default, on both directions.
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

            TimestampRecord cell = GpsStatusController.copyState().getLastCellLocation();
            // A cell record goes only if it is newer than the last full upload; with previousSync
            // 0, any record goes.
            if (cell != null && cell.isCreatedAfter(previousSync)) {
                String answer = send(context, writer, reader, "CELL", cell.toLogString());
                if (!ANSWER_OK.equals(answer)) {
                    return answer;
                }
            }
            RecordStore events = Application.getRecordQueue(context);
            // The loop ends when pop gives null. remove runs only after OK, so a refused record is
            // not removed here.
            for (Object record = events.pop(); record != null; record = events.pop()) {
                String answer = send(context, writer, reader, "EVENT", ((EventRecord) record).toLogString());
                if (!ANSWER_OK.equals(answer)) {
                    return answer;
                }
                events.remove(record);
            }
            // Locations go after events, so a failed event sends no locations.
            RecordStore locations = Application.getLocationQueue(context);
            for (Object record = locations.pop(); record != null; record = locations.pop()) {
                String answer = send(context, writer, reader, "LOCATION", ((GpsRecord) record).toLogString());
                if (!ANSWER_OK.equals(answer)) {
                    return answer;
                }
                locations.remove(record);
            }
            // This is reached only when everything was sent. A partial upload keeps the older
            // time, so the cell is sent again.
            previousSync = startedAt;
            return ANSWER_OK;
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime error becomes the answer text, which sync treats as failure 0.
            return e.toString();
        }
    }

    /**
     * One connection to the data server, with the SOS timeouts for connect and answers.
     */
    static Socket connect(Context context) throws IOException {
        // One value serves as the connect and the read timeout; a silent server fails the read
        // after it.
        int timeout = context.getResources().getInteger(R.integer.sos_connect_timeout_ms);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(Application.getDataServerHost(context), Application.getDataServerPort(context)), timeout);
            socket.setSoTimeout(timeout);
            return socket;
        } catch (IOException e) {
            // The caller never gets a socket whose connect failed, so it is closed here.
            socket.close();
            throw e;
        }
    }

    /**
     * Sends one packet and reads the server's one-line answer.
     */
    static String send(Context context, Writer writer, BufferedReader reader, String type, String record) throws IOException {
        // For example: "2|123|EVENT|" + record + "|END\n". The newline ends the line the server
        // reads.
        writer.write(buildPacket(context, type) + record + getTerminator() + "\n");
        writer.flush();
        // This blocks up to the read timeout; a timeout is thrown as an IOException.
        return reader.readLine();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
