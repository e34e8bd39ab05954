/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview;

import android.content.Context;
import android.graphics.Color;

/** Sizes (in pixels, from the screen density) and colours that a day view and its renderers use. */
public class DayViewResources {
    private final float mDensity;

    public DayViewResources(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public int getHourGap() {
        return 1;
    }

    public int getHourHeight() {
        return (int) (64 * mDensity);
    }

    /** Width of the hour labels' margin, left of the first day column. */
    public int getHoursMargin() {
        return (int) (48 * mDensity);
    }

    public float getTextSize() {
        return 12 * mDensity;
    }

    public int getEventTextColor() {
        return Color.BLACK;
    }
}
