/*
 * Walks through choosing an event and registering a competitor against a TestServer. The root path
 * lists events, /register/ returns id, secret, and optionally border and phone, and
 * /update-competitor/ then sends the names and start time. Default preferences hold only the
 * server address at the start. register() fills the form, clicks and waits for the screen to
 * finish on either success or failure. EventInfo parsing of single event lines is checked as well.
 */
package ru.privirio.ogpstracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.privirio.ogpstracker.Host;
import ru.privirio.ogpstracker.R;
import ru.privirio.ogpstracker.TestServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String BORDER = "POLYGON ((37.5 55.7, 37.7 55.7, 37.7 55.8, 37.5 55.7))";
    /**
     * An event line is an id, an ISO-8601 time with offset, and a name.
     */
    private static final String EVENT = "1 2026-12-20T10:00:00+03:00 Winter Cup";
    private TestServer mServer;
    private SharedPreferences mPreferences;

    @Before
    public void setUp() throws Exception {
        // The second event line has a date without a time, so it fails to parse and the list shows
        // only one entry.
        mServer = new TestServer()
                .reply("/", 200, "EVENTS\n" + EVENT + "\n2 2026-12-21 Broken\n")
                .reply("/register/", 200, "OK\n42\nsecret42\n" + BORDER + "\n+79001234567\n")
                .reply("/update-competitor/", 200, "OK\n");
        mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        mPreferences.edit().putString("serverName", mServer.url()).commit();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private RegisterDeviceActivity register(String password) {
        Intent intent = new Intent().putExtra("ru.privirio.ogpstracker.EXTRA_EVENT_INFO", EventInfo.fromString(EVENT));
        RegisterDeviceActivity activity = Robolectric.buildActivity(RegisterDeviceActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.lastNameEditText)).setText("Lee");
        ((EditText) activity.findViewById(R.id.firstNameEditText)).setText("Ann");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.registerButton).performClick();
        // waitFor polls until the screen finishes; it finishes after a decline as well as after
        // success.
        Host.waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void pickingAnOpenEventAndRegisteringStoresTheCompetitor() {
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        Host.waitFor(() -> list.getListAdapter().getCount() == 1);
        assertEquals("GET /?version=1.0", mServer.requests.get(0));

        shadowOf(list.getListView()).performItemClick(0);
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertTrue(list.isFinishing());
        RegisterDeviceActivity activity = Robolectric.buildActivity(RegisterDeviceActivity.class, pick).setup().get();
        assertEquals("Winter Cup", ((TextView) activity.findViewById(R.id.eventNameTextView)).getText().toString());
        // Register stays disabled until last name, first name and password are all filled.
        assertFalse(activity.findViewById(R.id.registerButton).isEnabled());
        ((EditText) activity.findViewById(R.id.lastNameEditText)).setText("Lee");
        ((EditText) activity.findViewById(R.id.firstNameEditText)).setText("Ann");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("winter");
        assertTrue(activity.findViewById(R.id.registerButton).isEnabled());
        activity.findViewById(R.id.registerButton).performClick();
        Host.waitFor(activity::isFinishing);

        // The typed password is sent as the secret, followed by the device model, and the version
        // comes last.
        assertTrue(mServer.requests.get(1).startsWith("GET /register/1?secret=winter&model="));
        assertTrue(mServer.requests.get(1).endsWith("&version=1.0"));
        // The update uses the id and secret returned by /register/, and the colons of the start
        // time are URL-encoded as %3A. The start defaults to the event's local time taken from its
        // offset date.
        assertEquals("GET /update-competitor/42?firstname=Ann&lastname=Lee&start=10%3A00%3A00&secret=secret42", mServer.requests.get(2));
        assertEquals("42", mPreferences.getString("competitorId", null));
        assertEquals("secret42", mPreferences.getString("competitorSecret", null));
        assertEquals("1", mPreferences.getString("eventId", null));
        assertEquals("Winter Cup", mPreferences.getString("eventName", null));
        assertEquals("2026-12-20 10:00:00 +0300", mPreferences.getString("eventDate", null));
        assertEquals(BORDER, mPreferences.getString("border", null));
        assertEquals("+79001234567", mPreferences.getString("eventPhoneForSms", null));
        assertEquals("10:00:00", mPreferences.getString("startTime", null));
        // The track id is reset to an empty string, not removed.
        assertEquals("", mPreferences.getString("trackId", null));
    }

    @Test
    public void aBorderWithoutAPhoneClearsBoth() {
        // Border and phone are left over from an earlier event before this registration.
        mPreferences.edit().putString("border", BORDER).putString("eventPhoneForSms", "+7900").commit();
        mServer.reply("/register/", 200, "OK\n42\nsecret42\n" + BORDER + "\n");
        register("winter");
        assertEquals("42", mPreferences.getString("competitorId", null));
        assertNull(mPreferences.getString("border", null));
        // A border arriving without a phone clears both keys instead of keeping the old phone.
        assertNull(mPreferences.getString("eventPhoneForSms", null));
    }

    @Test
    public void aDeclinedRegisterOrUpdateStoresNoCompetitor() {
        mServer.reply("/register/", 200, "DECLINE\n");
        register("wrong");
        assertEquals("Registration failed", ShadowToast.getTextOfLatestToast());
        // After a declined /register/ only one request was made, so /update-competitor/ is never
        // called.
        assertEquals(1, mServer.requests.size());

        mServer.reply("/register/", 200, "OK\n42\nsecret42\n").reply("/update-competitor/", 200, "DECLINE\n");
        register("winter");
        // If the update is declined, no competitor id is stored, although the typed last name is.
        assertNull(mPreferences.getString("competitorId", null));
        assertEquals("Lee", mPreferences.getString("competitorLastName", null));
    }

    @Test
    public void eventsListClosesWithoutAServerOrOpenEvents() {
        mServer.reply("/", 200, "NO-EVENTS\n");
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        Host.waitFor(list::isFinishing);
        assertEquals("Cannot load the list of events", ShadowToast.getTextOfLatestToast());

        mPreferences.edit().remove("serverName").commit();
        // Without a server address the list finishes during setup, before any request, so no
        // waiting is needed.
        assertTrue(Robolectric.buildActivity(EventsListActivity.class).setup().get().isFinishing());
        assertEquals("The server address is not set in Preferences", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventLinesGiveIdDateOffsetAndName() {
        // The double space inside the name is kept and the trailing space is trimmed.
        EventInfo event = EventInfo.fromString("12 2026-12-20T10:00:00-03:30 Night  Cup ");
        assertEquals(12, event.getId());
        assertEquals("Night  Cup", event.getName());
        assertEquals(new Date(1797773400000L), event.getDate());
        // The -03:30 offset becomes -(3 × 3600 + 30 × 60) × 1000 = -12600000 ms, and Z gives 0.
        assertEquals(-(3 * 3600 + 30 * 60) * 1000, event.getTimeZoneOffset());
        assertEquals(0, EventInfo.fromString("5 2026-12-20T10:00:00Z Cup").getTimeZoneOffset());
        // The date string is rendered in the event's own offset, not the device's.
        assertEquals("2026-12-20 10:00:00 +0300", EventInfo.fromString(EVENT).getEventDateString());

        // Null, a missing date or name, a non-numeric id, and a date without a time all give null.
        for (String line : new String[]{null, "12", "12 2026-12-20T10:00:00+03:00", "x 2026-12-20T10:00:00+03:00 Cup", "12 2026-12-20 Cup"}) {
            assertNull(line, EventInfo.fromString(line));
        }
    }
}
