package com.brisabex.realityvision.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: Robolectric's showDialog calls only onCreateDialog(int),
 * so activities that build their dialogs in onCreateDialog(int, Bundle) would show none. Here
 * showDialog, dismissDialog and removeDialog run Activity's own code.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity
{
	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id)
	{
		reflector(ActivityDirect.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(ActivityDirect.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDirect
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
