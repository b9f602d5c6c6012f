/*
 * Watches location fixes against a configured border polygon and texts an alert to up to two
 * configured phone numbers when the tracked competitor leaves it after the event start. refresh
 * must run before checkLocation, because it loads the border, phone numbers, competitor label and
 * start timestamp from preferences and resets the crossing state. checkLocation then updates the
 * shared mAfterStart, mWasInside, mSentCount and throttle fields on each fix and calls
 * sendAlarmMessage, which formats the text and hands it to sendSMS for each number. The two nested
 * receivers only log the sent and delivered results that sendSMS asks for.
 */
package ru.privirio.ogpstracker.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import ru.privirio.ogpstracker.R;

class SafetyGuard {

    private static final String TAG = "OGPS:SafetyGuard";
    /**
     * The pattern ends with a numeric zone offset, so stored event dates must carry one. The
     * formatter is static and getEventDate changes its time zone on each call.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    private final GPSTrackerService gpsTrackerService;
    private final GeometryFactory mGeometryFactory = new GeometryFactory();
    private Polygon mBorder = null;
    private final Set<String> mPhonesForSms = new HashSet<>();
    private boolean mSafetyIsOn;
    private String mCompetitorName;
    /**
     * Becomes true on the first fix inside the border and stays true until the next refresh;
     * alerts fire only after this, so a track that starts outside never alarms.
     */
    private boolean mWasInside = false;
    /**
     * Latches true on the first fix whose time is past mStartTimestamp.
     */
    private boolean mAfterStart = false;
    private long mLastMessageTime = 0;
    private long mStartTimestamp = 0;
    /**
     * Minimum gap between alerts; raised to 30 once six alerts have gone out, and set back to 10
     * only by refresh.
     */
    private int mSentIntervalInMinutes = 10;
    /**
     * Alerts sent since the competitor was last seen inside; capped at 20.
     */
    private int mSentCount = 0;

    SafetyGuard(GPSTrackerService gpsTrackerService) {
        this.gpsTrackerService = gpsTrackerService;
    }

    /**
     * mSentCount is not cleared here, only on the next fix inside the border.
     */
    void refresh(SharedPreferences preferences) {
        mWasInside = false;
        mAfterStart = false;
        mLastMessageTime = 0;
        mSentIntervalInMinutes = 10;
        mBorder = getBorder(preferences);
        updatePhonesForSms(preferences);

        mSafetyIsOn = preferences.getBoolean("safetyAlert", true);

        mCompetitorName = preferences.getString("competitorLastName", "")
                + " " + preferences.getString("competitorFirstName", "")
                + " (" + preferences.getString("competitorId", "") + ")";

        Date eventDate = getEventDate(preferences);
        Date startTime = getStartTime(preferences, eventDate);
        // If either date is missing, mStartTimestamp keeps its previous value, which is 0 on a
        // fresh instance, so any fix counts as after the start.
        if (eventDate != null && startTime != null) {
            // Uses the later of the event date itself and the start time set on that day.
            mStartTimestamp = Math.max(eventDate.getTime(), startTime.getTime());
        }
    }

    /**
     * Sets the hour, minute and second from the "startTime" preference on the event's calendar
     * day, in the device's default time zone. The value must have at least three colon-separated
     * integers; "9:30" would make hms[2] throw.
     */
    private Date getStartTime(SharedPreferences preferences, Date eventDate) {
        if (eventDate == null) {
            return null;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(eventDate);
        String startTime = preferences.getString("startTime", "10:00:00");
        String[] hms = {"10", "00", "00"};
        if (startTime != null) {
            hms = startTime.split(":");
        }
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
        calendar.set(Calendar.SECOND, Integer.parseInt(hms[2]));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private Date getEventDate(SharedPreferences preferences) {
        Date result = null;
        String eventDateString = preferences.getString("eventDate", null);
        // Read as a raw offset in milliseconds, as TimeZone.getAvailableIDs(int) expects; the
        // first zone id with that offset is used, or UTC if none matches.
        int eventTimeZone = preferences.getInt("eventTimeZone", 0);
        if (eventDateString != null) {
            try {
                String[] ids = TimeZone.getAvailableIDs(eventTimeZone);
                String timeZone = ids.length > 0 ? ids[0] : "UTC";
                dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                // A parse failure is logged and leaves the result null, which turns off the
                // start-time rule in refresh.
                result = dateFormat.parse(eventDateString);
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse event date message! " + e.getMessage() + " : " + e);
            }
        }
        return result;
    }

    private void updatePhonesForSms(SharedPreferences preferences) {
        mPhonesForSms.clear();
        String eventPhone = preferences.getString("eventPhoneForSms", null);
        if (eventPhone != null) {
            // Storing normalized numbers lets two spellings of the same number collapse into one
            // entry of the set.
            mPhonesForSms.add(normalizeNumber(eventPhone));
        }
        String safetyPhone = preferences.getString("safetyPhoneNumber", null);
        if (safetyPhone != null) {
            mPhonesForSms.add(normalizeNumber(safetyPhone));
        }
        // A number left empty or with no digits cannot be texted, so it does not count as a phone.
        mPhonesForSms.remove("");
        mPhonesForSms.remove("+");
    }

    /**
     * Normalize the number by stripping unnecessary characters. Keeps only digits and a leading +,
     * letters are converted to keypad digits.
     */
    private String normalizeNumber(String number) {
        // Example: "+7 (912) 345" keeps digits and the leading plus, giving "+7912345"; a '+'
        // after the first kept character and other punctuation are dropped.
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        StringBuilder normalizedNumber = new StringBuilder();
        int len = number.length();
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                normalizedNumber.append(digit);
            } else if (normalizedNumber.length() == 0 && c == '+') {
                normalizedNumber.append(c);
            } else if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
                // On the first letter the whole original string is converted to keypad digits and
                // normalized again, so "1-800-ABC" becomes "1800222".
                return normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(number));
            }
        }
        return normalizedNumber.toString();
    }

    private Polygon getBorder(SharedPreferences preferences) {
        String borderStr = preferences.getString("border", null);
        if (borderStr != null) {
            WKTReader reader = new WKTReader(this.mGeometryFactory);
            try {
                // A WKT geometry that is not a polygon fails the cast, is caught below, and leaves
                // the border null so safetyRequired returns false.
                return (Polygon) reader.read(borderStr);
            } catch (Exception e) {
                Log.e(TAG, "Wrong border polygon, safety check will not work! " + e.getMessage());
            }
        }
        return null;
    }

    boolean safetyRequired() {
        // Alerts need all three: the switch on, at least one usable number and a parsed border.
        return mSafetyIsOn && !mPhonesForSms.isEmpty() && this.mBorder != null;
    }

    private boolean isLocationInsideBorder(Location location) {
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        // The point is built as (x = longitude, y = latitude), so the border's WKT must list
        // coordinates in longitude-latitude order.
        Point myLocationPoint = mGeometryFactory.createPoint(new Coordinate(longitude, latitude));
        // JTS contains is false for a point exactly on the boundary, so such a fix counts as
        // outside.
        return mBorder.contains(myLocationPoint);
    }

    private void sendAlarmMessage(Location location) {
        Log.d(TAG, "sendAlarmMessage: " + location.getLatitude() + ", " + location.getLongitude());
        try {
            // Formatting uses the default locale, which may write a decimal comma; replacing it
            // keeps coordinates in dot form.
            String latitude = String.format("%.6f", location.getLatitude()).replace(',', '.');
            String longitude = String.format("%.6f", location.getLongitude()).replace(',', '.');
            String message = String.format(
                    gpsTrackerService.getResources().getString(R.string.safety_alert_cross_border_message),
                    mCompetitorName,
                    latitude,
                    longitude
            );
            for (String dstPhoneNumber : mPhonesForSms) {
                sendSMS(dstPhoneNumber, message);
                Log.i(TAG, "SMS message sent to " + dstPhoneNumber + ": " + message);
            }
            // The count and timestamp change only when every send finishes without throwing; after
            // a failure the next outside fix tries again at once.
            this.mSentCount++;
            this.mLastMessageTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, "Cannot send SMS message! " + e.getMessage() + " : " + e);
        }
    }

    private void sendSMS(String phoneNumber, String message) {
        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>();
        ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<>();
        Context appContext = gpsTrackerService.getApplicationContext();
        // Both the sent and the delivered intents use request code 0 with a fixed component, so
        // one PendingIntent of each kind is shared by all parts and all messages.
        PendingIntent sentPI = PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, SmsSentReceiver.class), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, SmsDeliveredReceiver.class), 0);

        SmsManager sms = SmsManager.getDefault();
        // Long texts are split into parts, and each part gets the same sent and delivered intents.
        ArrayList<String> messageParts = sms.divideMessage(message);
        for (int smsPartIndex = 0; smsPartIndex < messageParts.size(); smsPartIndex++) {
            sentPendingIntents.add(smsPartIndex, sentPI);
            deliveredPendingIntents.add(smsPartIndex, deliveredPI);
        }
        sms.sendMultipartTextMessage(phoneNumber, null, messageParts, sentPendingIntents, deliveredPendingIntents);
    }

    void checkLocation(Location location) {
        if (!mAfterStart) {
            mAfterStart = this.mStartTimestamp < location.getTime();
        }
        // Being inside resets the alert count, so a later exit starts a fresh series of up to 20
        // alerts.
        if (isLocationInsideBorder(location)) {
            if (!this.mWasInside) {
                this.mWasInside = true;
            }
            mSentCount = 0;
        } else if (this.mAfterStart) {
            // Nothing is sent if the competitor was never inside or 20 alerts have already gone
            // out.
            if (!this.mWasInside || mSentCount >= 20) {
                return;
            }
            // mLastMessageTime starts at 0, so the first alert after an exit is sent at once.
            if (System.currentTimeMillis() - mLastMessageTime < mSentIntervalInMinutes * 60 * 1000L) {
                Log.i(TAG, "Do not send SMS message, because last message was sent less when "
                        + mSentIntervalInMinutes + " min ago!");
                return;
            }
            // The check runs after the throttle test, so with a 10 minute gap the first seven
            // alerts go out 10 minutes apart and later ones 30 minutes apart.
            if (mSentCount >= 6) {
                mSentIntervalInMinutes = 30;
            }
            sendAlarmMessage(location);
        }
    }

    public static class SmsSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Result codes not listed here are ignored without logging.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "SmsSentReceiver: SMS Sent");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log.i(TAG, "SmsSentReceiver: SMS null PDU");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log.i(TAG, "SmsSentReceiver: SMS radio off");
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log.i(TAG, "SmsSentReceiver: SMS generic failure");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log.i(TAG, "SmsSentReceiver: SMS no service");
                    break;
            }
        }
    }

    public static class SmsDeliveredReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "SmsDeliveredReceiver: SMS delivered");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i(TAG, "SmsDeliveredReceiver: SMS not delivered");
                    break;
            }
        }
    }

}
