/*
 * Schedules or cancels a one-shot alarm that later restarts DataService through ServiceStarter.
 * The request's alarmType extra picks the work in onStartCommand. Scheduling stops DataService,
 * cancels WakeUpServiceReceiver's repeating alarm and marks the pause in prefs, and ServiceStarter
 * resets those flags when the alarm fires. Both paths stop this service when they finish.
 */
package com.valvotor.dailydata;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MonthlyAlarmService extends IntentService {

    public MonthlyAlarmService() {
        super("MonthlyDataService");
    }
    public MonthlyAlarmService(String name) {
        super(name);
    }

    /**
     * All work runs here, not in onHandleIntent. An alarmType containing both "set" and "cancel"
     * runs both, set first. START_NOT_STICKY keeps the system from restarting the service after it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String alarmType = intent.getStringExtra("alarmType");
        if (alarmType.contains("set"))
            scheduleMonthlyAlarm(getApplicationContext());
        if (alarmType.contains("cancel"))
            cancelMonthlyAlarm(getApplicationContext());
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    public void scheduleMonthlyAlarm(Context context){

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // monthlyAlarm tells ServiceStarter to reschedule this alarm after boot; service_switch
        // false makes WakeUpServiceReceiver cancel its repeating check instead of restarting
        // DataService.
        editor.putBoolean("monthlyAlarm", true);
        editor.putBoolean("service_switch", false);
        editor.apply();

        Long alarmTimeMillis;
        if (prefs.getLong("alarmTimeMillis", 0) > 0) {
            // If a time was previously saved, use that for the alarm time (this method could have been called on boot)
            alarmTimeMillis = prefs.getLong("alarmTimeMillis", 0);
        } else {
            // Otherwise, create time based on saved days-to-wait-setting and save as preference
            long daysInMillis = prefs.getInt("daysUntilReset", 1) - 1;
            // daysUntilReset minus one, in milliseconds: 3 gives 2 × 86,400,000 = 172,800,000, two
            // days from now. The default 1 gives zero, so the alarm fires at once.
            daysInMillis = (daysInMillis * 24 * 60 * 60 * 1000);
            alarmTimeMillis = System.currentTimeMillis() + daysInMillis;
            editor.putLong("alarmTimeMillis", alarmTimeMillis);
            editor.apply();
        }

        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
        String reactivationDate = df.format(new Date(alarmTimeMillis));
        Toast.makeText(context, "Service Reactivation set for " + reactivationDate, Toast.LENGTH_SHORT).show();

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, WakeUpServiceReceiver.class);
        // Same receiver and request code 1 as the PendingIntent WakeUpServiceReceiver schedules,
        // so this cancels that repeating check.
        PendingIntent alarmCanceled = PendingIntent.getBroadcast(context, 1, i, 0);
        try {
            am.cancel(alarmCanceled);
        }catch (Exception e){
            e.printStackTrace();
        }

        Intent intent = new Intent(context, DataService.class);
        context.stopService(intent);

        Intent wakeUpIntent = new Intent(context, ServiceStarter.class);
        wakeUpIntent.putExtra("monthlyAlarmFired", true); // So ServiceStarter knows not to schedule another alarm
        // Request code 0 with ServiceStarter matches cancelMonthlyAlarm. Extras are ignored when
        // PendingIntents are matched, so that cancel finds this alarm.
        PendingIntent wakeUpPendingIntent = PendingIntent.getBroadcast(context, 0, wakeUpIntent, 0);
        am.set(AlarmManager.RTC_WAKEUP, alarmTimeMillis, wakeUpPendingIntent);

        stopSelf();

    }

    public void cancelMonthlyAlarm(Context context) {
        Intent intent = new Intent(context, ServiceStarter.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        stopSelf();
    }

}
