package com.brisabex.realityvision.android.ws;

import android.net.Uri;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.util.TimeFormatException;

import com.brisabex.realityvision.ws.rs.SerializationProvider;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Implementation of the serialization provider for use in Google android
 */
public class DataSerializer implements SerializationProvider {

	/** Define UTC as a time zone - no need to create a new object each time */
	private static TimeZone UTC = TimeZone.getTimeZone("GMT");

	@Override
	public Calendar parseDate(String date) {
		// Null or empty input gives null instead of a Calendar.
		if ((date == null) || (date.length() == 0)) return null;

		/*
		 * The android implementation of parse3339 needs the fraction of seconds corrected before parsing.
		 * The fix doesn't change the valid timestamp, rather than this code "rounds" the timestamp to 3 digits second precision.
		 */
		String newDate = correct3339SecondsPrecision(date);
		Log.v(DataSerializer.class.getName(), "[Android Issue 3062] changed date from " + date + " to: " + newDate);

		// Use "UTC" since we always work with UTC time
		Time time = new Time("UTC");
		try {
			time.parse3339(newDate);
		} catch (TimeFormatException e) {
			Logger.getLogger(DataSerializer.class.getName()).warning("Unparseable date: " + date);
			time.setToNow();
		}

		// Get the matching Date object
		Date d = new Date(time.toMillis(true));

		// Convert to Calendar with the desired timezone
		Calendar c = Calendar.getInstance();
		// The zone is set before the instant, so the calendar fields read in UTC.
		c.setTimeZone(UTC);
		c.setTime(d);
		return c;
	}

	/**
	 * Corrects the fraction of seconds so that the android implementation of parse3339 works as expected.
	 * The fix doesn't change the valid timestamp, rather than this code "rounds" the timestamp to 3 digits second precision.
	 * @param rawDate Gets the date to parse
	 * @return a correct date
	 */
	private static String correct3339SecondsPrecision(String rawDate) {
		// The digits after the last '.' up to the zone marker are forced to three. "12:00:00.5Z"
		// becomes "12:00:00.500Z", and "12:00:00.123456+02:00" becomes "12:00:00.123+02:00". Extra
		// digits are cut off, not rounded.
		String result;

		int dotIndex = rawDate.lastIndexOf('.');
		// Without a fraction the input is returned unchanged.
		if (dotIndex == -1) {
			result = rawDate;
		} else {

			// Find the positions of boundary chars
			int fractionIndex = rawDate.lastIndexOf('.') + 1;
			int zoneIndex = rawDate.lastIndexOf('Z');
			// The zone marker is searched as 'Z', then '+', then '-'. If none is found, the string
			// is rejected with a RuntimeException.
			if (zoneIndex == -1) {
				// Find time zone instead of Zulu
				zoneIndex = rawDate.lastIndexOf('+');
				if (zoneIndex == -1) {
					zoneIndex = rawDate.lastIndexOf('-');
				}

				// Sanity check
				if (zoneIndex == -1) {
					throw new RuntimeException("failed to find the timezone of date: " + rawDate);
				} // else, found a good index
			} // else, found a good index

			// Split the date to pieces
			String part1 = rawDate.substring(0, fractionIndex);
			String part2 = rawDate.substring(fractionIndex, zoneIndex);
			String part3 = rawDate.substring(zoneIndex, rawDate.length());

			// Correct part 2
			if (part2.length() != 3) {
				// Generate the correct string by correcting the part we are interested in.
				StringBuilder builder = new StringBuilder(part2);

				// if needed to add fraction of seconds
				if (part2.length() < 3) {
					while (builder.length() < 3) {
						builder.append("0");
					}
					result = part1 + builder.toString() + part3;
				} else { // if needed to remove fraction of seconds
					while (builder.length() > 3) {
						builder.deleteCharAt(builder.length() - 1);
					}
					result = part1 + builder.toString() + part3;
				}
			} else {
				result = rawDate;
			}
		}

		return result;
	}

	@Override
	public String formatDate(Calendar c) {
		String value;

		if (c != null) {
			// Create a utc based Time instance from the value
			Time t = new Time("UTC");
			t.set(c.getTimeInMillis());

			// Return the date as formated string
			value = t.format3339(false);
		} else {
			value = null;
		}

		return value;
	}

	@Override
	public byte[] decodeBase64(String buffer) {
		return Base64.decode(buffer, Base64.DEFAULT);
	}
	
	public String encodeBase64(byte[] buffer) {
		// DEFAULT inserts line breaks into the output. The matching DEFAULT decode accepts them.
		return Base64.encodeToString(buffer, 0, buffer.length, Base64.DEFAULT);
	}
	
	@Override
	public String serializeDocument(Document d) {
		DOMSerializer serializer = new DOMSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Any failure, including an unknown encoding, becomes an unchecked RuntimeException.
		try {
			serializer.serializeDocument(os, d);
			String xml = os.toString("UTF-8");
			return xml;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String URLencode(String s) {
		// Every character except the unreserved ones is escaped, so a space becomes %20, not '+'.
		return Uri.encode(s);
	}

	@Override
	public String URLdecode(String s) {
		return Uri.decode(s);
	}
}
