/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview;

import java.util.List;

/** Source of the events a day view shows; startDay and endDay are Julian days. */
public interface EventResource {
    List<Event> get(int startDay, int endDay, Predicate pred);

    int getEventAccessLevel(Event e);
}
