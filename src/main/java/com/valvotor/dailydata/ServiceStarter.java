/*
 * Receives broadcasts and decides how DataService comes back. When the monthly alarm from
 * MonthlyAlarmService fires, it clears that pause. If a monthly pause is still pending, it asks
 * that service to reschedule it. Otherwise it starts DataService directly. The state passes
 * through the "prefs" file shared with those classes.
 */
package com.valvotor.dailydata;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ServiceStarter extends BroadcastReceiver {

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onReceive(Context context, Intent intent) {

        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Alarm path: "date" is set 86,400,000 ms (one day) ahead, and commit writes
        // synchronously, so the values are stored before DataService is started below.
        if (intent.getBooleanExtra("monthlyAlarmFired", false)) {

            // Reset alarm time millis, so the next monthly alarm time is computed anew
            editor.putLong("alarmTimeMillis", 0);
            // Set the service switch to true so WakeUpServiceReceiver knows it can start the service
            editor.putBoolean("service_switch", true);
            editor.putLong("date", System.currentTimeMillis() + 86400000);
            editor.commit();

            Intent i = new Intent("com.valvotor.dailydata.DataService");
            i.setClass(context, DataService.class);
            context.startService(i);

        } else if (prefs.getBoolean("monthlyAlarm", false)) {
            // A monthly pause is still pending, so MonthlyAlarmService reschedules it from the
            // saved alarmTimeMillis and DataService is not started.
            Intent i = new Intent("com.valvotor.dailydata.MonthlyAlarmService");
            i.setClass(context, MonthlyAlarmService.class);
            i.putExtra("alarmType", "set");
            context.startService(i);
        } else {

            // "type" is set to "boot" only when the switch is on and no DataService is running
            // yet; DataService is started either way.
            if (!isServiceRunning(context, DataService.class)) {
                if (prefs.getBoolean("service_switch", false)) {
                    editor.putString("type", "boot");
                    editor.apply();
                }
            }

            // re-start the service on bootup
            Intent i = new Intent("com.valvotor.dailydata.DataService");
            i.setClass(context, DataService.class);
            context.startService(i);
        }

    }

    /**
     * Compares the class name with each entry that getRunningServices returns.
     */
    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
