/*
 * Activity that only shows a dialog offering to open Wi-Fi settings after high data use. The
 * "wifiDialogShowing" flag in prefs is written true once the dialog is shown and false after any
 * button or a cancel. Dismiss also stores "wifiDismissed" and snooze stores "lastTimeWifiSnoozed".
 * Each button closes the dialog and finishes the activity.
 */
package com.valvotor.dailydata;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

public class WifiDialog extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent); // Make dialog background transparent
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Enable WiFi?")
                .setMessage("High data usage detected and Wifi is either disabled or not functioning! Would you like to enable Wifi?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system Wi-Fi settings; the flag is cleared before this
                        // activity finishes.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        editor.putBoolean("wifiDialogShowing", false);
                        editor.apply();
                        dialog.cancel();
                        WifiDialog.this.finish();
                    }
                })
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("wifiDismissed", true);
                        editor.putBoolean("wifiDialogShowing", false);
                        editor.apply();
                        dialog.cancel();
                        WifiDialog.this.finish();
                    }
                })
                .setNeutralButton("Snooze (30 mins)",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores only the moment of snoozing, in millis; no duration is written.
                        editor.putLong("lastTimeWifiSnoozed", System.currentTimeMillis());
                        editor.putBoolean("wifiDialogShowing", false);
                        editor.apply();
                        dialog.cancel();
                        WifiDialog.this.finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        alertDialog.show();
        // Covers cancelling without a button, such as the back key. Each button's dialog.cancel()
        // also triggers it, which writes false a second time.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                editor.putBoolean("wifiDialogShowing", false);
                editor.apply();
            }

        });
        // The flag is written true only after show(); every exit path above writes it false.
        editor.putBoolean("wifiDialogShowing", true);
        editor.apply();

    }
}
