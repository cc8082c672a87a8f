/*
 * Counts down over the duration given to the constructor. Each tick gives the resend label its
 * inactive style, shows the seconds left and holds codeResendEnabled at false. The finish restores
 * the active style, hides the notice and sets the flag to true.
 */
package ru.welrizo.activities;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import ru.welrizo.tracker.R;

/**
 * 60 s cooldown on code resend for RegisterProfile. It mirrors ProfileResendTimer.
 */
class RegisterProfileResendTimer extends CountDownTimer {
	final RegisterProfile profile;

	RegisterProfileResendTimer(RegisterProfile profile, long millisInFuture,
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
		profile.codeResendEnabled = true;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		((TextView) profile.findViewById(R.id.tvSendNewCode))
				.setTextAppearance(profile,
						R.style.label_send_new_code);
		TextView tv = (TextView) profile
				.findViewById(R.id.tvSendNewCodeTimerNotice);
		tv.setVisibility(View.VISIBLE);
		// Integer division truncates, so 59 999 ms left shows 59 and 999 ms would show 0.
		long seconds = millisUntilFinished / 1000;
		tv.setText(profile.getString(
				R.string.label_send_new_code_timer_notice,
				seconds));
		profile.codeResendEnabled = false;
	}
}
