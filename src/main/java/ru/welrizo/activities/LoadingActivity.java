package ru.welrizo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.welrizo.core.Application;

/**
 * Start screen: starts tracking, opens the main screen and closes.
 */
public class LoadingActivity extends Activity {

    /**
     * Tracking starts before the main screen opens, and finish() keeps back from MainUi from
     * returning here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.startTracking(this);
        startActivity(new Intent(this, MainUi.class));
        finish();
    }
}
