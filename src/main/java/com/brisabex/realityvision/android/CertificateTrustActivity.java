package com.brisabex.realityvision.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public final class CertificateTrustActivity extends Activity {
	/**
	 * A static handoff. setFutureResult must run before the activity starts, and the future is
	 * cleared after one answer.
	 */
	private static FutureResult<Boolean> future;
    private static final String PACKAGE = CertificateTrustActivity.class.getPackage().getName();
    public static final String EXTRA_CERTIFICATE_EXCEPTION =
            PACKAGE + ".exception";
    public static final String EXTRA_CERTIFICATE_CHAIN =
            PACKAGE + ".chain";
    
    private CertificateTrustDialog certDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (Compatibility.isHoneycombOrLater()) {
    		// Theme to make background transparent
    		setTheme(android.R.style.Theme_Holo_NoActionBar);
    		// Colour 0 is fully transparent, so only the dialog is visible.
    		getWindow().setBackgroundDrawable(new ColorDrawable(0));
    	}  
    	
    	certDialog = new CertificateTrustDialog(this,
    			getCertificateChain( (Object[])getIntent().getSerializableExtra(EXTRA_CERTIFICATE_CHAIN) ),
    			(CertificateException)getIntent().getSerializableExtra(EXTRA_CERTIFICATE_EXCEPTION));
    	certDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		@Override
    		public void onDismiss(DialogInterface dialog) {
    	    	// Runs on any dismissal; back or cancel delivers false. A later launch needs a
    	    	// fresh future.
    	    	future.set(certDialog.getAcceptedResult());
    	    	future = null;
    	    	finish();
    		}
    	});
    	certDialog.show();
    }
    
    public static void setFutureResult(FutureResult<Boolean> futureResult) {
    	future = futureResult;
    }
    
    private X509Certificate[] getCertificateChain(Object[] objChain) {
    	// The serialized array comes back as Object[], so each element is cast; a missing extra
    	// gives a null chain.
    	X509Certificate[] chain = objChain == null ? null : new X509Certificate[objChain.length];
    	
    	if (chain != null) {
    		for (int i = 0; i < objChain.length; i++) {
    			chain[i] = (X509Certificate)objChain[i];
    		}
    	}
    	
    	return chain;
    }
    
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// If the dialog is still open and the activity is finishing, this dismissal also fires
		// the listener above and delivers the result. An activity destroyed to be recreated (e.g.
		// on rotation) leaves the answer to the dialog of the recreated one.
		if (!isFinishing()) {
			certDialog.setOnDismissListener(null);
		}
		certDialog.dismiss();
    }
}
