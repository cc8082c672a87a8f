/*
 * Base class for the app's Robolectric tests. Before each test it makes sure the local server
 * runs, resets the app's static state and gives the phone a random IMEI, a network operator,
 * granted phone and location permissions and an 80% battery on no charger. Helpers then open
 * screens, pop started activities, run an upload, find alarms, drain the event buffer, call the
 * server as another client and link the IMEI to an account. idleUntil is how tests wait: it
 * advances the paused main looper in 50 ms steps while background threads and the server process
 * move on, and screens opened through open are closed after each test.
 */
package ru.welrizo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.GpsState;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.network.DataLogPollerService;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.storage.EventStore;

/**
 * A fresh app on a phone with its own IMEI for each test: the app's process-wide statics are set
 * back to their first values, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    protected Application app;
    protected String deviceId;
    /**
     * Controllers of every screen opened through open, kept so that closeScreens can end them
     * after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The intent last returned by nextStartedActivity; lastStartClearsTask reads its flags, so it
     * must be called after nextStartedActivity.
     */
    private Intent lastStarted;

    @Before
    public void setUpPhone() throws Exception {
        StandInServer.start();
        // Statics are reset before the test touches the app, so process-wide state from an earlier
        // test in this JVM does not carry over.
        resetStatics();
        app = (Application) RuntimeEnvironment.getApplication();
        // A 15-digit IMEI starting with 35: the random remainder below 10^13 is zero-padded to 13
        // digits, so 42 gives 350000000000042. Each test gets a new one, so server links made by
        // earlier tests do not apply.
        deviceId = String.format("35%013d", Math.abs(new Random().nextLong()) % 10000000000000L);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId(deviceId);
        shadowOf(tm).setNetworkOperator("25001");
        setBattery(80, 0);
        // Server requests run in the test's thread; their results still come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Screens stop their refresh timers when they are closed. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // A screen the app already finished or destroyed is skipped, so the lifecycle calls
            // below never run on an activity that has already ended.
            if (!screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        screens.add(controller);
        // setup runs create, start and resume and makes the screen visible, so it is ready for
        // clicks when returned.
        return controller.setup().get();
    }

    protected String nextStartedActivity() {
        // Each call takes one queued start, so polling it inside idleUntil waits for a given
        // screen. An explicit intent is named by its class, an implicit one by its action, and an
        // empty queue gives null.
        Intent next = lastStarted = shadowOf(app).getNextStartedActivity();
        return next == null ? null : (next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
    }

    /** The screen that nextStartedActivity named clears the task, so back does not bring old screens. */
    protected boolean lastStartClearsTask() {
        return (lastStarted.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
    }

    /** The user leaves the screen, say to read a text message, and comes back to it. */
    protected void leaveAndReturn(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                // Matched by identity; the screen gets onPause and onStop, then onRestart, onStart
                // and onResume, as after a real return.
                controller.pause().stop().restart().resume();
            }
        }
    }

    protected static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest alert dialog counts; the result is null when none was made or it is no
        // longer showing, which lets awaitDialog wait for a text to appear.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** Shows the dialog text once the looper brought it. */
    protected static void awaitDialog(String text) throws InterruptedException {
        idleUntil(() -> text.equals(dialogText()));
    }

    protected static void awaitLog(String line) throws InterruptedException {
        idleUntil(() -> StandInServer.log().contains(line));
    }

    /** The Scheduler's sync alarm fires: DataLogPoller starts the upload service, which runs to its end. */
    protected void runUpload() throws Exception {
        // Calls the receiver directly instead of firing an alarm; any other services queued before
        // it are skipped until the upload service's start is found.
        new DataLogPoller().onReceive(app, new Intent(app, DataLogPoller.class));
        Intent started = shadowOf(app).getNextStartedService();
        while (!DataLogPollerService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is built from the queued intent and started with flags 0 and start id 1. The
        // wait ends when it calls stopSelf, meaning the upload finished, whatever its result.
        ServiceController<DataLogPollerService> service = Robolectric.buildService(DataLogPollerService.class, started).create().startCommand(0, 1);
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    protected ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> target) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches on the class of the alarm's saved intent; the first match is returned, or
            // null when none is scheduled.
            if (intent.getComponent().getClassName().equals(target.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Takes every buffered event, oldest first. */
    protected List<String> storedEvents() {
        List<String> types = new ArrayList<>();
        EventStore events = Application.getRecordQueue(app);
        // Each record is removed as soon as it is read, so the buffer ends empty and the next call
        // returns only later events.
        for (Object record = events.pop(); record != null; record = events.pop()) {
            types.add(((EventRecord) record).getEventType());
            events.remove(record);
        }
        return types;
    }

    protected void setAppProperty(String key, String value) throws Exception {
        // getAppProperties is private, so it is reached by reflection; setting a key changes what
        // the app reads only while the app keeps using this same Properties object.
        Method m = Application.class.getDeclaredMethod("getAppProperties", Context.class);
        m.setAccessible(true);
        ((Properties) m.invoke(app, app)).setProperty(key, value);
    }

    protected void setBattery(int level, int plugged) {
        // Level 80 on scale 100 gives 80%, and plugged 0 means running on battery. It is sent as
        // sticky, so receivers registered later still get the latest values.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Calls the stand-in API as another client would; returns its answer. */
    protected static String api(String path) throws Exception {
        // No port is given, so HTTPS goes to 443 on localhost, the port StandInServer waits for.
        try (InputStream in = new URL("https://localhost/v1/" + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Links this phone's IMEI to a new account on the stand-in server, as the e-mail registration does. */
    protected void linkDevice() throws Exception {
        String email = "u" + deviceId + "@mail.test";
        // The confirm call makes the server log a CODE line for this e-mail, and lastCode reads
        // it, so the register call has to come after it.
        api("confirm_email/" + email);
        api("register_email/" + email + "/" + StandInServer.lastCode(email) + "/secret/" + deviceId);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 50 ms of looper time plus 50 ms of real sleep, about 15 s. The
        // condition is checked after idling, so even a condition that is already true lets the
        // looper run once.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // What the app logged tells why.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        fail("condition not reached");
    }

    private static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        // A null target sets a static field; Class.forName also initialises the class if that has
        // not happened yet.
        f.set(null, value);
    }

    /**
     * Statics outlive a test within one JVM, so each field named here is set back to its starting
     * value; the collections are emptied in place rather than replaced, so code holding the same
     * object also sees them empty.
     */
    static void resetStatics() throws Exception {
        set("ru.welrizo.core.Application", "started", false);
        ((Map<?, ?>) get("ru.welrizo.core.Application", "activeTags")).clear();
        set("ru.welrizo.storage.DatabaseManager", "instance", null);
        set("ru.welrizo.datalog_gps.LocationPollerReceiver", "inService", false);
        set("ru.welrizo.datalog_gps.LocationPollerReceiver", "signalPercent", 0);
        set("ru.welrizo.datalog_gps.LocationPollerReceiver", "usedSatellites", 0);
        set("ru.welrizo.datalog_gps.LocationPollerReceiver", "sosMode", false);
        for (String field : new String[] {"lastLocation", "phoneListener", "gpsListener"}) {
            set("ru.welrizo.datalog_gps.LocationPollerReceiver", field, null);
        }
        set("ru.welrizo.datalog_gps.SosReceiver", "processing", false);
        set("ru.welrizo.datalog_gps.SosReceiver", "syncing", false);
        set("ru.welrizo.network.SosSender", "sosInProgress", false);
        set("ru.welrizo.network.DataLogPollerService", "previousSync", 0L);
        set("ru.welrizo.network.DataLogPollerService", "syncing", false);
        set("ru.welrizo.datalog_status.EventReceiverNetwork", "registered", null);
        set("ru.welrizo.datalog_status.EventReceiverBatteryStatus", "batteryLow", false);
        for (String dialog : new String[] {"loadingDialog", "alertDialog", "messageDialog"}) {
            set("ru.welrizo.ui.DialogUtils", dialog, null);
        }
        ((List<?>) get("ru.welrizo.datalog_status.GpsStatusController", "listeners")).clear();
        // The shared GpsState object is kept, and its instance fields are overwritten with those
        // of a new GpsState, so anything holding the reference sees default values; static fields
        // are skipped because they are not per-object state.
        GpsState state = (GpsState) get("ru.welrizo.datalog_status.GpsStatusController", "state");
        GpsState fresh = new GpsState();
        for (Field f : GpsState.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(state, f.get(fresh));
            }
        }
    }

    private static Object get(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
