/*
 * Stand-in for the billing service's client. It answers unpaid: setup ends with 0, nothing is
 * owned, and the purchase flow tells the listener 1 (cancelled) with no purchases. Only a test's
 * own call to recordPurchase makes a product owned.
 */
package com.android.billingclient.a;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class b_2 {

    private final Context context;
    private final g listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private b_2(Context context, g listener) {
        this.context = context;
        this.listener = listener;
    }

    /** For tests only: records sku as bought, as a finished payment would. */
    public static void recordPurchase(Context context, String sku) {
        purchases(context).edit().putBoolean(sku, true).apply();
    }

    private static SharedPreferences purchases(Context context) {
        return context.getApplicationContext().getSharedPreferences("billing_stand_in", 0);
    }

    /** Connects; the answer arrives later on the main thread, as a service connection's does. */
    public void a(final d setupListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupListener.a(0);
            }
        });
    }

    /** The purchases owned, of any type. */
    public f.a_2 a(String type) {
        List<f> owned = new ArrayList<>();
        for (String sku : purchases(context).getAll().keySet()) {
            owned.add(new f(sku));
        }
        return new f.a_2(owned);
    }

    public void a(Activity activity, final e params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchases(context).contains(params.sku)) {
                    listener.a(0, Collections.singletonList(new f(params.sku)));
                } else {
                    listener.a(1, null);
                }
            }
        });
    }

    public static class a_2 {
        private final Context context;
        private g listener;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(g listener) {
            this.listener = listener;
            return this;
        }

        public b_2 a() {
            return new b_2(context, listener);
        }
    }
}
