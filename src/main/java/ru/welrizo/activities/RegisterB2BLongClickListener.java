/*
 * A long press switches developer mode off in the settings, hides the server choice layout and
 * resets the activity's developer click count to zero.
 */
package ru.welrizo.activities;

import android.view.View;

import ru.welrizo.core.Application;
import ru.welrizo.tracker.R;

class RegisterB2BLongClickListener implements View.OnLongClickListener {
    final RegisterB2BTele2 activity;

    RegisterB2BLongClickListener(RegisterB2BTele2 activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        Application.getSettings(activity).setDeveloperMode(false);
        activity.findViewById(R.id.layoutSelectServer).setVisibility(View.GONE);
        activity.developerClickCount = 0;
        // Returns false, so the long press is not reported as consumed.
        return false;
    }
}
