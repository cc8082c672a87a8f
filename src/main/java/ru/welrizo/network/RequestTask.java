/*
 * Runs one registration or account request against the sync server off the main thread and reports
 * the server's verdict through SyncCallbacks. A logical path plus a parameter map become an https
 * URL whose path segments carry every value; the body is read whole, parsed as JSON and reduced to
 * its error_text field. onPreExecute signals the start, doInBackground does the network work, and
 * onPostExecute picks the success or error callback from that one string.
 */
package ru.welrizo.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONObject;

import ru.welrizo.core.Application;
import ru.welrizo.tracker.R;
import ru.welrizo.util.AppLogger;

class RequestTask extends AsyncTask<String, Void, String> {
	private final SyncCallbacks callback;
	private final Context context;
	private final String path;
	/**
	 * Untyped map read by buildUrl, which casts each value it reads to String; which keys are
	 * needed depends on path.
	 */
	private final HashMap params;
	
	public RequestTask(Context context, String path, HashMap params, SyncCallbacks syncCallbackListener) {
		this.path = path;
		this.callback = syncCallbackListener;
		this.context = context;
		this.params = params;
	}
	
	public String buildUrl() {
		String baseUrl = Application.getSyncServerHost(context);
		int version = context.getResources().getInteger(R.integer.protocol_version);
		
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		// A host setting with slashes is split: the first piece becomes the authority and the
		// remaining non-empty pieces become leading path segments, so a trailing or doubled slash
		// adds nothing.
		if(baseUrl.contains("/")) {
			boolean first = true;
			for(String part : baseUrl.split("/")) {
				if(first) {
					builder.authority(part);
					first = false;
				} else if(!part.equals("")) {
					builder.appendPath(part);
				}
			}
		} else {
			builder.authority(baseUrl);
		}
		
		builder.appendPath("v" + version);
		
		// Paths are matched as exact strings, and a path matching none of the blocks yields a URL
		// ending at the version segment. The server reads values by position, so reordering
		// appendPath calls changes the request.
		if(path.equals("/tele2/b2c/check_login")) {
			builder.appendPath("tele2");
			builder.appendPath("b2c");
			builder.appendPath("check_login");
			builder.appendPath((String) params.get("login"));
		}
		
		if(path.equals("/tele2/b2c/send_code")) {
			builder.appendPath("tele2");
			builder.appendPath("b2c");
			builder.appendPath("send_code");
			builder.appendPath((String) params.get("phone"));
		}
		
		if(path.equals("/tele2/b2c/register_user")) {
			builder.appendPath("tele2");
			builder.appendPath("b2c");
			builder.appendPath("register_user");
			builder.appendPath((String) params.get("login"));
			builder.appendPath((String) params.get("phone"));
			builder.appendPath((String) params.get("code"));
			builder.appendPath((String) params.get("device_id"));
			// tracker_name is an optional trailing segment, appended only when the key is present
			// in the map.
			if(params.containsKey("tracker_name")) {
				builder.appendPath((String) params.get("tracker_name"));
			}
		}
		
		if(path.equals("/tele2/b2c/register_user_with_password")) {
			builder.appendPath("tele2");
			builder.appendPath("b2c");
			builder.appendPath("register_user_with_password");
			builder.appendPath((String) params.get("login"));
			builder.appendPath((String) params.get("password"));
			builder.appendPath((String) params.get("phone"));
			builder.appendPath((String) params.get("code"));
			builder.appendPath((String) params.get("device_id"));
			if(params.containsKey("tracker_name")) {
				builder.appendPath((String) params.get("tracker_name"));
			}
		}
		
		if(path.equals("/tele2/b2c/register_tracker")) {
			builder.appendPath("tele2");
			builder.appendPath("b2c");
			builder.appendPath("register_tracker");
			builder.appendPath((String) params.get("login"));
			builder.appendPath((String) params.get("phone"));
			builder.appendPath((String) params.get("code"));
			builder.appendPath((String) params.get("device_id"));
			if(params.containsKey("tracker_name")) {
				builder.appendPath((String) params.get("tracker_name"));
			}
		}
		
		if(path.equals("/tele2/b2c/deactivate")) {
			builder.appendPath("tele2");
			builder.appendPath("b2c");
			builder.appendPath("deactivate");
			builder.appendPath((String) params.get("device_id"));
		}
		
		if(path.equals("/tele2/check_phone")) {
			builder.appendPath("tele2");
			builder.appendPath("check_phone");
			builder.appendPath((String) params.get("phone"));
		}
		
		if(path.equals("/tele2/send_code")) {
			builder.appendPath("tele2");
			builder.appendPath("send_code");
			builder.appendPath((String) params.get("phone"));
		}
		
		if(path.equals("/tele2/activate")) {
			builder.appendPath("tele2");
			builder.appendPath("activate");
			builder.appendPath((String) params.get("phone"));
			builder.appendPath((String) params.get("code"));
		}
		
		if(path.equals("/tele2/deactivate")) {
			builder.appendPath("tele2");
			builder.appendPath("deactivate");
			builder.appendPath((String) params.get("device_id"));
		}
		
		if(path.equals("/check_email")) {
			builder.appendPath("check_email");
			builder.appendPath((String) params.get("email"));
		}
		
		if(path.equals("/confirm_email")) {
			builder.appendPath("confirm_email");
			builder.appendPath((String) params.get("email"));
		}
		
		if(path.equals("/register_email")) {
			builder.appendPath("register_email");
			builder.appendPath((String) params.get("email"));
			builder.appendPath((String) params.get("code"));
			builder.appendPath((String) params.get("password"));
			builder.appendPath((String) params.get("device_id"));	
		}
		
		if(path.equals("/register_user")) {
			builder.appendPath("register_user");
			builder.appendPath((String) params.get("phone"));
			builder.appendPath((String) params.get("email"));
			builder.appendPath((String) params.get("device_id"));
		}
		
		if(path.equals("/register_tracker")) {
			builder.appendPath("register_tracker");
			builder.appendPath((String) params.get("login"));
			builder.appendPath((String) params.get("password"));
			builder.appendPath((String) params.get("device_id"));
			// device_phone is skipped when absent or when it holds the literal text "null", so the
			// URL then ends at device_id.
			String phone = (String) params.get("device_phone");
			if(phone != null && !phone.equals("null")) builder.appendPath(phone);
		}
		
		if(path.equals("/unlink_tracker")) {
			builder.appendPath("unlink_tracker");
			builder.appendPath((String) params.get("device_id"));
		}
		
		return builder.toString();
	}
	
	@Override
	protected String doInBackground(String... urls) {
		try {
			// Waits one second before every request; an interrupt only cuts the wait short.
			try { Thread.sleep(1000); } catch(InterruptedException e) {}
			
			String requestUrl = buildUrl();
			// the full URL carries the password as a path segment, so only the endpoint is logged then
			AppLogger.getInstance().log("Http request: " + (params.containsKey("password") ? path : requestUrl));
			URL url = new URL(requestUrl);
			URLConnection conn = url.openConnection();

			// A URLConnection opened with no further setup sends a GET; the body is read line by
			// line through a 16384-char buffer, each line getting its newline back before parsing.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()), 16384);
			StringBuilder builder = new StringBuilder();
            String line;
            try {
            	while ((line = rd.readLine()) != null) {
            		builder.append(line).append("\n");
            	}
            } finally {
            	rd.close();
            }
            
            String data = builder.toString();
            
            AppLogger.getInstance().log("Http result: " + data);

			JSONObject responseObject = new JSONObject(data);
			// The result is the error_text value, not the whole body; a body without that key
			// throws here and lands in the catch below.
			return responseObject.getString("error_text");
		} catch(Exception e) {
			// Any failure, from URL building through network and JSON errors, is logged and
			// becomes null, which onPostExecute treats as an error.
			AppLogger.getInstance().log("[Command] failed", e);
			return null;
		}
	}
	
	@Override
	protected void onPreExecute() {
		callback.onSyncStart();
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Only the exact string "OK" counts as success; any other text, null included, is mapped
		// to a localized message and passed on with the raw value.
		if("OK".equals(result)) {
			callback.onSyncEnd();
		} else {
			callback.onSyncEvent(ServerRequests.getErrorMessage(context, result), result);
		}
	}
}
