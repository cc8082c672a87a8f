/*
 * Arms a repeating wakeup alarm and, on each tick, makes sure tracking has started and re-applies
 * the scheduler rule.
 */
package ru.welrizo.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ru.welrizo.tracker.R;

public class SchedulerReceiver extends BroadcastReceiver
{
    public static void scheduleAlarm(Context context)
    {
        Intent intent = new Intent(context, SchedulerReceiver.class);

        // A fixed request code with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so
        // repeated scheduling leaves one alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 10002, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int interval = context.getResources().getInteger(R.integer.scheduler_interval_ms);
        // The first tick comes one interval after arming, counted in elapsed realtime, so
        // wall-clock changes do not shift it.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                              SystemClock.elapsedRealtime() + interval,
                              interval, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Application.startTracking(context);
        Application.getTracker(context).updateRule();
    }
}
