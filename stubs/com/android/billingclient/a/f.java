/*
 * Stand-in for the billing service's purchase, and the list of purchases owned.
 */
package com.android.billingclient.a;

import java.util.List;

public class f {

    private final String sku;

    f(String sku) {
        this.sku = sku;
    }

    /** The product id. */
    public String a() {
        return sku;
    }

    public static class a_2 {
        private final List<f> purchases;

        a_2(List<f> purchases) {
            this.purchases = purchases;
        }

        public List<f> a() {
            return purchases;
        }
    }
}
