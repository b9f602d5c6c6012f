/*
 * Maps content URIs to SQLite tables for tracks, segments and waypoints. A UriMatcher code picks
 * the table, and the id from the path is bound as the first argument, with the caller's selection
 * ANDed after it. Queries read all tracks, one track, or every waypoint of a track through a
 * subquery on segments. Inserts add a track, a segment under a track id, or a waypoint under a
 * segment id. Deleting a track removes its waypoints, segments and row together. Successful
 * inserts and completed deletes notify observers of the tracks URI.
 */
package ru.privirio.ogpstracker.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores tracks, segments and waypoints in SQLite under the URIs of GPSTracking:
 * tracks, tracks/#, tracks/#/segments, tracks/#/segments/#/waypoints and tracks/#/waypoints.
 */
public class GPSTrackingProvider extends ContentProvider {
    private static final String TAG = "OGPS.GPSTrackingProvider";

    private static final String DATABASE_NAME = "GPSTracking.db";
    private static final int DATABASE_VERSION = 1;

    private static final int TRACKS = 1;
    private static final int TRACK_ID = 2;
    private static final int TRACK_SEGMENTS = 3;
    private static final int SEGMENT_WAYPOINTS = 4;
    private static final int TRACK_WAYPOINTS = 5;

    /**
     * Subquery with a single ? for the track id. Both the waypoint query and delete nest it inside
     * segment IN (...), so the track id must be the first bound argument.
     */
    private static final String SEGMENTS_OF_TRACK = "SELECT _id FROM segments WHERE track = ?";

    /**
     * The # in the patterns matches digits only, so a path like tracks/abc gives NO_MATCH, and
     * query, insert and delete throw for it.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(GPSTracking.AUTHORITY, "tracks", TRACKS);
        sUriMatcher.addURI(GPSTracking.AUTHORITY, "tracks/#", TRACK_ID);
        sUriMatcher.addURI(GPSTracking.AUTHORITY, "tracks/#/segments", TRACK_SEGMENTS);
        sUriMatcher.addURI(GPSTracking.AUTHORITY, "tracks/#/segments/#/waypoints", SEGMENT_WAYPOINTS);
        sUriMatcher.addURI(GPSTracking.AUTHORITY, "tracks/#/waypoints", TRACK_WAYPOINTS);
    }

    /**
     * Segments point at tracks, and waypoints at segments, through plain integer columns with no
     * foreign keys. Removing children is therefore left to delete.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "creationtime TEXT, competitor_id INTEGER, competitor_secret TEXT)");
            db.execSQL("CREATE TABLE segments (_id INTEGER PRIMARY KEY AUTOINCREMENT, track INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, segment INTEGER NOT NULL, "
                    + "latitude REAL, longitude REAL, speed REAL, time INTEGER, accuracy REAL, "
                    + "altitude REAL, bearing REAL, battery_level INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the database file on the first
        // getReadableDatabase or getWritableDatabase call.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only a single track has a type; any other URI, matched or not, yields null.
        return (sUriMatcher.match(uri) == TRACK_ID) ? GPSTracking.Tracks.CONTENT_ITEM_TYPE : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor;
        switch (sUriMatcher.match(uri)) {
            case TRACKS:
                cursor = db.query("tracks", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TRACK_ID:
                // For tracks/42 the path segments are [tracks, 42], so get(1) is "42" and is bound
                // to _id = ? ahead of the caller's arguments.
                cursor = db.query("tracks", projection, and("_id = ?", selection),
                        withArg(uri.getPathSegments().get(1), selectionArgs), null, null, sortOrder);
                break;
            case TRACK_WAYPOINTS:
                // Example: tracks/42/waypoints with selection time > ? and args {"1000"} gives
                // segment IN (SELECT _id FROM segments WHERE track = ?) AND (time > ?) with args
                // {"42", "1000"}.
                cursor = db.query("waypoints", projection, and("segment IN (" + SEGMENTS_OF_TRACK + ")", selection),
                        withArg(uri.getPathSegments().get(1), selectionArgs), null, null, sortOrder);
                break;
            default:
                // The segments URI and the segment-waypoints URI accept inserts only; querying
                // them ends here.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The parent ids and the creation time below are added to this copy, not to the caller's
        // values.
        ContentValues row = new ContentValues(values);
        String table;
        switch (sUriMatcher.match(uri)) {
            case TRACKS:
                table = "tracks";
                // Local date and time as text, shown as it is in the tracks list and sorted by it
                row.put("creationtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                break;
            case TRACK_SEGMENTS:
                table = "segments";
                // The track id from the path overrides any track value the caller passed; for
                // example, tracks/7/segments stores track 7.
                row.put("track", Long.parseLong(uri.getPathSegments().get(1)));
                break;
            case SEGMENT_WAYPOINTS:
                table = "waypoints";
                // Only the segment id at index 3 of tracks/#/segments/#/waypoints is stored; the
                // track id at index 1 is not used here.
                row.put("segment", Long.parseLong(uri.getPathSegments().get(3)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insert(table, null, row);
        // SQLiteDatabase.insert returns -1 instead of throwing; in that case no change is
        // announced and the caller gets null.
        if (id == -1) {
            Log.e(TAG, "Cannot insert into " + uri);
            return null;
        }
        getContext().getContentResolver().notifyChange(GPSTracking.Tracks.CONTENT_URI, null);
        // Appends the new row id to the request URI; for example, row 12 inserted through
        // tracks/7/segments gives tracks/7/segments/12.
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Deletes one track with its segments and their waypoints.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // selection and selectionArgs are ignored; only tracks/# can be deleted.
        if (sUriMatcher.match(uri) != TRACK_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] trackId = {uri.getPathSegments().get(1)};
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        // If any delete throws, endTransaction runs without setTransactionSuccessful, so all three
        // are rolled back and the exception propagates without a notify.
        db.beginTransaction();
        try {
            // Waypoints go first because they are found through the track's segments; deleting the
            // segments first would empty the subquery and leave the waypoints behind.
            db.delete("waypoints", "segment IN (" + SEGMENTS_OF_TRACK + ")", trackId);
            db.delete("segments", "track = ?", trackId);
            // Only the tracks row count is returned: 1 for an existing track, 0 for an unknown id,
            // whatever number of segments and waypoints went with it.
            count = db.delete("tracks", "_id = ?", trackId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(GPSTracking.Tracks.CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Tracks are not updated");
    }

    private static String and(String where, String selection) {
        // A null selection leaves the fixed clause alone; otherwise the caller's clause is
        // parenthesised, so an OR inside it cannot widen the fixed condition.
        return (selection == null) ? where : where + " AND (" + selection + ")";
    }

    private static String[] withArg(String arg, String[] selectionArgs) {
        int n = (selectionArgs == null) ? 0 : selectionArgs.length;
        // The id goes first to match the ? of the fixed clause, which precedes the caller's
        // placeholders; null caller args give a one-element array.
        String[] args = new String[n + 1];
        args[0] = arg;
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }
}
