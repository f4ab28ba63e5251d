/*
 * Restarts DataService from alarm broadcasts and manages the alarms that send them. Every schedule
 * and cancel builds the same PendingIntent, this receiver with request code 1. So
 * scheduleRepeatingCheck and scheduleEndOfDayCheck replace each other, and cancelRepeatingCheck or
 * MonthlyAlarmService clears either one. service_switch in prefs decides whether a firing restarts
 * the service or stops the repeating alarm.
 */
package com.valvotor.dailydata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.util.Calendar;

public class WakeUpServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A partial wake lock held for at most 240,000 ms (four minutes) and released at the end
        // of onReceive.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        // Acquire wakelock to ensure the service has enough time to start
        wl.acquire(240000);

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A missing service_switch counts as on here, while ServiceStarter treats it as off.
        if (prefs.getBoolean("service_switch", true)) {

            // Kill the service to be sure a fresh instance will start
            Intent serviceIntent = new Intent(context, DataService.class);
            context.stopService(serviceIntent);
            context.startService(serviceIntent);

        } else
            cancelRepeatingCheck(context);

        wl.release();

    }

    public void scheduleRepeatingCheck(Context context, int intervalMinutes) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, WakeUpServiceReceiver.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, i, 0);

        // RTC does not wake the device. The first run is now, then every intervalMinutes: 15 gives
        // 900,000 ms.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60000 * intervalMinutes, alarmIntent);
    }

    public void cancelRepeatingCheck(Context context) {
        Intent intent = new Intent(context, WakeUpServiceReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    public void scheduleEndOfDayCheck(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, WakeUpServiceReceiver.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, i, 0);

        // Today at 23:59, keeping the current seconds; a time that has already passed fires at
        // once.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);

        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), alarmIntent);
    }
}
