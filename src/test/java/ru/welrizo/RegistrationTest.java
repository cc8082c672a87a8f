package ru.welrizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.welrizo.activities.RegisterProfile;
import ru.welrizo.core.Application;
import ru.welrizo.datalog_status.GpsStatusController;
import ru.welrizo.tracker.R;

public class RegistrationTest extends TrackerTestBase {

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void registersByEmail() throws Exception {
        GpsStatusController.markRunning(app);
        RegisterProfile screen = Robolectric.buildActivity(RegisterProfile.class).setup().get();
        String email = deviceId + "@mail.test";
        ((EditText) screen.findViewById(R.id.etRegUserEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.etRegUserPassword)).setText("secret");
        screen.findViewById(R.id.buttonDoRegisterProfileSubmit).performClick();
        ViewFlipper flips = screen.findViewById(R.id.registrationFlips);
        idleUntil(() -> flips.getDisplayedChild() == 1);
        ((EditText) screen.findViewById(R.id.etConfirmationCode)).setText(StandInServer.lastCode(email));
        screen.findViewById(R.id.btnSubmitRegistration).performClick();
        String success = app.getString(R.string.registration_successful);
        idleUntil(() -> success.equals(dialogText()));
        assertFalse(GpsStatusController.copyState().isRunning());
        assertTrue(StandInServer.log().contains("LINK " + deviceId + " " + email));
    }
}
