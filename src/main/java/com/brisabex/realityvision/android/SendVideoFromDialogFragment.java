/*
 * Asks where a shared video starts, then passes the shared State to
 * GroupUserSelectionDialogFragment for choosing recipients. The two list items depend on the host:
 * TransmitActivity offers live or from the beginning, and other hosts offer "from here" plus live
 * or beginning according to state.isLive(). setState must be called before the dialog is shown,
 * because onCreateDialog and onClick read it.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lansaria.insight32.android.R;

import java.util.Calendar;

/**
 * Offers the user the point from which the video is sent.
 * 
 * 
 */
public class SendVideoFromDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener {
	private SendVideoMessageDialogFragment.State state;

	/**
	 * 
	 * 
	 * @param savedInstanceState
	 *            not used
	 * @return the selection dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context c = getActivity();

		CharSequence items[];

		if (c instanceof TransmitActivity)
			items = new CharSequence[] {
					c.getString(R.string.share_live),
					c.getString(R.string.share_beginning) };
		else if (state.isLive())
			items = new CharSequence[] {
					c.getString(R.string.share_from_here),
					c.getString(R.string.share_live) };
		else
			items = new CharSequence[] {
					c.getString(R.string.share_from_here),
					c.getString(R.string.share_beginning) };

		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(R.string.send_video_message).setItems(items, this)
				.setNegativeButton(R.string.dialog_button_cancel, this)
				.setIcon(0);

		return b.create();
	}

	/**
	 * 
	 * 
	 * @param dialog
	 *            {@link android.content.DialogInterface}
	 * @param which
	 *            the runtime index of selected item
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only two choices change state: item 0 ("from here") in ViewerActivity and item 1 ("from
		// the beginning") in TransmitActivity. Every other item keeps the current live flag and
		// start time.
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			return;
		case 0:
			if (getActivity() instanceof ViewerActivity) {
				ViewerActivity activity = ((ViewerActivity) getActivity());
				// The start time is the archive start plus the player position; for example,
				// 10:00:00 plus 90000 ms gives 10:01:30. The position is cast to int, and a null
				// archive start leaves state unchanged.
				long millis = activity.getViewer().getCurrentPosition();
				Calendar c = state.getSource().getArchiveStartTime();
				if (c != null) {
					c.add(Calendar.MILLISECOND, (int) millis);
					state.setStartTime(c);
					state.setLive(false);
				}
			}
			break;
		case 1:
			if (getActivity() instanceof TransmitActivity)
				state.setLive(false);
			break;
		}

		// Cancel has already returned, so any list item opens recipient selection and closes this
		// dialog.
		GroupUserSelectionDialogFragment users = 
				new GroupUserSelectionDialogFragment();
		users.setState(state);
		users.show(getFragmentManager(), null);

		dismiss();
	}

	/**
	 * 
	 * @param state
	 *            state update for presentation
	 */
	public void setState(SendVideoMessageDialogFragment.State state) {
		this.state = state;
	}

	public SendVideoMessageDialogFragment.State getState() {
		return state;
	}
}
