/*
 * A dialog lists the service's channels, with the current one checked, and switches the service to
 * the row the user taps. List positions are used directly as channel indexes, so row 0 is the
 * "off" channel that the service puts at CHANNEL_OFF. The Cancel button closes the dialog and
 * leaves the channel unchanged.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.ws.rs.data.Channel;

import java.util.List;

public class SipChannelSelectionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener
{
	private ListView listView;
	private SipCallService service;


	public SipChannelSelectionDialogFragment(SipCallService service)
	{
		this.service = service;
	}

	/**
	 * Used when the framework re-creates the dialog with its activity. Such a dialog has no
	 * service, so it closes; the bar's channel button opens it again.
	 */
	public SipChannelSelectionDialogFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setShowsDialog(false) comes before dismiss() so the fragment is not built as a dialog,
		// because onCreateDialog reads the service.
		if (service == null)
		{
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Setup the list view
		listView = new ListView(getActivity());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ChannelAdapter(getActivity(), R.layout.channel_list_item, service.getAvailChannels()));
		listView.setOnItemClickListener(this);
		// The service's channel index is also the row position, so CHANNEL_OFF (0) checks the
		// "off" row.
		listView.setItemChecked(service.getChannel(), true);

		// Build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		return builder
		.setView(listView)
		.setTitle(R.string.channels_label)
		.setIcon(0)
		.setNegativeButton(R.string.dialog_button_cancel, this)
		.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// setChannel ends the current call. For index 0 it switches off at once; for any other
		// index it loads the endpoint in the background and calls later.
		dismiss();
		service.setChannel(position);
	}

	private class ChannelAdapter extends ArrayAdapter<Channel>
	{
		private List<Channel> items;

		public ChannelAdapter(Context context, int textViewResourceId, List<Channel> channels)
		{
			super(context, textViewResourceId, channels);
			items = channels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows keep the old text, visibility and check state, so each is set again
			// below for every position.
			View view = convertView;
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.channel_list_item, null);
			}
			// The cast assumes this adapter is only attached to a ListView; the checked row comes
			// from that ListView.
			ListView lv = (ListView)parent;
			Channel chan = items.get(position);
			if (chan != null)
			{
				TextView nameTV = (TextView)view.findViewById(R.id.name);
				TextView descTV = (TextView)view.findViewById(R.id.desc);
				RadioButton selectedRB = (RadioButton)view.findViewById(R.id.selected);

				// Bind channel values
				nameTV.setText(chan.getName());
				if (chan.getDescription() != null)
				{
					descTV.setVisibility(View.VISIBLE);
					descTV.setText(chan.getDescription());
				}
				else
				{
					// GONE rather than INVISIBLE, so a row with no description takes no space for
					// it.
					descTV.setVisibility(View.GONE);
				}

				// Update the selected state of the radio button
				int selectedItem = lv.getCheckedItemPosition();
				selectedRB.setChecked(selectedItem == position);
			}
			return view;
		}
	}
}
