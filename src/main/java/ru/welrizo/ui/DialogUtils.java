/*
 * Shows and tracks the app's popup dialogs, status-bar notifications and vibration signals. Three
 * static fields hold the open dialogs, and dismissAll closes and clears them. Every show method
 * calls dismissAll first, so opening a new loader or alert closes whatever was tracked before. The
 * alert variants differ in their OK action: showResultDialog returns to MainUi and also marks the
 * device as registered and requests a sync, while the message variants only close. The
 * notification methods build on the application context and open MainUi when tapped.
 */
package ru.welrizo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import ru.welrizo.activities.MainUi;
import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.tracker.R;
import ru.welrizo.util.FontLoader;

/**
 * A collection of helper functions to work with popup dialogs.
 */
public class DialogUtils {

    /**
     * Static so any caller can close it through dismissAll; a non-null value means a loader is
     * still on screen.
     */
    private static Dialog     loadingDialog = null;
    /**
     * Holds the alert built by showResultDialog, showMessageDialog or showSimpleMessage; each of
     * them overwrites it.
     */
    private static AlertDialog alertDialog  = null;
    private static AlertDialog messageDialog = null;

    /**
     * Dismisses each tracked dialog and nulls its field so a later call does not dismiss it again;
     * null fields are skipped, so the call does nothing when no dialog is open.
     */
    public static void dismissAll() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Lint warns about inflating with a null parent, but a dialog's content view has no parent to
     * pass.
     */
    @SuppressLint("InflateParams")
    public static void showLoader(Activity context) {
        dismissAll();
        loadingDialog = new Dialog(context, R.style.LoaderSpinnerDialog);
        LayoutInflater inflater = context.getLayoutInflater();
        loadingDialog.setContentView(inflater.inflate(R.layout.loader, null));
        // Neither back nor an outside tap closes the loader, so it stays up until dismissAll or
        // another show method removes it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Shows a centred alert whose OK button and cancel both lead back to MainUi. A negative
     * messageId keeps the default registration-successful text, as when showRegistrationSuccess
     * passes -1; any id of zero or more is looked up as a string resource instead.
     */
    public static void showResultDialog(Activity context, int messageId) {
        dismissAll();

        // Nothing is shown for an activity that is finishing, because a dialog needs that
        // activity's window.
        if (!context.isFinishing()) {
            String message = context.getString(R.string.registration_successful);

            if (messageId >= 0) {
                message = context.getString(messageId);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new ReturnToMainClickListener(context));
            builder.setOnCancelListener(new ReturnToMainCancelListener(context));
            alertDialog = builder.create();
            // Unlike the loader, this alert closes on back or an outside tap. That path runs
            // ReturnToMainCancelListener, so it also ends in MainUi.
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setCancelable(true);
            alertDialog.show();
            // Font size and family come from app properties and are applied after show(), because
            // the button and message views are built only once the dialog is shown. The null
            // checks skip styling for any view that is not found.
            int fontSize = Application.getIntProperty(context.getApplicationContext(), "font.common.size");

            // android.R.id.button1 is the alert's positive button.
            Button button = (Button) alertDialog.findViewById(android.R.id.button1);
            if (button != null) {
                button.setTextSize(fontSize);
                button.setTypeface(FontLoader.getTypeface(context, "font.common.family"));
            }

            TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTextSize(fontSize);
                messageView.setGravity(Gravity.CENTER);
                messageView.setTypeface(FontLoader.getTypeface(context, "font.common.family"));
            }

            // The device is registered now
            GpsStatusController.clearRegistrationRequired(context);
            // These calls run as soon as the dialog is shown, not when it is dismissed, and they
            // run for every messageId. A finishing activity skips them along with the dialog.
            DataLogPoller.requestAutoSync(context);
        }
    }

    public static void showRegistrationSuccess(Activity context) {
        DialogUtils.showResultDialog(context, -1);
    }

    /**
     * Shows the same styled, centred alert as showResultDialog, but OK only closes it, and there
     * is no registration or sync side effect.
     */
    public static void showMessageDialog(Activity context, String message) {
        dismissAll();

        if (!context.isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new NoOpClickListener());
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setCancelable(true);
            alertDialog.show();
            int fontSize = Application.getIntProperty(context.getApplicationContext(), "font.common.size");

            Button button = (Button) alertDialog.findViewById(android.R.id.button1);
            if (button != null) {
                button.setTextSize(fontSize);
                button.setTypeface(FontLoader.getTypeface(context, "font.common.family"));
            }

            TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTextSize(fontSize);
                messageView.setGravity(Gravity.CENTER);
                messageView.setTypeface(FontLoader.getTypeface(context, "font.common.family"));
            }
        }
    }

    /**
     * Shows a plain alert in the platform's default font; its OK listener dismisses the dialog
     * explicitly.
     */
    public static void showSimpleMessage(Activity context, String message) {
        dismissAll();

        if (!context.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DismissClickListener());
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setCancelable(true);
            alertDialog.show();
        }
    }

    /**
     * Gives one 700 ms vibration: the pattern is a delay of 0 then 700 ms on, and repeat index -1
     * plays it once.
     */
    public static void vibrateAlert(Context context) {
        long[] pattern = {0, 700};
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Long vibrate signal
     *
     * @param context current context
     */
    public static void vibrateLong(Context context) {
        // The pattern starts at once and alternates 300 ms on and 300 ms off, giving three pulses
        // over 1500 ms; -1 means no repeat.
        long[] pattern = {0, 300, 300, 300, 300, 300};
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Posts a notification about a profile switch with the default notification sound, then
     * vibrates. Nothing happens unless the settings allow pushes on profile switching and
     * Application reports no active tags.
     */
    public static void showProfileNotification(Context inactiveContext, int newProfile, boolean bySchedule, boolean byCharging, boolean byOptimization) {
        // All resource lookups and system services below go through the application context rather
        // than the passed one.
        Context context = inactiveContext.getApplicationContext();
        assert context != null;

        if (Application.getSettings(context).isAllowPushOnProfileSwitching() && !Application.hasActiveTags()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher);
            builder.setAutoCancel(true);
            // The title is set in steps, and each later call overwrites the earlier one.
            // Precedence is therefore charging over optimization over schedule; for example,
            // bySchedule and byCharging both true gives the by-charging title.
            builder.setContentTitle(context.getString(R.string.notice_profile_switched_title));

            if (bySchedule) {
                builder.setContentTitle(context.getString(R.string.notice_profile_switched_by_schedule_title));
            }

            if (byOptimization) {
                builder.setContentTitle(context.getString(R.string.notice_profile_switched_by_optimization_title));
            }

            if (byCharging) {
                builder.setContentTitle(context.getString(R.string.notice_profile_switched_by_charging_title));
            }

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // newProfile from 0 to 5 picks the content text and ticker; any other value leaves
            // them unset. Within a profile, the by-charging ticker overrides the by-schedule
            // ticker because it is set last. Profile 0 has only a by-schedule variant, and profile
            // 1 has neither variant.
            if (newProfile == 0) {
                builder.setContentText(context.getString(R.string.notice_profile_switched_to_disabled_text))
                       .setTicker(context.getString(R.string.notice_profile_switched_to_disabled_ticker));
                if (bySchedule) {
                    builder.setTicker(context.getString(R.string.notice_profile_switched_to_disabled_by_schedule_ticker));
                }
            }

            if (newProfile == 1) {
                builder.setContentText(context.getString(R.string.notice_profile_switched_to_manual_text))
                       .setTicker(context.getString(R.string.notice_profile_switched_to_manual_ticker));
            }

            if (newProfile == 2) {
                builder.setContentText(context.getString(R.string.notice_profile_switched_to_very_frequent_text))
                       .setTicker(context.getString(R.string.notice_profile_switched_to_very_frequent_ticker));
                if (bySchedule) {
                    builder.setTicker(context.getString(R.string.notice_profile_switched_to_very_frequent_by_schedule_ticker));
                }
                if (byCharging) {
                    builder.setTicker(context.getString(R.string.notice_profile_switched_to_very_frequent_by_charging_ticker));
                }
            }

            if (newProfile == 3) {
                builder.setContentText(context.getString(R.string.notice_profile_switched_to_frequent_text))
                       .setTicker(context.getString(R.string.notice_profile_switched_to_frequent_ticker));
                if (bySchedule) {
                    builder.setTicker(context.getString(R.string.notice_profile_switched_to_frequent_by_schedule_ticker));
                }
                if (byCharging) {
                    builder.setTicker(context.getString(R.string.notice_profile_switched_to_frequent_by_charging_ticker));
                }
            }

            if (newProfile == 4) {
                builder.setContentText(context.getString(R.string.notice_profile_switched_to_common_text))
                       .setTicker(context.getString(R.string.notice_profile_switched_to_common_ticker));
                if (bySchedule) {
                    builder.setTicker(context.getString(R.string.notice_profile_switched_to_common_by_schedule_ticker));
                }
                if (byCharging) {
                    builder.setTicker(context.getString(R.string.notice_profile_switched_to_common_by_charging_ticker));
                }
            }

            if (newProfile == 5) {
                builder.setContentText(context.getString(R.string.notice_profile_switched_to_power_saving_text))
                       .setTicker(context.getString(R.string.notice_profile_switched_to_power_saving_ticker));
                if (bySchedule) {
                    builder.setTicker(context.getString(R.string.notice_profile_switched_to_power_saving_by_schedule_ticker));
                }
                if (byCharging) {
                    builder.setTicker(context.getString(R.string.notice_profile_switched_to_power_saving_by_charging_ticker));
                }
            }

            // FLAG_CANCEL_CURRENT cancels any matching PendingIntent before making a new one, so a
            // tap uses the latest intent to open MainUi.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainUi.class), PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 200 makes each profile notification replace the previous one instead of
            // stacking.
            notificationManager.notify(200, builder.getNotification());
            // Profile 0 gets the same three-pulse pattern as vibrateLong; every other profile gets
            // a single 900 ms buzz.
            if (newProfile == 0) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = new long[]{0, 300, 300, 300, 300, 300};
                vibrator.vibrate(pattern, -1);
            } else {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = new long[]{0, 900};
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    /**
     * Posts an authentication-failure notification that opens MainUi. Unlike the profile
     * notification, it is not gated by settings and sets no sound or vibration.
     */
    public static void showAuthFailureNotification(Context inactiveContext) {
        Context context = inactiveContext.getApplicationContext();
        assert context != null;

        // setLights takes an ARGB colour, then 1000 ms on and 500 ms off, for devices with a
        // notification LED.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.notice_auth_failure_title))
                .setContentText(context.getString(R.string.notice_auth_failure_text))
                .setTicker(context.getString(R.string.notice_auth_failure_ticker))
                .setLights(0xff0000ff, 1000, 500);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainUi.class), PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 100 differs from the profile notification's 200, so both can show at once; a new auth
        // failure replaces the earlier one.
        notificationManager.notify(100, builder.getNotification());
    }

}
