/*
 * Cancel listener that replaces the current activity with MainUi when the dialog is cancelled by
 * back or an outside tap.
 */
package ru.welrizo.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import ru.welrizo.activities.MainUi;
import ru.welrizo.core.Application;

final class ReturnToMainCancelListener implements DialogInterface.OnCancelListener {
    final Activity activity;

    ReturnToMainCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Intent intent = new Intent(activity, MainUi.class);
        // CLEAR_TOP with NEW_TASK, plus CLEAR_TASK where the platform has it, starts MainUi as the
        // root of a fresh task instead of stacking it over this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_CLEAR_TASK exists from API 11, so it is added only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        activity.finish();
        // This runs after startActivity and finish so that the slide animations apply to this
        // transition.
        activity.overridePendingTransition(Application.getSlideOverlapRightIn(), Application.getSlideOverlapLeftOut());
    }
}
