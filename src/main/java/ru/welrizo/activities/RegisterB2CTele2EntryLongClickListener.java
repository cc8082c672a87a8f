/*
 * Long-pressing the attached view turns developer mode off in the settings, hides the
 * server-selection layout and sets the entry screen's click counter back to zero.
 */
package ru.welrizo.activities;

import android.view.View;

import ru.welrizo.core.Application;
import ru.welrizo.tracker.R;

class RegisterB2CTele2EntryLongClickListener implements View.OnLongClickListener {

    final RegisterB2CTele2Entry entry;

    RegisterB2CTele2EntryLongClickListener(RegisterB2CTele2Entry context) {
        this.entry = context;
    }

    @Override
    public boolean onLongClick(View view) {
        Application.getSettings(entry).setDeveloperMode(false);
        entry.findViewById(R.id.layoutSelectServer).setVisibility(View.GONE);
        entry.clickCount = 0;
        // Returning false leaves the long press unconsumed, so other long-press handling can still
        // run.
        return false;
    }

}
