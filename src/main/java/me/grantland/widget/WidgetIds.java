/*
 * Holds the attribute id array and each attribute's position within it, for reading styled
 * AutofitTextView attributes.
 */
package me.grantland.widget;

/**
 * Styleable attribute ids and indices for AutofitTextView.
 */
public final class WidgetIds
{
    final public static class styleable
    {
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision   = 1;
        public static final int AutofitTextView_sizeToFit   = 2;

        /**
         * The index constants above select entries here: minTextSize at 0, precision at 1,
         * sizeToFit at 2.
         */
        public static final int[] AutofitTextView = {
                2130903327,
                2130903354,
                2130903385
        };
    }
}
