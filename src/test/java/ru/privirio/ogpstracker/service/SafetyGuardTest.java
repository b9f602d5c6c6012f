/*
 * Tests SafetyGuard, which sends an SMS when a tracked position leaves the event border after
 * having been inside it. setUp stores the alert switch, a rectangular border in WKT, a formatted
 * phone, an event date, a zero time zone offset and a start time, then builds a guard over the
 * running service and loads those settings with refresh. The first test sends locations through
 * the whole service path, while the others call checkLocation directly. Sent texts are read from
 * Robolectric's ShadowSmsManager.
 */
package ru.privirio.ogpstracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import ru.privirio.ogpstracker.Host;

@RunWith(RobolectricTestRunner.class)
public class SafetyGuardTest {
    /**
     * Latitude between the polygon's lower and upper latitude bounds; longitude 37.6, used with
     * it, lies between its two longitude bounds.
     */
    private static final double INSIDE = 55.75;
    /**
     * North of the polygon's upper latitude bound, so outside the border.
     */
    private static final double OUTSIDE = 55.90;
    /**
     * Wall-clock time when the class loads; textsToBothPhonesAreThrottled expects an alert at
     * these times, so the guard treats them as past the start.
     */
    private static final long AFTER_START = System.currentTimeMillis();

    private Host mHost;
    private SharedPreferences mPreferences;
    private ShadowSmsManager mSms;
    private SafetyGuard mGuard;

    @Before
    public void setUp() {
        mPreferences = Host.registered("http://127.0.0.1:1/");
        // The polygon ring ends on its first corner, giving five points for four corners. The
        // phone is stored with spaces, brackets and dashes, and the first test expects only the
        // plus sign and digits to be dialled.
        mPreferences.edit()
                .putBoolean("safetyAlert", true)
                .putString("border", "POLYGON ((37.5 55.7, 37.7 55.7, 37.7 55.8, 37.5 55.8, 37.5 55.7))")
                .putString("eventPhoneForSms", "+7 (900) 123-45-67")
                .putString("eventDate", "2026-12-01 00:00:00 +0000")
                .putInt("eventTimeZone", 0)
                .putString("startTime", "10:00:00")
                .commit();
        mHost = new Host().grantPermissions();
        mSms = shadowOf(SmsManager.getDefault());
        mGuard = new SafetyGuard(mHost.service.get());
        // The guard reads settings only on refresh, which is why every test that edits preferences
        // calls refresh again.
        mGuard.refresh(mPreferences);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void leavingTheBorderAfterTheStartTextsTheEventPhone() {
        GPSTrackerService service = mHost.service.get();
        service.startTracking();
        // fixes as fresh as a GPS gives them, so the heartbeat sees no stall before the check
        long now = System.currentTimeMillis();
        service.onLocationChanged(Host.fix(INSIDE, 37.6, 5, now));
        // The location inside comes first because a departure only counts once the competitor has
        // been seen inside; see noTextWhenNeverInsideOrBeforeTheStart.
        service.onLocationChanged(Host.fix(OUTSIDE, 37.6, 5, now + 1000));

        Host.waitFor(() -> mSms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("+79001234567", mSms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The text carries the competitor's name, the id in brackets and the coordinates to six
        // decimals; the parts are joined because the message is sent as multipart.
        assertEquals("Lee Ann (7) has left the event border at 55.900000, 37.600000",
                String.join("", mSms.getLastSentMultipartTextMessageParams().getParts()));
    }

    @Test
    public void safetyNeedsTheSwitchAPhoneAndABorder() {
        assertTrue(mGuard.safetyRequired());
        // A LINESTRING encloses no area, so the same switch and phone no longer make safety
        // required.
        mPreferences.edit().putString("border", "LINESTRING (37.5 55.7, 37.7 55.8)").commit();
        mGuard.refresh(mPreferences);
        assertTrue(!mGuard.safetyRequired());
        // The border is a valid polygon again, so only the switch being off makes safety not
        // required.
        mPreferences.edit().putString("border", "POLYGON ((37.5 55.7, 37.7 55.7, 37.7 55.8, 37.5 55.7))")
                .putBoolean("safetyAlert", false).commit();
        mGuard.refresh(mPreferences);
        assertTrue(!mGuard.safetyRequired());
        // With the switch on and a valid polygon, an empty phone is enough to turn safety off.
        mPreferences.edit().putBoolean("safetyAlert", true).putString("eventPhoneForSms", "").commit();
        mGuard.refresh(mPreferences);
        assertTrue(!mGuard.safetyRequired());
    }

    @Test
    public void noTextWhenNeverInsideOrBeforeTheStart() {
        // A first location already outside the border sends nothing, because the competitor was
        // never inside.
        mGuard.checkLocation(Host.fix(OUTSIDE, 37.6, 5, AFTER_START));
        assertNull(mSms.getLastSentMultipartTextMessageParams());

        mGuard.refresh(mPreferences);
        long eventDay = 1796083200000L; // 2026-12-01 00:00:00 +0000, the earliest the start can be
        // Both points fall in the minute before eventDay, which the comment above calls the
        // earliest start, so the departure comes before any start and sends nothing.
        mGuard.checkLocation(Host.fix(INSIDE, 37.6, 5, eventDay - 60000));
        mGuard.checkLocation(Host.fix(OUTSIDE, 37.6, 5, eventDay - 30000));
        assertNull(mSms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void textsToBothPhonesAreThrottled() {
        // The extra safety number contains letters and dashes; the expected destination shows
        // letters mapped to keypad digits (ABC to 2) and separators dropped.
        mPreferences.edit().putString("safetyPhoneNumber", "8-900-ABC-00-00").commit();
        mGuard.refresh(mPreferences);
        mGuard.checkLocation(Host.fix(INSIDE, 37.6, 5, AFTER_START));
        mGuard.checkLocation(Host.fix(OUTSIDE, 37.6, 5, AFTER_START + 1000));
        assertEquals("89002220000", mSms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Clearing the recorded message means the null check below shows that nothing more was
        // sent.
        mSms.clearLastSentMultipartTextMessageParams();

        // Staying outside, coming back in and leaving again, all within a few seconds of the first
        // alert, sends nothing. The limit is therefore on time since the last alert, not on
        // counting departures.
        mGuard.checkLocation(Host.fix(OUTSIDE, 37.61, 5, AFTER_START + 2000));
        mGuard.checkLocation(Host.fix(INSIDE, 37.6, 5, AFTER_START + 3000));
        mGuard.checkLocation(Host.fix(OUTSIDE, 37.6, 5, AFTER_START + 4000));
        assertNull(mSms.getLastSentMultipartTextMessageParams());
    }
}
