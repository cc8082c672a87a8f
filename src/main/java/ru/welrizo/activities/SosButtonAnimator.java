package ru.welrizo.activities;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * One step of the SOS button's progress display. With mode set the button pulses; without it the
 * pulse stops and the button is shown full when direction is set (sent), dimmed when not (failed).
 */
class SosButtonAnimator implements Runnable {
    final MainUi ui;
    final int imgId;
    final boolean mode;
    final boolean direction;

    SosButtonAnimator(MainUi ui, int imgId, boolean mode, boolean direction) {
        this.ui = ui;
        this.imgId = imgId;
        this.mode = mode;
        this.direction = direction;
    }

    @Override
    public void run() {
        ImageView image = (ImageView) ui.findViewById(imgId);
        if (mode) {
            image.setAlpha(1f);
            Animation pulse = new AlphaAnimation(1f, 0.3f);
            pulse.setDuration(500);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            image.startAnimation(pulse);
        } else {
            image.clearAnimation();
            image.setAlpha(direction ? 1f : 0.5f);
        }
    }
}
