package ru.welrizo;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ru.welrizo.activities.MainActivity;
import ru.welrizo.activities.MainUi;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launcherOpensMainUi() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(MainUi.class.getName(), next.getComponent().getClassName());
        MainUi ui = Robolectric.buildActivity(MainUi.class, next).setup().get();
        assertNotNull(ui.findViewById(ru.welrizo.tracker.R.id.buttonSync));
    }
}
