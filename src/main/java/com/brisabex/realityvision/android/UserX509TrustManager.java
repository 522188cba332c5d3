/*
 * Decides whether TLS certificate chains are trusted: it first asks the platform's default X509
 * trust manager and, when that rejects a chain, asks the user through a dialog or a separate
 * activity. The first certificate of a chain the user accepts is stored in the service manager's
 * accepted issuers. checkServerTrusted later trusts a server whose leaf certificate equals one of
 * those without asking the platform. The platform manager sits in a static field shared by all
 * instances, and the first constructor call creates it.
 */
package com.brisabex.realityvision.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UserX509TrustManager implements X509TrustManager
{
    /**
     * Shared by every instance; it is null until the first constructor runs, and stays null if
     * getDefaultManager finds no X509TrustManager.
     */
    private static X509TrustManager systemManager;
    
    /**
     * Supplies the context for prompting, the abort flag and the service manager that holds
     * user-accepted certificates.
     */
    private ServiceContext  owner;
    
    private static Logger   log = Logger.getLogger(UserX509TrustManager.class.getName());
    
    public UserX509TrustManager(ServiceContext serviceContext) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
    {
        this.owner = serviceContext;
        // Only the first instance builds the platform manager; later instances reuse it.
        if (systemManager == null)
            systemManager = getDefaultManager();
    }
    
    private static X509TrustManager getDefaultManager() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException
    {
        X509TrustManager manager = null;
        TrustManagerFactory trustManagerFactory = null;
        
        trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        trustManagerFactory.init((KeyStore)null);
        
        TrustManager[] managers = trustManagerFactory.getTrustManagers();
        // Takes the first X509TrustManager the factory offers; if there is none, the method
        // returns null.
        for(TrustManager tm : managers)
        {
            if (tm instanceof X509TrustManager)
            {
                manager = (X509TrustManager)tm;
                break;
            }
        }
        
        return manager;
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        try
        {
            // Client chains get no shortcut through previously accepted certificates; each one
            // goes through the platform check first.
            systemManager.checkClientTrusted(chain, authType);
        }
        catch (CertificateException e)
        {
            // let the user decide whether to trust a chain the system rejected.
            if (!userAcceptCertificateChain(e, chain, authType))
                throw e;
        }
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        X509Certificate serverCertificate = null;
        
        // chain[0] is taken as the server's own certificate; a null or empty chain skips the
        // shortcut and goes straight to the platform check.
        if (chain != null && chain.length > 0)
            serverCertificate = chain[0];
        
        if (serverCertificate != null)
        {
            // Matching uses X509Certificate.equals, so only the exact certificate the user
            // accepted earlier passes here, not other certificates from the same issuer.
            for(X509Certificate cert : owner.getServiceManager().getAcceptedIssuers())
            {
                if (cert.equals(serverCertificate))
                {
                    // the user has accepted this certificate before, so we trust it.
                    // TODO Also check validity of certificate here.
                    return;
                }
            }
        }
        
        // default
        try
        {
            systemManager.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e)
        {
            // we add user support here for certificate chains.
            if (!userAcceptCertificateChain(e, chain, authType))
                throw e;
        }
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Reports only the platform's trusted issuers, not the certificates the user accepted.
        if (systemManager != null)
            return systemManager.getAcceptedIssuers();
        
        // this should never be null, but were being careful.
        return new X509Certificate[]{};
    }

    /**
     * Returns false only when the owner is aborted, which makes the callers rethrow their own
     * exception; otherwise it returns true after the user accepts or throws e itself. The caller
     * waits for the answer, and the dialog that supplies it runs on the activity's UI thread, so
     * this must not be called from that thread.
     */
    public boolean userAcceptCertificateChain(final CertificateException e, final X509Certificate[] chain, String authType) throws CertificateException
    {
        if (owner.isAborted())
            return false;
        
        // ask the user whether this certificate chain should be trusted.

        final FutureResult<Boolean> future = new FutureResult<Boolean>();
        
        final Context context = owner.getContext();
        Boolean result;
        
        if (context instanceof Activity)
        {
            // the calling thread waits for the answer, so the dialog is shown on the activity's UI thread.
            Activity activity = (Activity)context;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final CertificateTrustDialog certDialog = new CertificateTrustDialog(context, chain, e);
                        certDialog.show();
                        // Completes the future with the dialog's accepted result whenever the
                        // dialog is dismissed.
                        certDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                future.set(certDialog.getAcceptedResult());
                            }
                        });
                    }
                    catch(WindowManager.BadTokenException badTokenException)
                    {
                        // Thrown when the activity's window can no longer show a dialog; the
                        // answer then counts as a refusal.
                        log.warning("problem showing cert dialog activity not displayed");
                        future.set(false);
                    }
                }
            });
            
            try
            {
                result = future.get();
            }
            catch (Exception e2)
            {
                // Any failure while waiting counts as a refusal.
                result = false;
            }
        }
        else
        {
            // without an activity, ask the user through a separate activity in a new task.
            CertificateTrustActivity.setFutureResult(future);

            // The future was registered through the static setter before the activity starts, so
            // the activity can reach the same future this thread waits on.
            Intent intent = new Intent(context, CertificateTrustActivity.class);
            intent.putExtra(CertificateTrustActivity.EXTRA_CERTIFICATE_CHAIN, chain);
            intent.putExtra(CertificateTrustActivity.EXTRA_CERTIFICATE_EXCEPTION, e);
            // Needed to start an activity from a context that is not itself an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            context.startActivity(intent);

            try
            {
                result = future.get();
            }
            catch (Exception e2)
            {
                result = false;
            }
        }
        
        // A null answer, a refusal or an empty chain all fall through to rethrowing e; only an
        // acceptance with at least one certificate stores chain[0] and returns true.
        if (result != null && result && chain != null && chain.length > 0)
        {
            // add the certificate to the list of certificates to trust from our service manager.
            owner.getServiceManager().addAcceptedIssuer(chain[0]);
            
            // this is all, we're trusting from now on.
            return true;
        }
        
        log.warning("rethrowing certificate exception");
        
        throw e;
    }
}
