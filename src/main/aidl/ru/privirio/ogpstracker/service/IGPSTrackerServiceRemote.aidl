package ru.privirio.ogpstracker.service;

import android.location.Location;

/**
 * The binder that GPSTrackerService hands out from onBind; GPSTrackerServiceManager calls it.
 */
interface IGPSTrackerServiceRemote {
    int loggingState();
    long startTracking();
    void stopTracking();
    Location getLastTrackPoint();
    long getLastTrackId();
    int getNumberOfUploadedPoints();
    String getPunchesUploadUrl();
}
