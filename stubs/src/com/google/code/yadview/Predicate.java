/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview;

/** Says whether an event belongs to the days a day view asked its EventResource for. */
public interface Predicate {
    boolean apply(Event event);
}
