/*
 * Working replacement for the tutorial's sequence configuration.
 */
package c.a.a.a;

public class i {

    long delay;

    /** Delay in ms before each step shows. */
    public void a(long delayMillis) {
        delay = delayMillis;
    }
}
