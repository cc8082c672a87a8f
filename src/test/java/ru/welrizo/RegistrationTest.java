/*
 * Runs each registration and activation screen against StandInServer, typing into the form fields
 * and clicking the submit buttons as a user would, then waiting for the dialog each step shows. A
 * flow first meets a refused input and then reaches the code step of its view flipper. Where it
 * then leaves and returns, the resend wait runs out and a new code is asked for before the latest
 * code StandInServer holds for that email or phone is submitted. Success is checked as a LINK line
 * in StandInServer's log pairing the device id with the account.
 */
package ru.welrizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.welrizo.activities.MainUi;
import ru.welrizo.activities.RegisterB2BTele2;
import ru.welrizo.activities.RegisterB2CTele2Profile;
import ru.welrizo.activities.RegisterB2CTele2Tracker;
import ru.welrizo.activities.RegisterProfile;
import ru.welrizo.activities.RegisterTracker;
import ru.welrizo.core.Application;
import ru.welrizo.datalog_gps.LocationPoller;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.network.DataLogPoller;
import ru.welrizo.tracker.R;

/**
 * Each registration screen against the stand-in API: a device that must register ends linked to
 * an account, and a bad input is refused by the screen or by the server's rule.
 */
public class RegistrationTest extends TrackerTestBase {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Child 1 of the flipper is the code step; the server's answer to the submit switches to it,
     * so the test waits instead of checking at once.
     */
    private static void awaitCodeStep(Activity screen, int flipperId) throws InterruptedException {
        ViewFlipper flips = screen.findViewById(flipperId);
        idleUntil(() -> flips.getDisplayedChild() == 1);
    }

    /** Back at the code step after leaving it, the 60 s wait still ends and a new code can be asked for. */
    private void leaveWaitAndResend(Activity screen) throws InterruptedException {
        leaveAndReturn(screen);
        // Runs 60 s of main-looper time so the resend wait is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        click(screen, R.id.tvSendNewCode);
        awaitDialog(app.getString(R.string.message_new_code_sent));
    }

    @Test
    public void registersByEmail() throws Exception {
        // Tracking runs, and the start's auth check refuses this device: nothing is searched or synced.
        Application.startTracking(app);
        // An unlinked device's start sends an AUTH request, and the server answers it with an
        // error.
        awaitLog("AUTH " + deviceId + " -> ERROR|AUTH");
        idleUntil(() -> GpsStatusController.copyState().isRegistrationRequired());
        RegisterProfile screen = open(RegisterProfile.class);
        String email = deviceId + "@mail.test";

        type(screen, R.id.etRegUserEmail, "not-an-email");
        type(screen, R.id.etRegUserPassword, "secret");
        click(screen, R.id.buttonDoRegisterProfileSubmit);
        // A value without an email's form is refused with the invalid email dialog.
        awaitDialog(app.getString(R.string.reg_error_invalid_email));

        type(screen, R.id.etRegUserEmail, email);
        click(screen, R.id.buttonDoRegisterProfileSubmit);
        awaitCodeStep(screen, R.id.registrationFlips);
        leaveWaitAndResend(screen);
        // The code is read after the resend, so it is the one the server now expects.
        type(screen, R.id.etConfirmationCode, StandInServer.lastCode(email));
        click(screen, R.id.btnSubmitRegistration);
        awaitDialog(app.getString(R.string.registration_successful));
        assertFalse(GpsStatusController.copyState().isRegistrationRequired());
        assertTrue(StandInServer.log().contains("LINK " + deviceId + " " + email));
        // Both the GPS search and the sync are scheduled again.
        assertNotNull(alarmFor(LocationPoller.class));
        assertNotNull(alarmFor(DataLogPoller.class));
        // OK leads to the main screen alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainUi.class.getName(), nextStartedActivity());
        assertTrue(lastStartClearsTask());
    }

    @Test
    public void linksTrackerByLoginAndPassword() throws Exception {
        String email = "owner" + deviceId + "@mail.test";
        // An account is first created through the API and linked to another device id, so the
        // screen links this device to an existing login.
        api("confirm_email/" + email);
        api("register_email/" + email + "/" + StandInServer.lastCode(email) + "/secret/other" + deviceId);
        RegisterTracker screen = open(RegisterTracker.class);

        type(screen, R.id.etErrorFormLogin, email);
        // A two-character password is refused as too short; a wrong one then fails the server's
        // auth.
        type(screen, R.id.etErrorFormPassword, "12");
        click(screen, R.id.buttonDoRegisterTrackerSubmit);
        awaitDialog(app.getString(R.string.reg_error_password_too_short));

        type(screen, R.id.etErrorFormPassword, "wrong");
        click(screen, R.id.buttonDoRegisterTrackerSubmit);
        awaitDialog(app.getString(R.string.reg_error_auth_failed));

        type(screen, R.id.etErrorFormPassword, "secret");
        click(screen, R.id.buttonDoRegisterTrackerSubmit);
        awaitDialog(app.getString(R.string.registration_successful));
        assertTrue(StandInServer.log().contains("LINK " + deviceId + " " + email));
    }

    @Test
    public void registersTele2ProfileByPhone() throws Exception {
        // The activation_type property selects the phone-based flow for these screens.
        setAppProperty("activation_type", "tele2_b2c");
        RegisterB2CTele2Profile screen = open(RegisterB2CTele2Profile.class);

        type(screen, R.id.etActivationPhone, "8900123");
        type(screen, R.id.etRegUserPassword, "secret");
        click(screen, R.id.buttonDoRegisterProfileSubmit);
        // A short number without a country prefix is refused with the invalid phone message.
        awaitDialog(app.getString(R.string.reg_error_invalid_phone_with_belarus));

        type(screen, R.id.etActivationPhone, "+79001234567");
        click(screen, R.id.buttonDoRegisterProfileSubmit);
        awaitCodeStep(screen, R.id.registrationFlips);
        leaveWaitAndResend(screen);
        // Picks a code that surely differs from the one sent: 1111 if that code is 0000, else
        // 0000.
        type(screen, R.id.etActivationCode, "0000".equals(StandInServer.lastCode("+79001234567")) ? "1111" : "0000");
        click(screen, R.id.btnSubmitRegistration);
        awaitDialog(app.getString(R.string.reg_error_tele2_wrong_code));

        type(screen, R.id.etActivationCode, StandInServer.lastCode("+79001234567"));
        click(screen, R.id.btnSubmitRegistration);
        awaitDialog(app.getString(R.string.tele2_activation_success));
        // A Tele2 B2C device is known by its activation phone.
        assertEquals("ID9001234567", Application.getDeviceId(app));
        assertTrue(StandInServer.log().contains("LINK ID9001234567 9001234567"));
        // Dismissing the message also leads to the main screen alone.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainUi.class.getName(), nextStartedActivity());
        assertTrue(lastStartClearsTask());
    }

    @Test
    public void linksTele2TrackerToAnExistingLogin() throws Exception {
        setAppProperty("activation_type", "tele2_b2c");
        String login = "acct" + deviceId;
        // %2B is the URL encoding of +; the account is registered with this phone and linked to
        // another device id.
        api("tele2/send_code/%2B79001234569");
        api("tele2/b2c/register_user_with_password/" + login + "/secret/%2B79001234569/"
                + StandInServer.lastCode("+79001234569") + "/other" + deviceId);
        RegisterB2CTele2Tracker screen = open(RegisterB2CTele2Tracker.class);

        // A login of punctuation only is refused as missing.
        type(screen, R.id.etLoginOrEmail, "()-");
        type(screen, R.id.etActivationPhone, "+79001234568");
        click(screen, R.id.buttonDoRegisterProfileSubmit);
        awaitDialog(app.getString(R.string.reg_error_login_is_required));

        type(screen, R.id.etLoginOrEmail, "nobody" + deviceId);
        click(screen, R.id.buttonDoRegisterProfileSubmit);
        // A well-formed login the server does not know is refused.
        awaitDialog(app.getString(R.string.reg_error_login_not_found));

        type(screen, R.id.etLoginOrEmail, login);
        click(screen, R.id.buttonDoRegisterProfileSubmit);
        awaitCodeStep(screen, R.id.registrationFlips);
        leaveWaitAndResend(screen);
        type(screen, R.id.etActivationCode, StandInServer.lastCode("+79001234568"));
        click(screen, R.id.btnSubmitRegistration);
        awaitDialog(app.getString(R.string.tele2_activation_success));
        // The tracker gets the id of the phone typed on this screen, +79001234568, not the
        // account's own phone.
        assertTrue(StandInServer.log().contains("LINK ID9001234568 " + login));
    }

    @Test
    public void activatesTele2BusinessPhone() throws Exception {
        setAppProperty("activation_type", "tele2_b2b");
        RegisterB2BTele2 screen = open(RegisterB2BTele2.class);

        type(screen, R.id.etActivationPhone, "+79001112233");
        click(screen, R.id.buttonDoRegisterProfile);
        // This phone is refused because its tariff is not active for the tracker.
        awaitDialog(app.getString(R.string.reg_error_tele2_tariff_not_active_for_tracker));

        type(screen, R.id.etActivationPhone, "+375291234567");
        click(screen, R.id.buttonDoRegisterProfile);
        awaitCodeStep(screen, R.id.viewFlipper);
        // Submitting before any code is typed brings the wrong code dialog.
        click(screen, R.id.buttonDoRegisterTracker);
        awaitDialog(app.getString(R.string.reg_error_tele2_wrong_code));
        type(screen, R.id.etActivationCode, StandInServer.lastCode("+375291234567"));
        click(screen, R.id.buttonDoRegisterTracker);
        awaitDialog(app.getString(R.string.tele2_activation_success));
        // For +375291234567 the expected id is ID75291234567, and the link pairs it with
        // 375291234567.
        assertEquals("ID75291234567", Application.getDeviceId(app));
        assertTrue(StandInServer.log().contains("LINK ID75291234567 375291234567"));
    }
}
