/*
 * Lets the user write a message for a video share, pick recipients and send it in the background.
 * The retained fragment keeps the typed text and cursor in State across activity recreation, and
 * it resizes the recipient line when orientation changes through ViewerActivity's listener. Send
 * runs AsyncSendVideoMessageTask, which shows a retained progress dialog and picks one
 * CommandService post call from the State's fields. On failure it offers a retry dialog that
 * resends the same State.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.data.MotionJpegSource;
import com.brisabex.realityvision.ws.rs.data.Recipient;
import com.brisabex.realityvision.ws.rs.service.CommandService;

import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

/**
 * Sending a video message to one or more contacts
 * 
 * 
 */
public class SendVideoMessageDialogFragment extends DialogFragment
		implements ViewerActivity.ConfigurationChangedListener {
	private static Logger log = Logger
			.getLogger(SendVideoMessageDialogFragment.class.getName());

	private TextView title;

	private State state;

	public SendVideoMessageDialogFragment(State state) {
		this.state = state;
		// Retaining the instance keeps this object, and with it state, when the activity is
		// recreated.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity()
				.getLayoutInflater()
				.inflate(R.layout.send_message, null);
		EditText edit = (EditText) v.findViewById(R.id.edit);

		edit.setText(state.getMessage());
		// Restores the cursor stored by saveMessageState; it is 0 before anything has been saved.
		edit.setSelection(state.getTextSelection());

		title = (TextView) v.findViewById(R.id.titleText);
		title.setText(MessageFragment.getToLine(getActivity(),
					state.getRecipients()));
		// The recipient line shows up to 3 lines in portrait and 2 otherwise;
		// onConfigurationChanged applies the same rule.
		title.setMaxLines(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					? 3 : 2);
		// Registered on each dialog creation and removed in onDestroyView, so every registration
		// has a matching removal.
		if (getActivity() instanceof ViewerActivity)
			((ViewerActivity) getActivity())
					.addConfigChangedListener(this);

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog alert = ((AlertDialog) dialog);
				EditText edit = (EditText) alert.findViewById(R.id.edit);
				switch (which) {
				// Neutral saves the text and opens recipient selection on the same State object;
				// Negative only gets the default dismissal.
				case DialogInterface.BUTTON_NEUTRAL:
					saveMessageState(edit);
					GroupUserSelectionDialogFragment users = new GroupUserSelectionDialogFragment();
					users.setState(state);
					users.show(getFragmentManager(), null);
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// The text is saved before the task starts, so doInBackground reads the
					// current message.
					saveMessageState(edit);

					final AsyncSendVideoMessageTask command = 
							new AsyncSendVideoMessageTask(getActivity(), 
									new ServiceContext(getActivity()));
					command.execute(state);
					break;
				}
			}
		};

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		return b
				.setView(v)
				.setTitle(R.string.add_video_message)
				.setPositiveButton(R.string.dialog_button_send, onClick)
				.setNegativeButton(R.string.dialog_button_cancel, onClick)
				.setNeutralButton(R.string.dialog_button_recipients, onClick)
				.setIcon(0).create();
	}

	@Override
	public void onDestroyView() {
		// A recreated activity shows the retained instance's dialog again, with the text typed so
		// far, so the old dialog's dismissal must not reach onDismiss, which would remove the
		// fragment.
		if (getDialog() != null) {
			saveMessageState((EditText) getDialog().findViewById(R.id.edit));
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
		if (getActivity() instanceof ViewerActivity)
			((ViewerActivity) getActivity())
				.removeConfigChangedListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (title != null)
			title.setMaxLines(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
					? 3
					: 2);
	}

	private void saveMessageState(EditText edit) {
		// The cursor is stored as the selection start.
		state.setMessage(edit.getText().toString());
		state.setTextSelection(edit.getSelectionStart());
	}

	/**
	 * Extends the recipient-selection state, so one object carries recipients, message and video
	 * choice through all the dialogs.
	 */
	public static class State extends GroupUserSelectionDialogFragment.State {
		/**
		 * When null, the task shares the source's camera info instead of a user feed.
		 */
		private String deviceId;

		private Calendar startTime;

		private boolean live;

		private int textSelection;

		private String message;
		
		private MotionJpegSource source;

		/**
		 * 
		 * @return the recording start time to request, or null
		 */
		public Calendar getStartTime() {
			return startTime;
		}

		public void setStartTime(Calendar startTime) {
			this.startTime = startTime;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		/**
		 * 
		 * @return message entered by the user
		 */
		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * 
		 * @return the live state flag
		 */
		public boolean isLive() {
			return live;
		}

		public void setLive(boolean live) {
			this.live = live;
		}

		public void setTextSelection(int textSelection) {
			this.textSelection = textSelection;
		}

		/**
		 * 
		 * @return text selection (cursor index) on message
		 */
		public int getTextSelection() {
			return textSelection;
		}
		
		public void setSource(MotionJpegSource source) {
			this.source = source;
		}
		
		public MotionJpegSource getSource() {
			return source;
		}
	}

	/**
	 * Keeps the activity it is shown in, the new one after a recreation; "yes" reruns the send
	 * with the same state.
	 */
	private class RetryDialogFragment extends DialogFragment {
		private FragmentActivity activity;

		public RetryDialogFragment(FragmentActivity activity) {
			this.activity = activity;
			setRetainInstance(true);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			activity = getActivity();
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMessage(R.string.send_video_error);
			b.setPositiveButton(R.string.dialog_button_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final AsyncSendVideoMessageTask command = 
									new AsyncSendVideoMessageTask(activity, 
											new ServiceContext(getActivity()));
							command.execute(state);
						}
					});
			b.setNegativeButton(R.string.dialog_button_no, null);

			return b.create();
		}

		@Override
		public void onDestroyView() {
			// Same reason as in the message dialog: the retained fragment must not be removed when
			// its old dialog goes away.
			if (getDialog() != null)
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}
	}

	private static class ProgressDialogFragment extends DialogFragment {
		public ProgressDialogFragment() {
			setRetainInstance(true);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Neither back nor an outside touch can cancel it; only onPostExecute dismisses it.
			setCancelable(false);
			ProgressDialog p = new ProgressDialog(getActivity());
			p.setCancelable(false);
			p.setMessage(getActivity().getString(R.string.send_video_progress));
			p.setIndeterminate(true);
			return p;
		}

		@Override
		public void onDestroyView() {
			if (getDialog() != null)
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}
	}

	private class AsyncSendVideoMessageTask
			extends AsyncTask<State, Void, Exception> {
		private FragmentActivity activity;

		private ServiceContext serviceContext;

		private ProgressDialogFragment progress;

		/**
		 * 
		 * 
		 * @param activity
		 * @param context
		 */
		public AsyncSendVideoMessageTask(FragmentActivity activity,
				ServiceContext context) {
			this.serviceContext = context;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialogFragment();
			// Runs on the UI thread before doInBackground, under the tag "progress".
			progress.show(activity.getSupportFragmentManager(), "progress");
		}

		@Override
		protected Exception doInBackground(State... params) {
			State userAndMessage = params[0];

			List<Recipient> recipients = userAndMessage.getRecipients();

			Exception error = null;
			try {
				CommandService cs = serviceContext.getCommandService();
				// The checks run in order: a screencast source, then live, then a start time, then
				// from the beginning; without a deviceId the source's camera info is sent. For
				// example, "from here" in the viewer sets a start time and clears live, which
				// leads to postViewUserFeedArchiveSince.
				if (userAndMessage.getDeviceId() != null) {
					if (userAndMessage.getSource() != null && 
							userAndMessage.getSource().isScreencast()) {
						String caption = userAndMessage.getSource().getCameraInfo().getCaption();
						cs.postViewScreencast(recipients, userAndMessage.getDeviceId(), 
								caption, userAndMessage.getMessage());
					} else if (userAndMessage.isLive())
						cs.postViewUserFeed(recipients, userAndMessage.getDeviceId(), 
								userAndMessage.getMessage());
					else if (userAndMessage.getStartTime() != null)
						cs.postViewUserFeedArchiveSince(recipients, userAndMessage.getDeviceId(), 
								userAndMessage.getStartTime(), userAndMessage.getMessage());
					else
						cs.postViewUserFeedFromBeginning(recipients, userAndMessage.getDeviceId(), 
								userAndMessage.getMessage());
				} else
					cs.postViewCameraInfo(recipients, userAndMessage.getSource().getCameraInfo(), 
							userAndMessage.getMessage());
			} catch (Exception e) {
				// Any exception is returned instead of thrown, including a NullPointerException
				// when the source is missing, so onPostExecute can offer a retry.
				error = e;
				e.printStackTrace();
				log.warning("send video message failed: " + error);
			}

			return error;
		}

		@Override
		protected void onPostExecute(Exception error) {
			// The retained progress fragment is in the current activity, after a recreation too.
			if (progress != null) {
				activity = progress.getActivity();
				progress.dismiss();
			}
			if (error != null) {
				// The retry dialog is shown in the activity taken from the progress fragment,
				// which is the current one.
				RetryDialogFragment retry = new RetryDialogFragment(activity);
				retry.show(activity.getSupportFragmentManager(), null);
			}
		}
	}
}
