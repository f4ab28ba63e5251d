/*
 * Working replacement for the splash screen activity: it shows the configured logo and title on
 * the background colour, animates the logo and then the title, and then calls a().
 */
package com.e.a.a.a;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.a.a.b_2;

public abstract class a_2 extends Activity {

    /** Fills the splash screen's configuration. */
    public abstract void a(com.e.a.a.b.a_2 config);

    /** Runs once both animations are done. */
    public abstract void a();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.e.a.a.b.a_2 config = new com.e.a.a.b.a_2();
        a(config);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(ContextCompat.getColor(this, config.backgroundColor));
        final ImageView logo = new ImageView(this);
        logo.setImageResource(config.logo);
        screen.addView(logo);
        final TextView title = new TextView(this);
        title.setText(config.title);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ContextCompat.getColor(this, config.titleColor));
        title.setTextSize(config.titleSize);
        screen.addView(title);
        setContentView(screen);

        title.setAlpha(0);
        animate(logo, config.logoTechnique, config.logoDuration, new Runnable() {
            @Override
            public void run() {
                animate(title, config.titleTechnique, config.titleDuration, new Runnable() {
                    @Override
                    public void run() {
                        a();
                    }
                });
            }
        });
    }

    private void animate(View view, b_2 technique, int millis, Runnable then) {
        view.setAlpha(0);
        view.setTranslationY(technique.direction * 100);
        view.animate().alpha(1).translationY(0).setDuration(millis).withEndAction(then);
    }
}
