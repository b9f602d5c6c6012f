/*
 * Immutable pair of a success flag and the event names that EventsListTask returns from its
 * background run.
 */
package ru.privirio.ogpstracker.ui;

import java.util.List;

public class EventsListResult {
    private boolean mIsOk;
    private List<String> mEvents;

    public EventsListResult(boolean isOk, List<String> events) {
        mIsOk = isOk;
        mEvents = events;
    }

    public boolean isOk() {
        return mIsOk;
    }

    public List<String> getEvents() {
        return mEvents;
    }
}
