package com.brisabex.realityvision.android;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * LocationManager as Android serves an app that targets an SDK below 30: GpsStatus listeners are
 * taken. Robolectric refuses them by the device's API level alone.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager
{
	private final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	@Override
	protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public synchronized List<GpsStatus.Listener> getGpsStatusListeners()
	{
		return new ArrayList<GpsStatus.Listener>(listeners);
	}
}
