package ru.privirio.ogpstracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.privirio.ogpstracker.db.GPSTracking;
import ru.privirio.ogpstracker.service.GPSTrackerService;

/**
 * The host's part that Android does and Robolectric leaves to its caller: it creates the real
 * GPSTrackerService, hands its binder to the app's bindService calls, delivers the app's
 * startService calls to it, grants the permissions that a user grants and sends GPS fixes.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<GPSTrackerService> service = Robolectric.buildService(GPSTrackerService.class);
    private int mStartId;

    public Host() {
        service.create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GPSTrackerService.class), service.get().onBind(null));
    }

    public Host grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        return this;
    }

    /**
     * Runs what the main thread has queued (such as onServiceConnected), then hands each
     * startService intent made so far to the service's onStartCommand.
     */
    public void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A GPS fix as the phone's receiver gives it, delivered to the app's listeners.
     */
    public void sendFix(double latitude, double longitude, float accuracy, long time) {
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .simulateLocation(fix(latitude, longitude, accuracy, time));
    }

    public static Location fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    /**
     * How many waypoints the track database holds for the track.
     */
    public static int recorded(long trackId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                GPSTracking.TrackPoints.contentUriByTrack((int) trackId), new String[]{"count(*)"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    public void stop() {
        service.destroy();
    }

    /**
     * The settings that a registration leaves, pointing at the given server.
     */
    public static SharedPreferences registered(String serverUrl) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit()
                .putBoolean("privacyPolicyAccepted", true)
                .putString("serverName", serverUrl)
                .putString("eventId", "1")
                .putString("eventName", "Winter Cup")
                .putString("competitorId", "7")
                .putString("competitorSecret", "s3cret")
                .putString("competitorFirstName", "Ann")
                .putString("competitorLastName", "Lee")
                .putString("uploadPeriod", "600000")
                .putBoolean("safetyAlert", false)
                .commit();
        return preferences;
    }

    /**
     * Runs the main thread's queue until the condition holds, for work that other threads do.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
