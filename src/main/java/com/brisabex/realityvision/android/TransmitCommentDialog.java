/*
 * Collects a free-text comment in a dialog, then sends it through the client service. Once
 * startTimer runs, a 10-second countdown shows the seconds left and accepts the dialog on its own
 * when it ends, and each edit to the text restarts it. The accepted flag is set by OK or by the
 * countdown and is read in onStop. A non-blank comment is queued as a task that adds it to the
 * last session for this device's id.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lansaria.insight32.android.R;

public class TransmitCommentDialog extends AlertDialog implements DialogInterface.OnClickListener, TextWatcher{
	private ClientService clientService;
	private EditText editText;
	private TextView timeLabel;
	private String timeFormat;
	/**
	 * Stays null until startTimer is called, so typing before that starts no countdown.
	 */
	private Timer timer;
	/**
	 * Set by OK or by the countdown ending, and read then cleared in onStop.
	 */
	private boolean accepted;
	
	public TransmitCommentDialog(Context context, ClientService clientService) {
		super(context);
		setTitle(R.string.transmit_tag_label);
		setIcon(android.R.drawable.ic_dialog_info);
		setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), this);

		final LayoutInflater inflater = getLayoutInflater();
		
		View view = inflater.inflate(R.layout.transmit_comment, null);
		editText = (EditText) view.findViewById(R.id.edit);
		editText.addTextChangedListener(this);
		timeLabel = (TextView) view.findViewById(R.id.time);
		timeLabel.setText("");
		// Filled in onTick with the whole seconds left.
		timeFormat = context.getString(R.string.transmit_tag_time_remaining);
		setView(view);
		this.clientService = clientService;
	}
	
	public void startTimer(){
		// Started again on each command: the earlier countdown stops.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.start();	
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case BUTTON_POSITIVE:
			accepted = true;
			dismiss();
			break;
		}
	}
	
	@Override
	protected void onStop() {
		// The countdown ends with the dialog, so it cannot accept it later.
		if (timer != null) {
			timer.cancel();
		}
		if (accepted) {
			// Trimmed, so a comment of only spaces sends nothing.
			final String text = editText.getText().toString().trim();
			if ( text.length() > 0) {
				// User hit OK, store comment
				clientService.queueTask(null, new Runnable() {
					@Override
					public void run() {
						final String deviceId = clientService.getServiceContext().getServiceManager()
								.getDeviceId();
						clientService.getServiceContext().getClientTransaction()
								.addCommentToLastSession(deviceId, text);
					}

				}, 3);
			}
			// Cleared so that a later stop without OK or a timeout does not send the comment
			// again.
			accepted = false;
		}
		super.onStop();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if (timer != null) {
			// User touched the text box, reset timer
			timer.cancel();
			timer = new Timer();
			timer.start();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	private class Timer extends CountDownTimer {
		
		public Timer() {
			// Runs for 10000 ms with a tick every 1000 ms; with 9400 ms left, onTick shows 9400 /
			// 1000 = 9.
			super(10000, 1000);
		}
		
		@Override
		public void onFinish() {
			// A timeout counts as OK, so text typed before the countdown ended is still sent.
			accepted = true;
			dismiss();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			timeLabel.setText(String.format(timeFormat, millisUntilFinished / 1000));			
		}
	}
}
