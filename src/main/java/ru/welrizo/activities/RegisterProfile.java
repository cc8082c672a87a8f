/*
 * Two-step email registration inside a ViewFlipper. Page 0 takes the email and password, checks
 * them locally, saves the email to settings and asks the server to check it. Page 1 takes the
 * confirmation code and sends the email, code, password and device id for registration. Server
 * replies go to the RegisterProfile callback classes. A 60-second RegisterProfileResendTimer
 * controls the send-new-code link through codeResendEnabled; onStop cancels the timer, and
 * onRestart starts it again if resending was still disabled.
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
import android.util.Patterns;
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

public class RegisterProfile extends Activity {
	
	/**
	 * Toggled by togglePasswordVisibility; false means the field is masked.
	 */
	private boolean passwordVisible = false;
	/**
	 * Created by the first startResendTimer call and reused after that; onStop and onRestart check
	 * it for null.
	 */
	private CountDownTimer resendTimer = null;
	
	/**
	 * While this is false, sendNewCode does nothing; startResendTimer clears it, and no code in
	 * this class sets it to true.
	 */
	boolean codeResendEnabled = false;

	private void initFonts() {
		FontLoader.applyFontByKey(this, "font.common.family", new int[] {
			R.id.tvPageRegisterProfileHeader,
			R.id.tvUserRegistrationNoticeAboutEmail,
			R.id.tvUserRegistrationNoticeAboutTracker,
			R.id.etRegUserEmail,
			R.id.etRegUserPassword,
			R.id.buttonDoRegisterProfileCancel,
			R.id.tvAgreementNoticeRegistration,
			R.id.tvAgreementNoticeLink,
			R.id.tvRegUserNoticeEmailConfirmation,
			R.id.tvYourEmailAddressLabel,
			R.id.etConfirmationCode,
			R.id.tvSendNewCode,
			R.id.tvSendNewCodeTimerNotice
		});
		FontLoader.applyFontByKey(this, "font.accent.family", new int[] {
			R.id.tvYourEmailAddress,
			R.id.buttonDoRegisterProfileSubmit,
			R.id.btnSubmitRegistration
		});
	}

	/**
	 * Requests a confirmation code for the email, and RegisterProfileLoginCallback handles the
	 * reply. It is package-visible and is not called within this class.
	 */
	void sendConfirmationCode(String email) {
		ServerRequests.confirmEmail(this, email, new RegisterProfileLoginCallback(this));
	}
	
	/**
	 * Matches the whole string against the platform email pattern; an empty string fails.
	 */
	private static boolean isValidEmail(CharSequence target) {
	    return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	final void showConfirmationStep() {
		final ViewFlipper vf = (ViewFlipper) findViewById(R.id.registrationFlips);
		// Child 1 is the code page; when it is already showing, only the countdown restarts.
		if (vf.getDisplayedChild() != 1) {
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_right_in));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_left_out));
			vf.setDisplayedChild(1);
		}
		startResendTimer();
	}

	final void startResendTimer() {
		codeResendEnabled = false;
		// One timer instance is kept, set to 60 seconds with one-second ticks.
		if (resendTimer == null)
			resendTimer = new RegisterProfileResendTimer(this, 60000, 1000);
		// Cancelling drops any pending ticks, so start runs a full 60 seconds from now.
		resendTimer.cancel();
		resendTimer.start();
	}

	void updatePasswordInputType(final boolean visible) {
		final EditText password = (EditText) findViewById(R.id.etRegUserPassword);
		if (!visible) {
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			password.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		// Fonts are applied again because changing the input type can replace the field's
		// typeface.
		initFonts();
		// Puts the cursor after the last character, for example at 4 for a four-letter password.
		int pos = password.length();
		Selection.setSelection(password.getText(), pos);
	}

	public void activateEmailCode(final View view) {
		
		// The email comes from settings, where continueRegistration saved it, and the password
		// comes from the first page's field, which the flipper keeps.
		final String email = Application.getSettings(this).getActivationEmail();
		final String deviceId = Application.getDeviceId(this);
		final String password = ((EditText) findViewById(R.id.etRegUserPassword)).getText().toString();
		final EditText code = ((EditText) findViewById(R.id.etConfirmationCode));

		InputMethodManager imm = (InputMethodManager)getSystemService(
			Context.INPUT_METHOD_SERVICE);

		// Hiding soft keyboard after registration
		imm.hideSoftInputFromWindow(findViewById(R.id.etConfirmationCode).getWindowToken(), 0);

		// Too few digits
		if (code.length() < 4) {
			// Codes shorter than four characters are rejected without a request, and the field is
			// cleared so the code can be typed again.
			DialogUtils.showMessageDialog(RegisterProfile.this, getResources().getString(R.string.reg_error_wrong_confirmation_code));
			code.setText("");
			return;
		}

		DialogUtils.showLoader(this);
		ServerRequests.registerEmail(this, email, code.getText().toString(), password, deviceId, new RegisterProfileActivationCallback(this));
		
	}

	/**
	 * Leaves with the reverse slide, left in and right out; onBackPressed does the same.
	 */
	public void cancelRegistration(final View view) {
		finish();
		overridePendingTransition(Application.getSlideOverlapLeftIn(), Application.getSlideOverlapRightOut());
	}

	public void continueRegistration(final View view) {
		final String email = ((EditText) findViewById(R.id.etRegUserEmail)).getText().toString();
		final String password = ((EditText) findViewById(R.id.etRegUserPassword)).getText().toString();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);

		// Hiding soft keyboard after registration
		imm.hideSoftInputFromWindow(findViewById(R.id.etRegUserEmail).getWindowToken(), 0);

		// Not valid email
		if (!isValidEmail(email)) {
			DialogUtils.showMessageDialog(RegisterProfile.this, getResources().getString(R.string.reg_error_invalid_email));
			return;
		}
		
		// Too short
		if (password.length() < 4) {
			DialogUtils.showMessageDialog(RegisterProfile.this, getResources().getString(R.string.reg_error_password_too_short));
			return;
		}
		
		final TextView tvEmail = (TextView) findViewById(R.id.tvYourEmailAddress);
		// Saved before the request so that activateEmailCode and sendNewCode read the same address
		// from settings.
		Application.getSettings(this).setActivationEmail(email);
		tvEmail.setText(email);
		DialogUtils.showLoader(this);
		ServerRequests.checkEmail(this, email, new RegisterProfileSendCallback(this, email));
	}
	
	public void goLinkLegalInformation(final View view) {
		
		String url = Application.getAppProperty(getApplicationContext(), "link.legal_information");
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(Application.getSlideOverlapLeftIn(), Application.getSlideOverlapRightOut());
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_profile);
		initFonts();
		final ViewFlipper vf = (ViewFlipper) findViewById(R.id.registrationFlips);
		// The flipper is sized by the page on display only, not by its tallest child.
		vf.setMeasureAllChildren(false);
	}

	@Override
	protected void onStop() {
		// Dialogs are dismissed and the countdown is stopped while the screen is hidden.
		DialogUtils.dismissAll();
		if (resendTimer != null) {
			resendTimer.cancel();
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A countdown that onStop cancelled starts again, so resend is not left disabled.
		if (resendTimer != null && !codeResendEnabled) {
			resendTimer.start();
		}
	}

	public void sendNewCode(final View view) {
		// Taps are ignored while a countdown blocks resending.
		if (codeResendEnabled == false)
			return;
		final String email = Application.getSettings(this).getActivationEmail();
		DialogUtils.showLoader(this);
		// The same server request as sendConfirmationCode, but RegisterProfileNewCodeCallback
		// handles the reply.
		ServerRequests.confirmEmail(this, email, new RegisterProfileNewCodeCallback(this));
	}

	public void togglePasswordVisibility(final View view) {
		passwordVisible = !passwordVisible;
		final ImageView img = (ImageView) findViewById(R.id.imgPasswordVisibilityIcon);
		if(passwordVisible) {
			img.setImageDrawable(getResources().getDrawable(R.drawable.eye_visible));
		} else {
			img.setImageDrawable(getResources().getDrawable(R.drawable.eye_hidden));
		}
		updatePasswordInputType(passwordVisible);
	}
}
