/*
 * Main screen that starts and stops GPS tracking through GPSTrackerServiceManager and shows the
 * service's state, last point and uploaded/recorded point counts. onResume restores the last shown
 * texts from shared preferences and registers a preference listener and a broadcast receiver. Once
 * the privacy policy has been accepted, it also calls startup on the service manager and begins a
 * self-reposting Handler refresh every ten seconds. onPause undoes each of these and writes the
 * shown texts back, so the next resume shows them before the first refresh. mIsStarted decides
 * which buttons and menu items are enabled, whether the info block shows and what Back does.
 */
package ru.privirio.ogpstracker.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;
import android.widget.Toast;

import ru.privirio.ogpstracker.R;
import ru.privirio.ogpstracker.db.GPSTracking;
import ru.privirio.ogpstracker.service.GPSTrackerService;
import ru.privirio.ogpstracker.service.GPSTrackerServiceManager;

public class OGPSTrackerActivity extends AppCompatActivity {
    private static final String TAG = "OGPSTrackerActivity";

    /**
     * Used both as the delay before the first refresh and as the gap between refreshes, so the
     * screen changes at most once per 10000 ms unless a button forces an update.
     */
    public static final int UPDATE_SERVICE_INFO_INTERVAL_MS = 10000;

    /**
     * Shared preference keys, not Bundle keys: saveServiceInfoViews writes them and
     * restoreServiceInfoViews reads them, so the values outlive the activity.
     */
    private static final String
        INSTANCE_TRACK = "track",
        INSTANCE_STARTED = "started",
        INSTANCE_STATUS_TEXT = "statusTXT",
        INSTANCE_NUM_POINTS_TEXT = "numPointsTXT",
        INSTANCE_LAST_POINT_TEXT = "lastPointTXT";

    private PowerManager.WakeLock mWakeLock = null;
    private GPSTrackerServiceManager mTrackerServiceManager;
    /**
     * Whether tracking is believed to be running; restored from preferences, then replaced by the
     * live logging state in the startup callback and by the Start/Stop handlers.
     */
    private boolean mIsStarted;

    /**
     * Track whose waypoints are counted; -1 when none was saved or startTracking failed.
     */
    private long mTrackId;
    /**
     * Created with the activity on the main thread, so every posted refresh runs on the UI thread.
     */
    private final Handler mServiceInfoUpdater = new Handler();

    /**
     * Lets a refresh already running see a stop and not repost itself.
     */
    private volatile boolean mNeedServiceInfoUpdate = false;
    private SharedPreferences mPreferences;
    /**
     * Cached copy of the safetyAlert preference, read on resume and kept current by the preference
     * listener while resumed.
     */
    private boolean mSafetyAlertsOn = true;

    /**
     * Each call starts its own chain whose first refresh comes after one full interval, not at
     * once; calling it twice without a stop in between would refresh twice per interval.
     */
    private void startServiceInfoUpdateTimer(){
        mNeedServiceInfoUpdate = true;

        mServiceInfoUpdater.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateServiceInfo();
                // Stopping removes the pending run; the flag also ends a chain whose run is
                // already under way.
                if (mNeedServiceInfoUpdate){
                    mServiceInfoUpdater.postDelayed(this, UPDATE_SERVICE_INFO_INTERVAL_MS);
                }
            }
        }, UPDATE_SERVICE_INFO_INTERVAL_MS);
    }

    /**
     * Clears the flag and removes the pending runnable, so a quick resume starts just one chain.
     */
    private void stopServiceInfoUpdateTimer(){
        mNeedServiceInfoUpdate = false;
        mServiceInfoUpdater.removeCallbacksAndMessages(null);
    }

    /**
     * Runs two queries. The first checks that a track row with this _id exists, and the second
     * counts its waypoints. A missing track, a null cursor or an empty result all give 0.
     */
    private int getNumberOfRecordedPoints(long trackId){
        Cursor c = null;
        boolean res = false;
        try {
            c = getContentResolver().query(GPSTracking.Tracks.CONTENT_URI,
                    new String[] {"_id", "name"},
                    "_id = ?",
                    new String[] { Long.toString(trackId)},
                    null);

            if(c != null) {
                // moveToLast succeeds only when the cursor has at least one row, so this just
                // tests that the track exists.
                if (c.moveToLast()) {
                    res = true;
                }
            }
        } finally {
            if(c != null){
                c.close();
            }
        }

        // With no matching row, for example mTrackId = -1, the waypoint query is skipped.
        if(!res) return 0;

        int cnt = 0;
        try {
            // For trackId 7 this is the tracks content URI with "7/waypoints" appended; the
            // count(*) projection returns one row holding the count.
            Uri pointsList = Uri.withAppendedPath(GPSTracking.Tracks.CONTENT_URI, trackId + "/waypoints");
            c = getContentResolver().query(pointsList,
                    new String[] {"count(*)"},
                    null,
                    null,
                    null);
            if(c != null) {
                if (c.moveToLast()) {
                    cnt = c.getInt(0);
                }
            }
        } finally {
            if(c != null){
                c.close();
            }
        }

        Log.w(TAG, "getNumberOfRecordedPoints(" + trackId + ") = " + cnt);
        return cnt;
    }

    /**
     * When started with the boolean "Exit" extra, the activity finishes before the preferences and
     * the service manager are created; onDestroy checks the manager for null because of this path.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

        if (getIntent().getBooleanExtra("Exit", false)) {
            finish();
            return;
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Fills in defaults from R.xml.preferences for keys not yet set, so reads such as
        // safetyAlert and eventName find values on first launch.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

		Log.d(TAG, "onCreate()");
        mTrackerServiceManager = new GPSTrackerServiceManager(this);
	}

    private void showPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    @Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

        // Runs first so mIsStarted and the saved texts are in place before updateTextViews reads
        // them.
        restoreServiceInfoViews();
        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        // The listener is off while paused, so the switch is read again here.
        mSafetyAlertsOn = mPreferences.getBoolean("safetyAlert", true);

        View startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onStartButtonClick(v);
            }
        });
        // Both buttons start disabled; updateTextViews enables one of them only when the event and
        // competitor ids are valid.
        startButton.setEnabled(false);

        View stopButton = findViewById(R.id.stopButton);
        stopButton.setEnabled(false);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onStopButtonClick(v);
            }
        });

        // Paired with unregisterReceiver in onPause; the receiver only logs.
        registerReceiver(mTrackingStatusChanged, new IntentFilter("ru.privirio.ogpstracker.TRACKING_STATE_CHANGED"));

        updateTextViews();

		// Until the policy is accepted, neither the service startup nor the refresh timer runs,
		// and the policy screen opens on every resume.
		if (!mPreferences.getBoolean("privacyPolicyAccepted", false)) {
            showPrivacyPolicy();
        } else {
            // check if GPS tracking is already started
            mTrackerServiceManager.startup(this, new Runnable() {
                public void run() {
                    // Example: state 1 (logging) or 3 (paused) gives mIsStarted true, while 2
                    // (stopped) or -1 (unknown) gives false, overriding the value restored from
                    // preferences.
                    int loggingState = mTrackerServiceManager.getLoggingState();
                    // 2 = stopped, -1 = unknown
                    mIsStarted = ((loggingState != 2) && (loggingState != -1));

                    updateTextViews();
                }
            });
            // Until the first refresh ten seconds later, the texts restored from preferences stay
            // on screen.
            startServiceInfoUpdateTimer();
        }
	}

    /**
     * Called from the timer and from both button handlers, so it refreshes all three info views in
     * one pass; the content provider queries run on the UI thread.
     */
    synchronized private void updateServiceInfo(){
        // Last point coordinates
		TextView lastPointTV = (TextView)findViewById(R.id.lastPointTextView);
        // A null location leaves the "unknown" text in place.
        Location loc = mTrackerServiceManager.getLastTrackPoint();
        String lastPointText = getString(R.string.last_point_coordinates_unknown);
        if (loc != null) {
            lastPointText = String.format("%f, %f", loc.getLatitude(), loc.getLongitude());
        }
        lastPointTV.setText(lastPointText);

        // Status information
        TextView statusTV = (TextView)findViewById(R.id.statusTextView);
        String statusText;
        int state = mTrackerServiceManager.getLoggingState();
        // Any state other than 1, 2 or 3, including -1, shows the unknown phase text.
        switch(state){
            case 1: // logging
                statusText = getString(R.string.service_phase_started);
                break;
            case 2: // stopped
                statusText = getString(R.string.service_phase_stopped);
                break;
            case 3: // paused
                statusText = getString(R.string.service_phase_sleep);
                break;
            default:
                statusText = getString(R.string.service_phase_unknown);
                break;
        }
        statusTV.setText(statusText);

        // Statistics numbers
        mTrackId = mTrackerServiceManager.getLastTrackId();

        // mTrackId has just been replaced by the service's last track id, so the counts follow the
        // service rather than the last Start click.
        int numOfRecordedPoints = getNumberOfRecordedPoints(mTrackId);

        int numOfUploadedPoints = mTrackerServiceManager.getNumberOfUploadedPoints();

        TextView pointsTV = (TextView)findViewById(R.id.pointsTextView);
        pointsTV.setText(String.format("%d / %d", numOfUploadedPoints, numOfRecordedPoints));
    }

	/**
	 * Releases the wake lock if held, then undoes onResume's registrations in reverse: receiver,
	 * listener, timer.
	 */
	protected void onPause() {
		Log.d(TAG, "onPause()");
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.w(TAG, "onPause(): Released lock to keep screen on!");
		}
        unregisterReceiver(mTrackingStatusChanged);
		mPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        stopServiceInfoUpdateTimer();
        // Saved after the timer stops, so the stored texts are the last ones shown.
        saveServiceInfoViews();
		super.onPause();
	}

	/**
	 * Also reached directly after the "Exit" finish in onCreate.
	 */
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.w(TAG, "onDestroy(): Released lock to keep screen on!");
		}
        // Any state other than 2, including unknown -1, stops the tracking service when the
        // activity is destroyed.
        if(mTrackerServiceManager != null) {
            // 2 = stopped
            if (mTrackerServiceManager.getLoggingState() != 2) {
                stopService(new Intent(this, GPSTrackerService.class));
            }
        }
        stopServiceInfoUpdateTimer();
        super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // While tracking runs, the preferences, registration and tracks screens cannot be opened,
        // so settings are not changed during a recording.
        menu.findItem(R.id.preferences).setEnabled(!mIsStarted);
        menu.findItem(R.id.registration).setEnabled(!mIsStarted);
		menu.findItem(R.id.tracks).setEnabled(!mIsStarted);
		return true;
	}

	/**
	 * Main menu item selection - calls activity selected from menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.tracks:
                startActivity(new Intent(this, TracksListActivity.class));
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case R.id.registration:
                startActivity(new Intent(this, EventsListActivity.class));
                break;
        }
		return true;
	}

    private void restoreServiceInfoViews(){
		// -1 and false are used when nothing was saved, which is the first launch.
		mTrackId = mPreferences.getLong(INSTANCE_TRACK, -1);
		mIsStarted = mPreferences.getBoolean(INSTANCE_STARTED, false);

        String defaultStatusText = getString(R.string.service_phase_unknown);
        String statusStr = mPreferences.getString(INSTANCE_STATUS_TEXT, defaultStatusText);
        ((TextView)findViewById(R.id.statusTextView)).setText(statusStr);

        String defaultPointText = getString(R.string.last_point_coordinates_unknown);
        String lastPointStr = mPreferences.getString(INSTANCE_LAST_POINT_TEXT, defaultPointText);
        ((TextView)findViewById(R.id.lastPointTextView)).setText(lastPointStr);

        // Each text falls back to its resource string when no saved value exists.
        String defaultNumPointsText = getString(R.string.zero_sent_to_written_points_count_value);
        String numPointsStr = mPreferences.getString(INSTANCE_NUM_POINTS_TEXT, defaultNumPointsText);
        ((TextView)findViewById(R.id.pointsTextView)).setText(numPointsStr);
	}

    private void saveServiceInfoViews(){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(INSTANCE_TRACK, mTrackId);
        editor.putBoolean(INSTANCE_STARTED, mIsStarted);

        String statusStr =  ((TextView)findViewById(R.id.statusTextView)).getText().toString();
        editor.putString(INSTANCE_STATUS_TEXT, statusStr);

        String lastPointStr =  ((TextView)findViewById(R.id.lastPointTextView)).getText().toString();
        editor.putString(INSTANCE_LAST_POINT_TEXT, lastPointStr);

        String numPointsStr =  ((TextView)findViewById(R.id.pointsTextView)).getText().toString();
        editor.putString(INSTANCE_NUM_POINTS_TEXT, numPointsStr);

        // commit writes synchronously before onPause returns.
        editor.commit();
    }

    /**
     * Reads names and ids straight from preferences; the preference listener calls it for some key
     * changes.
     */
    private void updateTextViews() {
        String eventName = mPreferences.getString("eventName", getString(R.string.eventNotSpecified));
        ((TextView)findViewById(R.id.eventNameTextView)).setText(eventName);

        String competitorName = mPreferences.getString("competitorFirstName", "") + " " + mPreferences.getString("competitorLastName", "");
        // Both names empty concatenate to a single space; "Ann" with an empty last name gives "Ann
        // " and is shown as is.
        if ((" ").equals(competitorName)) {
            competitorName = getString(R.string.competitorNotSpecified);
        }
        ((TextView)findViewById(R.id.competitorNameTextView)).setText(competitorName);

        String eventId = mPreferences.getString("eventId", null);
        String competitorId = mPreferences.getString("competitorId", null);
        // With either id invalid, only the hint is shown and the buttons keep their current state,
        // which onResume has just set to disabled.
        if (!isId(eventId) || !isId(competitorId)) {
            findViewById(R.id.infoTextView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.startButton).setEnabled(!mIsStarted);
            findViewById(R.id.stopButton).setEnabled(mIsStarted);
            findViewById(R.id.infoTextView).setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the block's layout space while it is hidden.
        findViewById(R.id.serviceInfoBlock).setVisibility(mIsStarted ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Accepts only strings that parse as a positive int. "12" passes, while "0", "-3", " 5"
     * (parseInt does not trim), "abc" and values past int range such as "99999999999" all return
     * false.
     */
    public boolean isId(String id) {
        if (id == null) {
            return false;
        }
        if ("".equals(id.trim())) {
            return false;
        }
        try {
            if (Integer.parseInt(id) > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
	 * Opens the options menu by simulating a menu key press
	 */
	public void onSettingsButtonClick(View view) {
		Log.d(TAG, "onSettingsButtonClick()");

		// The down and up events together make one full MENU key press sent through the scroll
		// view's input connection.
		BaseInputConnection inputConnection = new BaseInputConnection(findViewById(R.id.mainScrollView), true);
		KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
		inputConnection.sendKeyEvent(downEvent);
		inputConnection.sendKeyEvent(upEvent);
	}

	public void onStartButtonClick(View view) {
		Log.d(TAG, "onStartButtonClick()");

        // After asking for a permission the click returns without starting, so tracking starts
        // only on a later click once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_permission_required_message);
            return;
        }

        // The SMS permission is needed only when safety alerts are on; the flag is read on resume
        // and follows the preference while resumed.
        if (mSafetyAlertsOn) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.SEND_SMS, R.string.sms_permission_required_message);
                return;
            }
        }

        // A return of -1 means tracking could not start; mIsStarted stays unchanged then.
        mTrackId = mTrackerServiceManager.startTracking();
        if (mTrackId == -1) {
            Toast.makeText(this, R.string.cannot_start_coordinates_recording, Toast.LENGTH_LONG).show();
        } else {
            mIsStarted = true;
            updateTextViews();
            // Refreshes at once instead of waiting up to ten seconds for the timer.
            updateServiceInfo();
        }
    }

    /**
     * The system permission request is made only if the user presses OK in the explanation dialog;
     * request code 0 is used for every permission.
     */
    private void requestPermission(final String permission, int stringId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(OGPSTrackerActivity.this);
        dialog.setTitle(R.string.permission_required_title);
        dialog.setMessage(stringId);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(OGPSTrackerActivity.this, new String[]{permission}, 0);
            }
        });
        dialog.show();
    }

    public void onStopButtonClick(View view) {
        Log.d(TAG, "onStopButtonClick()");

        // The state is set to stopped without checking the result of stopTracking.
        mTrackerServiceManager.stopTracking();
        mIsStarted = false;
        updateTextViews();
        updateServiceInfo();
    }

    /**
     * Back exits only when tracking is not running. Otherwise it opens the home screen, leaving
     * this activity in the background instead of finishing it, so onDestroy does not stop the
     * service.
     */
    @Override
    public void onBackPressed() {
        if (!mIsStarted) {
            mTrackerServiceManager.shutdown(this);
            super.onBackPressed();
        } else {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory( Intent.CATEGORY_HOME );
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only these three keys refresh the labels and buttons; other changes show on the next
            // resume.
            if (key.equals("eventId") || key.equals("competitorFirstName") || key.equals("competitorLastName")) {
                updateTextViews();
            }

            if (key.equals("safetyAlert")) {
                // Keeps the cached flag in step, so onStartButtonClick asks for SMS permission
                // only while alerts are on.
                mSafetyAlertsOn = sharedPreferences.getBoolean("safetyAlert", true);
            }
        }
    };

    /**
	 * Logs tracking state change broadcasts
	 */
	private BroadcastReceiver mTrackingStatusChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // Only logs; mIsStarted and the info views are changed by the startup callback, the
            // timer and the button handlers, not here.
            Log.i(TAG, "Tracking status changed!");
        }
	};
}
