/*
 * A dialog preference that saves whether its dialog was accepted as a boolean.
 */
package com.valvotor.dailydata;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class CustomDialogPreference extends DialogPreference {

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Saves true for the positive button and false for any other close.
        persistBoolean(positiveResult);
    }
}
