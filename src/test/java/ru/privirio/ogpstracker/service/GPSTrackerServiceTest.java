/*
 * Drives the real GPSTrackerService through Host against a local TestServer. setUp registers
 * preferences that point at that server, with an OK reply for /update-track/. Each test changes
 * some settings, starts tracking, feeds fixes either through the location manager or by calling
 * onLocationChanged directly, and runs the uploader by hand or waits for it. It then checks stored
 * waypoint counts, upload bodies, logging and uploading states, notifications and boot restore.
 * tearDown destroys the service before the server closes, so each test's service is gone before
 * the next test begins.
 */
package ru.privirio.ogpstracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import ru.privirio.ogpstracker.Host;
import ru.privirio.ogpstracker.R;
import ru.privirio.ogpstracker.TestServer;
import ru.privirio.ogpstracker.ui.OGPSTrackerActivity;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerServiceTest {
    /**
     * The tests fill %d with the number of points in the batch they expect: 1 in most tests, and 2
     * where two points go in one upload.
     */
    private static final String OK = "OK\n1\n%d\n0\n";
    private TestServer mServer;
    private SharedPreferences mPreferences;
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        // Registration sets competitor 7 with secret s3cret, which upload() expects in every
        // request line.
        mServer = new TestServer().reply("/update-track/", 200, String.format(OK, 1));
        mPreferences = Host.registered(mServer.url());
    }

    @After
    public void tearDown() {
        // Null only when a test failed before creating a Host.
        if (mHost != null) mHost.stop();
        mServer.close();
    }

    /**
     * Host's constructor creates the service and start grants permissions; tracking is then
     * started directly rather than through a command intent.
     */
    private GPSTrackerService start() {
        mHost = new Host().grantPermissions();
        mHost.service.get().startTracking();
        return mHost.service.get();
    }

    /**
     * The points of the n-th upload request, each split into its fields.
     */
    private String[][] upload(int n) {
        assertTrue(mServer.requests.get(n).startsWith("POST /update-track/7?secret=s3cret"));
        // The decoded body is "points=" followed by one line per point; trim drops the last
        // newline. Fields are then split by ";", with 0 the time, 1 latitude, 2 longitude, 4
        // accuracy and 7 the GPS flag.
        String[] lines = mServer.bodies.get(n).substring("points=".length()).trim().split("\n");
        String[][] points = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            points[i] = lines[i].split(";");
        }
        return points;
    }

    private int uploadingState() {
        // Reads the last broadcast's extra, defaulting to 0 when it is missing; the tests expect 1
        // while uploading and 2 after a decline.
        List<Intent> broadcasts = shadowOf(mHost.app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getIntExtra("ru.privirio.ogpstracker.EXTRA_UPLOADING_STATE", 0);
    }

    @Test
    public void commandIntentStartsAndStopsTrackingThatStoresFixes() {
        mHost = new Host().grantPermissions();
        GPSTrackerService service = mHost.service.get();

        // Start ids 1 and 2 stand in for the ones Android would give. The test expects logging
        // state 1 with the wake lock held after start, and state 2 with it released after stop.
        mHost.service.withIntent(new Intent().putExtra(GPSTrackerService.COMMAND, GPSTrackerService.EXTRA_COMMAND_START)).startCommand(0, 1);
        assertEquals(1, service.getLoggingState());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        mHost.sendFix(55.75, 37.60, 5, 1000);
        // The fix arrives through the location manager and is stored off the test thread, so the
        // count is polled.
        Host.waitFor(() -> Host.recorded(service.getLastTrackId()) == 1);

        mHost.service.withIntent(new Intent().putExtra(GPSTrackerService.COMMAND, GPSTrackerService.EXTRA_COMMAND_STOP)).startCommand(0, 2);
        assertEquals(2, service.getLoggingState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void batchUploadSendsStoredFixesEveryPeriodAndCountsThem() {
        // A 200 ms period lets the service's own schedule run uploads without the test calling the
        // uploader.
        mPreferences.edit().putString("uploadPeriod", "200").commit();
        GPSTrackerService service = start();
        mHost.sendFix(55.75, 37.60, 5, 1000);

        Host.waitFor(() -> service.getNumberOfUploadedPoints() == 1);
        // keep-alive points, not from GPS, may go before the fix is stored
        int request = 0;
        // Skips requests until one whose first point has GPS flag 1.
        while (!"1".equals(upload(request)[0][7])) {
            request++;
        }
        String[] point = upload(request)[0];
        assertEquals("1000", point[0]);
        assertEquals(55.75, Double.parseDouble(point[1]), 1e-9);
        assertEquals(37.60, Double.parseDouble(point[2]), 1e-9);
        // The float accuracy 5 is written as "5.0".
        assertEquals("5.0", point[4]);
        assertEquals("1", point[7]);
    }

    @Test
    public void locationFilterDropsZeroCoordinates() {
        GPSTrackerService service = start();
        // A zero latitude or longitude alone is enough for the filter to return null.
        assertNull(service.locationFilter(Host.fix(0.0, 37.6, 5, 1000)));
        assertNull(service.locationFilter(Host.fix(55.75, 0.0, 5, 1000)));
        assertNotNull(service.locationFilter(Host.fix(55.75, 37.6, 5, 1000)));
    }

    @Test
    public void weakFixesWaitForAFullBufferThenTheMostAccurateIsStored() {
        GPSTrackerService service = start();
        // With accuracies 50, 40 and 60, nothing is stored after two fixes. After the third, one
        // fix is stored, and it is the 40 m one at 55.71.
        service.onLocationChanged(Host.fix(55.70, 37.60, 50, 1000));
        service.onLocationChanged(Host.fix(55.71, 37.60, 40, 2000));
        assertEquals(0, Host.recorded(service.getLastTrackId()));

        service.onLocationChanged(Host.fix(55.72, 37.60, 60, 3000));
        assertEquals(1, Host.recorded(service.getLastTrackId()));
        assertEquals(55.71, service.getLastTrackPoint().getLatitude(), 1e-9);
    }

    @Test
    public void closeFixIsSentOnceAsStopPointThenKeepAliveIsNotCounted() {
        // The two fixes are 0.00003° of latitude apart, about 3.3 m, so only one is stored, yet
        // the first upload carries both times. The second run has nothing new and sends one
        // keep-alive point with GPS flag 0, and the uploaded count stays 2.
        mServer.reply("/update-track/", 200, String.format(OK, 2));
        GPSTrackerService service = start();
        service.onLocationChanged(Host.fix(55.75, 37.60, 5, 1000));
        service.onLocationChanged(Host.fix(55.75003, 37.60, 5, 2000));
        assertEquals(1, Host.recorded(service.getLastTrackId()));

        service.mUploader.run();
        String[][] first = upload(0);
        assertEquals(2, first.length);
        assertEquals("1000", first[0][0]);
        assertEquals("2000", first[1][0]);
        assertEquals(2, service.getNumberOfUploadedPoints());

        service.mUploader.run();
        String[][] keepAlive = upload(1);
        assertEquals(1, keepAlive.length);
        assertEquals("0", keepAlive[0][7]);
        assertEquals(2, service.getNumberOfUploadedPoints());
    }

    @Test
    public void declineStopsUploading() {
        // A DECLINE reply moves the uploading state to 2 while the logging state stays 1.
        mServer.reply("/update-track/", 200, "DECLINE\n");
        GPSTrackerService service = start();
        assertEquals(1, uploadingState());

        service.mUploader.run();
        assertEquals(2, uploadingState());
        assertEquals(1, service.getLoggingState());
    }

    @Test
    public void failedUploadKeepsTheBatchForTheNextRun() {
        // A 500 reply leaves the count at 0. The next run, with an OK reply, sends the same 1000
        // ms point as request 1.
        mServer.reply("/update-track/", 500, "");
        GPSTrackerService service = start();
        service.onLocationChanged(Host.fix(55.75, 37.60, 5, 1000));
        service.mUploader.run();
        assertEquals(0, service.getNumberOfUploadedPoints());

        mServer.reply("/update-track/", 200, String.format(OK, 1));
        service.mUploader.run();
        assertEquals("1000", upload(1)[0][0]);
        assertEquals(1, service.getNumberOfUploadedPoints());
    }

    @Test
    public void batchLimitDefersTheOldestPointsToTheNextRun() {
        // With three stored fixes and a limit of 2, the newest two (2000 and 3000) go first and
        // the 1000 point follows in the next run.
        mPreferences.edit().putString("maxUploadLines", "2").commit();
        GPSTrackerService service = start();
        service.onLocationChanged(Host.fix(55.70, 37.60, 5, 1000));
        service.onLocationChanged(Host.fix(55.71, 37.60, 5, 2000));
        service.onLocationChanged(Host.fix(55.72, 37.60, 5, 3000));

        service.mUploader.run();
        String[][] first = upload(0);
        assertEquals(2, first.length);
        assertEquals("2000", first[0][0]);
        assertEquals("3000", first[1][0]);

        service.mUploader.run();
        String[][] second = upload(1);
        assertEquals(1, second.length);
        assertEquals("1000", second[0][0]);
    }

    @Test
    public void workAndSleepAlternate() {
        // Expects the state to reach 3 and then return to 1 without the test acting.
        mPreferences.edit().putString("timeWork", "1").putString("timeSleep", "1").commit();
        GPSTrackerService service = start();
        Host.waitFor(() -> service.getLoggingState() == 3);
        Host.waitFor(() -> service.getLoggingState() == 1);
    }

    @Test
    public void heartbeatRestartsTrackingOnlyWhenTheGpsGoesSilent() throws Exception {
        // The fixes carry the current clock time so each counts as fresh; 36 fixes at 100 ms span
        // about 3.6 s. Once they stop, the test expects the stall message to be logged and a new
        // track id.
        mPreferences.edit().putString("precisionTimeGPS", "100").commit();
        GPSTrackerService service = start();
        long track = service.getLastTrackId();
        BooleanSupplier stallLogged = () -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.startsWith("GPS system failed to produce a location"));
        // fresh fixes for three checks of 1200 ms each
        for (int i = 0; i < 36; i++) {
            mHost.sendFix(55.75 + i * 0.0002, 37.60, 5, System.currentTimeMillis());
            Thread.sleep(100);
        }
        assertEquals(track, service.getLastTrackId());
        assertFalse(stallLogged.getAsBoolean());

        Host.waitFor(() -> service.getLastTrackId() != track);
        assertTrue(stallLogged.getAsBoolean());
        // the new track is made just before the state returns to logging
        Host.waitFor(() -> service.getLoggingState() == 1);
    }

    @Test
    public void sleepAfterOneFixPausesAfterASuccessfulUpload() {
        // The test expects state 3 right after one fix and a successful upload.
        mPreferences.edit().putBoolean("sleepAfterOneFix", true).putString("timeSleep", "600").commit();
        GPSTrackerService service = start();
        service.onLocationChanged(Host.fix(55.75, 37.60, 5, 1000));
        service.mUploader.run();
        assertEquals(3, service.getLoggingState());
    }

    @Test
    public void gpsOffNotifiesAndGpsBackStartsANewSegmentForADistantFix() {
        GPSTrackerService service = start();
        NotificationManager notifications = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocationManager locationManager = (LocationManager) mHost.app.getSystemService(Context.LOCATION_SERVICE);
        mHost.sendFix(55.75, 37.60, 5, 1000);
        Host.waitFor(() -> Host.recorded(service.getLastTrackId()) == 1);
        // The segment id is read from preferences to check that it increases by exactly 1. The
        // later fix at 55.76 is 0.01° of latitude, about 1.1 km, from the first.
        long segment = mPreferences.getLong("SERVICESTATE_SEGMENT_ID", -1);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The notification with id service_connectiondisabled must appear while GPS is off and be
        // cancelled once GPS is back on.
        Host.waitFor(() -> shadowOf(notifications).getNotification(R.string.service_connectiondisabled) != null);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.waitFor(() -> shadowOf(notifications).getNotification(R.string.service_connectiondisabled) == null);

        mHost.sendFix(55.76, 37.60, 5, 20000);
        Host.waitFor(() -> Host.recorded(service.getLastTrackId()) == 2);
        assertEquals(segment + 1, mPreferences.getLong("SERVICESTATE_SEGMENT_ID", -1));
    }

    @Test
    public void ongoingNotificationShowsTheStateAndOpensTheMainScreen() {
        start();
        NotificationManager notifications = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification uses R.layout.main as its id; its text and the activity its
        // content intent opens are checked.
        Notification notification = shadowOf(notifications).getNotification(R.layout.main);

        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Recording: logging, uploading: uploading", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OGPSTrackerActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void bootRestoresAnInterruptedSessionAndOtherActionsAreIgnored() {
        start();
        // Destroys the service without stopping tracking, so the session counts as interrupted for
        // the boot restore.
        mHost.stop();

        new BootReceiver().onReceive(mHost.app, new Intent(Intent.ACTION_USER_PRESENT));
        // USER_PRESENT must start nothing; only BOOT_COMPLETED queues a start of
        // GPSTrackerService.
        assertNull(shadowOf(mHost.app).peekNextStartedService());
        new BootReceiver().onReceive(mHost.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(GPSTrackerService.class.getName(), shadowOf(mHost.app).peekNextStartedService().getComponent().getClassName());

        mHost = new Host().grantPermissions();
        // A fresh service receives the boot intent. The test expects logging state 1, uploading
        // state 1 and a track id other than -1.
        mHost.deliver();
        GPSTrackerService restored = mHost.service.get();
        assertEquals(1, restored.getLoggingState());
        assertEquals(1, uploadingState());
        assertFalse(restored.getLastTrackId() == -1);
    }
}
