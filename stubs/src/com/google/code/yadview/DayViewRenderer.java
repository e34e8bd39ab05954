/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the hour grid of a day view. columnBoundaries are the x of each day column's edges (one
 * more than the number of days), startX the left of the hour labels, startY the y of 0h, and one
 * hour takes hourHeight plus the hour gap.
 */
public interface DayViewRenderer {
    void drawGridLines(Canvas canvas, Paint paint, int[] columnBoundaries, float startX, float startY, int hourHeight);
}
