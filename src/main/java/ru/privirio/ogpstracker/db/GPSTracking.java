package ru.privirio.ogpstracker.db;

import android.net.Uri;

/**
 * Contract of the track database served by GPSTrackingProvider: tracks, their segments and the
 * segments' waypoints.
 */
public final class GPSTracking {
    public static final String AUTHORITY = "ru.privirio.ogpstracker.db";

    private GPSTracking() {
    }

    public static final class Tracks {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tracks");
        // The type of one track, as the tracks list shares it
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.privirio.ogpstracker.track";

        private Tracks() {
        }
    }

    public static final class TrackPoints {
        private TrackPoints() {
        }

        /**
         * The waypoints of all segments of a track, e.g. track 42 gives ".../tracks/42/waypoints".
         */
        public static Uri contentUriByTrack(int trackId) {
            return Uri.withAppendedPath(Tracks.CONTENT_URI, trackId + "/waypoints");
        }
    }
}
