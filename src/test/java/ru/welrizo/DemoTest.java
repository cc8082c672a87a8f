/*
 * Tests the Demo tour, whose page flipper and button flipper must show the same index after every
 * step. The first test goes forward to index 2 and back one, then steps on to the last button.
 * That button must mark the tour completed, start MainUi and finish the screen. The second test
 * presses back on the first page and expects MainUi to start on a cleared task while the tour
 * stays uncompleted.
 */
package ru.welrizo;

import static org.junit.Assert.*;

import android.widget.ViewFlipper;

import org.junit.Test;

import ru.welrizo.activities.Demo;
import ru.welrizo.activities.MainUi;
import ru.welrizo.core.Application;
import ru.welrizo.tracker.R;

public class DemoTest extends TrackerTestBase {

    @Test
    public void pagesStepTogetherAndFinishingEndsTheTour() {
        Demo demo = open(Demo.class);
        ViewFlipper pages = demo.findViewById(R.id.demoFlipper);
        ViewFlipper buttons = demo.findViewById(R.id.demoButtonsFlipper);
        demo.findViewById(R.id.btnNextPart1).performClick();
        demo.findViewById(R.id.btnNextPart2).performClick();
        // Two Next clicks from index 0 bring both flippers to index 2.
        assertEquals(2, pages.getDisplayedChild());
        assertEquals(2, buttons.getDisplayedChild());

        demo.onBackPressed();
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(1, buttons.getDisplayedChild());
        assertFalse(demo.isFinishing());

        demo.findViewById(R.id.btnNextPart2).performClick();
        demo.findViewById(R.id.btnNextPart3).performClick();
        demo.findViewById(R.id.btnNextPart4).performClick();
        assertTrue(Application.getSettings(app).isDemoTourCompleted());
        assertEquals(MainUi.class.getName(), nextStartedActivity());
        assertTrue(demo.isFinishing());
    }

    @Test
    public void backOnTheFirstPageOfAnUnfinishedTourOpensTheMainScreen() {
        Demo demo = open(Demo.class);
        demo.onBackPressed();
        assertTrue(demo.isFinishing());
        assertEquals(MainUi.class.getName(), nextStartedActivity());
        assertTrue(lastStartClearsTask());
        assertFalse(Application.getSettings(app).isDemoTourCompleted());
    }
}
