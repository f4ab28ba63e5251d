/*
 * Working replacement for the calendar's listener, under the member names HistoryFragment calls.
 */
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {

    /** A day was tapped; date is that day at local midnight. */
    public abstract void a(Date date, View view);

    /** A day was long-tapped. */
    public void b(Date date, View view) {
    }

    /** An arrow changed the month; month is 1-based. */
    public void onChangeMonth(int month, int year) {
    }

    /** The calendar's view exists. */
    public void onCaldroidViewCreated() {
    }
}
