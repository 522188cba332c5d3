/*
 * Shows a talk-button-style spinner and keeps the chosen style in a SipSettings object, which it
 * saves when the view is destroyed. createView must run before bindSettings, because bindSettings
 * finds the spinner inside the inflated view. The settings are loaded only once, so a retained
 * instance keeps the user's choice.
 */
package com.brisabex.realityvision.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lansaria.insight32.android.R;

public class SipSettingsDialogFragment extends DialogFragment
{
	private SipSettings settings;
	private View view;
	private Spinner talkStyleSpinner;
	private int selectedStylePosition;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Create and bind the view
		View view = createView(getActivity());
		bindSettings(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder
		.setView(view)
		.create();
	}

	protected View createView(Activity activity)
	{
		view = activity.getLayoutInflater().inflate(R.layout.sip_settings, null);
		return view;
	}

	protected void bindSettings(Activity activity)
	{
		if (settings == null)
			settings = new SipSettings(activity);

		// Setup the talk button style spinner
		talkStyleSpinner = (Spinner)view.findViewById(R.id.spinner1);

		String[] names = activity.getResources().getStringArray(R.array.ptt_talkbuttonstyle_names);
		final String[] values = activity.getResources().getStringArray(R.array.ptt_talkbuttonstyle_values);

		// Get current style index
		int idx = 0;
		// Finds the position whose numeric value equals the stored style; for example, style 1
		// with values {"0","1"} gives idx 1. With no match, or with non-numeric values, idx stays
		// 0.
		for (int i = 0; i < values.length; i++)
		{
			try
			{
				int style = Integer.parseInt(values[i]);
				if (settings.talkButtonStyle == style)
				{
					idx = i;
					break;
				}
			}
			catch (NumberFormatException e)
			{}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		talkStyleSpinner.setAdapter(adapter);
		talkStyleSpinner.setSelection(idx);
		// Recording this position lets the spinner's first selection callback for the same
		// position leave the style unchanged.
		selectedStylePosition = talkStyleSpinner.getSelectedItemPosition();
		talkStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Only update the style if the style is actually changed
				if (position != selectedStylePosition)
				{
					try
					{
						settings.talkButtonStyle = Integer.parseInt(values[position]);
					}
					catch (NumberFormatException e)
					{
						// Falls back to the position itself when the value entry is not a number.
						settings.talkButtonStyle = position;
					}
					selectedStylePosition = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{}
		});
	}

	@Override
	public void onDestroyView()
	{
		// Saves whenever the view is torn down, so a choice is kept without any confirm button.
		save(getActivity());
		super.onDestroyView();
	}

	protected void save(Context context)
	{
		settings.save(context);
	}

	/**
	 * Settings supplied before bindSettings are used as they are, instead of being loaded from
	 * preferences.
	 */
	public void setSettings(SipSettings settings)
	{
		this.settings = settings;
	}
}
