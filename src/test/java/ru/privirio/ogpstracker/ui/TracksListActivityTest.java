/*
 * Tests the track list: showing tracks, uploading one from the long-press menu or the last one
 * from the button, deleting, and sharing. setUp records two one-point tracks through the service.
 * Before the second one it switches the stored competitor to another id and secret, so the upload
 * tests can tell which competitor a track is sent under. choose() and confirm() drive the context
 * menu and confirmation dialog, idling the main looper after each step so posted work runs.
 */
package ru.privirio.ogpstracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.privirio.ogpstracker.Host;
import ru.privirio.ogpstracker.R;
import ru.privirio.ogpstracker.TestServer;
import ru.privirio.ogpstracker.db.GPSTracking;

@RunWith(RobolectricTestRunner.class)
public class TracksListActivityTest {
    private TestServer mServer;
    private SharedPreferences mPreferences;
    private Host mHost;
    private long mFirstTrack;
    private long mSecondTrack;

    @Before
    public void setUp() throws Exception {
        // Every track upload gets an OK reply unless a test replaces it.
        mServer = new TestServer().reply("/update-track/", 200, "OK\n1\n1\n0\n");
        mPreferences = Host.registered(mServer.url());
        mHost = new Host().grantPermissions();
        mFirstTrack = record(55.75, 1000);
        // The first track was recorded under the competitor from Host.registered (id 7); the
        // second is recorded under id 8.
        mPreferences.edit().putString("competitorId", "8").putString("competitorSecret", "other").commit();
        mSecondTrack = record(55.76, 2000);
    }

    @After
    public void tearDown() {
        mHost.stop();
        mServer.close();
    }

    /**
     * Starts a track, records one point at the given latitude and time, stops it, and returns the
     * new track's id.
     */
    private long record(double latitude, long time) {
        mHost.service.get().startTracking();
        mHost.service.get().onLocationChanged(Host.fix(latitude, 37.60, 5, time));
        mHost.service.get().stopTracking();
        return mHost.service.get().getLastTrackId();
    }

    private TracksListActivity open() {
        // visible() attaches the window so list rows are laid out and getChildAt returns them;
        // idle runs pending main-thread work before the test reads the list.
        TracksListActivity activity = Robolectric.buildActivity(TracksListActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Long-presses the track's row and picks the context menu item with the title.
     */
    private void choose(TracksListActivity activity, long trackId, String title) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Row ids are compared with track ids. If no row matches, no menu opens, and the
            // dialog read below is an older one.
            if (list.getItemIdAtPosition(i) == trackId) {
                list.showContextMenuForChild(list.getChildAt(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only if no menu item has this title.
        throw new AssertionError("no menu item " + title);
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTracksAndLongPressUploadsOneWithItsOwnCompetitor() {
        TracksListActivity activity = open();
        ListView list = activity.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Winter Cup [1]", ((TextView) list.getChildAt(0).findViewById(R.id.listitem_name)).getText().toString());
        String created = ((TextView) list.getChildAt(0).findViewById(R.id.listitem_from)).getText().toString();
        // The creation time is shown as date and time to the second.
        assertTrue(created, created.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        choose(activity, mFirstTrack, "Upload");
        confirm();
        Host.waitFor(activity::isFinishing);

        // The chosen first track is uploaded under the competitor it was recorded with, not the
        // current id 8.
        assertEquals("POST /update-track/7?secret=s3cret", mServer.requests.get(0));
        // Each point in the body starts with time, latitude and longitude separated by semicolons.
        assertTrue(mServer.bodies.get(0).startsWith("points=1000;55.75;37.6;"));
        assertEquals("Track uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadLastTrackUsesTheCurrentCompetitorAndDeclineSaysWhy() {
        mServer.reply("/update-track/", 200, "DECLINE\n");
        TracksListActivity activity = open();
        assertTrue(activity.findViewById(R.id.uploadTrackButton).isEnabled());
        activity.findViewById(R.id.uploadTrackButton).performClick();
        confirm();
        Host.waitFor(activity::isFinishing);

        // Upload last track takes the latest track and the competitor stored now.
        assertEquals("POST /update-track/8?secret=other", mServer.requests.get(0));
        assertTrue(mServer.bodies.get(0).startsWith("points=2000;55.76;37.6;"));
        assertEquals("Track upload failed: The event is closed, or the competitor id or secret is wrong",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesTheTrackWithItsPointsAndTheLastOneDisablesUpload() {
        TracksListActivity activity = open();
        choose(activity, mFirstTrack, "Delete");
        // Delete only asks first; the row stays until the dialog is confirmed.
        assertEquals(2, activity.getListView().getCount());
        confirm();

        assertEquals(1, activity.getListView().getCount());
        // Deleting the track removes its recorded points too, so none remain for its id.
        assertEquals(0, Host.recorded(mFirstTrack));
        assertEquals("Track deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.uploadTrackButton).isEnabled());

        choose(activity, mSecondTrack, "Delete");
        confirm();
        assertEquals(0, activity.getListView().getCount());
        // The upload button stays enabled while any track remains and is disabled once the list is
        // empty.
        assertFalse(activity.findViewById(R.id.uploadTrackButton).isEnabled());
    }

    @Test
    public void shareSendsTheTrackUriWithItsTypeOnceStorageIsAllowed() {
        TracksListActivity activity = open();
        choose(activity, mSecondTrack, "Share");
        assertEquals("Permission required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Without storage permission, Share shows a dialog and starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(activity, mSecondTrack, "Share");
        // The started intent wraps the share intent in EXTRA_INTENT, the way a chooser intent
        // does.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri track = ContentUris.withAppendedId(GPSTracking.Tracks.CONTENT_URI, mSecondTrack);
        assertEquals(track, share.getData());
        assertEquals(activity.getContentResolver().getType(track), share.getType());
        // The receiving app is granted read access to the track's content URI.
        assertFalse((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0);
    }
}
