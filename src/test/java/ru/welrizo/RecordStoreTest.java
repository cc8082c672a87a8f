package ru.welrizo;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;

import ru.welrizo.core.Application;
import ru.welrizo.storage.EventRecord;
import ru.welrizo.storage.EventStore;
import ru.welrizo.storage.GpsRecord;

public class RecordStoreTest extends TrackerTestBase {

    @Test
    public void aNewStoreTrimsTheBufferToItsLimitKeepingTheNewest() {
        Application.startTracking(app);
        EventStore before = new EventStore(100);
        for (int i = 1; i <= 5; i++) {
            before.push(new EventRecord("e" + i));
        }
        EventStore limited = new EventStore(3);
        limited.push(new EventRecord("e6"));
        assertEquals(3, limited.size());
        EventRecord oldest = (EventRecord) limited.pop();
        assertEquals("e4", oldest.getEventType());
        limited.remove(oldest);
        assertEquals("e5", ((EventRecord) limited.pop()).getEventType());
    }

    @Test
    public void inaccurateFixesStayOutOfTheLocationBufferButEventsDoNot() {
        Application.startTracking(app);
        Location poor = new Location("gps");
        poor.setAccuracy(150);
        Application.storeLocation(app, new GpsRecord(poor, "IDLE", 0, 50, 0));
        assertEquals(0, Application.getLocationQueue(app).size());
        Application.storeLocation(app, new GpsRecord(poor, "SOS", 0, 50, 0));
        assertEquals(1, Application.getLocationQueue(app).size());
        assertEquals(1, Application.getLocationCount(app));
    }
}
