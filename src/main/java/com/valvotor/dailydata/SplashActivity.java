/*
 * Splash screen that sets up its config in one callback and opens MainActivity in the other.
 */
package com.valvotor.dailydata;

import android.content.Intent;

public class SplashActivity extends com.e.a.a.a.a_2 {

    /**
     * Passes resource ids, plain numbers, animation constants and a loading text to config.
     */
    @Override
    public void a(com.e.a.a.b.a_2 config) {
        config.b(R.color.gray);
        config.c(R.drawable.ic_logo_splash);
        config.d(1000);
        config.a(com.b.a.a.b_2.FadeInUp);
        config.a("Loading Dailify...");
        config.a(R.color.black);
        config.a(25.0F);
        config.e(2000);
        config.b(com.b.a.a.b_2.FadeInDown);
    }

    /**
     * finish removes this activity, so back does not return to it.
     */
    @Override
    public void a() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
