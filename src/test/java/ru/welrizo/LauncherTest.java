/*
 * Checks, in a simulated Android runtime, how the app's first screens open. The launcher activity
 * hands off to the main screen and finishes. The main screen sends a user who has not finished the
 * tour on to it. Each screen shows a chosen label in the typeface the font loader returns for that
 * screen's font key. Started activities are read from the application's shadow, so each check of
 * the next started activity depends on the opens and clicks made just before it.
 */
package ru.welrizo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;

import ru.welrizo.activities.Demo;
import ru.welrizo.activities.MainActivity;
import ru.welrizo.activities.MainUi;
import ru.welrizo.activities.RegisterB2BTele2;
import ru.welrizo.activities.RegisterB2CTele2Entry;
import ru.welrizo.activities.RegisterB2CTele2Profile;
import ru.welrizo.activities.RegisterB2CTele2Tracker;
import ru.welrizo.activities.RegisterEntry;
import ru.welrizo.activities.RegisterProfile;
import ru.welrizo.activities.RegisterTracker;
import ru.welrizo.activities.Settings;
import ru.welrizo.core.Application;
import ru.welrizo.tracker.R;
import ru.welrizo.util.FontLoader;

public class LauncherTest extends TrackerTestBase {

    @Test
    public void launcherOpensMainUiThenTheTourOnFirstStart() throws Exception {
        linkDevice();
        Activity launcher = open(MainActivity.class);
        // The launcher only routes: it is already finishing once it has started the main screen.
        assertTrue(launcher.isFinishing());
        Intent main = org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainUi.class.getName(), main.getComponent().getClassName());

        MainUi ui = open(MainUi.class, main);
        assertNotNull(ui.findViewById(R.id.buttonSync));
        // With the tour not yet marked complete, the main screen starts the tour and finishes
        // itself.
        assertEquals(Demo.class.getName(), nextStartedActivity());
        assertTrue(ui.isFinishing());
    }

    @Test
    public void mainUiStaysOnceTheTourIsDone() {
        Application.getSettings(app).markDemoTourCompleted();
        MainUi ui = open(MainUi.class);
        assertFalse(ui.isFinishing());
        assertNotEquals(Demo.class.getName(), nextStartedActivity());
    }

    /** Every screen opens with its layout, its texts in the fonts of app.properties. */
    @Test
    public void everyScreenOpensWithItsLayoutAndFonts() {
        Application.getSettings(app).markDemoTourCompleted();
        Typeface regular = FontLoader.getTypeface(app, "font.common.family");
        Typeface demo = FontLoader.getTypeface(app, "font.family.demo");
        // The two typefaces must differ, or the tour's row below could pass with the wrong font.
        assertNotSame(regular, demo);
        // Each row is a screen class, the id of a text view on it and the typeface that view must
        // carry.
        Object[][] screens = {
            {MainUi.class, R.id.tvSync, regular},
            {Demo.class, R.id.tvDemoWelcome, demo},
            {Settings.class, R.id.tvWorkModeLabel, FontLoader.getTypeface(app, "font.family.settings")},
            {RegisterEntry.class, R.id.tvLoginHint, regular},
            {RegisterProfile.class, R.id.tvPageRegisterProfileHeader, regular},
            {RegisterTracker.class, R.id.tvPageRegisterTrackerHeader, regular},
            {RegisterB2CTele2Entry.class, R.id.tvEntryHeader, regular},
            {RegisterB2CTele2Profile.class, R.id.tvPageRegisterProfileHeader, regular},
            {RegisterB2CTele2Tracker.class, R.id.tvPageRegisterProfileHeader, regular},
            {RegisterB2BTele2.class, R.id.tvLoginHint, regular},
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<? extends Activity>) screen[0]);
            TextView text = activity.findViewById((Integer) screen[1]);
            // assertSame needs the loader to hand back the same Typeface instance for a key each
            // time; the class's simple name labels a failing row.
            assertSame(((Class<?>) screen[0]).getSimpleName(), screen[2], text.getTypeface());
        }
    }
}
