/*
 * Shows a logon prompt with the target host, swaps in a secure icon when the policy's protocol is
 * secure, and collects a username and password. The Log on button stores trimmed credentials and
 * Cancel clears them. Callers read the outcome through getCredentials, which stays null until Log
 * on is clicked. The second constructor prefills both fields, can flag them as invalid, and
 * focuses the password field when a username is given.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansaria.insight32.android.R;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;

public class LogonDialog extends AlertDialog implements DialogInterface.OnClickListener {
	
	/**
	 * Set only by onClick: built on the positive button, reset to null on the negative one.
	 */
	private UsernamePasswordCredentials credentialsResult;
	private TextView hostLabel;
	private ImageView hostIcon;
	private EditText usernameEdit;
	private EditText passwordEdit;

	public LogonDialog(Context context, String host, String policy) {
		super(context);
		
		setTitle(R.string.logon_dialog_title);
		setIcon(android.R.drawable.ic_dialog_alert);

		setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_logon), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), this);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.logon, null);
		hostLabel = (TextView) layout.findViewById(R.id.textHost);
		hostIcon = (ImageView) layout.findViewById(R.id.iconSecure);
		if (ServiceManager.isProtocolSecure(policy)) {
			hostIcon.setImageResource(R.drawable.ic_secure);
		}
		hostLabel.setText(host);

		usernameEdit = (EditText) layout.findViewById(R.id.editName);
		
		// A forward slash is not allowed in the username; filter it out.
		InputFilter filter = new InputFilter() {
			// Rejects the whole inserted chunk if any character in it is a slash, so pasting "a/b"
			// adds nothing; returning null keeps the input unchanged.
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if(source.charAt(i) == '/') {
						return "";
					}
				}
				return null;
			}
		};
		// This replaces any filters already set on the field, such as ones defined in the layout.
		usernameEdit.setFilters(new InputFilter[] {filter});
		
		passwordEdit = (EditText) layout.findViewById(R.id.editPassword);

		usernameEdit.setHint(R.string.user_hint);
		passwordEdit.setHint(R.string.password_hint);
		
		this.setView(layout, 5, 5, 5, 5);
	}
	
	public LogonDialog(Context context, String host, String policy, String username, String password, int retries) {		
		this(context, host, policy);
		
		// Any positive retry count marks both fields with the invalid-credentials error; zero or
		// negative shows none.
		if (retries > 0) {
			String invalidCredentialsMessage = context.getResources().getString(R.string.invalid_credentials_message);
			usernameEdit.setError(invalidCredentialsMessage);
			passwordEdit.setError(invalidCredentialsMessage);
		}
		
		usernameEdit.setText(username);
		passwordEdit.setText(password);
		
		if (username != null) {
			// if we have a previous username, help the user out and set the focus to the password field
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			passwordEdit.requestFocus();
		}
	}

	public Credentials getCredentials() {
		return credentialsResult;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button value leaves the earlier result untouched.
		switch (which) {
		case BUTTON_NEGATIVE:
			credentialsResult = null;
			break;
		case BUTTON_POSITIVE:
			// Both values are trimmed, so leading or trailing spaces in a password are dropped
			// before the credentials are built.
			String username = usernameEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();
			credentialsResult = new UsernamePasswordCredentials(username, password);
			break;
		}
	}
}
