/*
 * Working replacement for the splash screen's animation techniques: each fades a view in while it
 * slides into place from below (up) or from above (down).
 */
package com.b.a.a;

public enum b_2 {
    FadeInUp(1f),
    FadeInDown(-1f);

    public final float direction;

    b_2(float direction) {
        this.direction = direction;
    }
}
