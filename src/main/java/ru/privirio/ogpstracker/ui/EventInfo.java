/*
 * Holds one event parsed from a server line of the form "id date name", with its instant and its
 * offset from UTC in milliseconds. fromString splits the line, then parseEventDate and
 * parseEventTimeZoneOffset each read the same date stamp. getEventDateString formats the instant
 * again in a zone with that offset. The class is Serializable so it can be passed as an Intent
 * extra.
 */
package ru.privirio.ogpstracker.ui;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EventInfo implements Serializable {
	private final static String TAG = "EventInfo";
	public static final long serialVersionUID = -4862926644813433707L;

	private final int id;
	private final String name;
	private final Date date;
	private final int timeZoneOffset;

	public EventInfo(int id, String name, Date date, int timeZoneOffset) {
		this.id = id;
		this.name = name;
		this.date = date;
		this.timeZoneOffset = timeZoneOffset;
	}

	/**
	 * Cuts at the first and second space: "17 2012-05-20T10:00:00+04:00 City Marathon" gives id
	 * 17, that stamp and the name "City Marathon". Returns null on null input, fewer than two
	 * spaces, a non-numeric id or an unparsable date.
	 */
	static EventInfo fromString(String sEvent) {
		if (sEvent == null) {
			return null;
		}
		
		String[] part = sEvent.split("\\s+");
		try {
			int spacePos = sEvent.indexOf(' ');
			if (spacePos == -1) {
				Log.e(TAG, "Wrong event string! " + sEvent);
				return null;
			}
			
			int id = Integer.parseInt(sEvent.substring(0, spacePos));
			int spacePos2 = sEvent.indexOf(' ', spacePos + 1);
			if (spacePos2 == -1) {
				Log.e(TAG, "Wrong event string! " + sEvent);
				return null;
			}
			
			String sDate = sEvent.substring(spacePos + 1, spacePos2).trim();
			

			String name = sEvent.substring(spacePos2).trim();
			
			Date date = parseEventDate(sDate);
			int timeZoneOffset = parseEventTimeZoneOffset(sDate);
			
			return new EventInfo(id, name, date, timeZoneOffset);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Wrong event id! " + part[0]);
		} catch (ParseException e) {
			Log.e(TAG, "Cannot parse event date! " + part[1]);
		}
		
		return null;
	}

	private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
	private static final SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	
	static Date parseEventDate(String sDate) throws ParseException {
		// ISO-like date stamp with an offset of the form +HH:MM, -HH:MM or Z
		
		sDate = sDate.replace("Z", "+00:00");
		
		try {
			// Drop the colon of the offset so that the Z pattern can parse it
			
			sDate = sDate.substring(0, 22) + sDate.substring(23);
		} catch (IndexOutOfBoundsException e) {
			throw new ParseException("Invalid length", 0);
		}
		
		return parseDateFormat.parse(sDate);
	}

	static int parseEventTimeZoneOffset(String sDate) {
		try {
			sDate = sDate.replace("Z", "+00:00");
			
			// Index 19 is the sign, 20-21 are the hours and 23 onward the minutes. "-03:30" gives
			// -(3*3600+30*60) = -12600 s, returned as -12600000 ms. Any failure yields 0.
			boolean isMinusOffset = (sDate.charAt(19) == '-');
			int hours = Integer.parseInt(sDate.substring(20, 22));
			int minutes = Integer.parseInt(sDate.substring(23));
			
			int timeZoneOffset = hours * 60 * 60 + minutes * 60;
			if (isMinusOffset) {
				timeZoneOffset *= -1;
			}
			
			return timeZoneOffset * 1000;
		} catch (Exception e) {
			Log.e(TAG, "parseEventTimeZoneOffset: cannot parse time zone offset " + e.getMessage());
			return 0;
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	Date getDate() {
		return date;
	}
	
	int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	String getEventDateString() {
		// Takes the first zone ID with this raw offset, or UTC if none matches.
		String[] ids = TimeZone.getAvailableIDs(timeZoneOffset);
		String tzId;
		if (ids.length > 0) {
			tzId = ids[0];
		} else {
			tzId = "UTC";
		}
		
		displayDateFormat.setTimeZone(TimeZone.getTimeZone(tzId));
		return displayDateFormat.format(date);
	}
	
}
