/*
 * Wraps the tracking service for callers: the constructor starts it, startup binds to it, and the
 * connection callback stores the remote interface. The query and control methods then forward
 * calls through that interface, and shutdown unbinds. Callers must call startup and wait for the
 * connected callback before the forwarding methods return real values. Until then, each forwarding
 * method logs a warning and returns a fallback value of null, -1 or 0. The binding fields are
 * shared between caller threads and the binder callbacks, so every read and write of them happens
 * under mStartLock.
 */
package ru.privirio.ogpstracker.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class GPSTrackerServiceManager {
    private static final String REMOTE_EXCEPTION = "REMOTE_EXCEPTION";

    private static final String TAG = "OGT.GPSLogServiceMng";

    /**
     * The caller-side methods and both ServiceConnection callbacks synchronize on this lock, so
     * mBound and mGPSTrackerRemote are always read as a consistent pair.
     */
    private final Object mStartLock = new Object();

    private IGPSTrackerServiceRemote mGPSTrackerRemote;

    /**
     * Every forwarding method checks this flag before it dereferences mGPSTrackerRemote. It is
     * true only after a connection callback has arrived and before a disconnect or shutdown.
     */
    private boolean mBound = false;

    private ServiceConnection mServiceConnection;

    /**
     * This callback runs once, on the first connection after startup, and is then cleared.
     */
    private Runnable mOnServiceConnected;

    /**
     * Starting the service here, as well as binding it later, keeps it started after shutdown
     * unbinds.
     */
    public GPSTrackerServiceManager(Context ctx) {
        ctx.startService(new Intent(ctx, GPSTrackerService.class));
    }

    /**
     * Returns null when the service is not bound or when the remote call fails.
     */
    public Location getLastTrackPoint() {
        Location result = null;

        synchronized (mStartLock) {
            try {
                if (mBound) {
                    result = mGPSTrackerRemote.getLastTrackPoint();
                } else {
                    Log.w(TAG, "getLastTrackPoint: Remote interface to logging service not found.");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Could not get last track point from GPSLoggerService.", e);
            }
        }

        return result;
    }

    /**
     * Returns -1 when no state could be read, so callers can tell that case apart from any state
     * the service reports.
     */
    public int getLoggingState() {
        int result = -1;
        synchronized (mStartLock) {
            try {
                if (mBound) {
                    result = mGPSTrackerRemote.loggingState();
                } else {
                    Log.w(TAG, "getLoggingState: Remote interface to logging service not found.");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Could  not get GPSLoggerService state.", e);
            }
        }
        return result;
    }

    /**
     * The fallback is 0, so an unbound service or a failed call looks the same as zero uploaded
     * points.
     */
    public int getNumberOfUploadedPoints() {
        int result = 0;
        synchronized (mStartLock) {
            try {
                if (mBound) {
                    result = mGPSTrackerRemote.getNumberOfUploadedPoints();
                } else {
                    Log.w(TAG, "getLoggingState: Remote interface to getNumberOfUploadedPoints service not found.");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Could  not get number of uploaded points GPSLoggerService.", e);
            }
        }
        return result;
    }

    /**
     * Returns -1 when the service is not bound or the remote call fails.
     */
    public long getLastTrackId() {
        long result = -1L;
        synchronized (mStartLock) {
            try {
                if (mBound) {
                    result = mGPSTrackerRemote.getLastTrackId();
                } else {
                    Log.w(TAG, "getLoggingState: Remote interface to lastTrackId service not found.");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Could  not get last track id from GPSLoggerService.", e);
            }
        }
        return result;
    }

    /**
     * Returns the value from the remote startTracking call, or -1 if the service is not bound or
     * the call throws.
     */
    public long startTracking() {
        synchronized (mStartLock) {
            if (mBound) {
                try {
                    return mGPSTrackerRemote.startTracking();
                } catch (RemoteException e) {
                    Log.e(TAG, "Could not start GPSLoggerService.", e);
                    return -1L;
                }
            }
            return -1L;
        }
    }

    /**
     * When the service is not bound, this method only logs an error and nothing is stopped.
     */
    public void stopTracking() {
        synchronized (mStartLock) {
            if (mBound) {
                try {
                    mGPSTrackerRemote.stopTracking();
                } catch (RemoteException e) {
                    Log.e(REMOTE_EXCEPTION, "Could not stop GPSLoggerService.", e);
                }
            } else {
                Log.e(TAG, "No GPSLoggerRemote service connected to this manager");
            }
        }
    }

    public void startup(Context ctx, Runnable onServiceConnected) {
        Log.d(TAG, "connectToGPSLoggerService()");
        synchronized (mStartLock) {
            // A second startup while the service is bound leaves the existing connection and
            // callback untouched.
            if (!mBound) {
                mOnServiceConnected = onServiceConnected;
                mServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        synchronized (mStartLock) {
                            Log.d(TAG, "onServiceConnected() " + Thread.currentThread().getId());
                            mGPSTrackerRemote = IGPSTrackerServiceRemote.Stub.asInterface(service);

                            // The service is marked bound only while a connection object is still
                            // registered. A connection that shutdown has already cleared is
                            // therefore not marked bound.
                            if (mServiceConnection != null) {
                                mBound = true;
                            }
                        }

                        // The callback is cleared after it runs, so a later reconnection of the
                        // same binding does not run it again.
                        if (mOnServiceConnected != null) {
                            mOnServiceConnected.run();
                            mOnServiceConnected = null;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (mStartLock) {
                            Log.d(TAG, "onServiceDisconnected() ThreadId=" + Thread.currentThread().getId());
                            // The stale remote reference is kept but no longer used, because every
                            // forwarding method checks mBound first.
                            mBound = false;
                        }
                    }
                };

                final Intent bindIntent = new Intent(ctx, GPSTrackerService.class);

                // BIND_AUTO_CREATE creates the service if it is not running. The boolean result is
                // only logged, so a failed bind simply leaves mBound false.
                final boolean bindResult = ctx.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

                Log.d(TAG, "context.bindService returns " + bindResult);
            } else {
                Log.w(TAG, "Attempting to connect whilst already connected");
            }
        }
    }

    public void shutdown(Context ctx) {
        Log.d(TAG, "disconnectFromGPSLoggerService()");
        synchronized (mStartLock) {
            try {
                // Nothing happens unless startup created a connection. Resetting the fields
                // afterwards lets a later startup bind again.
                if (mServiceConnection != null) {
                    Log.d(TAG, "unbindService()" + mServiceConnection);
                    ctx.unbindService(mServiceConnection);
                    mGPSTrackerRemote = null;
                    mServiceConnection = null;
                    mBound = false;
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Failed to unbind a service, perhaps the service disappeared?", e);
            }
        }
    }
}
