package ru.privirio.ogpstracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.privirio.ogpstracker.service.GPSTrackerService;

/**
 * The host's part that Android does and Robolectric leaves to its caller: it creates the real
 * GPSTrackerService, hands its binder to the app's bindService calls, delivers the app's
 * startService calls to it and grants the permissions that a user grants.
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
}
