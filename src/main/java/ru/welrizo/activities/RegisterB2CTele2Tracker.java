/*
 * Runs tracker registration in two steps held in a ViewFlipper: a login-and-phone form, then an
 * SMS code form. continueRegistration requires a non-empty normalized login and a valid phone. It
 * then stores and displays the phone and sends a login check whose callback decides what follows.
 * showCodeStep flips to the code child and starts a 60-second resend countdown; sendNewCode works
 * only while isResendEnabled is true. activateSmsCode registers the tracker with the normalized
 * login, the stored phone, the code and the device id. onStop cancels the countdown and dismisses
 * dialogs, and onRestart restarts it if resend is still disabled.
 */
package ru.welrizo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ru.welrizo.core.Application;
import ru.welrizo.network.ServerRequests;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;
import ru.welrizo.util.FontLoader;

public class RegisterB2CTele2Tracker extends Activity {
	
	private CountDownTimer timer = null;
	/**
	 * Gate for sendNewCode; startResendTimer clears it at the start of every countdown.
	 */
	boolean isResendEnabled = false;
	
	// Drops a leading +7 or 8 from a mobile number and strips phone formatting characters
	private String normalizeLogin(String login) {
		login = login.trim();
		
		// The prefix checks run before the formatting is stripped, so they only match unformatted
		// numbers. For example, "+79" plus nine digits (12 characters) becomes "9" plus nine
		// digits, while "+7(900)000-00-00" keeps its 7 and ends as "79000000000".
		if (login.length() == 12 && login.substring(0, 3).equals("+79")) {
			login = login.substring(2);
		}
		
		// An 11-character number starting with "89" loses its leading 8; for example, "89" plus
		// nine digits becomes "9" plus nine digits.
		if (login.length() == 11 && login.substring(0, 2).equals("89")) {
			login = login.substring(1);
		}
		
		// Removes every '+', '(', ')' and '-'; trim only removed whitespace at the ends, so inner
		// spaces stay.
		login = login.replaceAll("\\+", "");
		login = login.replaceAll("\\(", "");
		login = login.replaceAll("\\)", "");
		login = login.replaceAll("-", "");
		
		return login;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tele2_b2c_register_tracker);
		
		setupFonts();
		ViewFlipper flip = ((ViewFlipper)findViewById(R.id.registrationFlips));
		flip.setMeasureAllChildren(false);;
	}
	
	final void showCodeStep() {
		ViewFlipper flips = (ViewFlipper) findViewById(R.id.registrationFlips);
				
		if (flips.getDisplayedChild() != 1) {
			flips.setInAnimation(AnimationUtils.loadAnimation(RegisterB2CTele2Tracker.this, R.anim.slide_simple_right_in));
			flips.setOutAnimation(AnimationUtils.loadAnimation(RegisterB2CTele2Tracker.this, R.anim.slide_simple_left_out));
			flips.setDisplayedChild(1);
		}
		
		startResendTimer();
	}
	
	final void requestSmsCode(String phone) {
		ServerRequests.sendTele2Code(RegisterB2CTele2Tracker.this, phone, new TrackerBasicCallback(this));
	}
	
	final void startResendTimer() {
		isResendEnabled = false;
		
		if (timer == null) {
			// The countdown runs for 60000 ms and ticks every 1000 ms; the timer object is built
			// once and reused on later calls.
			timer = new TrackerResendTimer(this, 60000L, 1000L);
		}
		
		timer.cancel();
		timer.start();
	}
	
	private void setupFonts() {
		FontLoader.applyFontByKey(RegisterB2CTele2Tracker.this, "font.common.family", new int[] {
        	R.id.tvPageRegisterProfileHeader,
        	R.id.tvUserRegistrationNoticeAboutPhone,
        	R.id.tvUserRegistrationNoticeAboutTracker,
        	R.id.etLoginOrEmail,
        	R.id.etActivationPhone,
        	R.id.buttonDoRegisterProfileCancel,
        	R.id.tvAgreementNoticeRegistration,
        	R.id.tvAgreementNoticeLink,
        	R.id.tvRegUserNoticePhoneConfirmation,
        	R.id.tvYourPhoneNumberLabel,
        	R.id.etActivationCode,
        	R.id.tvSendNewCode,
        	R.id.tvSendNewCodeTimerNotice,
        	
    	});
		
		FontLoader.applyFontByKey(RegisterB2CTele2Tracker.this, "font.accent.family", new int[] {
        	R.id.tvYourPhoneNumber,
        	R.id.buttonDoRegisterProfileSubmit,
        	R.id.btnSubmitRegistration
    	});
	}
	
	public void goLinkLegalInformation(View v) {
		String url = Application.getAppProperty(getApplicationContext(), "link.legal_information");
		
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	public void sendNewCode(View v) {
		
		if (isResendEnabled) {
			// The code is resent to the phone saved by continueRegistration, not to the current
			// contents of the field.
			String activationPhone = Application.getSettings(this).getActivationPhone();
			DialogUtils.showLoader(RegisterB2CTele2Tracker.this);
			ServerRequests.sendTele2Code(RegisterB2CTele2Tracker.this, activationPhone, new TrackerResendCodeCallback(this));
		}
	}
	
	public void continueRegistration(View v) {
		Activity ctx = RegisterB2CTele2Tracker.this;
		EditText etLogin = (EditText) findViewById(R.id.etLoginOrEmail);
		EditText etActivationPhone = (EditText) findViewById(R.id.etActivationPhone);
		
		String login = etLogin.getText().toString();
		String activationPhone = etActivationPhone.getText().toString();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(RegisterB2CTele2Tracker.this.findViewById(R.id.etActivationPhone).getWindowToken(), 0);
		
		String loginNormalized = normalizeLogin(login);
		
		// A login that is blank or made up only of the stripped characters, such as "+()-", ends
		// up empty and is rejected.
		if (loginNormalized.length() < 1) {
			DialogUtils.showMessageDialog(ctx, getResources().getString(R.string.reg_error_login_is_required));
			return;
		}
		
		if (!Application.isValidPhoneNumber(ctx, activationPhone)) {
			if (Application.isBelarusFormatAllowed(ctx)) {
				DialogUtils.showMessageDialog(ctx, getResources().getString(R.string.reg_error_invalid_phone_with_belarus));
			} else {
				DialogUtils.showMessageDialog(ctx, getResources().getString(R.string.reg_error_invalid_phone));	
			}
			
			return;
		}
		
		Application.getSettings(ctx).setActivationPhone(activationPhone);
		
		TextView tvYourPhoneNumber = (TextView) findViewById(R.id.tvYourPhoneNumber);
		tvYourPhoneNumber.setText(activationPhone);
		
		DialogUtils.showLoader(ctx);
		// The server checks the normalized login, while the raw phone text is saved, displayed and
		// handed to the conflict callback.
		ServerRequests.checkTele2Login(ctx, loginNormalized, new TrackerConflictCallback(this, activationPhone));
	}
	
	public void activateSmsCode(View v) {
		String reg_phone = Application.getSettings(this).getActivationPhone();
		
		EditText etLogin = (EditText) findViewById(R.id.etLoginOrEmail);
		EditText etActivationCode = (EditText) findViewById(R.id.etActivationCode);
		String username = etLogin.getText().toString();
		String code = etActivationCode.getText().toString();
		
		// The login is normalized the same way as in continueRegistration, so registration uses
		// the value that was checked, as long as the field has not been edited since.
		username = normalizeLogin(username);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(RegisterB2CTele2Tracker.this.findViewById(R.id.etActivationCode).getWindowToken(), 0);
        
        String deviceId = Application.getDeviceId(this);
        
		DialogUtils.showLoader(RegisterB2CTele2Tracker.this);
		
		ServerRequests.registerTele2Tracker(RegisterB2CTele2Tracker.this, username, reg_phone, code, deviceId, new TrackerActivationCallback(this));
	}
	
	public void cancelRegistration(View v) {
		finish();
		overridePendingTransition(Application.getSlideOverlapLeftIn(), Application.getSlideOverlapRightOut());
	}
	
	@Override
	protected void onStop() {
		DialogUtils.dismissAll();
		
		if (timer != null) {
			timer.cancel();
		}
		
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// A countdown that onStop cancelled starts again, so resend is not left disabled.
		if (timer != null && !isResendEnabled) {
			timer.start();
		}
	}
	
	@Override
    public void onBackPressed() {
		finish();
		overridePendingTransition(Application.getSlideOverlapLeftIn(), Application.getSlideOverlapRightOut());
    }
}
