/*
 * Runs a two-step phone activation screen: flipper page 0 takes the phone number and page 1 takes
 * the SMS code. sendActivationCode validates the number, saves it in the settings and sends a
 * phone check whose callback continues the flow. activateSmsCode later sends that saved number
 * with the typed code, and showPhoneStep and showCodeStep slide between the pages. Repeated taps
 * on the logo unlock a developer mode that shows a server selector, and a restartable countdown
 * timer runs between taps. Footer texts come from HTML strings and are hidden when their link
 * property is missing, and the link handlers open the configured web pages.
 */
package ru.welrizo.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import ru.welrizo.core.Application;
import ru.welrizo.core.SettingsStore;
import ru.welrizo.network.ServerRequests;
import ru.welrizo.tracker.R;
import ru.welrizo.ui.DialogUtils;
import ru.welrizo.ui.SingleSelectionSpinner;

public class RegisterB2BTele2 extends Activity {

    /**
     * Counts logo taps toward developer mode and is reset to 0 in onCreate.
     */
    int developerClickCount = 0;
    private CountDownTimer confirmationTimer = null;
    private Toast mCountDownToast = null;

    /**
     * Requests an SMS code for the number, and the result goes to RegisterB2BTele2Callback.
     */
    final void requestSmsCode(String phoneNumber) {
        ServerRequests.sendTele2Code(this, phoneNumber, new RegisterB2BTele2Callback(this));
    }

    private void applyCommonFonts() {
        ru.welrizo.util.FontLoader.applyFontByKey(
            this, "font.common.family", FIELDS_TO_FONTIFY_GENERIC);

        ru.welrizo.util.FontLoader.applyFontByKey(
            this, "font.accent.family", FIELDS_TO_FONTIFY_ACCENT);
    }

    /**
     * Slides back to page 0 only when another page is shown, so calling it on the phone page
     * starts no animation.
     */
    private void showPhoneStep() {
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        
        if (flipper.getDisplayedChild() != 0) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_left_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_right_out));
            flipper.setDisplayedChild(0);
        }
    }
   
    /**
     * Slides forward to page 1 using the directions opposite to showPhoneStep, and does nothing
     * when that page is already shown.
     */
    final void showCodeStep() {
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        
        if (flipper.getDisplayedChild() != 1) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_right_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_simple_left_out));
            flipper.setDisplayedChild(1);
        }
    }
    
    /**
     * The timer is built once with a 10,000 ms total and 1,000 ms ticks. Cancel followed by start
     * restarts it from the full 10 seconds on every call.
     */
    public void startConfirmationTimer() {
        if (confirmationTimer == null) {
            confirmationTimer = new RegisterB2BTele2ResendTimer(this, 10 * 1000, 1 * 1000);
        }

        confirmationTimer.cancel();
        confirmationTimer.start();
    }

    /**
     * Treats both a null value and the literal string null as no link.
     */
    boolean isLinkMissing(String key) {
        String property = Application.getAppProperty(getApplicationContext(), key);
        return (property == null) || property.equals("null");
    }

    public void activateSmsCode(View view) {
        // The phone comes from the settings, not the input field, so it is the number saved by
        // sendActivationCode before this step.
        String phoneNumber = Application.getSettings(this).getActivationPhone();
        EditText etCode = (EditText)findViewById(R.id.etActivationCode);        
        String code = etCode.getText().toString(); 

        // Hide the on-screen keyboard
        InputMethodManager inputMethodManager = (InputMethodManager)
                this.getSystemService(this.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the loader appears and the request goes out. The result
        // reaches RegisterB2BTele2ActivationCallback.
        inputMethodManager.hideSoftInputFromWindow(
                findViewById(R.id.etActivationCode).getWindowToken(),
                0);
        DialogUtils.showLoader(this);
        ServerRequests.activateTele2(this, phoneNumber, code, 
            new RegisterB2BTele2ActivationCallback(this));
    }

    public void cancelConfirmationTimer() {
        if (confirmationTimer != null) {
            confirmationTimer.cancel();
        }
    }

    public void cancelSmsConfirmation(View view) {
        showPhoneStep();
    }

    public void goLinkAboutService(View view) {
        String aboutServiceLink = Application.getAppProperty(getApplicationContext(),
                "link.about_service");
        
        if (!aboutServiceLink.startsWith("http://") && !aboutServiceLink.startsWith("https://"))
            aboutServiceLink = "http://" + aboutServiceLink;
                
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(aboutServiceLink));
        startActivity(i);
    }

    public void goLinkLegalInformation(View view) {
        String legalInfoLink = Application.getAppProperty(getApplicationContext(),
                "link.legal_information");
        
        if (!legalInfoLink.startsWith("http://") && !legalInfoLink.startsWith("https://"))
            legalInfoLink = "http://" + legalInfoLink;        
        
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(legalInfoLink));
        startActivity(i);
    }

    public void goLinkServicesProvidedBy(View view) {
        String serviceLink = Application.getAppProperty(getApplicationContext(),
                "link.services_provided_by");
        
        if (!serviceLink.startsWith("http://") && !serviceLink.startsWith("https://"))
            serviceLink = "http://" + serviceLink;
        
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(serviceLink));
        startActivity(i);
    }

    public void goLinkTehnoligaDevice(View view) {
        String technologicalInfoLink = Application.getAppProperty(getApplicationContext(),
                "link.tehnoliga_device");
        
        if (!technologicalInfoLink.startsWith("http://") && !technologicalInfoLink.startsWith("https://"))
            technologicalInfoLink = "http://" + technologicalInfoLink;        
        
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(technologicalInfoLink));
        startActivity(i);
    }

    // Override methods

    @Override
    public void onBackPressed() {
        // Asks Application to start the main UI before this screen closes.
        Application.startMainUi(this);
        finish();
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity layout
        setContentView(R.layout.activity_tele2_b2b_activation);
        applyCommonFonts();

        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        // With measureAllChildren off, the flipper sizes itself by the page shown rather than by
        // its largest page.
        flipper.setMeasureAllChildren(false);


        // Get activation properties

        SettingsStore settings = Application.getSettings(this);
        // Developer mode availability on this server

        developerClickCount = 0;

        boolean isDeveloperModeVisible = settings.isDeveloperMode();
        int nServerIndex = settings.getDeveloperModeServer();
        String select_server[] = getResources().getStringArray(R.array.select_server);
        // A stored server index outside the select_server array is reset to 0 and saved. For
        // example, index 5 with three servers becomes 0.
        if (nServerIndex < 0 || nServerIndex >= select_server.length) {
            nServerIndex = 0;
            settings.setDeveloperModeServer(nServerIndex);
        }

        SingleSelectionSpinner spinSelectServer = (SingleSelectionSpinner) findViewById
                (R.id.spinnerSelectServer);
        spinSelectServer.setItems(select_server);
        spinSelectServer.setSelection(nServerIndex);

        // The server selector shows only when developer mode is already on.
        findViewById(R.id.layoutSelectServer).setVisibility(
                isDeveloperModeVisible ? View.VISIBLE : View.GONE);
        spinSelectServer.setOnItemSelectedListener(new
                RegisterB2BServerSelectedListener(this));
        findViewById(R.id.layoutActivationHeaderBar).
                setOnLongClickListener(new RegisterB2BLongClickListener(this));

        TextView tv = (TextView) findViewById(R.id.tvAboutService);
        Spanned sp = Html.fromHtml(getResources().getString(R.string.footer_copyrights_about_service));
        tv.setText(sp);
        // Each footer text is hidden when isLinkMissing reports its link property as absent.
        if (isLinkMissing("link.about_service")) {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.tvLegalInformation);
        sp = Html.fromHtml(getResources().getString(R.string.footer_copyrights_legal_information));
        tv.setText(sp);
        if (isLinkMissing("link.legal_information")) {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.tvTehnoligaDevice);
        sp = Html.fromHtml(getResources().getString(R.string.footer_copyrights_tehnoliga_device));
        tv.setText(sp);
        if (isLinkMissing("link.tehnoliga_device")) {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.tvServicesProvidedBy);
        sp = Html.fromHtml(getResources().getString(R.string.footer_copyrights_services_provided_by));
        tv.setText(sp);
        if (isLinkMissing("link.services_provided_by")) {
            tv.setVisibility(View.GONE);
        }

    }

    public void onLogoClicked(View view){
        //developer mode availability in the activation window accessing
        boolean isDevMode;
        int nServerIndex;
       
        SettingsStore settings = Application.getSettings(this);
        isDevMode = settings.isDeveloperMode();
        // Taps count only while developer mode is off; once it is on, a tap does nothing.
        if (!isDevMode) {
            developerClickCount++;
            int maxClicksNeeded = getResources().getInteger(R.integer.max_clicks_needed_to_allow_developer_mode);
            int maxClicksNeededToShowCountDown = getResources().getInteger(R.integer.max_clicks_needed_to_show_developer_mode_toast);            
            // With, say, 7 taps needed and the toast starting at tap 4, tap 4 shows 3 left and tap
            // 7 turns developer mode on.
            int leftClicksCountToAllowDevMode = maxClicksNeeded - developerClickCount;
            
            if (developerClickCount >= maxClicksNeededToShowCountDown) {
                // The previous toast is cancelled so each tap shows its new count at once.
                if (mCountDownToast != null) {
                    mCountDownToast.cancel();
                }
                
                mCountDownToast = Toast.makeText(this,
                        getString(R.string.toast_developer_mode_clicks_left) + 
                        " " + leftClicksCountToAllowDevMode, Toast.LENGTH_LONG);
                mCountDownToast.show();
            }
            
            // Reaching the tap count shows the selector at the stored server, stops the countdown,
            // saves developer mode and removes the countdown toast. Any earlier tap restarts the
            // countdown instead.
            if (developerClickCount >= maxClicksNeeded) {
                nServerIndex = settings.getDeveloperModeServer();

                SingleSelectionSpinner spinSelectServer = (SingleSelectionSpinner) findViewById(R.id.spinnerSelectServer);
                spinSelectServer.setSelection(nServerIndex);

                findViewById(R.id.layoutSelectServer).setVisibility(View.VISIBLE);
                cancelConfirmationTimer();
                settings.setDeveloperMode(true);

                if (mCountDownToast != null) {
                    mCountDownToast.cancel();
                }
            }
            else {
                startConfirmationTimer();
            }
        }
    }

    public void sendActivationCode(View view) {
        // Check user's input: phone number
        String inputPhone = ((EditText) findViewById(R.id.etActivationPhone)).getText().toString();

        // Hide the on-screen keyboard
        InputMethodManager inputMethodManager =
                (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow
                (findViewById(R.id.etActivationPhone).getWindowToken(), 0);

        // Phone number validation
        if (!Application.isValidPhoneNumber(this, inputPhone)) {
            // Invalid input shows a dialog whose text depends on whether the Belarus number format
            // is allowed, and nothing is saved or sent.
            if (Application.isBelarusFormatAllowed(this)) {
                DialogUtils.showMessageDialog(
                        this,
                        getResources().
                                getString(R.string.reg_error_invalid_phone_with_belarus));
            } else {
                DialogUtils.showMessageDialog(
                        this,
                        getResources().
                                getString(R.string.reg_error_invalid_phone));
            }
        }
        // Send check request
        else {
            // The number is saved before the check so activateSmsCode can read it in the next
            // step.
            SettingsStore settings = Application.getSettings(this);

            // Save activation phone number
            settings.setActivationPhone(inputPhone);
            DialogUtils.showLoader(this);
            ServerRequests.checkPhone(this, inputPhone, new RegisterB2BCallback(this, inputPhone));
        }
    }

    // View identifiers
    
    private static final int[] FIELDS_TO_FONTIFY_GENERIC = new int[] {
        R.id.tvLoginHint,
        R.id.tvSelectServer,
        R.id.tvAboutService,
        R.id.tvLegalInformation,
        R.id.tvTehnoligaDevice,
        R.id.tvServicesProvidedBy
    };
    
    /**
     * These buttons get the accent font, while the generic list gets the common font.
     */
    private static final int[] FIELDS_TO_FONTIFY_ACCENT = new int[] {
        R.id.buttonDoRegisterProfile,
        R.id.buttonDoRegisterTracker
    };

}
