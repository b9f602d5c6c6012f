/*
 * Runs a foreground service that records GPS fixes into a track, segment and waypoint content
 * provider and periodically uploads them to a server. Location updates and the GPS status listener
 * are registered from a dedicated looper thread through messages to mHandler, so onLocationChanged
 * runs on that thread. There each fix passes through locationFilter and is written with
 * storeLocation. A two-thread scheduler runs the uploader, heartbeat, realtime, safety, battery
 * and work/sleep tasks, which share the state fields, the stop and weak location buffers and the
 * last location. startTracking and stopTracking drive everything; each state change is saved to
 * shared preferences by crashProtectState so that onCreate can resume an interrupted session, and
 * it is broadcast for the UI.
 */
package ru.privirio.ogpstracker.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.privirio.ogpstracker.R;
import ru.privirio.ogpstracker.db.GPSTracking;
import ru.privirio.ogpstracker.ui.OGPSTrackerActivity;

/**
 * A service that gets location updates from the GPS provider, stores them and uploads them to the server.
 * It keeps a wakelock whenever it is logging. The location updates stop when <code>stopListening()</code> is called.
 */
public class GPSTrackerService extends Service implements LocationListener {
    // Identifier for Intent extra
    public static final String COMMAND = "ru.privirio.ogpstracker.service.extra.COMMAND";
    // Possible values for the extra in intent
    public static final int EXTRA_COMMAND_START = 0;
    public static final int EXTRA_COMMAND_STOP = 1;

    private static final String TAG = "OGPS:GPSTrackerService";
    /**
     * Message codes handled by _handleMessage on the service thread; GPSPROBLEM and STOPLOOPER
     * below belong to the same numbering and must stay distinct from these.
     */
    private static final int ADDGPSSTATUSLISTENER = 0;
    private static final int UPDATE_LOCATION_LISTENER_PARAMETERS = 1;
    /**
     * Port placed into the datagram URI built by getRealtimeServerUri; only the host comes from
     * the serverName preference.
     */
    private static final int REALTIME_UDP_PORT = 5900;

    /**
     * Checks filtered locations drained from mSafetyLocationsQueue by SafetyRunnable;
     * startUploading refreshes it from preferences before deciding whether the safety task runs.
     */
    private final SafetyGuard mSafetyGuard = new SafetyGuard(this);

    /**
     * Message code that makes the service thread post the poor-signal notification.
     */
    private static final int GPSPROBLEM = 3;
    /**
     * A string resource id reused as a notification id, so notifyOnDisabledProvider and
     * notifyOnEnabledProviderNotification post and cancel the same notification.
     */
    private static final int LOGGING_UNAVAILABLE = R.string.service_connectiondisabled;
    private static final int STOPLOOPER = 2;
    /**
     * -1 means no track or segment yet; both ids are parsed from the content provider's insert
     * result and saved across restarts under the SERVICESTATE keys.
     */
    private long mTrackId = -1;
    private long mSegmentId = -1;

    /**
     * Preference keys under which crashProtectState saves and crashRestoreState reads the ids and
     * both states.
     */
    private static final String SERVICESTATE_SEGMENT_ID = "SERVICESTATE_SEGMENT_ID";
    private static final String SERVICESTATE_TRACK_ID = "SERVICESTATE_TRACK_ID";
    private static final String SERVICESTATE_UPLOADING_STATE = "SERVICESTATE_UPLOADING_STATE";
    private static final String SERVICESTATE_LOGGING_STATE = "SERVICESTATE_STATE";
    private LocationManager mLocationManager;
    /**
     * Created in onCreate with two threads; tasks submitted after shutdownNow in onDestroy are
     * dropped silently because of the DiscardPolicy.
     */
    private ScheduledExecutorService mScheduler;
    /**
     * Set by startListening; used both as the heartbeat delay and as the age beyond which the last
     * location counts as stale.
     */
    private long mCheckPeriod;
    /**
     * Difference between the last accepted fix time and the system clock when it arrived; for
     * example a fix stamped 1000 ms ahead of the device clock gives 1000, which
     * correctedCurrentTimeMillis then adds.
     */
    private long timeDelta;
    // Logging state: 1 - logging, 2 - stopped, 3 - paused
    private int mLoggingState = 2;
    // Uploading state: 1 - in progress, 2 - stopped
    private int mUploadingState = 2;
    /**
     * At most one partial wake lock is held; updateWakeLock releases the old one before acquiring
     * a new one, and onDestroy releases it.
     */
    private PowerManager.WakeLock mWakeLock;
    private NotificationManager mNotificationManager;
    /**
     * Set when the GPS provider comes back on; the next accepted fix may then open a new segment.
     */
    private boolean mStartNextSegment;
    /**
     * Assigned on GPSLoggerServiceThread before its semaphore is released, so onCreate returns
     * only after it is usable.
     */
    private Handler mHandler;
    // Minimum distance between location updates [m]
    private float mMinDistance = 15.0F;
    // Do not log a point with accuracy worse than provided by this preference [m]
    private float mMaxAcceptableAccuracy = 35.0F;
    private boolean mShowingGpsDisabled; // Is a notifications that GPS is
    // disabled visible?
    private volatile ScheduledFuture<?> mHeartbeatTask;
    /**
     * Handles of scheduled tasks, volatile because they are set and cancelled from the main
     * thread, the service thread and scheduler threads; each is cancelled and nulled before
     * rescheduling so only one of a kind runs.
     */
    private volatile ScheduledFuture<?> mUploaderTask;
    private volatile ScheduledFuture<?> mRealtimeTask;
    private volatile ScheduledFuture<?> mSafetyTask;
    private volatile ScheduledFuture<?> mWorkPauseTask;
    private volatile ScheduledFuture<?> mWorkResumeTask;
    private volatile ScheduledFuture<?> mBatteryLevelTask;
    /**
     * Last location passed to storeLocation; locationFilter measures minimum distance from it and
     * the heartbeat uses its time; startNewSegment resets it to null.
     */
    private volatile Location mPreviousLocation;
    /**
     * Holds at most the newest location rejected as too close to the previous one; the uploader
     * sends it as a stop point when no newer data exists.
     */
    private final Queue<Location> mStopLocations = new ConcurrentLinkedQueue<>();
    /**
     * Buffer of fixes whose accuracy was worse than mMaxAcceptableAccuracy; cleared whenever a
     * location is accepted or when the best of a full buffer is picked.
     */
    private final Vector<Location> mWeakLocations = new Vector<>(3);
    /**
     * Every accepted location is queued here and drained every 30 seconds by SafetyRunnable when a
     * safety check is required.
     */
    private final Queue<Location> mSafetyLocationsQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set by startUploading from preferences; null there means uploading is not started.
     */
    private String mUploadUrl;
    final Runnable mUploader = new UploadingRunnable();
    /**
     * Atomic because it is increased on a scheduler thread and read through the binder.
     */
    private final AtomicInteger mNumberOfUploadedPoints = new AtomicInteger(0);

    /**
     * Battery percentage written with each waypoint; -1 until the battery task first runs or when
     * the level is unknown.
     */
    int mBatteryLevel = -1;

    /**
     * Registered while tracking; reacts only to keys that change GPS parameters or the upload
     * target.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // GPS precision changes take effect by re-requesting location updates with the new
            // parameters on the service thread, then saving and publishing the state.
            if (key.equals("precisionDistanceGPS") || key.equals("precisionTimeGPS")) {
                sendRequestLocationUpdatesMessage();
                crashProtectState();
                broadCastTrackingState();
                updateNotification();
            } else if (key.equals("serverName") || key.equals("competitorId") ||
                    key.equals("competitorSecret") || key.equals("uploadPeriod")) {
                // Server or competitor changes restart all uploading tasks so that the new URL,
                // credentials and period are picked up.
                stopUploading();
                startUploading();
                broadCastTrackingState();
                updateNotification();
            }
        }
    };

    /**
     * Added on the service thread when tracking starts and removed on stop, pause and destroy.
     */
    private final GpsStatus.Listener mStatusListener = new GpsStatus.Listener() {
        // Called to report changes in the GPS status.
        public synchronized void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    // Do nothing.
                    break;
                // Each satellite status event refreshes the ongoing notification text with the
                // current states.
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    updateNotification();
                    break;
            }
        }
    };

    /**
     * Static with an explicit back-reference; all message handling is delegated to _handleMessage.
     */
    private static class ServiceThreadHandler extends Handler {
        private final GPSTrackerService service;

        ServiceThreadHandler(GPSTrackerService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            service._handleMessage(msg);
        }
    }

    /**
     * Looper thread that owns mHandler; because location updates are requested from this thread,
     * their callbacks are delivered on its looper.
     */
    private class GPSLoggerServiceThread extends Thread {
        /**
         * Starts at zero permits so onCreate blocks in acquire until run has created mHandler.
         */
        Semaphore ready = new Semaphore(0);

        GPSLoggerServiceThread() {
            setName("GPSLoggerServiceThread");
        }

        @Override
        public void run() {
            // Looper.prepare must precede creating the Handler, which binds to this thread's
            // looper; the release comes before loop because loop does not return until STOPLOOPER
            // quits it.
            Looper.prepare();
            mHandler = new ServiceThreadHandler(GPSTrackerService.this);
            ready.release();
            Looper.loop();
        }
    }

    /**
     * Binder handed to clients in onBind; each call delegates to the service.
     */
    private final IBinder mBinder = new IGPSTrackerServiceRemote.Stub() {
        public int loggingState() {
            return getLoggingState();
        }

        // Starts tracking if it is stopped and returns the current track id, which may be a newly
        // created one.
        public long startTracking() {
            GPSTrackerService.this.startTracking();
            return getLastTrackId();
        }

        public void stopTracking() {
            GPSTrackerService.this.stopTracking();
        }

        public Location getLastTrackPoint() {
            return GPSTrackerService.this.getLastTrackPoint();
        }

        public long getLastTrackId() {
            return GPSTrackerService.this.getLastTrackId();
        }

        public int getNumberOfUploadedPoints() {
            return GPSTrackerService.this.getNumberOfUploadedPoints();
        }

        // Computed from preferences on each call rather than from stored service state.
        public String getPunchesUploadUrl() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GPSTrackerService.this);
            return UploadUtil.getPunchesUploadUrl(preferences);
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public URI getRealtimeServerUri() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String uri = preferences.getString("serverName", null);
        if (uri != null) {
            try {
                URL url = new URL(uri);
                return new URI("datagram://" + url.getHost() + ":" + REALTIME_UDP_PORT);
            } catch (URISyntaxException | MalformedURLException e) {
                Log.e(TAG, "Cannot parse servet URL! " + e.getMessage());
            }

        }
        return null;
    }

    /**
     * Runs on the service thread for every GPS fix; only a location returned by locationFilter is
     * queued for safety, used for time correction and stored.
     */
    public void onLocationChanged(Location loc) {
        long now = System.currentTimeMillis();
        Log.v(TAG, "onLocationChanged( Location " + loc + " )");

        // Any fix proves GPS works again, so the disabled-provider notification is cleared.
        if (mShowingGpsDisabled) {
            notifyOnEnabledProviderNotification();
        }

        Location filtered = locationFilter(loc);

        if (filtered != null) {
            // Each accepted location is also queued for the safety check; the queue is only
            // drained while the safety task is scheduled.
            mSafetyLocationsQueue.add(filtered);
            timeDelta = filtered.getTime() - now;
            // After the provider was re-enabled, a new segment starts only when there is no
            // previous location or the new fix is more than 4 times the accuracy limit away, which
            // is 140 m with the default 35 m limit.
            if (mStartNextSegment) {
                mStartNextSegment = false;
                // 4x max acceptable accuracy is just some reasonable number
                if (mPreviousLocation == null || filtered.distanceTo(mPreviousLocation) > 4 * mMaxAcceptableAccuracy) {
                    startNewSegment();
                }
            }
            // Inserts into the current segment; startNewSegment above has already switched
            // mSegmentId when a gap was detected.
            storeLocation(filtered);
            mPreviousLocation = filtered;
        }
    }

    /**
     * Reads the last battery broadcast and scales it to a percentage, or returns -1 when unknown.
     */
    public int checkBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this broadcast returns the current sticky battery intent
        // without subscribing to changes.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
        if (batteryStatus == null)
            return -1;
        // получаем текущий уровень заряда
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // получаем максимальный уровень заряда
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1)
            return -1;

        // Float division avoids integer truncation: level 3 with scale 4 gives 75, and level 50
        // with scale 100 gives 50.
        return Math.round(100.0f * level / scale);
    }

    /**
     * Only the GPS provider matters because tracking requests updates from GPS_PROVIDER only.
     */
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled( String " + provider + " )");
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            notifyOnDisabledProvider();
        }
    }

    /**
     * Re-enabling GPS may leave a gap, so onLocationChanged is asked to consider starting a new
     * segment.
     */
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled( String " + provider + " )");
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            notifyOnEnabledProviderNotification();
            // onLocationChanged will find this
            mStartNextSegment = true;
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged( String " + provider + ", int " + status + ", Bundle " + extras + " )");
        // Out of service is only logged, and recovery is left to the heartbeat.
        if (status == LocationProvider.OUT_OF_SERVICE) {
            Log.e(TAG, String.format("Provider %s changed to status %d", provider, status));
        }
    }

    public int getLoggingState() {
        return mLoggingState;
    }

    public long getLastTrackId() {
        return mTrackId;
    }

    public int getNumberOfUploadedPoints() {
        return mNumberOfUploadedPoints.get();
    }

    /**
     * Approximates GPS time; used for the synthesized keep-alive point and for logging in the
     * uploader.
     */
    public long correctedCurrentTimeMillis() {
        return System.currentTimeMillis() + timeDelta;
    }

    /**
     * Starts the looper thread first, because crashRestoreState may send messages to mHandler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        GPSLoggerServiceThread serviceThread = new GPSLoggerServiceThread();
        serviceThread.start();
        try {
            // Blocks until mHandler exists; if interrupted, later sends to mHandler may find it
            // unset.
            serviceThread.ready.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted during wait for the GPSLoggerServiceThread to start, prepare for trouble!", e);
        }

        mLoggingState = 2;
        mUploadingState = 2;
        mStartNextSegment = false;
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Two threads serve all periodic tasks, so a long upload can delay others but not stop
        // them.
        mScheduler = new ScheduledThreadPoolExecutor(2, new ThreadPoolExecutor.DiscardPolicy());

        // Any foreground notification is cleared first; crashRestoreState then restarts tracking
        // if the saved state shows a session was not stopped.
        stopNotification();
        crashRestoreState();
        broadCastTrackingState();
    }

    /**
     * This is called when the service is started by calling startService. It is used to pass in extra commands and data.
     * Using this we can control the service to start logging or stop depending on the request.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        // Start / stop the service.
        handleCommand(intent);
    }

    /**
     * Same as onStart but here to conform to newer frameworks
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service with a null intent, which
        // handleCommand ignores; recovery then relies on crashRestoreState in onCreate.
        handleCommand(intent);
        return START_STICKY;
    }

    /**
     * Maps the COMMAND extra to start or stop; a missing extra or an unknown value does nothing.
     */
    private void handleCommand(Intent intent) {
        Log.d(TAG, "handleCommand(Intent " + intent + ")");
        if (intent != null && intent.hasExtra(COMMAND)) {
            final int NOT_SET = -1;
            int command = intent.getIntExtra(COMMAND, NOT_SET);
            switch (command) {
                case EXTRA_COMMAND_START:
                    startTracking();
                    break;
                case EXTRA_COMMAND_STOP:
                    stopTracking();
                    break;
            }
        }
    }

    /**
     * Tears down in dependency order: wake lock, listeners, upload tasks, location updates,
     * scheduler and notification, and finally the looper thread.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        if (this.isLogging()) {
            Log.w(TAG, "Destroying an activity logging service");
        }

        // Released here because stopTracking may not have run before the service is destroyed.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        mLocationManager.removeGpsStatusListener(mStatusListener);

        stopUploading();
        stopListening();

        // shutdownNow interrupts running tasks and discards scheduled ones, so no task runs after
        // this point.
        mScheduler.shutdownNow();

        // The notification id is R.layout.main, the same one used by startForeground and
        // updateNotification.
        mNotificationManager.cancel(R.layout.main);

        // Tell the handler to stop, no new messages will be processed after
        // this.
        Message msg = Message.obtain();
        // Sent last so the service thread can remove its own listeners and then quit its looper;
        // messages queued after it are not processed.
        msg.what = STOPLOOPER;
        mHandler.sendMessage(msg);
    }

    /**
     * Saved with apply, so the write is asynchronous; crashRestoreState reads these keys on the
     * next onCreate.
     */
    private void crashProtectState() {
        SharedPreferences state = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor stateEdit = state.edit();
        stateEdit.putLong(SERVICESTATE_TRACK_ID, mTrackId);
        stateEdit.putLong(SERVICESTATE_SEGMENT_ID, mSegmentId);
        stateEdit.putInt(SERVICESTATE_LOGGING_STATE, mLoggingState);
        stateEdit.putInt(SERVICESTATE_UPLOADING_STATE, mUploadingState);
        stateEdit.apply();
        Log.d(TAG, "crashProtectState()");
    }

    /**
     * A saved logging state other than 2 (stopped) means the previous process ended without
     * stopTracking.
     */
    private synchronized void crashRestoreState() {
        SharedPreferences state = PreferenceManager.getDefaultSharedPreferences(this);
        long uploadingState = state.getInt(SERVICESTATE_UPLOADING_STATE, 2);
        long loggingState = state.getInt(SERVICESTATE_LOGGING_STATE, 2);
        // Means we crashed and were not properly stopped
        if (loggingState != 2) {
            Log.w(TAG, "Recovering from a crash or kill and restoring state.");
            // The service goes to the foreground before restarting so it is not stopped while
            // recovering.
            startNotification();

            // Restores the ids so that, if the trackId preference is set and no new track is
            // needed, logging continues in the saved track and segment.
            mTrackId = state.getLong(SERVICESTATE_TRACK_ID, -1);
            mSegmentId = state.getLong(SERVICESTATE_SEGMENT_ID, -1);

            // stopTracking cancels any leftovers and saves the stopped state; doStartTracking then
            // restarts, with uploading only if it was running before.
            stopTracking(); // Tracking/uploading/location recording has stopped
            doStartTracking(uploadingState != 2);
        }
    }

    /**
     * Paused (3) also counts as logging.
     */
    protected boolean isLogging() {
        return mLoggingState != 2;
    }

    protected Location getLastTrackPoint() {
        return mPreviousLocation;
    }

    /**
     * Schedules the uploading, realtime and safety tasks according to the preferences.
     *
     * @return false if no upload URL is configured
     */
    protected boolean startUploading() { // Start task supervisor
        // Reads the period, URL, competitor data and flags from preferences on each call, so a
        // restart after a preference change picks up the new values.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Upload period in milliseconds from a string preference; 10000 when it is missing or not
        // a number.
        long interval = getLongValue(sp, "uploadPeriod", 10000);

        mUploadUrl = UploadUtil.getCurrentUploadUrl(sp);

        // Without an upload URL nothing is scheduled and the uploading state stays stopped (2),
        // which doStartTracking uses to choose the notification path.
        if (mUploadUrl == null) {
            mUploadingState = 2;
            return false;
        }

        if (mRealtimeTask != null) {
            Log.e(TAG, "Realtime task is present");
        }

        Integer competitorNumber = getIntValue(sp, "competitorId", 0);
        String competitorSecret = sp.getString("competitorSecret", null);

        // The realtime task runs every second, only when the realtimeUpload flag is set.
        if (sp.getBoolean("realtimeUpload", false)) {
            mRealtimeTask = mScheduler.scheduleWithFixedDelay(new RealtimeRunnable(this, competitorNumber, competitorSecret),
                    1, 1, TimeUnit.SECONDS);
        }

        // Refreshed before each start so the safety check follows current preferences.
        mSafetyGuard.refresh(sp);

        if (mSafetyGuard.safetyRequired()) {
            Log.i(TAG, "Safety check is started");
            // Drains the safety queue every 30 seconds after a 30 second initial delay.
            mSafetyTask = mScheduler.scheduleWithFixedDelay(new SafetyRunnable(mSafetyGuard), 30, 30, TimeUnit.SECONDS);
        }

        // Fixed delay, so the next upload starts one interval after the previous one finishes,
        // however long it took.
        mUploaderTask = mScheduler.scheduleWithFixedDelay(mUploader, interval, interval, TimeUnit.MILLISECONDS);

        mUploadingState = 1;
        return true;
    }

    /**
     * Empties the whole queue on each run and passes every location to the guard in arrival order.
     */
    private class SafetyRunnable implements Runnable {
        private final SafetyGuard mSafetyGuard;

        SafetyRunnable(SafetyGuard safetyGuard) {
            mSafetyGuard = safetyGuard;
        }

        public void run() {
            // poll can still return null if the queue empties between the isEmpty check and the
            // poll, hence the null check.
            while (!mSafetyLocationsQueue.isEmpty()) {
                Location loc = mSafetyLocationsQueue.poll();
                if (loc != null) {
                    mSafetyGuard.checkLocation(loc);
                }
            }
        }
    }

    /**
     * Cancels with interruption; each handle is nulled so startUploading can schedule fresh tasks.
     */
    protected void stopUploading() {
        if (mUploaderTask != null) {
            mUploaderTask.cancel(true);
            mUploaderTask = null;
            // The uploading state changes only when an uploader task existed.
            mUploadingState = 2;
        }

        if (mRealtimeTask != null) {
            mRealtimeTask.cancel(true);
            mRealtimeTask = null;
        }

        if (mSafetyTask != null) {
            mSafetyTask.cancel(true);
            mSafetyTask = null;
            Log.i(TAG, "Safety check is stopped");
        }
    }

    /**
     * This kicks off the tracking of GPS coordinates. Will listen for GPS coordinates and insert them into the database along with a new segment and track
     * if non exist.
     */
    public synchronized void startTracking() {
        Log.d(TAG, "startTracking()");
        // Only a stopped service starts; repeated start commands while logging or paused do
        // nothing.
        if (mLoggingState == 2)
            doStartTracking(true);
    }

    /**
     * Called with the instance lock held from startTracking and crashRestoreState; withUploading
     * false restarts only GPS logging.
     */
    private void doStartTracking(boolean withUploading) {
        // When starting, create a new track if one does not exist already
        // Set the state to started and acquire a wakelock
        if (isNewTrackNeeded()) {
            // A new track is created only when the trackId preference is empty; otherwise the
            // current mTrackId is kept.
            startNewTrack();
        }
        // The state is set before the messages are sent so the service thread and the heartbeat
        // see logging.
        mLoggingState = 1;
        // Both requests run on the service thread so location and status callbacks are delivered
        // on its looper.
        sendRequestLocationUpdatesMessage();
        sendRequestStatusUpdateMessage();

        if (withUploading) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            // The listener is registered only when uploading starts, so preference changes apply
            // only to a session that uploads.
            sp.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
            // startUploading returns false without an upload URL; the notification then shows
            // logging with uploading stopped.
            if (startUploading()) {
                startNotification();
            } else {
                updateNotification();
            }

            // A non-zero timeSleep turns on the work/sleep cycle; any earlier pause or resume task
            // is cancelled so only one cycle runs.
            long timeSleep = getLongValue(sp, "timeSleep", 0);
            if (timeSleep != 0) {
                if (mWorkPauseTask != null) {
                    mWorkPauseTask.cancel(true);
                    mWorkPauseTask = null;
                }
                if (mWorkResumeTask != null) {
                    mWorkResumeTask.cancel(true);
                    mWorkResumeTask = null;
                }
                scheduleWorkPause();
            }

            // Battery task starts immediately and repeats every 1200 seconds (20 minutes); any
            // previous one is cancelled first.
            if (mBatteryLevelTask != null) {
                mBatteryLevelTask.cancel(true);
                mBatteryLevelTask = null;
            }
            mBatteryLevelTask = mScheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    Log.d(TAG, "check battery level");
                    mBatteryLevel = checkBatteryLevel();
                }
            }, 0, 1200, TimeUnit.SECONDS);
        }
        // Takes the wake lock, since the state is already logging (1) here.
        updateWakeLock();
        startNotification();
        // State is saved after the ids and states are final, so a crash after this point can be
        // recovered.
        crashProtectState();
        broadCastTrackingState();
    }

    /**
     * Starts the work phase of the cycle: after timeWork seconds (default 10800, i.e. 3 hours) the
     * task pauses work and schedules the resume. It only runs while logging (1).
     */
    protected synchronized void scheduleWorkPause() {
        if (mLoggingState == 1) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            long timeWork = getLongValue(sp, "timeWork", 10800);
            Log.d(TAG, "schedule sleep after " + timeWork + " seconds");
            if (mWorkPauseTask != null) {
                mWorkPauseTask.cancel(true);
                mWorkPauseTask = null;
            }
            // The task calls pauseWork then scheduleWorkResume; scheduleWorkResume only acts
            // because pauseWork has just set the state to paused (3).
            mWorkPauseTask = mScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    pauseWork();
                    scheduleWorkResume();
                }
            }, timeWork, TimeUnit.SECONDS);
        }
    }

    /**
     * Counterpart of scheduleWorkPause, only while paused (3): after timeSleep seconds work
     * resumes and the next pause is scheduled, so the phases alternate 1, 3, 1.
     */
    protected synchronized void scheduleWorkResume() {
        if (mLoggingState == 3) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            long timeSleep = getLongValue(sp, "timeSleep", 0);
            Log.d(TAG, "schedule resume work after " + timeSleep + " seconds");
            if (mWorkResumeTask != null) {
                mWorkResumeTask.cancel(true);
                mWorkResumeTask = null;
            }
            // With timeSleep 0 from a missing preference the resume runs almost at once.
            mWorkResumeTask = mScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    resumeWork();
                    scheduleWorkPause();
                }
            }, timeSleep, TimeUnit.SECONDS);
        }
    }

    /**
     * This stops the background thread from listening to GPS coordinates and sets the state to stopped.
     */
    public synchronized void stopTracking() {
        // Cancels every periodic task tied to a session before marking it stopped; work/sleep and
        // battery tasks are cancelled here because stopUploading does not touch them.
        Log.d(TAG, "stopTracking()");

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        if (mWorkPauseTask != null) {
            mWorkPauseTask.cancel(true);
            mWorkPauseTask = null;
        }
        if (mWorkResumeTask != null) {
            mWorkResumeTask.cancel(true);
            mWorkResumeTask = null;
        }
        if (mBatteryLevelTask != null) {
            mBatteryLevelTask.cancel(true);
            mBatteryLevelTask = null;
        }
        // Removed here on the caller's thread rather than through the service thread.
        mLocationManager.removeGpsStatusListener(mStatusListener);

        stopUploading();
        stopListening();
        // Both states go to stopped (2) only after the tasks are cancelled, so crashProtectState
        // records a clean stop and no restore happens on the next onCreate.
        mLoggingState = 2;
        mUploadingState = 2;
        // With the state stopped this releases the wake lock.
        updateWakeLock();

        crashProtectState();
        stopNotification();
        broadCastTrackingState();
    }

    /**
     * A new track is needed only when the trackId preference is empty or missing.
     */
    private boolean isNewTrackNeeded() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        return ("".equals(settings.getString("trackId", "")));
    }

    /**
     * Listen for location updates from the given provider and schedule a heartbeat that restarts tracking if no location arrives.
     */
    private void startListening(String provider, long interval, float minDist) {
        Log.d(TAG, "startListening: interval time = " + interval + ", distance = " + minDist);
        // Distance filtering is done by locationFilter with this value; the LocationManager
        // request below passes 0 as its distance.
        mMinDistance = minDist;

        mLocationManager.removeUpdates(GPSTrackerService.this);
        // Removing first prevents duplicate registrations when parameters change.
        mLocationManager.requestLocationUpdates(provider, interval, 0, GPSTrackerService.this);

        // Twelve times the interval, at least 120; for example an interval of 1500 gives 18000,
        // while 5 gives 120. The same value, in milliseconds, is both the heartbeat delay and the
        // staleness limit.
        mCheckPeriod = Math.max(interval * 12, 120);

        if (mHeartbeatTask != null) {
            mHeartbeatTask.cancel(true);
            mHeartbeatTask = null;
        }

        // schedule heartbeat to make sure we keep getting coordinates (or
        // provide good user feedback on why we can't).
        mHeartbeatTask = mScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Only checks while logging (1); during a pause (3) no fixes are expected.
                if (mLoggingState == 1) {
                    // Starts from the last stored location and prefers the newest weak location,
                    // since weak fixes still show that GPS is producing output.
                    Location lastKnown = mPreviousLocation;
                    synchronized (mWeakLocations) {
                        if (!mWeakLocations.isEmpty()) {
                            if (lastKnown == null)
                                lastKnown = mWeakLocations.lastElement();
                            else {
                                Location alternateLastKnown = mWeakLocations.lastElement();
                                if (alternateLastKnown.getTime() > lastKnown.getTime()) {
                                    lastKnown = alternateLastKnown;
                                }
                            }
                        }
                    }
                    // The system's last GPS fix is accepted only if it lies within twice the
                    // accuracy limit of the candidate and is newer, so a distant unrelated fix
                    // does not hide a stall.
                    Location lastKnown2 = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastKnown2 != null && lastKnown != null && lastKnown.distanceTo(lastKnown2) < mMaxAcceptableAccuracy * 2) {
                        if (lastKnown2.getTime() > lastKnown.getTime()) {
                            lastKnown = lastKnown2;
                        }
                    }

                    // No location at all, or one older than mCheckPeriod, counts as a GPS failure.
                    if (lastKnown == null || lastKnown.getTime() + mCheckPeriod < new Date().getTime()) {
                        // We have not logged a position for a very long time, something is wrong
                        Log.w(TAG, "GPS system failed to produce a location during logging: " + lastKnown);
                        // stopTracking sets the state to stopped (2), which lets startTracking run
                        // doStartTracking again and re-register everything.
                        stopTracking();
                        startTracking();
                        updateNotification();
                    }
                }
            }
        }, mCheckPeriod, mCheckPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the heartbeat before removing updates so it cannot restart tracking after listening
     * stops.
     */
    private void stopListening() {
        Log.d(TAG, "stopListening");

        if (mHeartbeatTask != null) {
            mHeartbeatTask.cancel(true);
            mHeartbeatTask = null;
        }
        mLocationManager.removeUpdates(GPSTrackerService.this);
    }

    /**
     * Creates a notification and shows it in the OS drag-down status bar
     */
    private void startNotification() {
        // Cancel any notifications and replace with above.
        mNotificationManager.cancel(R.layout.main);
        // From Android Q the foreground service must declare the location type to keep receiving
        // locations in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(R.layout.main, updateNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(R.layout.main, updateNotification());
        }
    }

    /**
     * Builds the ongoing status notification and also returns it, so startForeground can use the
     * same object.
     */
    private Notification updateNotification() {
        // Both arrays are indexed by state minus 1: logging 1, 2, 3 map to indexes 0, 1, 2, and
        // uploading 1, 2 to 0, 1.
        String loggingStateString = getResources().getStringArray(R.array.logging_state_choices)[mLoggingState - 1];
        String uploadingStateString = getResources().getStringArray(R.array.uploading_state_choices)[mUploadingState - 1];
        String tickerText = getResources().getString(R.string.service_start);
        String gpsText = getResources().getString(R.string.service_gpsstatus, loggingStateString, uploadingStateString);

        // Not an alert (no auto cancel) and ongoing, so the user cannot swipe it away.
        Notification notification = buildNotification(gpsText, tickerText, R.drawable.ic_uploader_default, false, true);

        // Posted under the foreground id, so it replaces the foreground notification text in
        // place.
        mNotificationManager.notify(R.layout.main, notification);
        return notification;
    }

    private String mChannelId = null;

    String getNotificationChannelId() {
        // The channel is created once and its id cached; below Android O it stays null.
        if (mChannelId == null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// If earlier version channel ID is not used
                String channelId = getResources().getString(R.string.app_name);
                String channelName = getResources().getString(R.string.app_name);
                mChannelId = createNotificationChannel(channelId, channelName);
            }
        }

        return mChannelId;
    }

    String createNotificationChannel(String channelId, String channelName) {
        // IMPORTANCE_NONE keeps the channel silent and unobtrusive.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(chan);
        }
        return channelId;
    }

    /**
     * Uses Notification.Builder with a channel from Android O and the support library builder
     * below it; both branches set the same fields.
     */
    @SuppressWarnings("deprecation")
    private Notification buildNotification(CharSequence gpsText, CharSequence tickerText, Integer icon, boolean isAlert, boolean ongoingNotification) {
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder;
            notificationBuilder = new Notification.Builder(this, getNotificationChannelId());
            // Alerts cancel themselves on tap, while status notifications stay ongoing.
            notificationBuilder.setAutoCancel(isAlert);
            notificationBuilder.setOngoing(ongoingNotification);
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            if (gpsText != null)
                notificationBuilder.setContentText(gpsText);
            if (tickerText != null)
                notificationBuilder.setTicker(tickerText);
            notificationBuilder.setSmallIcon(icon);
            Intent startIntent = new Intent(this, OGPSTrackerActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping any of these notifications opens OGPSTrackerActivity in a new task.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, startIntent, 0));
            notification = notificationBuilder.build();
        } else {
            NotificationCompat.Builder notificationCompatBuilder;
            notificationCompatBuilder = new NotificationCompat.Builder(this);

            notificationCompatBuilder.setAutoCancel(isAlert);
            notificationCompatBuilder.setOngoing(ongoingNotification);
            notificationCompatBuilder.setContentTitle(getResources().getString(R.string.app_name));
            if (gpsText != null)
                notificationCompatBuilder.setContentText(gpsText);
            if (tickerText != null)
                notificationCompatBuilder.setTicker(tickerText);
            notificationCompatBuilder.setSmallIcon(icon);
            Intent startIntent = new Intent(this, OGPSTrackerActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationCompatBuilder.setContentIntent(PendingIntent.getActivity(this, 0, startIntent, 0));
            notification = notificationCompatBuilder.build();
        }
        return notification;
    }

    private void stopNotification() {
        // true also removes the foreground notification.
        stopForeground(true);
    }

    private void notifyOnEnabledProviderNotification() {
        // Cancels the GPS-disabled notification posted under the same id by
        // notifyOnDisabledProvider, then shows a toast.
        mNotificationManager.cancel(LOGGING_UNAVAILABLE);
        mShowingGpsDisabled = false;
        Toast.makeText(GPSTrackerService.this, getString(R.string.service_gpsenabled), Toast.LENGTH_LONG).show();
    }

    /**
     * Posted under its own string id, so it does not replace the status notification.
     */
    private void notifyOnPoorSignal() {
        CharSequence title = getResources().getString(R.string.service_gpsproblem);
        int icon = R.drawable.ic_launcher;

        Notification notification = buildNotification(null, title, icon, true, false);

        mNotificationManager.notify(R.string.service_gpsproblem, notification);
    }

    private void notifyOnDisabledProvider() {
        CharSequence title = getResources().getString(R.string.service_gpsdisabled);
        int icon = R.drawable.ic_launcher;

        Notification notification = buildNotification(getResources().getString(R.string.service_gpsdisabled), title, icon, true, false);

        // Posted under LOGGING_UNAVAILABLE so notifyOnEnabledProviderNotification can
        // cancel it; the flag lets onLocationChanged clear it on the next fix.
        mNotificationManager.notify(LOGGING_UNAVAILABLE, notification);
        mShowingGpsDisabled = true;
    }

    /**
     * Adds the GPS status listener on the service thread so its callbacks go to that looper.
     */
    private void sendRequestStatusUpdateMessage() {
        Message msg = Message.obtain();
        msg.what = ADDGPSSTATUSLISTENER;
        mHandler.sendMessage(msg);
    }

    private void sendRequestLocationUpdatesMessage() {
        // Heartbeat and current updates are removed at once on the caller's thread; the new
        // parameters are then applied on the service thread.
        stopListening();
        Message msg = Message.obtain();
        msg.what = UPDATE_LOCATION_LISTENER_PARAMETERS;
        mHandler.sendMessage(msg);
    }

    /**
     * Runs on GPSLoggerServiceThread in message order; unknown codes are ignored.
     */
    private void _handleMessage(Message msg) {
        Log.d(TAG, "_handleMessage( Message " + msg + " )");
        switch (msg.what) {
            case ADDGPSSTATUSLISTENER:
                mLocationManager.addGpsStatusListener(mStatusListener);

                break;
            case UPDATE_LOCATION_LISTENER_PARAMETERS: {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

                // Preference strings are parsed with defaults of 1500 for the interval, 15 m for
                // distance and 35 m for accuracy.
                long minTime = getLongValue(sharedPreferences, "precisionTimeGPS", 1500);

                float minDist = getFloatValue(sharedPreferences, "precisionDistanceGPS", 15);

                mMaxAcceptableAccuracy = getFloatValue(sharedPreferences, "precisionAccuracyGPS", 35);

                // Also reschedules the heartbeat with a period derived from minTime.
                startListening(LocationManager.GPS_PROVIDER, minTime, minDist);

                break;
            }
            case GPSPROBLEM:
                notifyOnPoorSignal();
                break;
            case STOPLOOPER:

                // Last cleanup on this thread before the looper quits; messages still queued are
                // not processed.
                mLocationManager.removeGpsStatusListener(mStatusListener);
                stopListening();
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
                break;
            default:

        }


    }

    /**
     * Holds a partial wakelock while logging and releases it when the logging is stopped.
     */
    private void updateWakeLock() {
        // Any state but stopped (2), including paused, keeps the device awake; the preference
        // listener is registered here as well.
        if (mLoggingState != 2) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            prefs.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The old lock is released before a new one is acquired, so repeated calls never stack
            // wake locks.
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            if (pm != null) {
                // A partial wake lock keeps the CPU running with the screen off so fixes and
                // uploads continue.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OGPS:GPSTrackerService");
                mWakeLock.acquire();
            }
        } else { // Not logging anymore, shut it all off...
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
        }
    }

    /**
     * Filter a location before passing it over to the logger.
     * <p>
     * Locations with a zero coordinate are dropped, inaccurate locations are buffered and the best of them is picked,
     * and locations closer than the minimum distance to the previous one are kept as stop locations.
     *
     * @param location the Location to be filtered.
     * @return the Location to be stored, or null if it should not be used.
     */
    public Location locationFilter(Location location) {
        if (location != null) {
            // A fix with either coordinate exactly 0.0 is treated as invalid and dropped.
            if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
                Log.w(TAG, "A wrong location was received, 0.0 latitude and 0.0 longitude... ");
                location = null;
            }
        }

        // Do not store locations, under a certian accuracy. Then it probably
        // wont be used in calculations anyway...
        if (location != null && location.hasAccuracy() && location.getAccuracy() > mMaxAcceptableAccuracy) {
            // Fixes that are too inaccurate wait in the weak buffer; location becomes null until
            // the buffer is full, then becomes the best buffered fix.
            Log.w(TAG, String.format("A weak location was received, lots of inaccuracy... (%f is more then max %f)",
                    location.getAccuracy(), mMaxAcceptableAccuracy));
            location = storeAndGetBestFromBadLocations(location);
        }

        // A fix within mMinDistance of the last stored location is not stored; only the newest one
        // is kept in mStopLocations for the uploader to report a standing point.
        if (location != null && mPreviousLocation != null && mPreviousLocation.distanceTo(location) < mMinDistance) {
            Location previous = mStopLocations.poll();
            if (previous == null || previous.getTime() < location.getTime()) {
                mStopLocations.clear();
                mStopLocations.add(location);
            }
            // A close fix never reaches storage, so a standing device adds no waypoints.
            location = null;
        } else {
            // Any fix that moved enough, or any null, clears the stop buffer, so a stop point
            // belongs to the current position only.
            mStopLocations.clear();
        }

        if (location != null) {
            // An accepted fix makes the buffered weak fixes obsolete.
            mWeakLocations.clear();
        }
        return location;
    }

    /**
     * Buffers inaccurate locations and, once the buffer is full, returns the most accurate of them.
     *
     * @param location an inaccurate location
     * @return the best buffered location, or null while the buffer is not full yet
     */
    private Location storeAndGetBestFromBadLocations(Location location) {
        // The buffer size preference is read on each call; default "3".
        mWeakLocations.add(location);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String bufferSizeStr = sp.getString("badLocationsBufferSize", "3");
        long bufferSize = 3;

        if (bufferSizeStr != null) {
            bufferSize = Long.parseLong(bufferSizeStr);
        }

        // Less than bufferSize bad locations, just wait...
        if (mWeakLocations.size() < bufferSize) {
            // Below the buffer size nothing is returned, so weak fixes are stored only after
            // enough have gathered.
            location = null;
        } else { // Pick a location, hopefully there will be a good one...
            // Starts from the newest fix and picks the smallest accuracy value, preferring fixes
            // that report accuracy; for accuracies 50, 40 and 60 it returns the 40 m fix.
            Location currentBestLocation = mWeakLocations.lastElement();
            for (Location bl : mWeakLocations) {
                if (bl.hasAccuracy() && currentBestLocation.hasAccuracy()) {
                    if (bl.getAccuracy() < currentBestLocation.getAccuracy()) {
                        currentBestLocation = bl;
                    }
                } else if (bl.hasAccuracy() && !currentBestLocation.hasAccuracy()) {
                    currentBestLocation = bl;
                }
            }

            location = currentBestLocation;

            // Clears under the same lock the heartbeat uses when reading lastElement.
            synchronized (mWeakLocations) {
                mWeakLocations.clear();
            }
        }
        return location;
    }

    /**
     * Starts a new Track by inserting it in the db. Sets the track id.
     */
    private void startNewTrack() {
        // Inserts a track row named from the event preferences, for example eventName "Cup" and
        // eventId "12" give "Cup [12]", along with the competitor credentials.
        ContentValues trackInsertion = new ContentValues(0);
        Uri trackUri = null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String competitorNumber = sharedPreferences.getString("competitorId", null);
        String competitorSecret = sharedPreferences.getString("competitorSecret", null);

        trackInsertion.put("name", sharedPreferences.getString("eventName", "") + " [" + sharedPreferences.getString("eventId", "") + "]");
        trackInsertion.put("competitor_id", competitorNumber);
        trackInsertion.put("competitor_secret", competitorSecret);

        trackUri = getContentResolver().insert(GPSTracking.Tracks.CONTENT_URI, trackInsertion);

        // The new id is the last path segment of the returned URI; if the insert returns null,
        // mTrackId keeps its old value.
        if (trackUri != null) {
            String lastPathSegment = trackUri.getLastPathSegment();
            if (lastPathSegment != null) {
                mTrackId = Long.parseLong(lastPathSegment);
            }
        }

        // Start over
        startNewSegment();
        // The uploaded counter is reset after the first segment is made, so it counts points per
        // track.
        mNumberOfUploadedPoints.set(0);
    }

    /**
     * Starts a new segment by inserting it in the db. Sets the segment id.
     */
    private void startNewSegment() {
        // Clearing the previous location keeps the first fix of a new segment from being rejected
        // by the distance filter.
        this.mPreviousLocation = null;
        Uri segmentsUri;
        Uri segmentUri = null;

        // Segments are inserted under tracks/<trackId>/segments; the id comes from the returned
        // URI's last path segment.
        segmentsUri = Uri.withAppendedPath(GPSTracking.Tracks.CONTENT_URI, mTrackId + "/segments");
        segmentUri = getContentResolver().insert(segmentsUri, new ContentValues(0));
        if (segmentUri != null) {
            String lastPathSegment = segmentUri.getLastPathSegment();
            if (lastPathSegment != null) {
                mSegmentId = Long.parseLong(lastPathSegment);
            }
        }

        // Saved so a restart continues in this segment.
        crashProtectState();

    }

    /**
     * Inserts the given location into the current segment
     *
     * @param loc the location to store
     */
    public void storeLocation(Location loc) {
        Log.d(TAG, "storeLocation: ThreadId=" + Thread.currentThread().getId());
        // Only logged; the insert still goes ahead.
        if (!this.isLogging())
            Log.e(TAG, String.format("Not logging but storing location %s, prepare to fail", loc.toString()));

        ContentValues cv = new ContentValues();
        cv.put("latitude", loc.getLatitude());
        cv.put("longitude", loc.getLongitude());
        cv.put("speed", loc.getSpeed());
        cv.put("time", loc.getTime());
        if (loc.hasAccuracy()) {
            cv.put("accuracy", loc.getAccuracy());
        }
        if (loc.hasAltitude()) {
            cv.put("altitude", loc.getAltitude());
        }
        if (loc.hasBearing()) {
            cv.put("bearing", loc.getBearing());
        }
        // Stored with every point so the uploader can send it; -1 when unknown.
        cv.put("battery_level", mBatteryLevel);


        // The waypoint URI nests the current track and segment ids.
        Uri waypointsTableUri = Uri.withAppendedPath(GPSTracking.Tracks.CONTENT_URI, mTrackId + "/segments/" + mSegmentId + "/waypoints");
        Uri insertedWp = getContentResolver().insert(waypointsTableUri, cv);

        insertedWp.getLastPathSegment();
    }

    /**
     * Reads a long value stored as a string in the settings
     *
     * @param settings     Settings object to check
     * @param key          The key of the value we want to extract
     * @param defaultValue A default value in case there is no valid value for this key
     * @return The value of the setting as a long
     */
    private long getLongValue(SharedPreferences settings, String key, long defaultValue) {
        // Numeric preferences are stored as strings; a missing key yields the default, and text
        // that does not parse, such as "abc", also falls back to the default.
        try {
            String value = settings.getString(key, Long.toString(defaultValue));
            if (value == null)
                return defaultValue;

            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }

    }

    /**
     * Same string parsing as getLongValue, for int values.
     */
    private int getIntValue(SharedPreferences settings, String key, int defaultValue) {
        try {
            String value = settings.getString(key, Integer.toString(defaultValue));
            if (value == null)
                return defaultValue;

            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Same as getLongValue() but for a float value
     *
     * @param settings     Settings object to check
     * @param key          The key of the value we want to extract
     * @param defaultValue A default value in case there is no valid value for this key
     * @return The value of the setting as a float
     */
    private float getFloatValue(SharedPreferences settings, String key, float defaultValue) {
        // Same string parsing as getLongValue, for float values.
        try {
            String value = settings.getString(key, Float.toString(defaultValue));
            if (value == null)
                return defaultValue;

            return Float.parseFloat(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Announces the current states and track id; sent after every start, stop, preference change
     * and declined upload.
     */
    private void broadCastTrackingState() {
        Intent intent = new Intent("ru.privirio.ogpstracker.TRACKING_STATE_CHANGED");
        intent.putExtra("ru.privirio.ogpstracker.EXTRA_LOGGING_STATE", mLoggingState);
        intent.putExtra("ru.privirio.ogpstracker.EXTRA_UPLOADING_STATE", mUploadingState);
        intent.putExtra("ru.privirio.ogpstracker.EXTRA_TRACK_ID", mTrackId);
        this.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Restores listening, status updates and uploading after a sleep phase, only when paused (3).
     */
    private synchronized void resumeWork() {
        if (mLoggingState == 3) {
            Log.d(TAG, "resume work");
            sendRequestLocationUpdatesMessage();
            sendRequestStatusUpdateMessage();
            // Re-reads the upload preferences; without a URL logging resumes but uploading stays
            // stopped.
            startUploading();
            mLoggingState = 1;
        }
    }

    /**
     * Stops GPS and uploads for a sleep phase but keeps the track, the wake lock and the
     * notification; only while logging (1).
     */
    private synchronized void pauseWork() {
        if (mLoggingState == 1) {
            Log.d(TAG, "pause work");
            mLocationManager.removeGpsStatusListener(mStatusListener);
            stopUploading();
            stopListening();
            mLoggingState = 3;
        }
    }

    /**
     * Runs on the scheduler every upload period; it keeps its own progress so each run sends only
     * waypoints newer than the previous batch.
     */
    private final class UploadingRunnable implements Runnable {
        /**
         * Time of the newest waypoint already queued for sending; the next query asks only for
         * later times.
         */
        private long mUploadAfterTime;
        /**
         * Starts as a point at 0 with time 0, so the keep-alive point before any real data carries
         * those values; the false flag marks it as not from GPS.
         */
        private LocationData mLastUploadedData = new LocationData(0, 0, 0, 0, 0, 0, 0, false, -1);

        /**
         * Parses the server's line-based reply for one batch; the batch list is kept to compare
         * counts.
         */
        private class UploadPointsResponseProcessor implements UploadUtil.IResponseProcessor {
            private final LinkedList<LocationData> points;

            UploadPointsResponseProcessor(LinkedList<LocationData> points) {
                this.points = points;
            }

            public boolean processResponse(String response) {
                // The reply lines are: a status word first, then the accepted count at line index
                // 2 and the declined count at index 3.
                String[] lines = response.split("\\n");

                if (lines.length < 1) {
                    Log.i(TAG, "Некорректный ответ сервера!");
                } else if ("DECLINE".equals(lines[0].trim())) {
                    // DECLINE stops every upload task until the upload preferences change or
                    // tracking restarts, and updates the UI.
                    stopUploading();
                    updateNotification();
                    broadCastTrackingState();
                    Log.i(TAG, "Соревнования закончены или указан неверный пароль спортсмена!");
                } else if ("OK".equals(lines[0].trim())) {
                    // An OK with fewer than four lines cannot be counted and is only logged.
                    if (lines.length < 4) {
                        Log.e(TAG, "Некорректный ответ сервера!");
                    } else {
                        try {
                            int numberOfAcceptedPoints = Integer.parseInt(lines[2].trim());
                            String numberOfDeclinedPoints = lines[3].trim();

                            // A batch counts as fully accepted only with zero declined and an
                            // accepted count equal to the batch size.
                            if ("0".equals(numberOfDeclinedPoints) && (points.size() == numberOfAcceptedPoints)) {
                                Log.i(TAG, "Сервер принял все координаты.");
                            } else {
                                Log.e(TAG, "Сервер не принял некоторые координаты!");
                            }

                            // A single synthesized point is not counted
                            if ((points.size() != 1) || (points.get(0).fromGPS())) {
                                // The counter grows by the batch size whatever the accepted count;
                                // only a lone synthesized keep-alive point is skipped.
                                mNumberOfUploadedPoints.addAndGet(points.size());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot parse number of accepted points!");
                        }
                    }
                }

                // Always returns true, whatever the reply contained.
                return true;
            }
        }

        /**
         * Points held back by the batch limit or a failed upload; they are placed at the front of
         * the next batch, so they are sent before newer ones.
         */
        private final LinkedList<LocationData> mDeferredPoints = new LinkedList<>();

        /**
         * Sends new waypoints, or when there are none a stop point or a keep-alive point; every
         * exception is caught and logged so the periodic task keeps being scheduled.
         */
        public void run() {
            try {
                Cursor waypointsCursor = null;
                Log.i(TAG, "Uploader called! " + correctedCurrentTimeMillis());

                // Without a network connection the run is skipped and mUploadAfterTime is
                // unchanged, so the same points are found next time.
                if (!UploadUtil.isNetworkConnected(GPSTrackerService.this)) {
                    Log.i(TAG, "No network connection - cannot upload!");
                    return;
                }

                ContentResolver resolver = getContentResolver();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GPSTrackerService.this);
                long limit = getMaxUploadLines(sp);

                // No upload before a track exists.
                if (mTrackId == -1)
                    return;
                try {
                    // Queries the track's waypoints in all segments after mUploadAfterTime, in
                    // ascending time order.
                    waypointsCursor = resolver.query(Uri.withAppendedPath(GPSTracking.Tracks.CONTENT_URI, mTrackId + "/waypoints"),
                            new String[]{"time", "latitude", "longitude", "altitude", "accuracy", "speed", "bearing", "battery_level"},
                            "time> ?", new String[]{Long.toString(mUploadAfterTime)}, "time ASC");

                    LinkedList<LocationData> data = new LinkedList<>();
                    // Deferred points come first so the batch stays in time order.
                    while (!mDeferredPoints.isEmpty())
                        data.add(mDeferredPoints.removeFirst());

                    if (waypointsCursor != null) {
                        while (waypointsCursor.moveToNext()) {
                            long time = waypointsCursor.getLong(0);
                            double lat = waypointsCursor.getDouble(1);
                            double lon = waypointsCursor.getDouble(2);
                            double alt = waypointsCursor.getDouble(3);
                            double acc = waypointsCursor.getDouble(4);
                            double speed = waypointsCursor.getDouble(5);
                            double bearing = waypointsCursor.getDouble(6);
                            int battery = waypointsCursor.getInt(7);
                            // Every database point is marked as coming from GPS, which the
                            // response processor uses when counting.
                            data.add(new LocationData(time, lat, lon, alt, acc, speed, bearing, true, battery));

                            Log.i(TAG, String.format("Prepare to send track point [%1$d, %2$f, %3$f]",
                                    waypointsCursor.getLong(0), waypointsCursor.getDouble(1), waypointsCursor.getDouble(2)));
                        }

                        if (!data.isEmpty()) {
                            // The query boundary advances to the newest point before the upload;
                            // points from a failed upload are kept through mDeferredPoints
                            // instead.
                            LocationData actualLocationData = data.getLast();
                            long actualTime = actualLocationData.getTime();
                            if (actualTime > mLastUploadedData.getTime()) {
                                mLastUploadedData = actualLocationData;
                                mUploadAfterTime = actualTime;
                            }

                            // Check Stop locations
                            // Add only last stop point
                            Location stopLocation = mStopLocations.poll();
                            // The stop point is added only when it is newer than everything
                            // already queued.
                            if (stopLocation != null && (stopLocation.getTime() > mUploadAfterTime)) {
                                data.add(new LocationData(
                                        stopLocation.getTime(),
                                        stopLocation.getLatitude(),
                                        stopLocation.getLongitude(),
                                        stopLocation.hasAltitude() ? stopLocation.getAltitude() : 0,
                                        stopLocation.hasAccuracy() ? stopLocation.getAccuracy() : 0,
                                        stopLocation.hasSpeed() ? stopLocation.getSpeed() : 0,
                                        stopLocation.hasBearing() ? stopLocation.getBearing() : 0,
                                        true,
                                        mBatteryLevel));
                            }
                            // Cleared so the same stop point is not sent twice.
                            mStopLocations.clear();
                            // Keeps at most limit points in the batch, moving the oldest to the
                            // deferred list; with limit 600 and 650 points, 50 go back and are
                            // sent on the next run.
                            long deferredCount = data.size() - limit;
                            if (deferredCount > 0) {
                                for (int i = 0; i < deferredCount; i++)
                                    mDeferredPoints.add(data.removeFirst());
                            }
                            UploadPointsResponseProcessor responseProcessor = new UploadPointsResponseProcessor(data);
                            // uploadPoints returns whether the transfer succeeded; success can
                            // trigger an early sleep when sleepAfterOneFix is set and timeSleep is
                            // non-zero.
                            if (UploadUtil.uploadPoints(data, mUploadUrl, responseProcessor)) {    // Если передача данных прошла успешно
                                // Cancelling the pending pause first stops the old work timer from
                                // firing during this sleep; pauseWork then sets the state to
                                // paused (3) so scheduleWorkResume can schedule the wake-up.
                                boolean sleepAfterFirstPoint = sp.getBoolean("sleepAfterOneFix", false);
                                long timeSleep = getLongValue(sp, "timeSleep", 0);

                                if (sleepAfterFirstPoint && timeSleep != 0) {
                                    Log.d(TAG, "pause work after first fix");
                                    if (mWorkPauseTask != null) {
                                        mWorkPauseTask.cancel(true);
                                        mWorkPauseTask = null;
                                    }
                                    pauseWork();
                                    scheduleWorkResume();
                                }
                            } else {
                                // On failure the whole batch goes to the deferred list to be sent
                                // first next time.
                                while (!data.isEmpty()) {
                                    mDeferredPoints.add(data.removeFirst());
                                }
                            }
                        } else {
                            // Check Stop location
                            Location stopLocation = mStopLocations.poll();
                            // With no new waypoints, the latest stop point is sent if it is newer
                            // than the last sent data.
                            mStopLocations.clear();

                            if (stopLocation != null && (stopLocation.getTime() > mLastUploadedData.getTime())) {
                                data.add(new LocationData(
                                        stopLocation.getTime(),
                                        stopLocation.getLatitude(),
                                        stopLocation.getLongitude(),
                                        stopLocation.hasAltitude() ? stopLocation.getAltitude() : 0,
                                        stopLocation.hasAccuracy() ? stopLocation.getAccuracy() : 0,
                                        stopLocation.hasSpeed() ? stopLocation.getSpeed() : 0,
                                        stopLocation.hasBearing() ? stopLocation.getBearing() : 0,
                                        true,
                                        mBatteryLevel));
                            } else {
                                // Otherwise a keep-alive copy of the last sent point is made at
                                // the corrected current time and flagged as not from GPS, so the
                                // server sees the device is alive.
                                data.add(new LocationData(
                                        correctedCurrentTimeMillis(),
                                        mLastUploadedData.getLatitude(),
                                        mLastUploadedData.getLongitude(),
                                        mLastUploadedData.getAltitude(),
                                        mLastUploadedData.getAccuracy(),
                                        mLastUploadedData.getSpeed(),
                                        mLastUploadedData.getBearing(),
                                        false,
                                        mBatteryLevel));
                            }

                            UploadPointsResponseProcessor responseProcessor = new UploadPointsResponseProcessor(data);
                            // The result is not checked here; a failed keep-alive or stop point is
                            // not kept for later.
                            UploadUtil.uploadPoints(data, mUploadUrl, responseProcessor);
                        }
                    }
                } finally {
                    if (waypointsCursor != null)
                        waypointsCursor.close();
                }

            } catch (Exception ex) {
                // Catching here keeps the scheduled task alive; an exception escaping run would
                // cancel further runs.
                Log.i(TAG, "Exception!", ex);
            }
        }

        /**
         * Batch size limit from the maxUploadLines string preference; 600 when it is missing or
         * does not parse.
         */
        private long getMaxUploadLines(SharedPreferences sp) {
            long maxUploadLines = 600;

            try {
                String maxUploadLinesAsString = sp.getString("maxUploadLines", null);
                if (maxUploadLinesAsString != null) {
                    maxUploadLines = Long.parseLong(maxUploadLinesAsString);
                }
            } catch (NumberFormatException ignored) {
            }
            return maxUploadLines;
        }
    }

    /**
     * Returns the same value as getLastTrackPoint.
     */
    public Location getPreviousLocation() {
        return mPreviousLocation;
    }

    public long registerPunch(int punchId) {
        return 0;

    }
}
