/*
 * Keeps the application context in a static field for code that has no Context of its own; it
 * stays null until onCreate runs.
 */
package com.valvotor.dailydata;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

}
