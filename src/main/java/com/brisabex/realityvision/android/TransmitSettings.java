/*
 * Holds the transmit resolution, JPEG-style quality, bit rate and debug flag, read from the
 * default shared preferences. Numbers are stored as strings and the resolution as "W x H". The
 * constructor parses them and save writes them back in the same form.
 */
package com.brisabex.realityvision.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.logging.Logger;

final class TransmitSettings {
	protected int bitRate;
	protected int height, width;
	protected int quality;
	protected boolean debug;
	
	public TransmitSettings(Context c) {
		try {
			// get preferences, using last set value or default value if no value set
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			// Split on "x" and trimmed: "320 x 240" gives "320 " and " 240", which become 320 and
			// 240.
			String resolution = prefs.getString("transmit.resolution", "320 x 240");
			String[] dimensions = resolution.split("x");
			width = Integer.parseInt(dimensions[0].trim());
			height = Integer.parseInt(dimensions[1].trim());
			quality = Integer.parseInt(prefs.getString("transmit.quality", "75"));
			// -1 means no bandwidth limit.
			bitRate = Integer.parseInt(prefs.getString("transmit.bandwidth", "-1"));
			// The key must match the one used in save, letter for letter.
			debug = prefs.getBoolean("trasmit.debug", false);
		} catch (Exception e) {
			// guard against crashes on invalid number formats
			Logger.getLogger(TransmitSettings.class.getName()).warning("Failed to load one or more preferences, using defaults: " + e.toString());
			// One bad value resets all five fields, including ones read before the failure.
			width = 320;
			height = 240;
			quality = 75;
			bitRate = -1;
			debug = false;
		}
	}
	
	/**
	 * A null leaves the size as it was; a string without "x" or with a non-number throws, and
	 * nothing here catches it.
	 */
	protected void setResolution(String resolution) {
		if (resolution != null) {
			String[] dimensions = resolution.split("x");
			width = Integer.parseInt(dimensions[0].trim());
			height = Integer.parseInt(dimensions[1].trim());
		}
	}
	
    public boolean save(Context c) {
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    	final SharedPreferences.Editor editor = prefs.edit();
		// Written in the same form the constructor parses, for example "640 x 480".
		editor.putString("transmit.resolution", String.format("%s x %s", width, height));
		editor.putString("transmit.quality", String.valueOf(quality));
		editor.putString("transmit.bandwidth", String.valueOf(bitRate));
		editor.putBoolean("trasmit.debug", debug);
		// commit writes at once and returns whether the write succeeded.
		return editor.commit();
    }
}
