/*
 * A preference row shows the SIP settings form in place, without a dialog. It builds a settings
 * fragment's view and binds it directly. save() writes that fragment's values and does nothing
 * before the first view is created.
 */
package com.brisabex.realityvision.android;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SipPreference extends Preference
{
	private SipSettingsDialogFragment settings;


	public SipPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SipPreference(Context context)
	{
		super(context);
	}


	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// Each new row view gets a new fragment, so save() writes the values of the most recently
		// built form.
		settings = new SipSettingsDialogFragment();
		View view = settings.createView((Activity)parent.getContext());
		settings.bindSettings((Activity)getContext());
		return view;
	}

	protected void save()
	{
		if (settings != null)
			settings.save(getContext());
	}
}
