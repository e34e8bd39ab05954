/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the EventResource on its own background thread, then hands the events back on the main
 * thread. Requests made before startBackgroundThread() wait in the queue until it is called.
 */
public class EventLoader {

    interface Callback {
        void onEventsLoaded(List<Event> events);
    }

    private final EventResource mEventResource;
    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Thread mThread;

    public EventLoader(EventResource eventResource) {
        mEventResource = eventResource;
    }

    public void startBackgroundThread() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        mQueue.take().run();
                    }
                } catch (InterruptedException e) {
                    // stopBackgroundThread() ends the loop
                }
            }
        }, "yadview-EventLoader");
        mThread.start();
    }

    public void stopBackgroundThread() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /** Keeps the events that pred accepts, since a resource may return more than it was asked. */
    void loadEventsInBackground(final int startDay, final int endDay, final Predicate pred, final Callback callback) {
        mQueue.add(new Runnable() {
            public void run() {
                final List<Event> events = new ArrayList<Event>();
                for (Event e : mEventResource.get(startDay, endDay, pred)) {
                    if (pred.apply(e)) {
                        events.add(e);
                    }
                }
                mMainHandler.post(new Runnable() {
                    public void run() {
                        callback.onEventsLoaded(events);
                    }
                });
            }
        });
    }
}
