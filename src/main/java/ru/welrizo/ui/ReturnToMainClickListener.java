/*
 * Positive-button listener that replaces the current activity with MainUi, mirroring
 * ReturnToMainCancelListener for the OK path.
 */
package ru.welrizo.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import ru.welrizo.activities.MainUi;
import ru.welrizo.core.Application;

final class ReturnToMainClickListener implements DialogInterface.OnClickListener {

    final Activity activity;

    ReturnToMainClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, MainUi.class);
        // These flags clear the back stack, so MainUi starts as the root of a fresh task rather
        // than on top of this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_CLEAR_TASK exists from API 11, so it is added only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        activity.finish();
        // This runs right after startActivity and finish so that the slide-in and slide-out
        // animations replace the default transition.
        activity.overridePendingTransition(Application.getSlideOverlapRightIn(), Application.getSlideOverlapLeftOut());
    }

}
