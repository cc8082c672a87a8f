package ru.welrizo.activities;

import android.view.View;
import android.widget.ImageView;

/**
 * A long press on the SOS button sends the SOS.
 */
class MainUiLongClickListener implements View.OnLongClickListener {
    final MainUi ui;
    final ImageView button;

    /**
     * The stored button, not the clicked view, is passed to onSosLongClick.
     */
    MainUiLongClickListener(MainUi ui, ImageView button) {
        this.ui = ui;
        this.button = button;
    }

    @Override
    public boolean onLongClick(View view) {
        ui.onSosLongClick(button);
        // Consumed, so the hint of a short click does not follow.
        return true;
    }
}
