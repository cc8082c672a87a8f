/*
 * Registration entry screen: its buttons lead to profile or tracker registration and to a demo,
 * and its footer links come from app properties and are hidden when absent. Tapping the logo
 * enough times turns developer mode on and shows a server picker. DeveloperModeTimer clears the
 * tap count after ten quiet seconds, and a long press on the logo turns the mode off. Both helpers
 * reset clickCount directly, and the screen finishes on resume once registration is no longer
 * required.
 */
package ru.welrizo.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.welrizo.core.Application;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.SingleSelectionSpinner;
import ru.welrizo.util.FontLoader;

public class RegisterEntry extends Activity {

	/**
	 * Counts logo taps toward developer mode; it is package-visible because
	 * DeveloperModeLongClickListener and DeveloperModeTimer set it back to zero directly.
	 */
	int clickCount = 0;
	/**
	 * Created by the first restartDeveloperTimer call and reused after that; it is null until
	 * then, which is why cancelDeveloperTimer checks for null.
	 */
	private CountDownTimer resetTimer = null;
	/**
	 * The last clicks-left toast, cancelled before the next one is shown so that toasts do not
	 * queue up.
	 */
	private Toast toast = null;

	private void initFonts() {
		FontLoader.applyFontByKey(this, "font.common.family", new int[] {
			R.id.tvLoginHint,
			R.id.tvSelectServer,
			R.id.tvAboutService,
			R.id.tvLegalInformation,
			R.id.tvTehnoligaDevice,
			R.id.tvServicesProvidedBy
		});
		FontLoader.applyFontByKey(this, "font.accent.family", new int[] {
			R.id.buttonDoRegisterProfile,
			R.id.buttonDoRegisterTracker
		});
	}

	public int getLayoutId() {
		return R.layout.activity_register_entry;
	}

	/**
	 * A property that is absent, or that holds the literal text null, counts as missing, so
	 * onCreate hides the footer link that belongs to it.
	 */
	boolean isLinkMissing(final String key) {

		final String property = Application.getAppProperty(getApplicationContext(), key);

		return (property == null) || property.equals("null");

	}

	/* Restart developer mode activation timer */
	public void restartDeveloperTimer() {
		if (resetTimer == null) {
			// A ten-second window with one-second ticks; only its finish has an effect, which is
			// to clear clickCount.
			resetTimer = new DeveloperModeTimer(this, 10000, 1000);
		}
		// Cancelling first drops any pending ticks of a countdown that is still running, so start
		// measures ten seconds from this tap.
		resetTimer.cancel();
		resetTimer.start();
	}

	public void cancelDeveloperTimer() {
		if (resetTimer != null)
			resetTimer.cancel();
	}

	public void goLinkAboutService(final View view) {
		String url = Application.getAppProperty(getApplicationContext(), "link.about_service");
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Same handling as goLinkAboutService; the next two methods do the same, each with its own
	 * property key.
	 */
	public void goLinkLegalInformation(final View view) {
		String url = Application.getAppProperty(getApplicationContext(), "link.legal_information");
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public void goLinkServicesProvidedBy(final View view) {
		String url = Application.getAppProperty(getApplicationContext(), "link.services_provided_by");

		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;

			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
	}

	public void goLinkTehnoligaDevice(final View view) {
		String url = Application.getAppProperty(getApplicationContext(), "link.tehnoliga_device");
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Back opens the main UI and closes this screen instead of returning to the screen below it;
	 * the tap count is cleared first.
	 */
	@Override
	public void onBackPressed() {
		clickCount = 0;
		Application.startMainUi(this);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initFonts();
		SettingsStore settings = Application.getSettings(this);

		clickCount = 0;

		SingleSelectionSpinner spinnerSelectServer;

		boolean developerMode = settings.isDeveloperMode();
		int server = settings.getDeveloperModeServer();
		String[] servers = getResources().getStringArray(R.array.select_server);

		// A stored index outside the server list falls back to 0 and is saved back; with three
		// servers, both -1 and 3 become 0.
		if (server < 0 || server >= servers.length) {
			server = 0;
			settings.setDeveloperModeServer(server);
		}

		spinnerSelectServer = (SingleSelectionSpinner) findViewById(R.id.spinnerSelectServer);

		spinnerSelectServer.setItems(servers);
		spinnerSelectServer.setSelection(server);

		if (developerMode) {
			findViewById(R.id.layoutSelectServer).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layoutSelectServer).setVisibility(View.GONE);
		}

		spinnerSelectServer.setOnItemSelectedListener(new ServerSelectionListener(this));

		// Handling long click on welrizo logo
		((ImageView) findViewById(R.id.welrizoLogoImage)).setOnLongClickListener(new DeveloperModeLongClickListener(this));

		// Each of the four footer entries gets HTML-formatted text from its string resource and is
		// hidden when its link property is missing.
		TextView tvAboutService = (TextView) findViewById(R.id.tvAboutService);
		tvAboutService.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_about_service)));
		if (isLinkMissing("link.about_service")) {
			tvAboutService.setVisibility(View.GONE);
		}

		TextView tvLegalInformation = (TextView) findViewById(R.id.tvLegalInformation);
		tvLegalInformation.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_legal_information)));
		if (isLinkMissing("link.legal_information")) {
			tvLegalInformation.setVisibility(View.GONE);
		}

		TextView tvTehnoligaDevice = (TextView) findViewById(R.id.tvTehnoligaDevice);
		tvTehnoligaDevice.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_tehnoliga_device)));
		if (isLinkMissing("link.tehnoliga_device")) {
			tvTehnoligaDevice.setVisibility(View.GONE);
		}

		TextView tvServicesProvidedBy = (TextView) findViewById(R.id.tvServicesProvidedBy);
		tvServicesProvidedBy.setText(Html.fromHtml(getResources().getString(R.string.footer_copyrights_services_provided_by)));
		if (isLinkMissing("link.services_provided_by")) {
			tvServicesProvidedBy.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts logo taps until developer mode turns on. With a maximum of 7 and a toast threshold of
	 * 3, for example, taps 3 to 6 show 4, 3, 2 and 1 clicks left. Tap 7 shows the server picker,
	 * stops the reset timer and saves the mode. Every tap below the maximum restarts the
	 * ten-second reset window.
	 */
	public void onLogoClicked(View v) {
		final SettingsStore settings = Application.getSettings(this);
		// While the mode is already on, taps are ignored and clickCount does not grow.
		if (settings.isDeveloperMode()) {
			// Developer mode is already activated
		} else {
			clickCount++;
			final int maxClicks = getResources().getInteger(R.integer.max_clicks_needed_to_allow_developer_mode);
			final int clicksToShowToast = getResources().getInteger(R.integer.max_clicks_needed_to_show_developer_mode_toast);
			final int leftClicks = maxClicks - clickCount;
			if (clickCount >= clicksToShowToast) {
				if (toast != null) {
					toast.cancel();
				}
				String message = getString(R.string.toast_developer_mode_clicks_left) + " " + leftClicks;
				toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast.show();
			}
			if (clickCount >= maxClicks) {
				int server = settings.getDeveloperModeServer();
				SingleSelectionSpinner spinnerSelectServer = (SingleSelectionSpinner) findViewById(R.id.spinnerSelectServer);

				spinnerSelectServer.setSelection(server);
				findViewById(R.id.layoutSelectServer).setVisibility(View.VISIBLE);
				cancelDeveloperTimer();
				settings.setDeveloperMode(true);
				if (toast != null) {
					toast.cancel();
				}
			}
			else {
				restartDeveloperTimer();
			}
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen drops any tap sequence that was not finished.
		clickCount = 0;
		cancelDeveloperTimer();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!GpsStatusController.copyState().isRegistrationRequired()) {
			finish();
		}
	}

	/**
	 * This method and the next two start their screen and replace the default transition with the
	 * right-in, left-out slide.
	 */
	public void startActivityHelp(final View view) {
		final Intent i = new Intent(this, Demo.class);
		startActivity(i);
		overridePendingTransition(Application.getSlideOverlapRightIn(), Application.getSlideOverlapLeftOut());
	}

	public void startActivityRegisterProfile(final View view) {
		final Intent i = new Intent(this, RegisterProfile.class);
		startActivity(i);
		overridePendingTransition(Application.getSlideOverlapRightIn(), Application.getSlideOverlapLeftOut());
	}

	public void startActivityRegisterTracker(final View view) {
		final Intent i = new Intent(this, RegisterTracker.class);
		startActivity(i);
		overridePendingTransition(Application.getSlideOverlapRightIn(), Application.getSlideOverlapLeftOut());
	}
}
