/*
 * Countdown that controls the send-new-code link on RegisterB2CTele2Tracker. Each tick gives the
 * link its inactive style, shows the seconds left in the notice and holds isResendEnabled at
 * false. On finish the link gets its active style, the notice is hidden and isResendEnabled
 * becomes true.
 */
package ru.welrizo.activities;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import ru.welrizo.tracker.R;

class TrackerResendTimer extends CountDownTimer {
	
	final RegisterB2CTele2Tracker tracker;
	
	TrackerResendTimer(RegisterB2CTele2Tracker tracker, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.tracker = tracker;
	}
	
	@Override
	public void onFinish() {
		((TextView) tracker.findViewById(R.id.tvSendNewCode))
				.setTextAppearance(tracker,
						R.style.label_send_new_code_active);
		((TextView) tracker
				.findViewById(R.id.tvSendNewCodeTimerNotice))
				.setVisibility(View.GONE);
		tracker.isResendEnabled = true;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		((TextView) tracker.findViewById(R.id.tvSendNewCode))
				.setTextAppearance(tracker,
						R.style.label_send_new_code);
		TextView tv = (TextView) tracker
				.findViewById(R.id.tvSendNewCodeTimerNotice);
		tv.setVisibility(View.VISIBLE);
		// The seconds are whole and truncated, so 42900 ms left shows as 42.
		long seconds = millisUntilFinished / 1000;
		tv.setText(tracker.getString(
				R.string.label_send_new_code_timer_notice,
				seconds));
		tracker.isResendEnabled = false;
	}
}
