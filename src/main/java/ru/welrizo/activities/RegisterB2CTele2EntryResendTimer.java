/*
 * Countdown whose only effect comes at the end: when the time runs out, it sets the entry screen's
 * clickCount back to zero, and ticks do nothing.
 */
package ru.welrizo.activities;

import android.os.CountDownTimer;

class RegisterB2CTele2EntryResendTimer extends CountDownTimer {

    final RegisterB2CTele2Entry entry;

    RegisterB2CTele2EntryResendTimer(RegisterB2CTele2Entry context, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.entry = context;
    }

    @Override
    public void onFinish() {
        entry.clickCount = 0;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

}
