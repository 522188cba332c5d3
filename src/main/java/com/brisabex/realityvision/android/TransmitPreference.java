/*
 * Shows the transmit settings fragment's view as a preference and fills its resolution list with
 * the camera's preview sizes. The sizes are read once into a static list shared by all instances,
 * and 320 x 240 is always placed first. save passes the write to the fragment, once a view has
 * been created.
 */
package com.brisabex.realityvision.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Preference that shows the transmit settings
 */
public class TransmitPreference extends Preference {	
	private static Logger log = Logger.getLogger(TransmitPreference.class.getName());
	/**
	 * Stays null when the device has no camera or the camera cannot be opened, so the next view
	 * creation tries again.
	 */
	private static List<Camera.Size> supportedPreviewSizes;
	private TransmitSettingsDialogFragment settings;

	public TransmitPreference(Context context) {
		super(context);
	}

	public TransmitPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		settings = new TransmitSettingsDialogFragment();
		// createView has to run before bindSettings, which looks its widgets up in this view.
		View view = settings.createView((Activity) parent.getContext());
		if (supportedPreviewSizes == null) {
			loadResolutions();
		}
		// Without a camera there are no resolutions to list
		settings.setSupportedPreviewSizes(supportedPreviewSizes != null ? supportedPreviewSizes : new ArrayList<Camera.Size>());
		// The sizes must be set first: bindSettings walks the list to build the spinner items.
		settings.bindSettings((Activity) getContext());
		return view;
	}
	
	/**
	 * Does nothing before onCreateView, because settings is still null then.
	 */
	protected void save() {
		final Context context = getContext();
		if (settings != null) {
			settings.save(context);
		}
	}
	
	private void loadResolutions() {
		if (supportedPreviewSizes == null) {
			PackageManager pm = getContext().getPackageManager();
			if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				// no camera on this device
				return;
			}

			Camera camera = null;
			try {
				// The camera is held only long enough to read its parameters; the finally block
				// releases it.
				camera = Camera.open();
				Camera.Parameters params = camera.getParameters();
				supportedPreviewSizes = params.getSupportedPreviewSizes();
				
				boolean paramsHasSize = false;
				for ( Camera.Size s : supportedPreviewSizes ){
					if ( s.width == 320 && s.height == 240 ){
						paramsHasSize = true;
						break;
					}
				}
				
				// The default resolution in TransmitSettings is 320 x 240, so it always has an
				// entry; for example [640x480, 1280x720] becomes [320x240, 640x480, 1280x720].
				if ( !paramsHasSize ){
					//Always add 320 x 240 as 0 index.
					supportedPreviewSizes.add(0, camera.new Size(320, 240));
				}

			} catch (Exception e) {
				// Logged only; the list may stay null, and onCreateView then passes an empty list.
				log.severe(e.toString());
			} finally {
				if (camera != null) {
					try {
						camera.release();
					} catch (Exception e) {
						log.severe(e.toString());
					}
				}
			}
		}
	}
}
