/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.google.code.yadview.events.ViewEventEvent;
import com.google.code.yadview.impl.DefaultDayViewFactory;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows numDays day columns from the selected day, 0h at the top, scrolled vertically by drag.
 * reloadEvents() has the EventLoader fetch the days' events off the UI thread; a tap on an event
 * posts a ViewEventEvent on this view's EventBus. The content description holds the shown date and
 * the events' titles, one a line.
 */
public class DayView extends View {
    private final int mNumDays;
    private final EventLoader mEventLoader;
    private final DayViewResources mResources;
    private final DayViewRenderer mDayViewRenderer;
    private final EventRenderer mEventRenderer;
    private final EventBus mEventBus = new EventBus();
    private final GestureDetector mGestureDetector;
    private final Paint mPaint = new Paint();
    private final Time mSelected = new Time();
    private int mFirstJulianDay;
    private int mLoadGeneration;
    private List<Event> mEvents = new ArrayList<Event>();

    private final Runnable mUpdateCurrentTime = new Runnable() {
        public void run() {
            invalidate();
            postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    };

    /**
     * The viewSwitcher argument is never stored or used in this stub, so no fling or horizontal
     * drag ever moves to other days. The yadview DayView, taken from the Android calendar's, uses
     * it to swap in the neighbouring day view.
     */
    public DayView(Context context, ViewSwitcher viewSwitcher, int numDays, EventLoader eventLoader, DayViewResources resources, DefaultDayViewFactory factory) {
        super(context);
        mNumDays = numDays;
        mEventLoader = eventLoader;
        mResources = resources;
        mDayViewRenderer = factory.buildDayViewRenderer();
        mEventRenderer = factory.buildEventRenderer();
        mSelected.set(System.currentTimeMillis());
        mFirstJulianDay = julianDay(mSelected);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int max = Math.max(0, 24 * pitch() - getHeight());
                scrollTo(0, Math.max(0, Math.min(max, getScrollY() + (int) distanceY)));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return tap((int) e.getX(), (int) e.getY() + getScrollY());
            }
        });
    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    /** The day shown first becomes the day of time; both flags are unused here. */
    public void setSelected(Time time, boolean ignoreTime, boolean animateToday) {
        mSelected.set(time);
        mFirstJulianDay = julianDay(mSelected);
        invalidate();
    }

    /** Negative if time is before the shown days, positive if after, 0 if shown. */
    public int compareToVisibleTimeRange(Time time) {
        int day = julianDay(time);
        if (day < mFirstJulianDay) {
            return -1;
        }
        return day > mFirstJulianDay + mNumDays - 1 ? 1 : 0;
    }

    public void clearCachedEvents() {
        mEvents = new ArrayList<Event>();
        invalidate();
    }

    /** Only the answer to the latest request is kept, so a slow earlier load cannot win. */
    public void reloadEvents() {
        final int generation = ++mLoadGeneration;
        final int first = mFirstJulianDay;
        final int last = first + mNumDays - 1;
        mEventLoader.loadEventsInBackground(first, last, new Predicate() {
            public boolean apply(Event e) {
                return e.getStartDay() <= last && e.getEndDay() >= first;
            }
        }, new EventLoader.Callback() {
            public void onEventsLoaded(List<Event> events) {
                if (generation != mLoadGeneration) {
                    return;
                }
                Collections.sort(events, new Comparator<Event>() {
                    public int compare(Event a, Event b) {
                        return a.getStartDay() != b.getStartDay() ? a.getStartDay() - b.getStartDay() : a.getStartTime() - b.getStartTime();
                    }
                });
                mEvents = events;
                updateTitle();
                invalidate();
            }
        });
    }

    public void updateTitle() {
        StringBuilder sb = new StringBuilder(DateUtils.formatDateTime(getContext(), mSelected.toMillis(true),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        for (Event e : mEvents) {
            sb.append('\n').append(e.getTitle());
        }
        setContentDescription(sb.toString());
    }

    /** Repaints every minute so the current-time line follows the clock. */
    public void restartCurrentTimeUpdates() {
        removeCallbacks(mUpdateCurrentTime);
        mUpdateCurrentTime.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mUpdateCurrentTime);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] bounds = columnBoundaries();
        mDayViewRenderer.drawGridLines(canvas, mPaint, bounds, 0, 0, mResources.getHourHeight());
        List<Event> events = new ArrayList<Event>();
        List<Rect> rects = layoutEvents(events);
        for (int i = 0; i < events.size(); i++) {
            mEventRenderer.drawEvent(canvas, events.get(i), rects.get(i));
        }
        Time now = new Time();
        now.set(System.currentTimeMillis());
        int column = julianDay(now) - mFirstJulianDay;
        if (column >= 0 && column < mNumDays) {
            float y = (now.hour * 60 + now.minute) * pitch() / 60f;
            mPaint.setColor(Color.RED);
            canvas.drawLine(bounds[column], y, bounds[column + 1], y, mPaint);
        }
    }

    private boolean tap(int x, int y) {
        List<Event> events = new ArrayList<Event>();
        List<Rect> rects = layoutEvents(events);
        // The last drawn is on top
        for (int i = events.size() - 1; i >= 0; i--) {
            if (rects.get(i).contains(x, y)) {
                mEventBus.post(new ViewEventEvent(events.get(i)));
                return true;
            }
        }
        return false;
    }

    private int pitch() {
        return mResources.getHourHeight() + mResources.getHourGap();
    }

    private int[] columnBoundaries() {
        int margin = mResources.getHoursMargin();
        int[] bounds = new int[mNumDays + 1];
        for (int i = 0; i <= mNumDays; i++) {
            bounds[i] = margin + i * (getWidth() - margin) / mNumDays;
        }
        return bounds;
    }

    /**
     * Fills events with each shown event once per day column it covers, and returns their
     * rectangles. Overlapping events of a day share its column side by side.
     */
    private List<Rect> layoutEvents(List<Event> events) {
        List<Rect> rects = new ArrayList<Rect>();
        int[] bounds = columnBoundaries();
        for (int d = 0; d < mNumDays; d++) {
            int day = mFirstJulianDay + d;
            List<Integer> laneEnds = new ArrayList<Integer>();
            int firstOfDay = events.size();
            List<Integer> lanes = new ArrayList<Integer>();
            // Whether an event is all-day is never read in this stub. Such events get laid out in
            // the hour grid from their start and end times, unlike the library, which draws them
            // in a separate strip above the hours.
            for (Event e : mEvents) {
                if (e.getStartDay() > day || e.getEndDay() < day) {
                    continue;
                }
                int start = e.getStartDay() < day ? 0 : e.getStartTime();
                int end = e.getEndDay() > day ? 24 * 60 : e.getEndTime();
                int lane = 0;
                while (lane < laneEnds.size() && laneEnds.get(lane) > start) {
                    lane++;
                }
                if (lane == laneEnds.size()) {
                    laneEnds.add(end);
                } else {
                    laneEnds.set(lane, end);
                }
                lanes.add(lane);
                events.add(e);
                int top = start * pitch() / 60;
                rects.add(new Rect(0, top, 0, Math.max(end * pitch() / 60, top + (int) mResources.getTextSize())));
            }
            int laneWidth = (bounds[d + 1] - bounds[d]) / Math.max(1, laneEnds.size());
            for (int i = firstOfDay; i < events.size(); i++) {
                Rect r = rects.get(i);
                r.left = bounds[d] + lanes.get(i - firstOfDay) * laneWidth;
                r.right = r.left + laneWidth;
            }
        }
        return rects;
    }

    private static int julianDay(Time time) {
        return Time.getJulianDay(time.toMillis(true), time.gmtoff);
    }
}
