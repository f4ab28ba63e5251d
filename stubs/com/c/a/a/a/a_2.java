/*
 * Working replacement for the store-rating helper: a() opens the app's store page, b() and c()
 * answer from the app's preferences whether the user has rated and whether they asked not to be
 * asked.
 */
package com.c.a.a.a;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class a_2 {

    private final Activity activity;
    private final SharedPreferences prefs;

    public a_2(Activity activity) {
        this.activity = activity;
        prefs = activity.getApplicationContext().getSharedPreferences("rate", 0);
    }

    /** Opens the app's store page and counts that as rated. */
    public void a() {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
        prefs.edit().putBoolean("rated", true).apply();
    }

    /** Whether the user has rated. */
    public boolean b() {
        return prefs.getBoolean("rated", false);
    }

    /** Whether the user asked not to be asked again. */
    public boolean c() {
        return prefs.getBoolean("neverAsk", false);
    }

    /** Decides whether to ask for a rating. */
    public interface a_3 {
        boolean a();
    }
}
