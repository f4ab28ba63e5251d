/*
 * Reacts to a notification button by reading the saved "notifType" and updating the shared "prefs"
 * to match. The monthly-limit case also stops DataService and asks MonthlyAlarmService to set its
 * alarm. The widget case restarts DataService. Every notification is cancelled at the end.
 */
package com.valvotor.dailydata;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // With the "" default, no branch matches and only the final cancelAll runs.
        String notifType = settings.getString("notifType", "");

        // These are independent contains checks, not else-if, so a type holding several keys runs
        // each matching branch.
        if (notifType.contains("levelSoft")){
            editor.putBoolean("nDailySent", true);
            editor.remove("type");
            editor.apply();
        }
        if (notifType.contains("monthlyLimitExceeded")){
            editor.putBoolean("nDailySent", true);
            editor.remove("type");
            editor.putBoolean("monthlyAlarm", true);
            editor.putBoolean("service_switch", false);
            editor.apply();

            // Stopping the service first keeps it from posting new notifications before the cancel
            // below.
            context.stopService(new Intent(context, DataService.class));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            Intent i = new Intent(context, MonthlyAlarmService.class);
            i.putExtra("alarmType", "set");
            context.startService(i);
        }
        if (notifType.contains("widget")){
            editor.putBoolean("widgetDismissed", true);
            editor.apply();
            context.startService(new Intent(context, DataService.class));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

}
