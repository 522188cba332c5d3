/*
 * Alert dialog whose custom content shows the installed app's version name and a connecting
 * message; setMessage writes into that layout's own text view.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.lansaria.insight32.android.R;

import java.util.logging.Logger;

public class ConnectingDialog extends AlertDialog {

    private TextView messageView;

    /**
     * A NameNotFoundException is only logged, leaving info null when the version label is filled.
     */
    protected ConnectingDialog(Context context) {
        super(context);

        View main = getLayoutInflater().inflate(R.layout.connecting_dialog, null);

        TextView textVersion = (TextView) main.findViewById(R.id.textVersion);
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;

        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger(ConnectingDialog.class.getName()).warning(e.toString());
        }

        textVersion.setText(context.getString(R.string.version_label_format, info.versionName));
        messageView = (TextView) main.findViewById(R.id.textConnectingTo);

        setView(main);
    }

    /**
     * Sends the text to the inflated layout's view instead of AlertDialog's own message area.
     */
    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}
