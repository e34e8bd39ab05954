/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview;

import android.graphics.Canvas;
import android.graphics.Rect;

/** Draws one event inside the rectangle the day view gave it. */
public interface EventRenderer {
    void drawEvent(Canvas canvas, Event event, Rect rect);
}
