/*
 * Working replacement for the tutorial's sequence: its steps show one after another, each after the
 * configured delay. The steps dismissed are stored under the sequence's id, so a later start goes
 * on from the next one and a finished sequence never shows again.
 */
package c.a.a.a;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class e {

    private final Activity activity;
    private final SharedPreferences prefs;
    private final String key;
    private final List<f> steps = new ArrayList<>();
    private long delay;

    public e(Activity activity, String id) {
        this.activity = activity;
        prefs = activity.getApplicationContext().getSharedPreferences("tutorial", 0);
        key = "seen_" + id;
    }

    public void a(i config) {
        delay = config.delay;
    }

    /** Adds a step. */
    public void a(f step) {
        steps.add(step);
    }

    /** Starts the sequence. */
    public void b() {
        show(prefs.getInt(key, 0));
    }

    private void show(final int step) {
        if (step >= steps.size()) {
            return;
        }
        steps.get(step).show(activity, delay, new Runnable() {
            @Override
            public void run() {
                prefs.edit().putInt(key, step + 1).apply();
                show(step + 1);
            }
        });
    }
}
