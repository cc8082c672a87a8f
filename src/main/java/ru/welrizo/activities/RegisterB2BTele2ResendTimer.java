/*
 * Countdown whose only effect comes at the end: when the time runs out, it sets the screen's
 * developerClickCount back to zero, and ticks do nothing.
 */
package ru.welrizo.activities;

import android.os.CountDownTimer;

class RegisterB2BTele2ResendTimer extends CountDownTimer {

    final RegisterB2BTele2 activity;

    RegisterB2BTele2ResendTimer(RegisterB2BTele2 context, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = context;
    }

    @Override
    public void onFinish() {
        activity.developerClickCount = 0;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

}
