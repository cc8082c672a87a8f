package ru.welrizo.activities;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * One step of the SOS button's progress display. While pulsing the button pulses; otherwise the
 * pulse stops and the button is shown full when sent, dimmed when not (failed).
 */
class SosButtonAnimator implements Runnable {
    final MainUi ui;
    final int imgId;
    final boolean pulsing;
    final boolean sent;

    SosButtonAnimator(MainUi ui, int imgId, boolean pulsing, boolean sent) {
        this.ui = ui;
        this.imgId = imgId;
        this.pulsing = pulsing;
        this.sent = sent;
    }

    @Override
    public void run() {
        ImageView image = (ImageView) ui.findViewById(imgId);
        if (pulsing) {
            // Alpha is reset first, so a dim left by a failed send does not carry into the pulse.
            image.setAlpha(1f);
            Animation pulse = new AlphaAnimation(1f, 0.3f);
            // Each fade takes 500 ms; with REVERSE, one full pulse from 1 to 0.3 and back takes 1
            // s.
            pulse.setDuration(500);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            image.startAnimation(pulse);
        } else {
            image.clearAnimation();
            // Without a pulse, the button is full when sent and half alpha when the send failed.
            image.setAlpha(sent ? 1f : 0.5f);
        }
    }
}
