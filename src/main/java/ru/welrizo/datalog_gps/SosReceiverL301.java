package ru.welrizo.datalog_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.welrizo.core.Application;
import ru.welrizo.network.SosSender;

/**
 * Starts tracking and sends an SOS request to the server.
 */
public class SosReceiverL301 extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Tracking is started before the SOS request is sent, so it runs even when sending fails.
		Application.startTracking(context);
		// The callback is constructed with this receiver, so it holds a reference to it past
		// onReceive.
		SosSender.send(context, new SosSendCallback(this));
	}
}
