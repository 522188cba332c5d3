package com.brisabex.realityvision.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lansaria.insight32.android.R;

import java.util.List;

public final class TransmitSettingsDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
	private static final int QUALITY_MIN = 50;
	private static final int BANDWIDTH_MIN = 100;
	private Spinner resolutionSpinner;
	private TextView bandwidthText;
	private TextView qualityText;
	private TransmitSettings settings;
	private List<Camera.Size> supportedPreviewSizes;
	private int selectedResolutionPosition;
	private View view;

	/**
	 * A dialog that confirms with the user if resolution is changed while transmitting.
	 * If the resolution isn't changed at any time, this dialog won't show. Public and static so
	 * that the fragment manager can make it again on a restore; its target is the settings dialog.
	 */
	public static class ResolutionChangeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Warning")
				.setMessage(R.string.transmit_resolution_change)
				.setPositiveButton(R.string.dialog_button_yes, this)
				.setNegativeButton(R.string.dialog_button_no, this)
				.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Back or a tap outside answers No.
			onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final TransmitSettingsDialogFragment owner = (TransmitSettingsDialogFragment) getTargetFragment();
			final Spinner spinner = owner.resolutionSpinner;
			int position = spinner.getSelectedItemPosition();
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				// No, reset resolution and do nothing
				spinner.setSelection(owner.selectedResolutionPosition);
				break;
			case DialogInterface.BUTTON_POSITIVE:
				// Yes, update resolution then stop client
				owner.settings.setResolution((String) spinner.getSelectedItem());
				owner.settings.save(getActivity()); 
				owner.selectedResolutionPosition = position;
				owner.dismiss();
				if (getActivity() instanceof TransmitActivity) {
					((TransmitActivity) getActivity()).stopWithComment();
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = createView(getActivity());
		bindSettings(getActivity());
		
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		return bld.setView(view).create();
	}
	
	/**
	 * Creates the settings view, used by the preference and by the dialog.
	 * @param activity owner activity
	 * @return view
	 */
	protected View createView(Activity activity) {
		view = activity.getLayoutInflater().inflate(R.layout.transmit_settings, null);
		return view;
	};
	
	/**
	 * Binds the observers and values of the settings. Do this every time
	 * the dialog is shown so as to create references to views.
	 * @param activity owner activity
	 */
	protected void bindSettings(final Activity activity) {
		if (settings == null) {
			settings = new TransmitSettings(activity);
		}
		
		final SeekBar quality = (SeekBar) view.findViewById(R.id.seekbarQuality);
		final SeekBar bandwidth = (SeekBar) view.findViewById(R.id.seekbarBandwidth);
		resolutionSpinner = (Spinner) view.findViewById(R.id.spinner1);
		qualityText = (TextView) view.findViewById(R.id.qualityText);
		bandwidthText = (TextView) view.findViewById(R.id.bandwidthText);
		CheckBox debug = (CheckBox) view.findViewById(R.id.checkboxStats);
		
		quality.setProgress((settings.quality - QUALITY_MIN) / 5); // Divide range into 10, setting is 50-100
		quality.setOnSeekBarChangeListener(this);
		qualityText.setText(String.valueOf(settings.quality));

		bandwidth.setProgress(settings.bitRate == -1 ? bandwidth.getMax() : settings.bitRate - BANDWIDTH_MIN);
		bandwidth.setOnSeekBarChangeListener(this);
		
		bandwidth.setProgress(settings.bitRate == -1 ? bandwidth.getMax() : (settings.bitRate - BANDWIDTH_MIN) / 50);
		bandwidthText.setText(getBandwidthString());

		debug.setChecked(settings.debug);
		debug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.debug = isChecked;
				if (activity instanceof TransmitActivity) {
					TransmitActivity transmitActivity = (TransmitActivity) activity;
					transmitActivity.toggleDebugView();
				}
			}
		});
		
		int selected = 0;
		String[] items = new String[supportedPreviewSizes.size()];
		for (int i = 0; i < items.length; i++) {
			Camera.Size size = supportedPreviewSizes.get(i);
			if (size.width == settings.width && size.height == settings.height) {
				selected = i;
			}
			items[i] = String.format("%s x %s", size.width, size.height);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resolutionSpinner.setAdapter(adapter);
		resolutionSpinner.setSelection(selected);
		selectedResolutionPosition = resolutionSpinner.getSelectedItemPosition();
		
		resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position,
					long id) {
				if (activity instanceof TransmitActivity && position != selectedResolutionPosition) {
					// Stop client (if activity is transmitting) if resolution is changed
					ResolutionChangeDialogFragment dialog = new ResolutionChangeDialogFragment();
					dialog.setTargetFragment(TransmitSettingsDialogFragment.this, 0);
					dialog.show(getFragmentManager(), null);
				} 
				else if (position != selectedResolutionPosition) {
					settings.setResolution((String) resolutionSpinner.getSelectedItem());
					selectedResolutionPosition = position;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		save(getActivity());
		// This fragment is retained: once the screen is made again, the old dialog's late dismiss
		// message would remove it, and the new dialog with it.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
	/**
	 * Persists the setting's value
	 * @param context the context
	 */
	protected void save(Context context) {
		settings.save(context);
	}
	
	public void setSupportedPreviewSizes(List<Camera.Size> supportedPreviewSizes) {
		this.supportedPreviewSizes = supportedPreviewSizes;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar.getId() == R.id.seekbarQuality) {
			settings.quality = (5 * progress) + QUALITY_MIN;
			qualityText.setText(String.valueOf(settings.quality));

		} else if (seekBar.getId() == R.id.seekbarBandwidth) {
			settings.bitRate = progress == seekBar.getMax() ? -1 : (50 * progress) + BANDWIDTH_MIN;
			bandwidthText.setText(getBandwidthString());
			
			if (getActivity() instanceof TransmitActivity) {
				((TransmitActivity) getActivity()).setBitrate(settings.bitRate);
			}
		}
	}
	
	private String getBandwidthString() {
		return settings.bitRate == -1 ? "Unlimited" : settings.bitRate + " Kbps";
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	public void setSettings(TransmitSettings settings) {
		this.settings = settings;
	}
}
