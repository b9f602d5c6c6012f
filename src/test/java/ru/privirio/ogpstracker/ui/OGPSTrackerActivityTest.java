/*
 * Drives the main screen, the privacy policy screen and the options menu under Robolectric, with a
 * Host holding the tracking service. open() builds the main activity and then calls mHost.deliver,
 * so every test that uses it must set mHost first. tearDown stops the Host only if one was made.
 * Tracking state is read from the service: 1 while tracking and 2 when not tracking, as the
 * asserts show.
 */
package ru.privirio.ogpstracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.privirio.ogpstracker.Host;
import ru.privirio.ogpstracker.R;

@RunWith(RobolectricTestRunner.class)
public class OGPSTrackerActivityTest {
    private Host mHost;

    @After
    public void tearDown() {
        if (mHost != null) mHost.stop();
    }

    /**
     * Requires mHost to be set, otherwise deliver throws a NullPointerException.
     */
    private OGPSTrackerActivity open() {
        OGPSTrackerActivity main = Robolectric.buildActivity(OGPSTrackerActivity.class).setup().get();
        mHost.deliver();
        return main;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first walk over the view tree. It clicks every Button whose text equals the label, not
     * just the first one, and ignores leaf views that are not Buttons.
     */
    private static void click(View root, String label) {
        if (root instanceof Button && label.equals(((Button) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), label);
            }
        }
    }

    @Test
    public void firstStartShowsThePolicyAndAcceptReturnsToTheMainScreen() {
        mHost = new Host();
        OGPSTrackerActivity main = open();
        // getNextStartedActivity removes the intent it returns. Without an accepted policy, the
        // main screen launches the policy screen first.
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());

        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        WebView text = screen.findViewById(R.id.policyView);
        // The policy page is loaded as HTML through loadDataWithBaseURL, so its text is checked on
        // the WebView shadow.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("sent to the tracking server"));
        click(screen.getWindow().getDecorView(), "Accept");

        assertTrue(screen.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("privacyPolicyAccepted", false));
    }

    @Test
    public void rejectingThePolicyClosesTheApp() {
        // Built without an intent and without a main activity behind it; only the Reject path is
        // exercised.
        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        click(screen.getWindow().getDecorView(), "Reject");

        // Reject returns to the main activity with the Exit extra and CLEAR_TOP. A main activity
        // created with that intent finishes at once, which closes the app.
        Intent exit = shadowOf(screen).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("Exit", false));
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(Robolectric.buildActivity(OGPSTrackerActivity.class, exit).create().get().isFinishing());
    }

    @Test
    public void registeredCompetitorStartsAndStopsTrackingFromTheMainScreen() {
        Host.registered("http://127.0.0.1:1/");
        mHost = new Host().grantPermissions();
        OGPSTrackerActivity main = open();
        assertEquals("Winter Cup", text(main, R.id.eventNameTextView));
        assertEquals("Ann Lee", text(main, R.id.competitorNameTextView));
        assertEquals(View.GONE, main.findViewById(R.id.infoTextView).getVisibility());
        assertTrue(main.findViewById(R.id.startButton).isEnabled());
        assertFalse(main.findViewById(R.id.stopButton).isEnabled());
        // INVISIBLE rather than GONE, so the block keeps its place in the layout before tracking
        // starts.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.serviceInfoBlock).getVisibility());

        main.findViewById(R.id.startButton).performClick();
        assertEquals(1, mHost.service.get().getLoggingState());
        assertFalse(main.findViewById(R.id.startButton).isEnabled());
        assertTrue(main.findViewById(R.id.stopButton).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.serviceInfoBlock).getVisibility());
        assertEquals("Tracking", text(main, R.id.statusTextView));

        mHost.sendFix(55.75, 37.60, 5, 1000);
        Host.waitFor(() -> mHost.service.get().getPreviousLocation() != null);
        // Moves the main looper clock forward by the update interval, so the periodic refresh of
        // the service info runs once after the point is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OGPSTrackerActivity.UPDATE_SERVICE_INFO_INTERVAL_MS));
        assertEquals("55.750000, 37.600000", text(main, R.id.lastPointTextView));
        assertEquals("0 / 1", text(main, R.id.pointsTextView));

        main.findViewById(R.id.stopButton).performClick();
        assertEquals(2, mHost.service.get().getLoggingState());
        assertTrue(main.findViewById(R.id.startButton).isEnabled());
    }

    @Test
    public void menuOpensEachScreenAndIsLockedWhileTracking() {
        Host.registered("http://127.0.0.1:1/");
        mHost = new Host().grantPermissions();
        OGPSTrackerActivity main = open();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.preferences).isEnabled());

        int[] items = {R.id.preferences, R.id.registration, R.id.tracks};
        // Matched by index with items: each menu entry must start the screen at the same position.
        Class<?>[] screens = {PreferencesActivity.class, EventsListActivity.class, TracksListActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(menu.findItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        main.findViewById(R.id.startButton).performClick();
        // RoboMenu is not refreshed by the activity itself, so onPrepareOptionsMenu is called
        // again to apply the tracking state.
        main.onPrepareOptionsMenu(menu);
        for (int item : items) {
            assertFalse(menu.findItem(item).isEnabled());
        }
    }

    @Test
    public void startAsksForEachMissingPermissionBeforeTracking() {
        SharedPreferences preferences = Host.registered("http://127.0.0.1:1/");
        preferences.edit().putBoolean("safetyAlert", true).commit();
        mHost = new Host();
        OGPSTrackerActivity main = open();

        main.findViewById(R.id.startButton).performClick();
        // With no permissions granted, the first click only shows the location rationale and does
        // not start tracking.
        assertEquals("The tracker needs access to your location to record the track.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.findViewById(R.id.startButton).performClick();
        // With location granted but safety alerts on, the click stops at the SMS rationale, and
        // the state stays 2, the value for not tracking.
        assertEquals("Safety alerts need permission to send SMS.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, mHost.service.get().getLoggingState());

        // alerts switched off before the screen opens need no SMS permission
        preferences.edit().putBoolean("safetyAlert", false).commit();
        // The alert switch is read when the screen opens, so a new screen is opened after the
        // edit, and location permission alone is now enough to start.
        open().findViewById(R.id.startButton).performClick();
        assertEquals(1, mHost.service.get().getLoggingState());
    }

    @Test
    public void hintStaysUntilBothIdsArePositiveNumbers() {
        SharedPreferences preferences = Host.registered("http://127.0.0.1:1/");
        // A stored id of 0 is not a positive number, so the hint shows and Start is disabled.
        preferences.edit().putString("eventId", "0").commit();
        mHost = new Host();
        OGPSTrackerActivity main = open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.infoTextView).getVisibility());
        assertFalse(main.findViewById(R.id.startButton).isEnabled());

        // The screen updates on the preference commit without reopening.
        preferences.edit().putString("eventId", "12").commit();
        assertEquals(View.GONE, main.findViewById(R.id.infoTextView).getVisibility());
        assertTrue(main.findViewById(R.id.startButton).isEnabled());

        // Rejected inputs are null, empty, a blank, letters, a negative, a leading space, and one
        // past Integer.MAX_VALUE; Integer.MAX_VALUE itself is accepted.
        for (String id : new String[]{null, "", " ", "abc", "-3", " 5", "2147483648"}) {
            assertFalse(id, main.isId(id));
        }
        assertTrue(main.isId("2147483647"));
    }
}
