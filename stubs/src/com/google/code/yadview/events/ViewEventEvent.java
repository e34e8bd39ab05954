/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview.events;

import com.google.code.yadview.Event;

/** Posted on a DayView's event bus when one of its events is tapped. */
public class ViewEventEvent {
    private final Event mEvent;

    public ViewEventEvent(Event event) {
        mEvent = event;
    }

    public Event getEvent() {
        return mEvent;
    }
}
