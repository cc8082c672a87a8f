/*
 * Public entry points for the account and device registration requests; each packs its arguments
 * into a map under the keys RequestTask.buildUrl reads for one fixed path and starts the task.
 * Calls return at once, and the outcome reaches the caller only through the SyncCallbacks passed
 * in, with getErrorMessage turning the server's error text into a localized string. Because
 * AsyncTask.execute is used, these methods must be called from the main thread.
 */
package ru.welrizo.network;

import android.content.Context;

import java.util.HashMap;

import ru.welrizo.tracker.R;

public class ServerRequests implements SyncMarker {
	/**
	 * Maps the exact error strings the server returns to string resources; matching is
	 * case-sensitive and whole-string, so null (what RequestTask yields on a network or parse
	 * failure) and any unlisted text fall through to the unknown-error message.
	 */
	public static String getErrorMessage(Context context, String errorId) {
		if("Error: tracker not found".equals(errorId))
			return context.getString(R.string.reg_error_tele2_tracker_not_found);
		
		else if("Error: tariff not active for tracker".equals(errorId))
			return context.getString(R.string.reg_error_tele2_tariff_not_active_for_tracker);
		
		else if("Error: code expired, new sent".equals(errorId))
			return context.getString(R.string.reg_error_tele2_code_expired_new_sent);
		
		else if("Error: wrong code".equals(errorId))
			return context.getString(R.string.reg_error_tele2_wrong_code);
		
		else if("Error: login not found".equals(errorId))
			return context.getString(R.string.reg_error_login_not_found);
		
		else if("Error: login too short".equals(errorId))
			return context.getString(R.string.reg_error_login_is_required);
		
		else if("Error: password too short".equals(errorId))
			return context.getString(R.string.reg_error_password_too_short);
		
		else if("Error: email too short".equals(errorId))
			return context.getString(R.string.reg_error_email_too_short);
		
		else if("Error: username not unique".equals(errorId))
			return context.getString(R.string.reg_error_username_not_unique);
		
		else if("Error: internal error".equals(errorId))
			return context.getString(R.string.reg_error_internal_error);
		
		else if("Error: invalid tracker id".equals(errorId))
			return context.getString(R.string.reg_error_invalid_tracker_id);
		
		else if("Error: auth failed".equals(errorId))
			return context.getString(R.string.reg_error_auth_failed);
		
		else if("Error: imei not unique".equals(errorId))
			return context.getString(R.string.reg_error_imei_not_unique);
		
		else if("Error: email in use".equals(errorId))
			return context.getString(R.string.reg_error_email_in_use);
		
		else return context.getString(R.string.reg_error_unknown_error);
	}
	
	/**
	 * Keys must match the names buildUrl reads for this path; tracker_name is not put, so the
	 * optional trailing segment is left off and the URL ends at device_id.
	 */
	public static void registerUserWithPassword(Context context, String username, String password, String phone, String code, String deviceId, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("login", username);
		parameters.put("password", password);
		parameters.put("phone", phone);
		parameters.put("code", code);
		parameters.put("device_id", deviceId);
		
		
		RequestTask task = new RequestTask(context, "/tele2/b2c/register_user_with_password", parameters, callbacks);
		task.execute();
	}
	
	/**
	 * Same segments as the password variant above minus the password, and again without
	 * tracker_name.
	 */
	public static void registerTele2Tracker(Context context, String username, String phone, String code, String deviceId, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("login", username);
		parameters.put("phone", phone);
		parameters.put("code", code);
		parameters.put("device_id", deviceId);
		
		RequestTask task = new RequestTask(context, "/tele2/b2c/register_tracker", parameters, callbacks);
		task.execute();
	}
	
	/**
	 * device_phone is not put, so the map lookup gives null and buildUrl omits the phone segment.
	 */
	public static void registerTracker(Context context, String username, String password, String deviceId, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("login", username);
		parameters.put("password", password);
		parameters.put("device_id", deviceId);
		
		RequestTask task = new RequestTask(context, "/register_tracker", parameters, callbacks);
		task.execute();
	}
	
	/**
	 * The server receives phone then code as path segments, in that order.
	 */
	public static void activateTele2(Context context, String phone, String code, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("phone", phone);
		parameters.put("code", code);
		
		RequestTask task = new RequestTask(context, "/tele2/activate", parameters, callbacks);
		task.execute();
	}
	
	public static void checkTele2Login(Context context, String username, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("login", username);
		
		RequestTask task = new RequestTask(context, "/tele2/b2c/check_login", parameters, callbacks);
		task.execute();
	}
	
	/**
	 * The URL carries email, code, password, device_id in buildUrl's order, whatever order the map
	 * was filled in.
	 */
	public static void registerEmail(Context context, String email, String code, String password, String deviceId, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("email", email);
		parameters.put("code", code);
		parameters.put("password", password);
		parameters.put("device_id", deviceId);
		
		RequestTask task = new RequestTask(context, "/register_email", parameters, callbacks);
		task.execute();
	}
	
	/**
	 * Differs from deactivateTele2 only in the path, which adds the b2c segment before deactivate.
	 */
	public static void deactivateB2c(Context context, String deviceId, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("device_id", deviceId);
		
		RequestTask task = new RequestTask(context, "/tele2/b2c/deactivate", parameters, callbacks);
		task.execute();
	}
	
	/**
	 * The phone becomes the last path segment after check_phone, as with the other one-value
	 * calls.
	 */
	public static void checkPhone(Context context, String phone, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("phone", phone);
		
		RequestTask task = new RequestTask(context, "/tele2/check_phone", parameters, callbacks);
		task.execute();
	}
	
	public static void sendTele2Code(Context context, String phone, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("phone", phone);
		
		RequestTask task = new RequestTask(context, "/tele2/send_code", parameters, callbacks);
		task.execute();
	}
	
	/**
	 * checkEmail and confirmEmail build identical maps; only the path differs.
	 */
	public static void checkEmail(Context context, String email, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("email", email);
		
		RequestTask task = new RequestTask(context, "/check_email", parameters, callbacks);
		task.execute();
	}
	
	public static void confirmEmail(Context context, String email, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("email", email);
		
		RequestTask task = new RequestTask(context, "/confirm_email", parameters, callbacks);
		task.execute();
	}
	
	public static void deactivateTele2(Context context, String deviceId, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("device_id", deviceId);
		
		RequestTask task = new RequestTask(context, "/tele2/deactivate", parameters, callbacks);
		task.execute();
	}
	
	/**
	 * Only device_id is sent; success means the server answered with error_text "OK".
	 */
	public static void unlinkTracker(Context context, String deviceId, SyncCallbacks callbacks) {
		HashMap parameters = new HashMap();
		parameters.put("device_id", deviceId);
		
		RequestTask task = new RequestTask(context, "/unlink_tracker", parameters, callbacks);
		task.execute();
	}
}
