/*
 * Screen that links this device as a tracker to an account given by login and password.
 * submitRegistration requires a login that is not empty and a password of at least four
 * characters. It then shows a loader and sends the login, password and device id to the server,
 * passing the reply to RegisterProfileActivationCallback, the same class that RegisterProfile's
 * code step uses. The other methods toggle password masking, open the legal link or
 * RegisterProfile, and leave with a reverse slide.
 */
package ru.welrizo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import ru.welrizo.core.Application;
import ru.welrizo.network.ServerRequests;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;
import ru.welrizo.util.FontLoader;

/**
 * Делает привязку Трекера по паре логин-пароль к пользователю
 */
public class RegisterTracker extends Activity {
	
	/**
	 * Toggled by togglePasswordVisibility; false means the field is masked.
	 */
	private boolean passwordVisible = false;
	
	private void initFonts() {
		FontLoader.applyFontByKey(this, "font.common.family", new int[] {
			R.id.tvPageRegisterTrackerHeader,
			R.id.tvLinkToFormHeader,
			R.id.etErrorFormLogin,
			R.id.etErrorFormPassword,
			R.id.buttonDoRegisterTrackerCancel,
			R.id.tvAgreementNoticeRegistration,
			R.id.tvAgreementNoticeLink
		});
		FontLoader.applyFontByKey(this, "font.accent.family", new int[] {
			R.id.buttonDoRegisterTrackerSubmit
		});

	}

	/**
	 * Masks or unmasks the password field. It then applies the fonts again, because changing the
	 * input type can replace the typeface, and moves the cursor to the end, for example to
	 * position 6 for six characters.
	 */
	void updatePasswordInputType(final boolean visible) {
		final EditText password = (EditText) findViewById(R.id.etErrorFormPassword);
		if (!visible) {
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			password.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		initFonts();
		int pos = password.length();
		Selection.setSelection(password.getText(), pos);
		
	}

	/**
	 * Cancel and back both finish the screen with the reverse slide, left in and right out.
	 */
	public void cancelRegistration(final View view) {
		finish();
		overridePendingTransition(Application.getSlideOverlapLeftIn(), Application.getSlideOverlapRightOut());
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
		setContentView(R.layout.activity_register_tracker);
		initFonts();
	}
	
	@Override
	protected void onStop() {
		// Closes any open dialogs before the screen stops.
		DialogUtils.dismissAll();
		super.onStop();
	}

	/**
	 * Opens email registration with the forward slide, right in and left out.
	 */
	public void startActivityRegisterProfile(final View view) {
		final Intent i = new Intent(this, RegisterProfile.class);
		startActivity(i);
		overridePendingTransition(Application.getSlideOverlapRightIn(), Application.getSlideOverlapLeftOut());
	}

	public void submitRegistration(final View view) {
		final String login = ((EditText) findViewById(R.id.etErrorFormLogin)).getText().toString();
		final String password = ((EditText) findViewById(R.id.etErrorFormPassword)).getText().toString();
		final String deviceId = Application.getDeviceId(this);

		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Hiding soft keyboard after registration
		imm.hideSoftInputFromWindow(findViewById(R.id.etErrorFormLogin).getWindowToken(), 0);
		
		// No login entered
		if (login.length() < 1) {
			// Only an empty login is rejected; the login format is not checked.
			DialogUtils.showMessageDialog(RegisterTracker.this, getResources().getString(R.string.reg_error_login_is_required));
			return;
		}
		
		// Too short
		if (password.length() < 4) {
			DialogUtils.showMessageDialog(RegisterTracker.this, getResources().getString(R.string.reg_error_password_too_short));
			return;
		}
		
		// The loader is shown only after both checks pass, so a rejected form never leaves it
		// showing.
		DialogUtils.showLoader(this);
		ServerRequests.registerTracker(this, login, password, deviceId, new RegisterProfileActivationCallback(this));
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
