/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview.impl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.code.yadview.DayViewRenderer;
import com.google.code.yadview.DayViewResources;

import java.util.Locale;

/** Draws a line at each hour and each column edge, and the hour labels in the left margin. */
public class DefaultDayViewRenderer implements DayViewRenderer {
    protected DayViewResources mDayViewResources;

    public DefaultDayViewRenderer(DayViewResources dayViewResources) {
        mDayViewResources = dayViewResources;
    }

    @Override
    public void drawGridLines(Canvas canvas, Paint paint, int[] columnBoundaries, float startX, float startY, int hourHeight) {
        int pitch = hourHeight + mDayViewResources.getHourGap();
        float right = columnBoundaries[columnBoundaries.length - 1];
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mDayViewResources.getHourGap());
        for (int i = 0; i <= 24; i++) {
            canvas.drawLine(columnBoundaries[0], startY + i * pitch, right, startY + i * pitch, paint);
        }
        for (int x : columnBoundaries) {
            canvas.drawLine(x, startY, x, startY + 24 * pitch, paint);
        }
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mDayViewResources.getTextSize());
        for (int i = 0; i < 24; i++) {
            canvas.drawText(String.format(Locale.US, "%02d:00", i), startX + 4, startY + i * pitch + mDayViewResources.getTextSize(), paint);
        }
    }
}
