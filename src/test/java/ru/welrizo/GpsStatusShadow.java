package ru.welrizo;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part: Android 15 still lets an app that targets SDK 30 or lower register GpsStatus
 * listeners, which Robolectric's LocationManager refuses on SDK 35.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    /**
     * Public so that tests can reach the registered listeners and drive them.
     */
    public final List<GpsStatus.Listener> listeners = new ArrayList<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Always accepts and returns true; a listener added twice is kept twice.
        return listeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        // Removes one occurrence; a listener never added is ignored.
        listeners.remove(listener);
    }
}
