/*
 * Runs phone-based profile registration in two steps held in a ViewFlipper. continueRegistration
 * checks the phone number and a password of at least 4 characters. It then stores and displays the
 * phone and sends a login check whose callback decides what happens next. showCodeStep flips to
 * the code child and starts a 60-second resend countdown. sendNewCode re-requests the SMS code
 * only while isResendEnabled is true, and activateSmsCode registers using the normalized stored
 * phone, the password, the code and the device id. onStop cancels the countdown and dismisses
 * dialogs, and onRestart restarts it if resend is still disabled.
 */
package ru.welrizo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ru.welrizo.core.Application;
import ru.welrizo.network.ServerRequests;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;
import ru.welrizo.util.FontLoader;

public class RegisterB2CTele2Profile extends Activity {
	/**
	 * Tracks whether the password is shown in plain text; it starts hidden and is flipped by each
	 * tap on the eye icon.
	 */
	private boolean bPasswordVisible = false;
	private CountDownTimer timer = null;
	/**
	 * Gate for sendNewCode; startResendTimer clears it at the start of every countdown.
	 */
	boolean isResendEnabled = false;
	
	private void setupFonts() {
		FontLoader.applyFontByKey(RegisterB2CTele2Profile.this, "font.common.family", new int[] {
        	R.id.tvPageRegisterProfileHeader,
        	R.id.tvUserRegistrationNoticeAboutPhone,
        	R.id.tvUserRegistrationNoticeAboutTracker,
        	R.id.etActivationPhone,
        	R.id.etRegUserPassword,
        	R.id.buttonDoRegisterProfileCancel,
        	R.id.tvAgreementNoticeRegistration,
        	R.id.tvAgreementNoticeLink,
        	R.id.tvRegUserNoticePhoneConfirmation,
        	R.id.tvYourPhoneNumberLabel,
        	R.id.etActivationCode,
        	R.id.tvSendNewCode,
        	R.id.tvSendNewCodeTimerNotice,
        	
    	});
		
		FontLoader.applyFontByKey(RegisterB2CTele2Profile.this, "font.accent.family", new int[] {
        	R.id.tvYourPhoneNumber,
        	R.id.buttonDoRegisterProfileSubmit,
        	R.id.btnSubmitRegistration
    	});
	}
	
	void requestSmsCode(String phone) {
		ServerRequests.sendTele2Code(RegisterB2CTele2Profile.this, phone, new RegisterB2CTele2ProfileCallback(this));
	}
	
	
	/**
	 * Strips "+79" down to "9" and then removes every remaining '+'. For example, "+79" followed
	 * by nine digits becomes "9" and the same nine digits, while a "+375…" number only loses its
	 * plus sign.
	 */
	private String normalizePhone(String phone) {
		phone = phone.replace("+79", "9");
		phone = phone.replace("+", "");
		return phone;
	}
	
	final void showCodeStep() {
		ViewFlipper flips = (ViewFlipper) findViewById(R.id.registrationFlips);
				
		// The flip and its slide animation are skipped when the code step is already shown, but
		// the resend countdown still restarts.
		if (flips.getDisplayedChild() != 1) {
			flips.setInAnimation(AnimationUtils.loadAnimation(RegisterB2CTele2Profile.this, R.anim.slide_simple_right_in));
			flips.setOutAnimation(AnimationUtils.loadAnimation(RegisterB2CTele2Profile.this, R.anim.slide_simple_left_out));
			flips.setDisplayedChild(1);
		}
		
		startResendTimer();
	}
	
	final void startResendTimer() {
		isResendEnabled = false;
		
		if (timer == null) {
			// The countdown runs for 60000 ms and ticks every 1000 ms; the timer object is built
			// once and reused on later calls.
			timer = new ProfileResendTimer(this, 60000L, 1000L);
		}
		
		timer.cancel();
		timer.start();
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
	
	public void togglePasswordVisibility(View v) {
		bPasswordVisible = !bPasswordVisible;
		
		ImageView imgVisibilityIcon = (ImageView) findViewById(R.id.imgPasswordVisibilityIcon);
		
		if (bPasswordVisible) {
			imgVisibilityIcon.setImageDrawable(getResources().getDrawable(R.drawable.eye_visible));
		} else {
			imgVisibilityIcon.setImageDrawable(getResources().getDrawable(R.drawable.eye_hidden));
		}
		
		setPasswordVisible(bPasswordVisible);
	}
	
	void setPasswordVisible(boolean bValue) {
		EditText etPassword = (EditText) findViewById(R.id.etRegUserPassword);
		
		// With the password flag the field masks its characters; without it, the field shows plain
		// text.
		if (!bValue) {
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		
		// Fonts are applied again after the input type changes so the field keeps the app's font
		// family.
		setupFonts();
		
		// Moves the cursor to the end of the text so that typing after a toggle continues after
		// the existing characters.
		int nSelectionEndIndex = etPassword.length();
        Spannable etInputTextSpan = etPassword.getText();
        Selection.setSelection(etInputTextSpan, nSelectionEndIndex);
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
			// The code is resent to the phone saved by continueRegistration, not to whatever the
			// phone field holds now.
			String activationPhone = Application.getSettings(this).getActivationPhone();
			DialogUtils.showLoader(RegisterB2CTele2Profile.this);
			ServerRequests.sendTele2Code(RegisterB2CTele2Profile.this, activationPhone, new ProfileResendCallback(this));
		}
	}
	
	public void continueRegistration(View v) {
		Activity ctx = RegisterB2CTele2Profile.this;
		EditText etActivationPhone = (EditText) findViewById(R.id.etActivationPhone);
		EditText etPassword = (EditText) findViewById(R.id.etRegUserPassword);
		
		String activationPhone = etActivationPhone.getText().toString();
		String password = etPassword.getText().toString();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(RegisterB2CTele2Profile.this.findViewById(R.id.etActivationPhone).getWindowToken(), 0);
		
		// validate phone
		if (!Application.isValidPhoneNumber(ctx, activationPhone)) {
			if (Application.isBelarusFormatAllowed(ctx)) {
				DialogUtils.showMessageDialog(ctx, getResources().getString(R.string.reg_error_invalid_phone_with_belarus));
			} else {
				DialogUtils.showMessageDialog(ctx, getResources().getString(R.string.reg_error_invalid_phone));	
			}
			
			return;
		}
		
		// validate password
		if (password.length() < 4) {
			DialogUtils.showMessageDialog(ctx, getResources().getString(R.string.reg_error_password_too_short));
			return;
		}
		
		// The raw phone text is saved and displayed, but the login check gets the normalized form;
		// the raw value also goes to the retry callback.
		Application.getSettings(ctx).setActivationPhone(activationPhone);
		
		TextView tvYourPhoneNumber = (TextView) findViewById(R.id.tvYourPhoneNumber);
		tvYourPhoneNumber.setText(activationPhone);
		
		String phone = normalizePhone(activationPhone);
				
		DialogUtils.showLoader(ctx);
				
		ServerRequests.checkTele2Login(ctx, phone, new RegisterB2CTele2ProfileRetryCallback(this, activationPhone));
	}
	
	public void activateSmsCode(View v) {
		String phone = Application.getSettings(this).getActivationPhone();
		
		EditText etActivationCode = (EditText) findViewById(R.id.etActivationCode);
		EditText etPassword = (EditText) findViewById(R.id.etRegUserPassword);
		
		String code = etActivationCode.getText().toString();
		String password = etPassword.getText().toString();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(RegisterB2CTele2Profile.this.findViewById(R.id.etActivationCode).getWindowToken(), 0);
        
        // The account username is the normalized stored phone, so it matches the value sent to
        // checkTele2Login.
        String username = normalizePhone(phone);
        String deviceId = Application.getDeviceId(this);
        
		DialogUtils.showLoader(RegisterB2CTele2Profile.this);
		
		ServerRequests.registerUserWithPassword(RegisterB2CTele2Profile.this, username, password, phone, code, deviceId, new RegisterB2CTele2ProfileActivationCallback(this));
	}
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tele2_b2c_register_profile);
		
		setupFonts();
		ViewFlipper flip = ((ViewFlipper)findViewById(R.id.registrationFlips));
		// Only the visible child is measured, so the flipper takes the height of the current step
		// rather than the tallest one.
		flip.setMeasureAllChildren(false);;
	}
	
	public void cancelRegistration(View v) {
		finish();
		overridePendingTransition(Application.getSlideOverlapLeftIn(), Application.getSlideOverlapRightOut());
	}
}
