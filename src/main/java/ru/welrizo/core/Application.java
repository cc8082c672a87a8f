/*
 * Holds process-wide tracker state and exposes it through static helpers that cast any Context to
 * this application object. onCreate builds the settings store, the bounded location, event and
 * GPS-statistics queues and the scheduler. startTracking then runs once per process: it hooks cell
 * updates, opens the database, arms the repeating alarm and requests an auth check. Server hosts,
 * ports and flags are read lazily from two bundled property files and chosen by activation type
 * and the developer-mode server index. The class also validates and normalizes phone numbers and
 * derives a signal percentage from telephony readings.
 */
package ru.welrizo.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.activities.MainUi;
import ru.welrizo.network.HttpApiPoller;
import ru.welrizo.storage.DatabaseManager;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.storage.EventStore;
import ru.welrizo.storage.GpsRecord;
import ru.welrizo.storage.GpsStatsRecord;
import ru.welrizo.storage.GpsStatsStore;
import ru.welrizo.storage.GpsStore;
import ru.welrizo.storage.TrackerDatabaseHelper;
import ru.welrizo.tracker.R;
import ru.welrizo.util.AppLogger;
import ru.welrizo.util.PropertiesLoader;

public class Application extends android.app.Application
{
    /**
     * Guards startTracking. Being static, it resets only when the process is recreated, so after
     * that the alarm receiver can start tracking again.
     */
    private static boolean            started     = false;

    private        Properties         serverProperties;
    private        Properties         appProperties;
    private        Properties         extraProperties;
    /**
     * Shared by both property getters and created by whichever of them runs first.
     */
    private        PropertiesLoader   configLoader;

    private        SettingsStore      settings    = null;
    private        Scheduler          tracker     = null;
    private        EventStore         recordQueue    = null;
    private        GpsStore           locationQueue = null;
    /**
     * -1 means not yet counted. The first read fills it from the queue size, and later stores
     * increment it instead of re-reading the queue.
     */
    private        long               locationCount = -1;
    private        long               recordCount = -1;
    private        GpsStatsStore      gpsStats    = null;
    private final  ErrorWatcher       errorWatcher = new ErrorWatcher();

    /**
     * Used as a set of ids: every value is true, a repeated id occupies one entry, and only the
     * key count matters.
     */
    private static HashMap            activeTags  = new HashMap();





    @Override public void onCreate()
    {
        super.onCreate();

        // Buffer sizes come from integer resources. The last one is the number of samples the GPS
        // stats store needs before it computes, passed alongside its capacity.
        int n_locations = getResources().getInteger(R.integer.locations_buffer_size);
        int n_events    = getResources().getInteger(R.integer.events_buffer_size);
        int n_gps_stats = getResources().getInteger(R.integer.gps_stats_buffer_size);
        int n_gps_stats_for_calc = getResources().getInteger(R.integer.gps_stats_buffer_size_required_for_calc);

        settings      = new SettingsStore(this);
        locationQueue = new GpsStore(n_locations);
        recordQueue   = new EventStore(n_events);
        gpsStats      = new GpsStatsStore(n_gps_stats, n_gps_stats_for_calc);

        // The scheduler is built after the stores. Its rule is applied here and again when
        // tracking starts.
        tracker = new Scheduler(this);
        tracker.updateRule();
    }


    private static boolean matchesRussianPhone(CharSequence phone)
    {
        // Requires +7 followed by exactly ten digits, e.g. +79123456789, and must also pass the
        // platform phone pattern. Spaces or brackets fail the first check.
        return phone.toString().matches("^\\+7[\\d]{10}$") && Patterns.PHONE.matcher(phone).matches();
    }

    private static boolean matchesBelarusPhone(CharSequence phone)
    {
        // Same as above with +375 and nine digits, e.g. +375291234567.
        return phone.toString().matches("^\\+375[\\d]{9}$") && Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Strips brackets, plus, minus and spaces, drops the 8 of a leading 89 or a leading 007, and
     * prefixes 7 to anything shorter than 11 digits. Example: "8 (912) 345-67-89" becomes
     * "89123456789", then "9123456789", then "79123456789".
     */
    private static String normalizePhoneNumber(String number)
    {
        number = number
                .replaceAll("[()\\+-]", "")
                .replaceAll(" ", "");
        if (number.substring(0, 2).equals("89")) {
            number = number.substring(1);
        }
        if (number.substring(0, 3).equals("007")) {
            number = number.substring(3);
        }
        // This is a length check, not a content check: any shorter result gets a 7, so a ten-digit
        // remainder becomes an 11-digit number starting with 7.
        return number.length() < 11 ? "7" + number : number;
    }

    public static boolean isValidPhoneNumber(Context context, CharSequence str)
    {
        // The Belarus form is accepted only when the allow_number_format_belarus app property
        // contains true.
        return isBelarusFormatAllowed(context)
                ? (matchesRussianPhone(str) || matchesBelarusPhone(str))
                : matchesRussianPhone(str);
    }

    public static void addActiveTag(String id)
    {
        activeTags.put(id, true);
    }

    /**
     * True while at least one added id has not been removed.
     */
    public static boolean hasActiveTags()
    {
        return activeTags.size() > 0;
    }

    public static void removeActiveTag(String id)
    {
        activeTags.remove(id);
    }

    public static String getDeviceId(Context context)
    {
        // getAppProperty turns a missing key into the literal string "null", which is why the
        // check compares against that string rather than against null.
        String activation_type = getAppProperty(context, "activation_type");
        // fake imei
        if (!activation_type.equals("null")) {
            // For either of these two activation types, a stored activation phone becomes the id
            // via formatPhoneId. Without one, the code falls through to the hardware lookups.
            if (activation_type.equals("tele2_b2c")) {
                String number = getSettings(context).getActivationPhone();
                if (number != null) {
                    return formatPhoneId(number);
                }
            }
            if (activation_type.equals("tele2_b2b")) {
                String number = getSettings(context).getActivationPhone();
                if (number != null) {
                    return formatPhoneId(number);
                }
            }
        }

        // Otherwise the telephony device id is used. When the manager or that id is missing, the
        // Secure ANDROID_ID is used instead.
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            final String imei = manager.getDeviceId();
            if (imei != null) {
                return imei;
            }
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSyncServerHost(Context context)
    {
        SettingsStore settings = getSettings(context);

        // Environment 0 uses the plain keys. Only developer mode can pick 1 or 2, selecting the
        // testing_ or dev_ keys through the stored server index.
        int environment = 0;
        if (settings.isDeveloperMode()) {
            environment = settings.getDeveloperModeServer();
        }

        String activation_type = getAppProperty(context, "activation_type");
        String result_host;

        // For activation types containing this substring, the index picks the key directly and any
        // other index uses the plain key. A key missing from the file yields null here.
        if (!activation_type.equals("null") && activation_type.contains("tele2")) {
            switch (environment) {
                case 0:
                    result_host = getServerProperty(context, "sync_server_host");
                    break;
                case 1:
                    result_host = getServerProperty(context, "testing_sync_server_host");
                    break;
                case 2:
                    result_host = getServerProperty(context, "dev_sync_server_host");
                    break;
                default:
                    result_host = getServerProperty(context, "sync_server_host");
            }
        } else {
            // In this branch a null lookup for the testing or dev key is retried with the plain
            // key. For example, index 2 with no dev_sync_server_host returns sync_server_host.
            if (environment == 1) {
                result_host = getServerProperty(context, "testing_sync_server_host");
            } else if (environment == 2) {
                result_host = getServerProperty(context, "dev_sync_server_host");
            } else {
                result_host = getServerProperty(context, "sync_server_host");
            }
            if (result_host == null) {
                result_host = getServerProperty(context, "sync_server_host");
            }
        }
        return result_host;
    }

    /**
     * Same selection as getSyncServerHost, using the data_server_host keys.
     */
    public static String getDataServerHost(Context context)
    {
        SettingsStore settings = getSettings(context);

        int environment = 0;
        if (settings.isDeveloperMode()) {
            environment = settings.getDeveloperModeServer();
        }

        String activation_type = getAppProperty(context, "activation_type");
        String result_host;
        if (!activation_type.equals("null") && activation_type.contains("tele2")) {
            switch (environment) {
                case 0:
                    result_host = getServerProperty(context, "data_server_host");
                    break;
                case 1:
                    result_host = getServerProperty(context, "testing_data_server_host");
                    break;
                case 2:
                    result_host = getServerProperty(context, "dev_data_server_host");
                    break;
                default:
                    result_host = getServerProperty(context, "data_server_host");
            }
        } else {
            if (environment == 1) {
                result_host = getServerProperty(context, "testing_data_server_host");
            } else if (environment == 2) {
                result_host = getServerProperty(context, "dev_data_server_host");
            } else {
                result_host = getServerProperty(context, "data_server_host");
            }
            if (result_host == null) {
                result_host = getServerProperty(context, "data_server_host");
            }
        }
        return result_host;
    }

    /**
     * Picks the port key like getDataServerHost but has no null fallback. Values go through
     * getIntProperty, which reads the app properties and parses with Integer.parseInt, so a
     * missing key (read as "null") throws NumberFormatException.
     */
    public static int getDataServerPort(Context context)
    {
        SettingsStore settings = getSettings(context);

        int environment = 0;
        if (settings.isDeveloperMode()) {
            environment = settings.getDeveloperModeServer();
        }

        String activation_type = getAppProperty(context, "activation_type");
        int result_port;
        if (!activation_type.equals("null") && activation_type.contains("tele2")) {
            switch (environment) {
                case 0:
                    result_port = getIntProperty(context, "data_server_port");
                    break;
                case 1:
                    result_port = getIntProperty(context, "testing_data_server_port");
                    break;
                case 2:
                    result_port = getIntProperty(context, "dev_data_server_port");
                    break;
                default:
                    result_port = getIntProperty(context, "data_server_port");
            }
        } else {
            if (environment == 1) {
                result_port = getIntProperty(context, "testing_data_server_port");
            } else if (environment == 2) {
                result_port = getIntProperty(context, "dev_data_server_port");
            } else {
                result_port = getIntProperty(context, "data_server_port");
            }
        }

        return result_port;
    }

    /**
     * Example: "+7 912 345 67 89" normalizes to "79123456789"; dropping its first digit gives
     * "ID9123456789".
     */
    public static String formatPhoneId(String str) {
        str = normalizePhoneNumber(str);
        return "ID" + str.substring(1);
    }

    public static boolean isBelarusFormatAllowed(Context ctx)
    {
        return getBooleanProperty(ctx, "allow_number_format_belarus");
    }


    private static boolean hasActivityFor(Context context, String intentAction)
    {
        PackageManager pm = context.getPackageManager();
        Intent         i  = new Intent(intentAction);

        // True when at least one activity matches the action with default-only matching. A null
        // package manager counts as none.
        return pm != null && pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }


    public static boolean hasSosViewer(Context context)
    {
        return hasActivityFor(context, "com.wind.sos.VIEW");
    }


    /**
     * Re-reads both cached counters from the current queue sizes, so they match again after the
     * queues change outside storeLocation and storeEvent.
     */
    public static void resetCounters(Context context)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        if (app.locationQueue != null) app.locationCount = app.locationQueue.size();
        if (app.recordQueue   != null) app.recordCount   = app.recordQueue  .size();
    }


    public static void storeLocation(Context context, GpsRecord record)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        // Records worse than the profiles_maxAccuracy resource are dropped before they reach the
        // queue, the counter or the last-location status.
        if (record.isLessAccurateThan(context.getResources().getInteger(R.integer.profiles_maxAccuracy)))
        {
            AppLogger.getInstance().debug("Skipping location, too bad accuracy...");
            return;
        }

        // Counted from the queue first if not counted yet, so the new record is not lost from the
        // count.
        getLocationCount(context);
        app.locationQueue.push(record);
        app.locationCount++;

        GpsStatusController.setLastLocation(record);
    }

    /**
     * Each call adds one duration sample stamped with the current wall-clock time.
     * getAdaptiveTimeout later asks the stats store to compute from these samples.
     */
    public static void recordSearchDuration(Context context, int duration) {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        if (app.gpsStats != null) {
            GpsStatsRecord record = new GpsStatsRecord();
            record.setTime(System.currentTimeMillis());
            record.setTimeout(duration);
            app.gpsStats.push(record);
        }
    }

    public static void storeEvent(Context context, EventRecord record)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        // As in storeLocation, the counter is initialised from the queue before the push, so the
        // increment lands on the real size.
        getRecordCount(context);
        app.recordQueue.push(record);
        app.recordCount++;
    }


    /**
     * Sum of both cached counters, each lazily initialised from its queue on first use.
     */
    public static long getTotalCount(Context context)
    {
        return getLocationCount(context) + getRecordCount(context);
    }

    public static long getLocationCount(Context context)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        if (app.locationCount < 0) app.locationCount = app.locationQueue.size();

        return app.locationCount;
    }

    public static long getRecordCount(Context context)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        if (app.recordCount < 0) app.recordCount = app.recordQueue.size();

        return app.recordCount;
    }

    /**
     * -1 signals that no statistics store exists; otherwise the store computes the timeout from
     * its samples.
     */
    public static int getAdaptiveTimeout(Context context) {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;
        if (app.gpsStats == null) {
            return -1;
        }
        return app.gpsStats.getAdaptiveTimeout();
    }



    /**
     * These accessors cast the application context, so they work from any component of this
     * application.
     */
    public static GpsStore getLocationQueue(Context context)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        return app.locationQueue;
    }

    public static EventStore getRecordQueue(Context context)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        return app.recordQueue;
    }

    public static Scheduler getTracker(Context context)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        return app.tracker;
    }


    public static ErrorWatcher getErrorWatcher(Context context)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        return app.errorWatcher;
    }


    public static SettingsStore getSettings(Context context)
    {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;

        return app.settings;
    }


    public static void startTracking(Context context)
    {
        // Later calls, including the one made on every alarm tick, return here.
        if (started) return;
        started = true;

        Context app = context.getApplicationContext();

        SettingsStore settings = getSettings(app);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Cell-location changes go to CellLocationListener for the life of the process.
        tm.listen(new CellLocationListener(app), PhoneStateListener.LISTEN_CELL_LOCATION);

        DatabaseManager.initialize(new TrackerDatabaseHelper(app));

        // The rule is applied again here, now after the database has been initialised.
        getTracker(app).updateRule();
        SchedulerReceiver.scheduleAlarm(app);

        AppLogger.getInstance().info("Application started (ver=" + context.getResources().getInteger(R.integer.protocol_version) + ", id=" + settings.getDeviceId() + ")");
        GpsStatusController.markTrackingStarted();
        settings.handleFirstStart();

        HttpApiPoller.requestAuthCheck(app);
    }

    /**
     * ASU is expected on 0..31, with 99 meaning unknown. Example: ASU 15 gives 15*100/31 = 48
     * percent. A larger ASU such as 50 gives 161 and is clamped to 100.
     */
    public static int getSignalPercent(Context context, SignalStrength s) {
        int level = getCellSignalLevel(context, s);
        int pc = 0;
        if (level == 99) {
            pc = 0;
        } else {
            pc = level * 100 / 31;
        }
        return pc > 100 ? 100 : pc;
    }

    /**
     * Starts from 99 and lets later sources overwrite it: the GSM strength first, then every cell
     * info entry with a nonzero level (so the last such entry wins), then an LTE value read
     * through reflection.
     */
    private static int getCellSignalLevel(Context context, SignalStrength s)
    {
        int result_asu = 99;
        if (s.isGsm()) {
            result_asu = s.getGsmSignalStrength();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                List<CellInfo> infos = tel.getAllCellInfo();
                for (CellInfo info : infos) {
                    if (info instanceof CellInfoGsm) {
                        CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                        int level = gsm.getLevel();
                        if (level != 0) {
                            result_asu = gsm.getAsuLevel();
                        }
                    } else if (info instanceof CellInfoCdma) {
                        CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                        int level = cdma.getLevel();
                        if (level != 0) {
                            result_asu = cdma.getAsuLevel();
                        }
                    } else if (info instanceof CellInfoLte) {
                        CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                        int level = lte.getLevel();
                        if (level != 0) {
                            result_asu = lte.getAsuLevel();
                            AppLogger.getInstance().debug("[LTE by new APIs] LTE signal level (ASU): " + result_asu);
                        }
                    } else {
                        // Throwing here ends the loop through the empty catch below, keeping
                        // whatever earlier entries set.
                        throw new Exception("Unknown type of cell signal!");
                    }
                }
            } catch (Exception e) {
            }
        }
        try {
            // The LTE getters are found by name at runtime, so no compile-time reference to them
            // is needed.
            Method[] methods = SignalStrength.class.getMethods();
            for (Method mthd : methods) {
                if (mthd.getName().equals("getLteRssi") || mthd.getName().equals("getLteSignalStrength") || mthd.getName().equals("getLteRsrp")) {
                    int result = (int) mthd.invoke(s);
                    // Maps a dBm reading onto ASU: -140 or lower gives 0, -43 or higher gives 99,
                    // and anything else has 140 added, so -100 dBm becomes 40.
                    if (result <= -140) {
                        result = 0;
                    }
                    else if (result >= -43) {
                        result = 99;
                    }
                    else {
                        result += 140;
                    }
                    // Only readings strictly between 0 and 99 replace the earlier value; the
                    // clamped extremes are ignored.
                    if (result > 0 && result < 99) {
                        result_asu = result;
                        AppLogger.getInstance().debug("[LTE Reflection] LTE level (ASU): " + result);
                    }
                    // only the first matching method is consulted
                    break;
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().error("[LTE Reflection] Unable to obtain cell signal information", e);
        }
        return result_asu;
    }

    public static void startMainUi(Context context)
    {
        Intent main = new Intent(context, MainUi.class);
        // NEW_TASK lets this start from a non-activity context. CLEAR_TOP removes activities
        // stacked above an existing MainUi.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_CLEAR_TASK exists from SDK 11, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // Passes a boolean extra that MainUi can read on arrival.
        main.putExtra("FORCE_ACTIVITY_EXIT", true);
        context.startActivity(main);
    }


    /**
     * Resource ids of the slide animations, returned as plain ints.
     */
    public static int getSlideOverlapRightIn()
    {
        return R.anim.slide_overlap_right_in;
    }

    public static int getSlideOverlapRightOut()
    {
        return R.anim.slide_overlap_right_out;
    }

    public static int getSlideOverlapLeftIn()
    {
        return R.anim.slide_overlap_left_in;
    }

    public static int getSlideOverlapLeftOut()
    {
        return R.anim.slide_overlap_left_out;
    }

    public static String getAppProperty(Context context, String key) {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;
        String value = app.getAppProperties(context).getProperty(key);
        return value == null ? "null":value;
    }

    public static String getServerProperty(Context context, String key) {
        Application app = ((Application) context.getApplicationContext());
        assert app != null;
        return app.getServerProperties(context).getProperty(key);
    }

    public static Boolean getBooleanProperty(Context context, String key) {
        // A substring test: "true" anywhere in the value counts, and a missing key (read as
        // "null") gives false.
        return getAppProperty(context, key).contains("true");
    }

    public static Integer getIntProperty(Context context, String key) {
        return Integer.parseInt(getAppProperty(context, key));
    }

    /**
     * Loads configs/server.properties on first use and caches it. Keys absent from the file make
     * getServerProperty return null.
     */
    Properties getServerProperties(Context context) {
        if (serverProperties == null) {
            if (configLoader == null) {
                configLoader = new PropertiesLoader(context);
            }
            serverProperties = configLoader.loadProperties("configs/server.properties");
        }
        return serverProperties;
    }

    /**
     * Loads configs/app.properties on first use and caches it. getAppProperty maps keys absent
     * from it to "null".
     */
    Properties getAppProperties(Context context) {
        if (appProperties == null) {
            if (configLoader == null) {
                configLoader = new PropertiesLoader(context);
            }
            appProperties = configLoader.loadProperties("configs/app.properties");
        }
        return appProperties;
    }

}
