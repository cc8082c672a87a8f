package ru.welrizo.datalog_status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.welrizo.core.Application;
import ru.welrizo.util.AppLogger;

/**
 * Tracks network availability.
 */
public class EventReceiverNetwork extends BroadcastReceiver {
	/**
	 * The one receiver registered on the application context.
	 */
	private static EventReceiverNetwork registered = null;

	/**
	 * Registers one receiver for connectivity changes for the life of the process.
	 *
	 * @param context Android context
	 */
	public static synchronized void register(final Context context) {
		if (registered == null) {
			registered = new EventReceiverNetwork();
			context.getApplicationContext().registerReceiver(registered, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Allows other parts to check network status manually.
	 *
	 * @param context Android context
	 */
	public static void checkNetwork(final Context context) {
		Application.startTracking(context);
		try {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				final NetworkInfo myNetInfo = cm.getActiveNetworkInfo();
				// Having no active network counts as disabled.
				if (myNetInfo == null) {
					markNetworkDisabled(context);
				} else if (myNetInfo.isConnectedOrConnecting()) {
					markNetworkEnabled(context);
				} else {
					markNetworkDisabled(context);
				}
			}
		} catch (Exception e) {
			AppLogger.getInstance().log("Network check failed!", e);
		}
	}

	/**
	 * Marks network enabled when it was not.
	 *
	 * @param context Android context
	 */
	private static void markNetworkEnabled(final Context context) {
		// Checking first avoids repeated state logs and listener notifications when nothing has
		// changed.
		if (!GpsStatusController.isNetworkEnabled(context)) {
			GpsStatusController.setNetworkEnabled(context, true);
			AppLogger.getInstance().logState("Network enabled");
		}
	}

	/**
	 * Marks network disabled when it was not.
	 *
	 * @param context Android context
	 */
	private static void markNetworkDisabled(final Context context) {
		if (GpsStatusController.isNetworkEnabled(context)) {
			GpsStatusController.setNetworkEnabled(context, false);
			AppLogger.getInstance().logState("Network disabled");
		}
	}

	/**
	 * Intent callback to check network status by system messages.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		checkNetwork(context);
	}
}
