/*
 * Shows the entry screen of the registration flow, with buttons that open the profile or the
 * tracker registration screen. onCreate sets fonts and fills the server spinner from the stored
 * developer server index. It shows that spinner only in developer mode and hides each footer link
 * whose app property is missing. Tapping the logo counts toward turning on developer mode: toasts
 * report the clicks left, and a shared countdown restarts after each click that is still short of
 * the limit. Back goes to the main UI.
 */
package ru.welrizo.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.welrizo.core.Application;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.SingleSelectionSpinner;
import ru.welrizo.util.FontLoader;

public class RegisterB2CTele2Entry extends Activity {
	/**
	 * Click counter for the developer-mode unlock, set to 0 in onCreate and raised only by
	 * onLogoClicked; it is package-private rather than private.
	 */
	int clickCount = 0;
	private CountDownTimer timer = null;
	/**
	 * Kept so that each new click toast can cancel the one before it instead of stacking on
	 * screen.
	 */
	private Toast clickToast = null;
	
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tele2_b2c_register_entry);
		
		FontLoader.applyFontByKey(RegisterB2CTele2Entry.this, "font.common.family", new int[] {
	        	R.id.tvEntryHeader,
	        	R.id.tvLoginHint,
	        	R.id.tvSelectServer,
	        	R.id.tvAboutService,
	        	R.id.tvLegalInformation,
	        	R.id.tvTehnoligaDevice,
	        	R.id.tvServicesProvidedBy
	    	});
		
		FontLoader.applyFontByKey(RegisterB2CTele2Entry.this, "font.accent.family", new int[] {
	        	R.id.buttonDoRegisterProfile,
	        	R.id.buttonDoRegisterTracker
	    	});
		
		final SettingsStore store = Application.getSettings(this);
		clickCount = 0;
		
		boolean devMode = store.isDeveloperMode();
		int serverIndex = store.getDeveloperModeServer();
		
		String[] servers = getResources().getStringArray(R.array.select_server);
		
		// Keeps the stored index inside the server list and writes the correction back; for
		// example, with 3 servers and a stored index of 5, both the setting and the spinner fall
		// back to 0.
		if (serverIndex < 0 || serverIndex >= servers.length) {
			store.setDeveloperModeServer(0);
			serverIndex = 0;
		}
		
		SingleSelectionSpinner spinnerSelectServer = (SingleSelectionSpinner) findViewById(R.id.spinnerSelectServer);
				
		spinnerSelectServer.setItems(servers);		
		spinnerSelectServer.setSelection(serverIndex);

		// The picker row exists in the layout at all times and is only hidden, so onLogoClicked
		// can reveal it later without rebuilding the spinner.
		findViewById(R.id.layoutSelectServer).setVisibility(devMode ? View.VISIBLE : View.GONE);
		
		spinnerSelectServer.setOnItemSelectedListener(new RegisterB2CTele2EntryServerListener(this));
		
		findViewById(R.id.layoutActivationHeaderBar).setOnLongClickListener(new RegisterB2CTele2EntryLongClickListener(this));
		
		TextView tv = (TextView) findViewById(R.id.tvAboutService);
		tv.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_about_service)));
		
		// A link counts as empty when the property is absent or holds the literal text "null"; in
		// that case its footer line is removed from the layout.
		if (isLinkEmpty("link.about_service")) {
			tv.setVisibility(View.GONE);
		}
		
		TextView legalInformation = (TextView) findViewById(R.id.tvLegalInformation);
		legalInformation.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_legal_information)));
		
		if (isLinkEmpty("link.legal_information")) {
			legalInformation.setVisibility(View.GONE);
		}
		
		TextView tehnoligaDevice = (TextView) findViewById(R.id.tvTehnoligaDevice);
		tehnoligaDevice.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_tehnoliga_device)));
		
		if (isLinkEmpty("link.tehnoliga_device")) {
			tehnoligaDevice.setVisibility(View.GONE);
		}
		
		TextView servicesProvidedBy = (TextView) findViewById(R.id.tvServicesProvidedBy);
		servicesProvidedBy.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_services_provided_by)));
		
		if (isLinkEmpty("link.services_provided_by")) {
			servicesProvidedBy.setVisibility(View.GONE);
		}
		
		
	}
	
	public void startCountdown() {
		// The timer is created once, lazily, and reused: 10000 ms in total, ticking every 1000 ms.
		if (timer == null) {
			timer = new RegisterB2CTele2EntryResendTimer(this, 10000L, 1000L);
		}
		
		// Cancelling before start makes a repeat call restart the countdown from the full 10 s
		// instead of leaving the earlier run going.
		timer.cancel();
		timer.start();
	}
	
	boolean isLinkEmpty(String key) {
		String property = Application.getAppProperty(getApplicationContext(), key);
		
		return (property == null) || property.equals("null");
	}
	
	public void cancelCountdown() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
	public void goLinkAboutService(View v) {
		String url = Application.getAppProperty(getApplicationContext(), "link.about_service");
		
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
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
	
	public void goLinkServicesProvidedBy(View v) {
		String url = Application.getAppProperty(getApplicationContext(), "link.services_provided_by");
		
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	public void goLinkTehnoligaDevice(View v) {
		String url = Application.getAppProperty(getApplicationContext(), "link.tehnoliga_device");
		
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	@Override
    public void onBackPressed() {
		Application.startMainUi(this);
		
		// finish runs before super.onBackPressed, and Application.startMainUi runs before
		// both.
		finish();
		super.onBackPressed();
    }
	
	public void onLogoClicked(View v) {
		final SettingsStore store = Application.getSettings(this);
		
		// Once developer mode is stored, further logo taps are ignored and the counter stops
		// growing.
		if (store.isDeveloperMode()) {
			return;
		}
		
		clickCount++;
		
		int maxClicks = getResources().getInteger(R.integer.max_clicks_needed_to_allow_developer_mode);
		int toastClicks = getResources().getInteger(R.integer.max_clicks_needed_to_show_developer_mode_toast);
		
		// For example, with a limit of 7 and a toast threshold of 3, the third tap shows the
		// clicks-left text followed by 4, and the seventh tap turns developer mode on.
		int clicksLeft = maxClicks - clickCount;
		
		if (clickCount >= toastClicks) {
			
			if (clickToast != null) {
				clickToast.cancel();
			}
			
			String msg;
			
			msg = getString(R.string.toast_developer_mode_clicks_left);
			msg += " ";
			msg += clicksLeft;
						
			clickToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			clickToast.show();
		}
		
		// Reaching the limit reselects the stored server, shows the picker, stops the countdown,
		// persists developer mode and removes the last toast; any earlier tap restarts the
		// countdown instead.
		if (clickCount >= maxClicks) {
			int serverIndex = store.getDeveloperModeServer();
			SingleSelectionSpinner spinnerSelectServer = (SingleSelectionSpinner) findViewById(R.id.spinnerSelectServer);
			spinnerSelectServer.setSelection(serverIndex);
			
			findViewById(R.id.layoutSelectServer).setVisibility(View.VISIBLE);
			
			cancelCountdown();
			store.setDeveloperMode(true);
			
			if (clickToast != null) {
				clickToast.cancel();
			}
		} else {
			startCountdown();
		}
	}
	
	public void startActivityRegisterProfile(View v) {
		Intent intent = new Intent(this, RegisterB2CTele2Profile.class);
		startActivity(intent);
		overridePendingTransition(Application.getSlideOverlapRightIn(), Application.getSlideOverlapLeftOut());
	}
	
	public void startActivityRegisterTracker(View v) {
		Intent intent = new Intent(this, RegisterB2CTele2Tracker.class);
		startActivity(intent);
		overridePendingTransition(Application.getSlideOverlapRightIn(), Application.getSlideOverlapLeftOut());
	}
}
