/*
 * Holds one immutable fix: its time, position, altitude, accuracy, speed, bearing, GPS flag and
 * battery level. It formats the fix as a single semicolon-separated upload line, which readers
 * split by SEPARATOR.
 */
package ru.privirio.ogpstracker.service;

/**
 * One point as the uploads send it.
 */
public class LocationData {
    /**
     * Separates the fields of a point in its upload line.
     */
    public static final String SEPARATOR = ";";

    private final long mTime;
    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;
    private final double mAccuracy;
    private final double mSpeed;
    private final double mBearing;
    private final boolean mFromGPS;
    private final int mBatteryLevel;

    public LocationData(long time, double latitude, double longitude, double altitude, double accuracy,
                        double speed, double bearing, boolean fromGPS, int batteryLevel) {
        mTime = time;
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mAccuracy = accuracy;
        mSpeed = speed;
        mBearing = bearing;
        mFromGPS = fromGPS;
        mBatteryLevel = batteryLevel;
    }

    public long getTime() {
        return mTime;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public double getAccuracy() {
        return mAccuracy;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public double getBearing() {
        return mBearing;
    }

    public boolean fromGPS() {
        return mFromGPS;
    }

    /**
     * time;latitude;longitude;altitude;accuracy;speed;bearing;fromGPS;batteryLevel, with fromGPS as
     * 1 or 0 and numbers as Java writes them, whatever the locale.
     */
    public String toUploadString() {
        // String concatenation of a double uses Double.toString, so decimals always use a dot.
        // Example: time 1000, latitude 55.75, longitude 37.6, altitude 0, accuracy 5, speed 0,
        // bearing 0, GPS, battery 80 gives 1000;55.75;37.6;0.0;5.0;0.0;0.0;1;80.
        return mTime + SEPARATOR + mLatitude + SEPARATOR + mLongitude + SEPARATOR + mAltitude
                + SEPARATOR + mAccuracy + SEPARATOR + mSpeed + SEPARATOR + mBearing
                + SEPARATOR + (mFromGPS ? 1 : 0) + SEPARATOR + mBatteryLevel;
    }
}
