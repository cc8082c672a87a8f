package android.support.a.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the support library's notification builder, which the app calls under this
 * obfuscated name and no registry serves. It hands every call on to the platform's
 * Notification.Builder and has only the members DialogUtils calls.
 */
public class e {
    private final Notification.Builder builder;

    public e(Context context) {
        builder = new Notification.Builder(context);
    }

    /** Small icon. */
    public e a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** Auto-cancel on touch. */
    public e a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /** Title. */
    public e a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** Text. */
    public e b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** Ticker. */
    public e c(CharSequence ticker) {
        builder.setTicker(ticker);
        return this;
    }

    /** Sound. */
    public e a(Uri sound) {
        builder.setSound(sound);
        return this;
    }

    /** LED colour and on/off times in ms. */
    public e a(int argb, int onMs, int offMs) {
        builder.setLights(argb, onMs, offMs);
        return this;
    }

    /** Intent sent when the notification is touched. */
    public e a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public Notification a() {
        return builder.build();
    }
}
