/*
 * Sends one SOS location record to the data server over a raw socket and reports through
 * SyncCallbacks. The record is the given location marked as an SOS event, or a zero-valued
 * placeholder, and the server must answer "OK". On success it triggers a new fix when no location
 * was given and requests an auto sync; on failure the record is stored locally instead.
 */
package ru.welrizo.network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import ru.welrizo.core.Application;
import ru.welrizo.datalog_gps.SosReceiver;
import ru.welrizo.storage.GpsRecord;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;
import ru.welrizo.util.AppLogger;

class SosTask extends AsyncTask<String, Void, String> {
	private final SyncCallbacks callback;
	private final Context context;
	private GpsRecord recentLocation = null;
	
	public SosTask(Context context, SyncCallbacks syncCallbackListener, GpsRecord recentLocation) {
		this.recentLocation = recentLocation;
		this.callback = syncCallbackListener;
		this.context = context;
	}
	
	/**
	 * Changes the event type on the passed-in record itself; without a recent location each call
	 * builds a separate placeholder.
	 */
	private GpsRecord locationOrDefault() {
		GpsRecord loc;
		
		if(recentLocation != null) {
			loc = recentLocation;
			recentLocation.setEventType("SOS");
		} else {
			loc = new GpsRecord(null, "SOS", 0, 0, 0);
		}
		
		return loc;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		
		try {
			Thread.sleep(1000);
		} catch(InterruptedException e) {
			// nop
		}
		
		try {
			String serverAddress = Application.getDataServerHost(context);
			int serverPort = Application.getDataServerPort(context);
			
			Socket socket = new Socket();
			try {
				// Connect waits up to the sos_connect_timeout_ms resource; on failure the socket
				// is closed before the error is rethrown.
				socket.connect(new InetSocketAddress(serverAddress, serverPort), context.getResources().getInteger(R.integer.sos_connect_timeout_ms));
			} catch(Exception e) {
				socket.close();
				throw e;
			}
			OutputStreamWriter wr = new OutputStreamWriter(socket.getOutputStream());
			BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			try {
				GpsRecord loc = locationOrDefault();
				
				wr.write(DataLogPollerService.buildPacket(context, "LOCATION") + loc.toLogString() + DataLogPollerService.getTerminator() + "\n");
				wr.flush();
				
				result = rd.readLine();
				// An "ERROR|AUTH" reply also raises the auth-failure notification; any line other
				// than "OK", end of stream included, fails the send.
				if("ERROR|AUTH".equals(result)) {
					DialogUtils.showAuthFailureNotification(context);
					throw new Exception("Authorization failure");
				}
				if(!"OK".equals(result)) {
					throw new Exception("SOS message not accepted");
				}
				
			} finally {
				wr.close();
				rd.close();
				socket.close();
			}
		} catch(Exception e) {
			// The exception's text becomes the result, which onPostExecute passes as both message
			// and id.
			return e.toString();
		}
		
		if(recentLocation == null) {
			SosReceiver.trigger(context);
			AppLogger.getInstance().log("SOS: request new location");
		} else {
			AppLogger.getInstance().log("SOS: using recent location");
		}
		DataLogPoller.requestAutoSync(context);
		
		return result;
	}

	@Override
	protected void onPreExecute() {
		callback.onSyncStart();
	}
	
	@Override
	protected void onPostExecute(String result) {
		if("OK".equals(result)) {
			DialogUtils.vibrateAlert(context);
			SosSender.sosInProgress = false;
			callback.onSyncEnd();
		} else {
			DialogUtils.vibrateLong(context);
			SosSender.sosInProgress = false;
			callback.onSyncEvent(result, result);
			
			Application.storeLocation(context, locationOrDefault());
		}
	}
}
