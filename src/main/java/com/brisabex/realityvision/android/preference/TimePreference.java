/*
 * Keeps a time of day in the preference as an "HH:MM" string and shows it as the summary, or the
 * manual-schedule text when nothing is stored. showDialog opens a time picker seeded from the
 * stored time, falling back to the current time, and onTimeSet writes the picked time back and
 * refreshes the summary. getHour and getMinute reparse the stored string on each call.
 */
package com.brisabex.realityvision.android.preference;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TimePicker;

import com.lansaria.insight32.android.R;

import java.util.Calendar;

public class TimePreference extends DialogPreference implements TimePickerDialog.OnTimeSetListener {

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSummary(context.getString(R.string.schedule_manual));
	}

	@Override
	protected void showDialog(Bundle state) {
		int hour = getHour();
		int min = getMinute();
		
		// if time is not yet set, return the current time to the dialog in order to get a
		// sane value for hour and minute instead of 0
		if ((hour == -1) || (min == -1)) {
			Calendar c = Calendar.getInstance();
			hour = c.get(Calendar.HOUR_OF_DAY);
			min = c.get(Calendar.MINUTE);
		}

		// The last argument asks for the 12-hour picker layout rather than the 24-hour one.
		TimePickerDialog dialog = new TimePickerDialog(getContext(), this, hour, min, false);
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			setTime(getHour(), getMinute());
		}
		if (defaultValue != null) {
			persistString(defaultValue.toString());
			setTime(getHour(), getMinute());
		}
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		setTime(hourOfDay, minute);
		// Zero padding gives a fixed shape, so hour 7 and minute 5 are stored as "07:05", and
		// splitting on ':' gives back 7 and 5.
		persistString(String.format("%02d:%02d", hourOfDay, minute));
	}

	private void setTime(int hourOfDay, int minute) {
		if ((hourOfDay == -1) || (minute == -1)) {
			setSummary(getContext().getString(R.string.schedule_manual));
		} else {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			// Only hour and minute are set on today's calendar, and FORMAT_SHOW_TIME shows just
			// the time.
			setSummary(DateUtils.formatDateTime(getContext(), c.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));

		}
	}

	private int getHour() {
		String time = getPersistedString(null);
		// -1 marks an unset time, which setTime and showDialog both check for.
		return time == null || "".equals(time) ? -1 : Integer.valueOf(time.split(":")[0]);
	}

	private int getMinute() {
		String time = getPersistedString(null);
		return time == null || "".equals(time) ? -1 : Integer.valueOf(time.split(":")[1]);
	}
}
