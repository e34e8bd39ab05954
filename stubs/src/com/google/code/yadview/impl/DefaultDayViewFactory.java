/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview.impl;

import android.content.Context;
import android.widget.ViewSwitcher;

import com.google.code.yadview.DayViewRenderer;
import com.google.code.yadview.DayViewResources;
import com.google.code.yadview.EventLoader;
import com.google.code.yadview.EventRenderer;
import com.google.code.yadview.EventResource;

/**
 * Makes the DayViews of a ViewSwitcher (makeView) and the renderers they draw with. All its views
 * share one EventLoader around the given EventResource. The preferences name is not used here.
 */
public abstract class DefaultDayViewFactory implements ViewSwitcher.ViewFactory {
    private final Context mContext;
    private final ViewSwitcher mViewSwitcher;
    private final EventLoader mEventLoader;
    private final DayViewResources mResources;

    public DefaultDayViewFactory(Context context, ViewSwitcher viewSwitcher, EventResource eventResource, String prefsName, DayViewResources resources) {
        mContext = context;
        mViewSwitcher = viewSwitcher;
        mEventLoader = new EventLoader(eventResource);
        mResources = resources;
    }

    public abstract EventRenderer buildEventRenderer();

    public abstract DayViewRenderer buildDayViewRenderer();

    public Context getContext() {
        return mContext;
    }

    public ViewSwitcher getViewSwitcher() {
        return mViewSwitcher;
    }

    public EventLoader getEventLoader() {
        return mEventLoader;
    }

    public DayViewResources getResources() {
        return mResources;
    }
}
