/*
 * Looks up a button and its TextView label once, at construction, and keeps the id of the
 * background last applied to the button. setAnimatedBackgroundResource passes through the same
 * change check as a plain background set. It then starts or stops the drawable only when that
 * drawable is an AnimationDrawable.
 */
package ru.welrizo.activities;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * The main screen's sync button and its label. The background is only replaced when it changes,
 * so the refresh every second does not restart the sync animation.
 */
class MainUiStatusView {
    final MainUi ui;
    private final View button;
    private final TextView label;
    /**
     * Starts at 0, which is no valid resource id, so the first setBackgroundResource call always
     * applies its resource.
     */
    private int backgroundId = 0;

    MainUiStatusView(Activity activity, MainUi ui, int buttonId, int labelId) {
        this.ui = ui;
        this.button = activity.findViewById(buttonId);
        this.label = (TextView) activity.findViewById(labelId);
    }

    void setBackgroundResource(int resId) {
        if (backgroundId != resId) {
            // The outgoing drawable's animation is stopped before the new resource replaces it.
            stopAnimation();
            button.setBackgroundResource(resId);
            backgroundId = resId;
        }
    }

    void setAnimatedBackgroundResource(int resId, boolean start) {
        setBackgroundResource(resId);
        // The background is read after the possible swap, so start or stop acts on the drawable
        // now shown, and a background that does not animate is left alone.
        Drawable background = button.getBackground();
        if (background instanceof AnimationDrawable) {
            if (start) {
                ((AnimationDrawable) background).start();
            } else {
                ((AnimationDrawable) background).stop();
            }
        }
    }

    private void stopAnimation() {
        Drawable background = button.getBackground();
        if (background instanceof AnimationDrawable) {
            ((AnimationDrawable) background).stop();
        }
    }

    void setLabelText(String text) {
        label.setText(text);
    }
}
