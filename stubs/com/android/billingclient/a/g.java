/*
 * Stand-in for the billing service's purchases listener.
 */
package com.android.billingclient.a;

import java.util.List;

public interface g {
    void a(int responseCode, List<f> purchases);
}
