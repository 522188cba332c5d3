/*
 * Builds an informational dialog showing a logo above centered text. The text holds the version
 * and user name, filled into a standard or a rebranded template chosen by a string resource, plus
 * a stored device id when one exists. The logo and text sit in a vertical layout inside a scroll
 * view, so long text scrolls within the dialog.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaria.insight32.android.R;

import java.util.regex.Pattern;

public class AboutDialog extends AlertDialog {

	protected AboutDialog(Context context, String username) {
		super(context);
		
		// The flag is a string resource compared with "true"; any other value selects the standard
		// template.
		boolean isRebranded = context.getString(R.string.rebranded).equals("true");
		
		this.setIcon(android.R.drawable.ic_dialog_info);

		// With a null listener, the OK button only dismisses the dialog.
		this.setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), (DialogInterface.OnClickListener)null);

		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;

		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(context, "Failed to load package information", Toast.LENGTH_SHORT).show();
		}

		ScrollView scrollView = new ScrollView(context);
		TextView textView = new TextView(context);
		ImageView imageView = new ImageView(context);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(layout);
		scrollView.setFillViewport(true);
		layout.addView(imageView);
		layout.addView(textView);
		
		imageView.setImageResource(R.drawable.realityvision_logo);

		StringBuilder sb = new StringBuilder();
	
		// A null user name becomes the localized anonymous label, so both templates always receive
		// a value.
		if (username == null) {
			username = context.getString(R.string.user_anonymous);
		}
		
		if (!isRebranded) {
		sb.append(context.getString(R.string.about_info, pi.versionName, username));
		}
		
		else {
			sb.append(context.getString(R.string.about_info_rebranded, context.getString(R.string.app_name), context.getString(R.string.rebranded_copyright), context.getString(R.string.rebranded_url), pi.versionName, username));
		}
		
		// The id is read from the preferences file named after ClientService's class name; when it
		// is absent, the device id line is left out.
		String deviceId =
				context.getSharedPreferences(ClientService.class.getName(), Context.MODE_PRIVATE).getString("deviceId", null);

		if (deviceId != null) {
			sb.append(String.format(context.getString(R.string.device_id_label), deviceId));
		}
		
		textView.setText(sb.toString());
		Linkify.addLinks(textView, Pattern.compile("www.+"), "http://");
		textView.setGravity(Gravity.CENTER);
		int pad = 10;
		// Applies 10 pixels of spacing on all four sides of the scroll view inside the dialog.
		this.setView(scrollView, pad, pad, pad, pad);		
	}
}
