/*
 * Stand-in for the yadview agenda library (com.google.code.yadview), which no registry serves.
 * Written from its callers in tools/Agd*.java and AgendaActivity: only the members they use.
 */
package com.google.code.yadview;

/**
 * One agenda event. Days are Julian days; start and end times are minutes since midnight on the
 * start and end day.
 */
public class Event {
    private int mId;
    private String mTitle;
    private int mColor;
    private boolean mAllDay;
    private boolean mAmicare;
    private int mStartDay;
    private int mEndDay;
    private int mStartTime;
    private int mEndTime;
    private long mStartMillis;
    private long mEndMillis;

    public int getId() { return mId; }
    public void setId(int id) { mId = id; }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public int getColor() { return mColor; }
    public void setColor(int color) { mColor = color; }

    public void setAllDay(boolean allDay) { mAllDay = allDay; }

    public boolean isAmicare() { return mAmicare; }
    public void setAmicare(boolean amicare) { mAmicare = amicare; }

    public int getStartDay() { return mStartDay; }
    public void setStartDay(int startDay) { mStartDay = startDay; }

    public int getEndDay() { return mEndDay; }
    public void setEndDay(int endDay) { mEndDay = endDay; }

    public int getStartTime() { return mStartTime; }
    public void setStartTime(int startTime) { mStartTime = startTime; }

    public int getEndTime() { return mEndTime; }
    public void setEndTime(int endTime) { mEndTime = endTime; }

    public long getStartMillis() { return mStartMillis; }
    public void setStartMillis(long startMillis) { mStartMillis = startMillis; }

    public void setEndMillis(long endMillis) { mEndMillis = endMillis; }
}
