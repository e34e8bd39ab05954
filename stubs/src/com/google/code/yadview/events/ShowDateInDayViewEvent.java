/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview.events;

import android.text.format.Time;

/** Asks, through a DayView's event bus, for the day views to move to the given time. */
public class ShowDateInDayViewEvent {
    private final Time mSelectedTime;

    public ShowDateInDayViewEvent(Time selectedTime) {
        mSelectedTime = selectedTime;
    }

    public Time getSelectedTime() {
        return mSelectedTime;
    }
}
