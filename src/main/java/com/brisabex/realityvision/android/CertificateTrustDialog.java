/*
 * Asks the user whether to accept a server certificate, in one of two cases. Either the
 * certificate failed validation, and the first certificate in the chain is described in scrollable
 * text, or its name does not match the host. Both buttons route to onClick, which records the
 * choice, and callers read it through getAcceptedResult after the dialog closes. The result stays
 * false unless the accept button was pressed.
 */
package com.brisabex.realityvision.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lansaria.insight32.android.R;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateTrustDialog extends AlertDialog implements DialogInterface.OnClickListener {
	
	private boolean accepted;
	
	
	public CertificateTrustDialog(Context context, X509Certificate[] chain, CertificateException problem) {
		super(context);
		
		setTitle(R.string.accept_certificate_title);
		setButton(context.getString(R.string.accept_certificate_button), this);
		setButton2(context.getString(R.string.dialog_button_cancel), this);
		
		setIcon(android.R.drawable.ic_dialog_alert);
		// Only the first certificate of the chain is described. A null or empty chain leaves just
		// the title and buttons, with no message.
		X509Certificate certificate = chain == null || chain.length == 0 ? null : chain[0];
		
		if (certificate != null) {
			setMessage(context.getString(R.string.accept_certificate_message));
			ScrollView scrollView = new ScrollView(getContext());
			TextView textView = new TextView(getContext());
			textView.setText(getX509CertString(certificate, problem));
			scrollView.addView(textView);
			scrollView.setFillViewport(true);
			setView(scrollView);
			// The padding applies horizontally only, keeping the text off the dialog's side edges.
			scrollView.setPadding(10, 0, 10, 0);
		}
		
	}

	
	public CertificateTrustDialog(Context context, String host, String[] cns, String[] subjectAlts) {
		super(context);
		
		setTitle(R.string.certificate_mismatch_title);
		setButton(context.getString(R.string.accept_certificate_button), this);
		setButton2(context.getString(R.string.dialog_button_cancel), this);

		setIcon(android.R.drawable.ic_dialog_alert);

		// Only the first common name appears in the message, so cns must have at least one
		// element.
		String message = context.getString(R.string.certificate_mismatch_message, cns[0], host);
		setMessage(message);
	}
	
	
	/**
	 * The trust problem line shows the message of the exception's cause, or stays empty when there
	 * is no cause. The exception itself must be non-null.
	 */
	private String getX509CertString(X509Certificate c, CertificateException e) {
		String nl = System.getProperty("line.separator");
		String errorMessage = "";
		
		Throwable cause = e.getCause();
		
		if (cause != null) {
			errorMessage = cause.getMessage();
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("Subject: " + c.getSubjectDN().getName() + nl);
		sb.append("Issuer: " + c.getIssuerDN().getName() + nl);
		sb.append("Certificate Type: " + c.getType() + " V"  + c.getVersion() + nl);
		sb.append("Algorithm: " + c.getSigAlgName()  + nl);
		sb.append("OID: " + c.getSigAlgOID()  + nl);
		sb.append("Validity: " + "From: " + c.getNotBefore() + " To: " + c.getNotAfter() +nl);
		sb.append("Trust problem: " + errorMessage + nl);
		return sb.toString();
	}
	
	
	public boolean getAcceptedResult() {
		return accepted;
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button code leaves the recorded choice unchanged.
		switch (which) {
		case BUTTON_POSITIVE:
			accepted = true;
			break;
		case BUTTON_NEGATIVE:
			accepted = false;
			break;
		}
	}

}
