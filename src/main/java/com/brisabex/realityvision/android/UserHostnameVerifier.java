package com.brisabex.realityvision.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lansaria.insight32.android.R;

import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Verifies certificate against hostname used for connection. Mismatches 
 * are overridden by a user prompt that accepts or rejects the connection.
 */
public class UserHostnameVerifier extends AbstractVerifier {
	private ServiceContext serviceContext;
	private static HashMap<String, String[]> overrides = new HashMap<String, String[]>();
	
	public UserHostnameVerifier(ServiceContext context) {
		serviceContext = context;
	}
	
	@Override
	public void verify(final String host, String[] cns, String[] subjectAlts) throws SSLException {
	    try {
	    	// the standard check: the first CN, the DNS subject alternative names and wildcards
	    	verify(host, cns, subjectAlts, true);
	    	return;
	    } catch (SSLException e) {
	    	// no match there, the checks below and the user decide
	    }
	    
	    for (String cn : cns) {
	    	if (cn.equalsIgnoreCase(host)) {
	    		return;
	    	}
	    }
	    
	    if (overrides.containsKey(host)) {
	    	// user already chose to override once, let these through too
	    	for (String cn : cns) {
				if (Arrays.binarySearch(overrides.get(host), cn) >= 0) {
					return;
				}
			}
	    }
	    
		if (host.equalsIgnoreCase(cns[0])) {
			return;
		}
		
	    final Context context = serviceContext.getContext();
	    if (context != null && context instanceof Activity) {
	    	final Activity owner = (Activity) context;
	    	final FutureResult<Boolean> future = new FutureResult<Boolean>();
	    	owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder bld = new AlertDialog.Builder(owner);
							bld.setTitle(R.string.hostname_mismatch_title);
							bld.setMessage(String.format(owner.getString(R.string.hostname_mismatch_message), cns[0], host));
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									future.set(which == DialogInterface.BUTTON_POSITIVE);
								}
							};
							bld.setPositiveButton(R.string.dialog_button_accept, listener);
							bld.setNegativeButton(R.string.dialog_button_cancel, listener);
							AlertDialog d = bld.create();
							d.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (!future.isDone() && !future.isCancelled()) {
										future.set(false);
									}
								}
							});
							d.show();
				};
			});
	    	boolean result = false;
	    	try {
				result = future.get();
				if (result) {
					// If user chose to accept the certificates for this host, they will be 
					// ignored automatically in further connections.
					overrides.put(host, cns);
				}
			} catch (Exception e) {
				// Any failure is treated as a rejection
			} 
	    	finally {
				if (!result) {
					throw new SSLException("hostname mismatch");
				}	    		
	    	}
	    } else {
	    	throw new SSLException("hostname mismatch");
	    }
	}
}
