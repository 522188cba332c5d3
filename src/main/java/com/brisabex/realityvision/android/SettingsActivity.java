package com.brisabex.realityvision.android;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Window;

import com.lansaria.insight32.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Preferences for this application, as loaded from an XML file.
 * <ul>
 * <li>Preferences for transmission.
 * <li>Preferences for SIP push-to-talk.
 * <li>Preferences for scheduling, including sign on and sign off.</ul>
 * @see android.preference.PreferenceActivity
 *
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static Logger log = Logger.getLogger(SettingsActivity.class.getName());

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Show an indeterminate progress indicator in the title
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		// PreferenceActivity.onCreate sets the content view, so the progress feature must be
		// requested before this call or the request is rejected.
		super.onCreate(savedInstanceState);
		// The indicator starts hidden.
		setProgressBarIndeterminateVisibility(false);

		// Load the preference values from the XML file 
		addPreferencesFromResource(R.xml.preferences);
		// Register this activity as a listener to changes in the preference screen
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Based on the intent passed in and categories defined here, remove the categories that the intent names
		List<Preference> toRemove = new ArrayList<Preference>();
		// An intent with no categories yields null, and then every category stays. Otherwise the
		// PreferenceCategory entries whose key is one of the intent's categories are removed (MainActivity
		// names sip.ptt.category when SIP is off); other preference types are never removed.
		Set<String> categories = getIntent().getCategories();
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
		{
			Preference p = getPreferenceScreen().getPreference(i);
			if (p instanceof PreferenceCategory)
			{
				PreferenceCategory category = (PreferenceCategory)p;
				if ((categories != null) && (getIntent().hasCategory(category.getKey())))
				{
					toRemove.add(p);	
				}
			}
		}
		// Removal happens after the scan because removing inside the indexed loop would shift
		// later entries and skip some.
		for (Preference p:toRemove)
		{
			getPreferenceScreen().removePreference(p);
		}
	}

	/**
	 * The actions to be performed when the activity starts
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// Disable the transmit preferences on devices without a camera
		PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("transmit.category");
		if (category != null)
		{
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			{
				category.setEnabled(false);
			}
		}

		category = (PreferenceCategory) getPreferenceScreen().findPreference("schedule.category");
		if (category != null)
		{
			// Runs only when the schedule category survived the filtering above, because
			// setScheduleSummary dereferences the found preferences without null checks.
			setScheduleSummaries();
		}	
	}

	/**
	 * The actions to be performed when the activity is destroyed
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Save the transmit preferences
		TransmitPreference transmitPrefs = (TransmitPreference) findPreference("transmit.general");
		if (transmitPrefs != null)
		{
			if (transmitPrefs.isEnabled())
			{
				// Nothing is saved from a disabled category, such as the transmit category on a
				// device without a camera.
				transmitPrefs.save();
			}
		}

		// Save the SIP push-to-talk preferences
		SipPreference sipPrefs = (SipPreference) findPreference("sip.ptt.general");
		if (sipPrefs != null)
		{
			if (sipPrefs.isEnabled())
			{
				sipPrefs.save();
			}
		}

		// Unregister as listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	private void setScheduleSummaries()
	{
		setScheduleSummary("schedule.signOn");		
		setScheduleSummary("schedule.signOff");
		// Rebinds the preference list so the new summaries are shown.
		onContentChanged();
	}

	/**
	 * Requires pref, pref + "Time" and pref + "Days" to exist, and the days preference to have a
	 * summary. For example, days "Mon, Wed" and time "08:00" give "Mon, Wed @ 08:00". A days
	 * summary equal to schedule_never gives just "08:00", and no stored time gives
	 * schedule_manual.
	 */
	private void setScheduleSummary(String pref)
	{
		Preference p = findPreference(pref);
		Preference t = findPreference(pref + "Time");
		Preference d = findPreference(pref + "Days");

		SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
		String value = prefs.getString(t.getKey(), null);
		if (value != null)
		{
			StringBuffer sb = new StringBuffer();
			String days = d.getSummary().toString();
			if (!days.equals(getString(R.string.schedule_never)))
			{
				sb.append(d.getSummary().toString());
				sb.append(" @ ");
			}
			sb.append(t.getSummary()); 
			p.setSummary(sb);
		}
		else
		{
			p.setSummary(getString(R.string.schedule_manual));
		}
	}

	/**
	 * Updates the schedule summaries and reschedules the alarms when a schedule preference changes.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Covers the Time and Days keys as well. A rescheduling failure is only logged, so the
		// changed value stays stored.
		if (key.startsWith("schedule"))
		{
			setScheduleSummaries();
			try
			{
				ScheduleAlarmReceiver.schedule(getApplicationContext());
			} catch (Exception e)
			{
				log.warning("schedule failure: " + e.toString());
			}
		}

	}
}
