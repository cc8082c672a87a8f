/*
 * Checks the app's two record buffers. Events and GPS fixes are kept up to a size read from the
 * resources, and the newest records win when a rebuilt buffer is trimmed. A fix with poor accuracy
 * never enters the location buffer.
 */
package ru.welrizo;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;

import ru.welrizo.core.Application;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.storage.GpsRecord;
import ru.welrizo.tracker.R;

public class RecordStoreTest extends TrackerTestBase {

    private static GpsRecord fixAt(double latitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        return new GpsRecord(location, "IDLE", 0, 50, 0);
    }

    @Test
    public void theAppsBuffersKeepTheNewestRecordsUpToTheirSize() throws Exception {
        Application.startTracking(app);
        int events = app.getResources().getInteger(R.integer.events_buffer_size);
        int locations = app.getResources().getInteger(R.integer.locations_buffer_size);
        // After the start's events, one buffer's worth more: a running app trims only every 5 minutes.
        for (int i = 1; i <= events; i++) {
            Application.storeEvent(app, new EventRecord("e" + i));
        }
        for (int i = 0; i <= locations; i++) {
            Application.storeLocation(app, fixAt(i / 100.0, 10));
        }
        // Nothing has trimmed the event queue yet, so it holds more than its configured size.
        assertTrue(Application.getRecordQueue(app).size() > events);

        // A new process builds the buffers again; the first record each stores trims it.
        resetStatics();
        app.onCreate();
        Application.startTracking(app);
        Application.storeEvent(app, new EventRecord("e" + (events + 1)));
        Application.storeLocation(app, fixAt((locations + 1) / 100.0, 10));
        // Trimming keeps the newest records: events e2 to e(events+1) fill the buffer, so e1 and
        // anything stored before it is dropped.
        assertEquals(events, Application.getRecordQueue(app).size());
        assertEquals("e2", ((EventRecord) Application.getRecordQueue(app).pop()).getEventType());
        assertEquals(locations, Application.getLocationQueue(app).size());
        // Latitudes 0.00 to locations/100 plus one more make locations+2 fixes; keeping the newest
        // locations drops 0.00 and 0.01, leaving 0.02 the oldest.
        assertEquals(0.02, ((GpsRecord) Application.getLocationQueue(app).pop()).getLatitude(), 1e-9);
    }

    @Test
    public void inaccurateFixesStayOutOfTheLocationBuffer() {
        Application.startTracking(app);
        // A fix with 150 m accuracy is refused, while the 10 m fixes above are stored.
        Application.storeLocation(app, fixAt(55.75, 150));
        assertEquals(0, Application.getLocationQueue(app).size());
        assertEquals(0, Application.getLocationCount(app));
    }
}
