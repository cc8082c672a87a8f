/*
 * Countdown that controls the send-new-code link on RegisterB2CTele2Profile. Every tick gives the
 * link its inactive style, shows the remaining seconds in the notice and keeps isResendEnabled
 * false. On finish the link gets its active style, the notice is hidden and isResendEnabled
 * becomes true.
 */
package ru.welrizo.activities;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import ru.welrizo.tracker.R;

class ProfileResendTimer extends CountDownTimer {
	
	final RegisterB2CTele2Profile profile;
	
	ProfileResendTimer(RegisterB2CTele2Profile profile, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.profile = profile;
	}
	
	@Override
	public void onFinish() {
		((TextView) profile.findViewById(R.id.tvSendNewCode))
				.setTextAppearance(profile,
						R.style.label_send_new_code_active);
		((TextView) profile
				.findViewById(R.id.tvSendNewCodeTimerNotice))
				.setVisibility(View.GONE);
		profile.isResendEnabled = true;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		((TextView) profile.findViewById(R.id.tvSendNewCode))
				.setTextAppearance(profile,
						R.style.label_send_new_code);
		TextView tv = (TextView) profile
				.findViewById(R.id.tvSendNewCodeTimerNotice);
		tv.setVisibility(View.VISIBLE);
		// The seconds are whole and truncated, so 59500 ms left shows as 59.
		long seconds = millisUntilFinished / 1000;
		tv.setText(profile.getString(
				R.string.label_send_new_code_timer_notice,
				seconds));
		profile.isResendEnabled = false;
	}
}
