/*
 * Holds the push-to-talk button style, reading it from and writing it to the default shared
 * preferences. The value is stored as a string and parsed into an int.
 */
package com.brisabex.realityvision.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.logging.Logger;

final class SipSettings
{
	public static final String TALK_BUTTON_STYLE = "sip.ptt.talkbuttonstyle";
	public static final int TALK_BUTTON_STYLE_PUSH_HOLD = 0;
	public static final int TALK_BUTTON_STYLE_TOGGLE = 1;

	protected int talkButtonStyle;


	public SipSettings(Context context)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A stored value that is not a number lands in the catch, which logs a warning and
			// falls back to push-and-hold.
			talkButtonStyle = Integer.parseInt(prefs.getString(TALK_BUTTON_STYLE, Integer.toString(TALK_BUTTON_STYLE_PUSH_HOLD)));
		}
		catch (Exception e)
		{
			Logger.getLogger(SipSettings.class.getName()).warning("Failed to load one or more preferences, using defaults: " + e.toString());
			talkButtonStyle = TALK_BUTTON_STYLE_PUSH_HOLD;
		}
	}

	public boolean save(Context context)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(TALK_BUTTON_STYLE, String.valueOf(talkButtonStyle));
		// commit() writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
}
