/*
 * Preference that edits a whole number from 1 to 31 in a dialog holding a NumberPicker. The value
 * is persisted as an int and mirrored in the value field, which the dialog reads when it binds.
 * DialogPreference calls onCreateDialogView before onBindDialogView, so the picker exists before
 * its range and value are set.
 */
package com.valvotor.dailydata;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import net.simonvt.numberpicker.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    private Context context;

    private NumberPicker picker;
    private int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected View onCreateDialogView() {
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(context);
        picker.setLayoutParams(params);

        Drawable drawable;
        // The getDrawable overload that takes a Theme exists only from Lollipop; older versions
        // use the single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            drawable = context.getResources().getDrawable(android.R.color.black);
        } else {
            drawable = context.getResources().getDrawable(android.R.color.black, null);
        }

        picker.setDividerDrawable(drawable);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        picker.setMinValue(1);
        picker.setMaxValue(31);

        picker.setValue(getValue());
    }

    /**
     * Only a positive close stores the picked number; cancelling keeps the previous value.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            persistValue(picker.getValue());
        }
    }

    /**
     * An XML default that is not an integer falls back to 1.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 1);
    }

    /**
     * With restoreValue the persisted int is used (1 if none is stored), otherwise the XML
     * default. Either way it goes back through persistValue so the field and the storage agree.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        persistValue(restoreValue ? getPersistedInt(1) : (Integer) defaultValue);
    }

    private void persistValue(int value) {
        this.value = value;
        persistInt(this.value);
    }

    private int getValue() {
        return value;
    }

}
