package com.brisabex.realityvision.android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.lansaria.insight32.android.R;

import java.text.DateFormatSymbols;

/**
 * A dialog with a list of week days as multi-checkbox
 * 
 */
public class DayRepeatPreference extends DialogPreference {

	/** Holds the text displayed for the checkboxes */
	private CharSequence[] dayNames;
	/** Holds the text displayed in the summary when checked */
	private CharSequence[] dayNamesShort;
	/** Contains the checked state of each day */
	private boolean[] checkedState;

	/**
	 * Index i in dayNames, dayNamesShort and checkedState is Calendar day-of-week i+1, so index 0
	 * is Sunday and index 6 is Saturday.
	 */
	public DayRepeatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// c.get(Calendar.DAY_OF_WEEK) returns a value between 1-7 (incl.)
		// source array: { (empty), Sunday, Monday, ..., Saturday }
		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
		// strip out the first (empty) element, create an array that matches the actual names
		dayNames = new CharSequence[dateFormatSymbols.getWeekdays().length - 1];
		System.arraycopy(dateFormatSymbols.getWeekdays(), 1, dayNames, 0, dayNames.length);
		dayNamesShort = new CharSequence[dayNames.length];
		System.arraycopy(dateFormatSymbols.getShortWeekdays(), 1, dayNamesShort, 0, dayNamesShort.length);
		checkedState = new boolean[dayNames.length];

		setSummary(context.getString(R.string.schedule_never));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// The dialog writes each toggle into the checkedState array passed here, so the listener
		// can stay empty and onDialogClosed reads the array directly.
		builder.setMultiChoiceItems(dayNames, checkedState, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}
		});
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		String s = defaultValue != null ? defaultValue.toString() : null;
		// A persisted value wins over the default. If both are null, every day stays unchecked and
		// the summary stays at "never".
		if (restorePersistedValue) {
			s = getPersistedString(null);
		}
		if (s != null) {
			checkedState = readString(s);
			updateSummary();
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			updateSummary();
			persistValue();
		} else {
			// The dialog has written the cancelled toggles into checkedState, so the saved days
			// are read back.
			checkedState = readString(getPersistedString(""));
		}
	}

	private void updateSummary() {
		StringBuilder b = new StringBuilder();
		// Days are listed in array order, Sunday first, as short names, e.g. "Mon, Wed" for
		// indices 1 and 3.
		for (int i = 0; i < checkedState.length; i++) {
			if (checkedState[i]) {
				if (b.length() != 0) {
					b.append(", ");
				}

				b.append(dayNamesShort[i]);
			}
		}
		setSummary(b.length() == 0 ? getContext().getString(R.string.schedule_never) : b.toString());
	}

	/**
	 * Saves the current state to the shared preferences. A space separated list of booleans will be saved.
	 */
	private void persistValue() {
		// Stores one token per day, Sunday first, each followed by a space, e.g. "false true false
		// true false false false ".
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < checkedState.length; i++) {
			b.append(Boolean.toString(checkedState[i]) + " ");
		}
		persistString(b.toString());
	}

	/**
	 * Parses a string to an array of Boolean values.
	 * @param value space separated Boolean values eg. "true false false
	 * @return Boolean array of the parse string Array with length of seven as default
	 */
	public static boolean[] readString(String value) {
		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
		boolean[] checkedState = new boolean[dateFormatSymbols.getWeekdays().length - 1];

		// split drops the trailing empty token, so a persisted value gives exactly one token per
		// day. Any other count leaves all days false, and any token other than "true" (in any
		// case) reads as false.
		String[] split = value.split(" ");
		if (split.length == checkedState.length) {
			for (int i = 0; i < checkedState.length; i++) {
				checkedState[i] = Boolean.parseBoolean(split[i]);
			}
		}
		return checkedState;
	}

	/**
	 * Checks whether we have no DAY selected
	 * @param daysSelected the day which are currently selected (i.e.: read from shared preferences
	 * @return true if each element in input array is false
	 */
	public static boolean isNever(boolean[] daysSelected) {
		// An empty array counts as never.
		for (int i = 0; i < daysSelected.length; i++) {
			if (daysSelected[i]) return false;
		}
		return true;
	}
}
