/*
 * Working replacement for the splash screen's configuration, filled by the activity's a(config).
 */
package com.e.a.a.b;

import com.b.a.a.b_2;

public class a_2 {

    public int backgroundColor;
    public int logo;
    public int logoDuration;
    public b_2 logoTechnique = b_2.FadeInUp;
    public String title = "";
    public int titleColor;
    public float titleSize;
    public int titleDuration;
    public b_2 titleTechnique = b_2.FadeInUp;

    /** Background colour resource. */
    public void b(int colorRes) {
        backgroundColor = colorRes;
    }

    /** Logo drawable resource. */
    public void c(int drawableRes) {
        logo = drawableRes;
    }

    /** Logo animation length in ms. */
    public void d(int millis) {
        logoDuration = millis;
    }

    public void a(b_2 technique) {
        logoTechnique = technique;
    }

    public void a(String text) {
        title = text;
    }

    /** Title colour resource. */
    public void a(int colorRes) {
        titleColor = colorRes;
    }

    /** Title text size in sp. */
    public void a(float size) {
        titleSize = size;
    }

    /** Title animation length in ms. */
    public void e(int millis) {
        titleDuration = millis;
    }

    public void b(b_2 technique) {
        titleTechnique = technique;
    }
}
