/*
 * Shows the recorded tracks newest first and lets the user share, delete or upload one through a
 * long-press context menu, or upload the most recent track with a button. Picking a context-menu
 * item stores the chosen track's URI and name in fields. The delete and upload dialogs read those
 * fields later, and they are saved and restored with the instance state. An upload reads the
 * track's points in time order and builds a URL from the default shared preferences. It then gives
 * an UploadTrackTask to an AsyncTaskManager, which is retained across configuration changes and
 * reports back through onTaskComplete. onTaskComplete shows the outcome and finishes the activity.
 */
package ru.privirio.ogpstracker.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import ru.privirio.ogpstracker.R;
import ru.privirio.ogpstracker.db.GPSTracking;
import ru.privirio.ogpstracker.db.GPSTracking.Tracks;
import ru.privirio.ogpstracker.service.LocationData;
import ru.privirio.ogpstracker.service.UploadUtil;

public class TracksListActivity extends ListActivity
implements ITaskCompletionListener<TracksListActivity.UploadTrackTask, String, String, TracksListActivity.UploadTrackResult>
{
    private static final String TAG = "TracksListActivity";
    /**
     * Context-menu item ids are offsets from Menu.FIRST; the same constants are used when the
     * items are added and in the switch that handles them.
     */
    private static final int MENU_DELETE = Menu.FIRST;
    private static final int MENU_SHARE = Menu.FIRST + 1;
    private static final int MENU_UPLOAD = Menu.FIRST + 2;

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; they only need to differ from
     * each other.
     */
    private static final int DIALOG_DELETE = 11;
    private static final int DIALOG_UPLOAD = 12;
    private static final int DIALOG_UPLOAD_LAST = 13;

    /**
     * URI of the track last picked from the context menu; set in onContextItemSelected, then read
     * by the delete listener and OnUploadListener, and kept across recreation under the key "URI".
     */
    private Uri mDialogUri;
    /**
     * Kept non-null: both places that assign it from a cursor or bundle replace null with "".
     */
    private String mDialogCurrentName = "";

    /**
     * Reads mDialogUri when OK is clicked, not when the dialog is built, so the one managed dialog
     * that onCreateDialog creates still deletes whichever track was picked most recently.
     */
    private final DialogInterface.OnClickListener mDeleteOnClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        DialogInterface dialog, final int button) {
                    // Yes button clicked
                    getContentResolver().delete(mDialogUri, null, null);
                    Toast.makeText(TracksListActivity.this,
                                    R.string.tracks_list_track_deleted,
                                    Toast.LENGTH_LONG).show();
                    // The deleted track may have been the latest one, so the upload button is
                    // re-evaluated.
                    updateUploadButtonState();
                }
            };

    /**
     * Enables the upload button only when getLastTrackInfo finds a track; each call runs a
     * provider query, and runOnUiThread lets it be called from callbacks as well as lifecycle
     * methods.
     */
    private void updateUploadButtonState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.uploadTrackButton).setEnabled(getLastTrackInfo() != null);
            }
        });
    }

    /**
     * Returns every point of the given track in ascending time; the eight projected columns map by
     * index onto the LocationData constructor, with a literal true between bearing and
     * battery_level. A null cursor or no rows gives an empty list.
     */
    private List<LocationData> getTrackPoints(int trackId) {
        Uri uri = GPSTracking.TrackPoints.contentUriByTrack(trackId);
        Cursor cursor = getContentResolver().query(uri,
                new String[] { "time", "latitude", "longitude",
                        "altitude", "accuracy", "speed",
                        "bearing", "battery_level" }, null, null, "time ASC");
        List<LocationData> result = new LinkedList<LocationData>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(new LocationData(cursor.getLong(0), cursor.getDouble(1),
                            cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4),
                            cursor.getDouble(5), cursor.getDouble(6), true, cursor.getInt(7)));
                    Log.i(TAG, String.format("Prepare to send track point [%1$d, %2$f, %3$f]", cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2)));
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if building a LocationData throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trackslist);

        // Columns shown in each list item
        String[] from = new String[] { "_id", "name", "creationtime" };
        // Map them into the proper views
        int[] to = new int[] {
                R.id.listitem_id,
                R.id.listitem_name,
                R.id.listitem_from
        };
        // managedQuery ties the cursor's lifecycle to the activity; "_id" must stay in column 0
        // because the context-menu handlers read the track id with getLong(0) from the adapter's
        // row.
        Cursor cursor = managedQuery(Tracks.CONTENT_URI, from, null, null, "creationtime DESC");
        ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.trackitem, cursor, from, to);
        setListAdapter(adapter);

        ListView listView = getListView();
        listView.setItemsCanFocus(true);
        // Registers the list so that a long press on a row opens the menu built in
        // onCreateContextMenu.
        registerForContextMenu(listView);

        // The manager is created before the retained-task check, so a task started before a
        // configuration change is reattached here and its completion still reaches this instance's
        // onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager<UploadTrackTask, String, String, UploadTrackResult>(this, this);
        // Holds whatever onRetainNonConfigurationInstance returned; the instanceof test is also
        // false when nothing was retained (null).
        if (getLastNonConfigurationInstance() instanceof UploadTrackTask) {
            mAsyncTaskManager.handleRetainedTask(this, (UploadTrackTask) getLastNonConfigurationInstance());
        }

        updateUploadButtonState();
    }

    @Override
    protected void onResume() {
        updateUploadButtonState();
        // Position 0 is the top of the list, where it already is, so only a non-zero saved
        // position is reapplied.
        if (mPausePosition != 0) {
            getListView().setSelection(mPausePosition);
        }
        super.onResume();
    }

    private int mPausePosition;

    @Override
    protected void onPause() {
        // Remembers the first visible row so onResume can scroll back to it.
        mPausePosition = getListView().getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mDialogUri = savedInstanceState.getParcelable("URI");
        mDialogCurrentName = savedInstanceState.getString("NAME");
        // A bundle without "NAME" yields null, which is mapped back to "" to keep the field
        // non-null.
        mDialogCurrentName = mDialogCurrentName == null? "" : mDialogCurrentName;
        // getInt gives 0 for a missing key, which selects the first row.
        int i = savedInstanceState.getInt("POSITION");
        getListView().setSelection(i);
    }

    public Object onRetainNonConfigurationInstance() {
        // Whatever this returns is handed back through getLastNonConfigurationInstance in the
        // recreated activity's onCreate.
        return mAsyncTaskManager.retainTask();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("URI", mDialogUri);
        outState.putString("NAME", mDialogCurrentName);
        outState.putInt("POSITION", getListView().getFirstVisiblePosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only adapter-backed menu info carries a row position; any other kind of menu info gets
        // no items.
        if (menuInfo instanceof  AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

            Object item = getListAdapter().getItem(adapterMenuInfo.position);
            if (item instanceof Cursor) {
                Cursor cursor = (Cursor) item;

                // Column 0 of the adapter row is _id, from the projection in onCreate.
                Uri uri = ContentUris.withAppendedId(Tracks.CONTENT_URI, cursor.getLong(0));

                TrackInfo trackInfo = getTrackInfo(uri);

                // Upload appears only when the track has both a competitor id and a secret; share
                // and delete are always offered.
                if (trackInfo != null && trackInfo.competitorId != null && trackInfo.competitorSecret != null) {
                    menu.add(0, MENU_UPLOAD, 0, R.string.menu_uploadTrack);
                }
                menu.add(0, MENU_SHARE, 0, R.string.menu_shareTrack);
                menu.add(0, MENU_DELETE, 0, R.string.menu_deleteTrack);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // If the menu info is not adapter menu info, the selection is rejected and no row is
            // read.
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "Bad menuInfo", e);
            return false;
        }
        // Get the track which was long pressed using menuInfo.position
        Cursor cursor = (Cursor) getListAdapter().getItem(menuInfo.position);

        // Stores the selected track for the dialogs, which run later and may outlive a
        // configuration change.
        mDialogUri = ContentUris.withAppendedId(Tracks.CONTENT_URI, cursor.getLong(0));
        mDialogCurrentName = cursor.getString(1);
        mDialogCurrentName = mDialogCurrentName == null? "" : mDialogCurrentName;

        switch (item.getItemId()) {
            case MENU_SHARE:
            {
                // Sharing needs external-storage write permission; without it the user is shown an
                // explanation and the share is not started in this call, so they must pick Share
                // again after granting.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            R.string.storage_permission_required_message);
                    return false;
                } else {
                    // Sends the single-track URI with the track item MIME type through a chooser;
                    // the flag gives the receiving app temporary read access to that URI.
                    Intent shareIntent = new Intent(Intent.ACTION_RUN);
                    shareIntent.setDataAndType(mDialogUri, Tracks.CONTENT_ITEM_TYPE);

                    //Set temporary permissions for receiver
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_track)));
                }
                return true;
            }

            case MENU_DELETE:
            {
                showDialog(DIALOG_DELETE);
                return true;
            }

            case MENU_UPLOAD:
            {
                // A missing network only produces a warning; the confirmation dialog is still
                // shown.
                if (!UploadUtil.isNetworkConnected(this)) {
                    Toast.makeText(TracksListActivity.this, R.string.tracks_list_network_unavailable_message, Toast.LENGTH_LONG).show();
                }
                showDialog(DIALOG_UPLOAD);

                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows an explanation first and asks the system for the permission only after OK; cancelling
     * the dialog means no request is made. Request code 0 is used.
     */
    private void requestPermission(final String permission, final int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_required_title);
        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(TracksListActivity.this,
                        new String[] { permission }, 0);
            }
        });
        builder.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert;
        switch (id) {
            case DIALOG_DELETE:
                alert = (new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_delete_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, mDeleteOnClickListener)
                ).create();
                // The message is set on the built dialog; the title, icon and buttons come from
                // the builder.
                alert.setMessage(getResources().getString(R.string.dialog_delete_message));
                return alert;
            case DIALOG_UPLOAD:
                // Upload of the context-menu track; the listener resolves mDialogUri on click, so
                // the reused dialog follows the latest selection.
                DialogInterface.OnClickListener uploadOnClickListener = new OnUploadListener();
                alert = (new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_upload_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, uploadOnClickListener)
                ).create();
                alert.setMessage(getResources().getString(R.string.dialog_upload_message));
                return alert;

            case DIALOG_UPLOAD_LAST:
                // Same title and message as DIALOG_UPLOAD, but the listener uploads the latest
                // track to the current URL without competitor checks.
                uploadOnClickListener = new OnUploadLastListener();
                alert = (new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_upload_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, uploadOnClickListener)
                ).create();
                alert.setMessage(getResources().getString(R.string.dialog_upload_message));
                return alert;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Asks for confirmation before uploading the most recently created track.
     */
    public void onUploadButtonClick(View view) {
        Log.d(TAG, "onUploadButtonClick()");

        showDialog(DIALOG_UPLOAD_LAST);
    }

    /**
     * Template for both upload dialogs: subclasses choose the track and the URL, and onClick
     * checks the track, reads its points and starts the task.
     */
    private abstract class BaseOnUploadListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            TrackInfo trackInfo = getUploadedTrackInfo();

            // No track was found, for example because it was deleted or the table is empty.
            if (trackInfo == null) {
                Toast.makeText(TracksListActivity.this, R.string.tracks_list_track_not_found, Toast.LENGTH_LONG).show();
                return;
            }

            // A competitor id and a secret are both needed when the subclass requires competitor
            // info.
            if (isCompetitorInfoRequired() && (trackInfo.competitorId == null || trackInfo.competitorSecret == null)) {
                Toast.makeText(TracksListActivity.this, R.string.tracks_list_no_competitor_info_message, Toast.LENGTH_LONG).show();
                return;
            }

            // The points are read synchronously on the UI thread before the task starts.
            List<LocationData> points = getTrackPoints(trackInfo.trackId);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TracksListActivity.this);
            String url = getUploadUrl(prefs, trackInfo);

            // Gives the task to the manager, which runs it and later calls onTaskComplete.
            mAsyncTaskManager.setupTask(new UploadTrackTask(url, points, getResources()));
        }

        /**
         * Requires competitor info unless a subclass overrides this.
         */
        protected boolean isCompetitorInfoRequired() {
            return true;
        }

        protected abstract TrackInfo getUploadedTrackInfo();

        protected abstract String getUploadUrl(SharedPreferences prefs, TrackInfo trackInfo);
    }

    /**
     * Uploads the track with the highest _id, which getLastTrackInfo finds.
     */
    private class OnUploadLastListener extends BaseOnUploadListener {
        @Override
        protected TrackInfo getUploadedTrackInfo() {
            return getLastTrackInfo();
        }

        @Override
        protected String getUploadUrl(SharedPreferences prefs, TrackInfo trackInfo) {
            // Upload to the currently configured address, without competitor info
            return UploadUtil.getCurrentUploadUrl(prefs);
        }

        @Override
        protected boolean isCompetitorInfoRequired() {
            return false;
        }
    }


    /**
     * Uploads the track picked from the context menu to a URL built from its competitor id and
     * secret.
     */
    private class OnUploadListener extends BaseOnUploadListener {
        @Override
        protected TrackInfo getUploadedTrackInfo() {
            return getTrackInfo(mDialogUri);
        }

        @Override
        protected String getUploadUrl(SharedPreferences prefs, TrackInfo trackInfo) {
            return UploadUtil.getUploadUrl(prefs, trackInfo.competitorId, trackInfo.competitorSecret);
        }
    }

    /**
     * Uses the aggregate max(_id) so the query yields one row; on an empty table that column is
     * null, and the method returns null. The callers use null to disable the button or to reject
     * the upload.
     */
    private TrackInfo getLastTrackInfo() {
        Cursor trackCursor = null;
        try {
            ContentResolver resolver = getContentResolver();
            Log.w(TAG, "moveToLastTrack() - query");
            trackCursor = resolver.query(
                    Tracks.CONTENT_URI,
                    new String[] { "max(_id)", "name", "competitor_id", "competitor_secret" },
                    null, null, null);

            if (trackCursor != null && trackCursor.moveToLast() && !trackCursor.isNull(0)) {
                // A null competitor_id stays null, so the competitor check sees it missing.
                return new TrackInfo(trackCursor.getInt(0), trackCursor.getString(1), trackCursor.isNull(2) ? null : trackCursor.getInt(2), trackCursor.getString(3));
            } else {
                return null;
            }
        } finally {
            if (trackCursor != null) {
                trackCursor.close();
            }
        }
    }

    /**
     * Looks up one track by its item URI; returns null when the query fails or finds no row.
     */
    private TrackInfo getTrackInfo(Uri uri) {
        Cursor trackCursor = null;
        try {
            ContentResolver resolver = getContentResolver();
            trackCursor = resolver.query(
                    uri,
                    new String[] { "_id", "name", "competitor_id", "competitor_secret" },
                    null, null, null);

            if (trackCursor != null && trackCursor.moveToLast()) {
                // As in getLastTrackInfo, a null competitor_id stays null.
                return new TrackInfo(trackCursor.getInt(0), trackCursor.getString(1), trackCursor.isNull(2) ? null : trackCursor.getInt(2), trackCursor.getString(3));
            } else {
                return null;
            }
        } finally {
            if (trackCursor != null) {
                trackCursor.close();
            }
        }
    }

    /**
     * competitorId is boxed so a missing competitor_id can be held as null; the upload checks rely
     * on that.
     */
    private static class TrackInfo {
        public int trackId;
        public String name;
        public Integer competitorId;
        public String competitorSecret;

        public TrackInfo(int trackId, String name, Integer competitorId, String competitorSecret) {
            this.trackId = trackId;
            this.name = name;
            this.competitorId = competitorId;
            this.competitorSecret = competitorSecret;
        }
    }

    private AsyncTaskManager<UploadTrackTask, String, String, UploadTrackResult> mAsyncTaskManager;

    /**
     * Runs when the upload task ends; after a cancel, or after any result is read, the activity is
     * finished.
     */
    @Override
    public void onTaskComplete(UploadTrackTask task) {
        Log.d(TAG, "onTaskComplete");

        if (task.isCancelled()) {
            Toast.makeText(this,
                            R.string.progress_operation_canceled,
                            Toast.LENGTH_LONG).show();
            finish();
        } else {

            try {
                // The task has already finished, so get returns its result without waiting.
                UploadTrackResult result = task.get();

                if (result.isOk()) {
                    Toast.makeText(TracksListActivity.this,
                                    R.string.tracks_list_track_uploaded,
                                    Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(TracksListActivity.this,
                                    String.format(getString(R.string.tracks_list_track_upload_failed_with_reason), result.getMessage()),
                                    Toast.LENGTH_LONG).show();
                }
                // Finishes after either outcome; if reading the result throws, the error is only
                // logged and the activity stays open.
                finish();
            } catch (Exception e) {
                Log.e(TAG, "Cannot get result of RegisterDeviceTask!", e);
            }
        }
    }

    /**
     * Outcome of one upload: a success flag plus a message to show to the user.
     */
    static class UploadTrackResult {
        private final boolean mIsOk;
        private final String mMessage;

        public UploadTrackResult(boolean isOk, String message) {
            mIsOk = isOk;
            mMessage = message;
        }

        public boolean isOk() {
            return mIsOk;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * A static nested class, so the task holds no reference to the activity and can be retained
     * across recreation; it keeps only the URL, the points and its result.
     */
    static class UploadTrackTask extends TraceableAsyncTask<String, String, UploadTrackResult> {
        private final String mUploadUrl;
        private final List<LocationData> mPoints;
        private UploadTrackResult mResult;

        public UploadTrackTask(String uploadUrl, List<LocationData> points, Resources resources) {
            super(resources, resources.getString(R.string.tracks_list_upload_process));
            // The result starts as success; the response processor or the check after the upload
            // replaces it with a failure.
            mResult = new UploadTrackResult(true, getResources().getString(R.string.tracks_list_track_uploaded));

            mUploadUrl = uploadUrl;
            mPoints = points;
        }

        /**
         * Ignores its arguments. If uploadPoints reports false while mResult is still the initial
         * success, the generic failure message is used; a failure message set by the processor is
         * kept.
         */
        protected UploadTrackResult doInBackground(String... strings) {
            // A false result gives the generic failure message unless processResponse has already
            // set a more specific one.
            if (!UploadUtil.uploadPoints(mPoints, mUploadUrl, new UploadUtil.IResponseProcessor() {
                @Override
                public boolean processResponse(String response) {
                    String[] lines = response.split("\\n");
                    if (lines.length < 1) {
                        mResult = new UploadTrackResult(false, getResources().getString(R.string.incorrect_server_response));
                    } else {
                        // The trimmed first line decides the case; for example "DECLINE" sets the
                        // message for a closed event or a wrong id or password.
                        if ("DECLINE".equals(lines[0].trim())) {
                            mResult = new UploadTrackResult(false, getResources().getString(R.string.tracks_list_event_closed_or_incorrect_id_or_password));
                        } else {
                            if ("OK".equals(lines[0].trim())) {
                                // "OK" needs at least four lines: "OK\n1\n2\n3" is accepted, while
                                // "OK\n1" counts as an incorrect server response.
                                if (lines.length < 4) {
                                    mResult = new UploadTrackResult(false, getResources().getString(R.string.incorrect_server_response));
                                } else {
                                    // Do nothing - simply return true
                                    return true;
                                }
                            } else {
                                // Any other first line returns false without setting mResult,
                                // which leads to the generic failure message.
                                return false;
                            }
                        }
                    }
                    return false;
                }
            }) && mResult.isOk()) {
                mResult = new UploadTrackResult(false, getResources().getString(R.string.tracks_list_track_upload_failed));
            }
            return mResult;
        }


    @Override
        protected String prepareProgressMessage(String... strings) {
            // Uses the first progress string as the message, or "" when none was given.
            if (strings.length > 0) {
                return strings[0];
            } else {
                return "";
            }
        }
    }
}
