/*
 * Stand-in for the billing service's purchase flow parameters.
 */
package com.android.billingclient.a;

public class e {

    final String sku;

    private e(String sku) {
        this.sku = sku;
    }

    public static class a_2 {
        private String sku;

        public a_2 a(String sku) {
            this.sku = sku;
            return this;
        }

        /** The product type; the stand-in sells one kind. */
        public a_2 b(String type) {
            return this;
        }

        public e a() {
            return new e(sku);
        }
    }
}
