/*
 * Starts DataService on every broadcast it receives; the intent's action and extras are never
 * read.
 */
package com.valvotor.dailydata;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    @SuppressLint("ApplySharedPref")
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, DataService.class);
        context.startService(i);
    }

}
