/*
 * Stand-in for the billing service's setup listener.
 */
package com.android.billingclient.a;

public interface d {
    /** The connection was lost. */
    void a();

    /** Setup finished with this response code; 0 is OK. */
    void a(int responseCode);
}
