package ru.welrizo.activities;

import android.os.CountDownTimer;

/**
 * Clears the logo tap count when no tap arrives within the timer's span, 10 s as set by
 * RegisterEntry.
 */
class DeveloperModeTimer extends CountDownTimer {

	final RegisterEntry entry;

	DeveloperModeTimer(RegisterEntry entry, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.entry = entry;
	}

	@Override
	public void onFinish() {
		/* Reset counter after 10 seconds if no clicks */
		entry.clickCount = 0;
	}

	@Override
	public void onTick(long millisUntilFinished) { 
		/* Cancelled on onPause() or when developer mode activated */
	}
}
