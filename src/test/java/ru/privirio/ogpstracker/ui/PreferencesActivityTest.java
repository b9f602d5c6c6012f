/*
 * Tests the settings screen against a local TestServer. Summaries show the stored values, and the
 * refresh button fetches the competitor again and writes the reply into preferences and into the
 * visible preferences. A DECLINE reply leaves the settings unchanged, and the server address field
 * rejects malformed input with a dialog. setUp registers a competitor whose server address is the
 * test server; tearDown closes it.
 */
package ru.privirio.ogpstracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.privirio.ogpstracker.Host;
import ru.privirio.ogpstracker.R;
import ru.privirio.ogpstracker.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * WKT polygon whose ring closes on its first point.
     */
    private static final String BORDER = "POLYGON ((37.5 55.7, 37.7 55.7, 37.7 55.8, 37.5 55.7))";
    private TestServer mServer;
    private SharedPreferences mPreferences;

    @Before
    public void setUp() throws Exception {
        mServer = new TestServer();
        mPreferences = Host.registered(mServer.url());
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /**
     * findPreference on a PreferenceActivity is deprecated; this wrapper keeps the suppression in
     * one place.
     */
    @SuppressWarnings("deprecation")
    private static Preference preference(PreferencesActivity activity, String key) {
        return activity.findPreference(key);
    }

    @Test
    public void settingsShowTheirValuesAndRefreshReloadsTheCompetitor() {
        mServer.reply("/refresh-competitor/", 200,
                "OK\n7\nLee\nAnna\n10:05:00\n3 2026-12-20T10:00:00+03:00 Night Cup\n" + BORDER + "\n+79005554433\n");
        mPreferences.edit().putString("serverName", "http://127.0.0.1:9/").commit();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // the address entered on this screen is the one the refresh uses
        mPreferences.edit().putString("serverName", mServer.url()).commit();
        assertEquals(mServer.url(), preference(activity, "serverName").getSummary());
        assertEquals("600000", preference(activity, "uploadPeriod").getSummary());

        activity.findViewById(R.id.refreshCompetitorButton).performClick();
        Host.waitFor(() -> "3".equals(mPreferences.getString("eventId", null)));

        // The competitor id is in the path and the secret in the query, both taken from the stored
        // registration.
        assertEquals("GET /refresh-competitor/7?secret=s3cret", mServer.requests.get(0));
        assertEquals("Anna", mPreferences.getString("competitorFirstName", null));
        assertEquals("Lee", mPreferences.getString("competitorLastName", null));
        assertEquals("10:05:00", mPreferences.getString("startTime", null));
        assertEquals("Night Cup", mPreferences.getString("eventName", null));
        assertEquals("2026-12-20 10:00:00 +0300", mPreferences.getString("eventDate", null));
        // The event's +03:00 offset is stored in milliseconds: 3 × 3600 × 1000 = 10800000.
        assertEquals(3 * 3600 * 1000, mPreferences.getInt("eventTimeZone", 0));
        assertEquals(BORDER, mPreferences.getString("border", null));
        assertEquals("+79005554433", mPreferences.getString("eventPhoneForSms", null));
        assertEquals("3", preference(activity, "eventId").getSummary());
        assertEquals("Anna", preference(activity, "competitorFirstName").getSummary());
        // Both the summary and the EditTextPreference text must show the refreshed name, not only
        // the stored value.
        assertEquals("Anna", ((EditTextPreference) preference(activity, "competitorFirstName")).getText());
    }

    @Test
    public void refreshNeedsIdAndSecretAndADeclineKeepsTheSettings() {
        mServer.reply("/refresh-competitor/", 200, "DECLINE\n");
        mPreferences.edit().remove("competitorSecret").commit();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Refresh stays disabled while the secret is missing and enables as soon as it is
        // committed, without reopening the screen.
        assertFalse(activity.findViewById(R.id.refreshCompetitorButton).isEnabled());
        mPreferences.edit().putString("competitorSecret", "s3cret").commit();
        assertTrue(activity.findViewById(R.id.refreshCompetitorButton).isEnabled());

        activity.findViewById(R.id.refreshCompetitorButton).performClick();
        Host.waitFor(() -> "Registration failed".equals(ShadowToast.getTextOfLatestToast()));
        // The decline reason appears in the progress dialog, and the stored event id and first
        // name from Host.registered stay unchanged.
        assertEquals("Incorrect password", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("1", mPreferences.getString("eventId", null));
        assertEquals("Ann", mPreferences.getString("competitorFirstName", null));
    }

    @Test
    public void serverAddressMustBeHttpWithoutSpacesOrQueryAndEndWithASlash() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Preference server = preference(activity, "serverName");
        // Rejected in turn: a non-HTTP scheme, a query, a space, no scheme, and a path without a
        // trailing slash.
        for (String url : new String[]{"ftp://host/", "http://host/?a=1", "http://ho st/", "host/", "http://host/api"}) {
            // Resetting makes getLatestAlertDialog return only the dialog raised for this address.
            ShadowAlertDialog.reset();
            assertFalse(url, server.getOnPreferenceChangeListener().onPreferenceChange(server, url));
            assertEquals("Invalid address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        assertTrue(server.getOnPreferenceChangeListener().onPreferenceChange(server, "https://host/tracker/"));
        // An upper-case scheme with a port is accepted, so the scheme check ignores case.
        assertTrue(server.getOnPreferenceChangeListener().onPreferenceChange(server, "HTTP://127.0.0.1:8080/"));
    }
}
