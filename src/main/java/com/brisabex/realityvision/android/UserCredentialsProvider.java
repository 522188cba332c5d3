/*
 * Supplies HTTP credentials per host, first from the service manager's cache. On a retry the auth
 * scope carries the rejected credentials, the attempt number and the protocol, and these prefill
 * the logon dialog. When nothing is cached, the context is an Activity, fewer than three attempts
 * have been made and the service is not aborted, it shows the dialog on the UI thread and blocks
 * the caller until it is dismissed. Called on the UI thread, that wait would block the thread that
 * has to dismiss the dialog. Credentials the user enters are stored for the host.
 */
package com.brisabex.realityvision.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.brisabex.realityvision.android.http.CachedCredentialsProvider;
import com.brisabex.realityvision.android.http.RetryableAuthScope;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

public class UserCredentialsProvider implements CachedCredentialsProvider {
	private ServiceContext serviceContext;
	private ServiceManager serviceManager;
	private boolean allowUnsecure;
	/**
	 * Prompts happen only for attempts 0, 1 and 2; from attempt 3 on, the cached value is
	 * returned, which may be null.
	 */
	private final int MAX_ATTEMPTS = 3;
	private static Logger log = Logger.getLogger(UserCredentialsProvider.class.getName());

	public UserCredentialsProvider(ServiceContext serviceContext, boolean allowUnsecure) {
		if (serviceContext == null) {
			throw new NullPointerException("context can't be null");
		}
		this.serviceContext = serviceContext;
		this.allowUnsecure = allowUnsecure;
		serviceManager = serviceContext.getServiceManager();
	}

	@Override
	public Credentials getCredentials(AuthScope authscope) {
		RetryableAuthScope retryAuthScope = null;
		Credentials credentials = null;
		
		// Check if this is a retry due to invalid credentials
		if (authscope instanceof RetryableAuthScope) {
			retryAuthScope = (RetryableAuthScope) authscope;
			credentials = retryAuthScope.getInvalidCredentials();			
		}

		// A retry prefills the rejected username and password; a first request uses the saved
		// username and no password.
		final String username = (credentials == null) ? serviceManager.getSavedUsername() : credentials
				.getUserPrincipal().getName();
		final String password = (credentials == null) ? null : credentials.getPassword();
		final int attempt = (retryAuthScope == null) ? 0 : retryAuthScope.getAttempt();
		final String protocol = (retryAuthScope == null) ? null : retryAuthScope.getProtocol();
		
		// Checked before the cache, so even cached credentials are refused over such a protocol
		// unless allowUnsecure is set.
		if (!ServiceManager.isProtocolSecure(protocol) && !allowUnsecure) {
			throw new SecurityException("Client configured not to authenticate over unsecured protocol");
		}
		
		final String hostname = authscope.getHost();
		// Replaces the rejected credentials read above; if the host still has a cache entry, it is
		// returned without a prompt.
		credentials = serviceManager.getCredentials(hostname);

		// Ask user for credentials if needed
		final Context context = serviceContext.getContext();
		// In any other case no dialog is shown, and the cached value or null is returned.
		if (credentials == null && context instanceof Activity && attempt < MAX_ATTEMPTS && !serviceContext.isAborted()) {
			final FutureResult<Credentials> future = new FutureResult<Credentials>();
			
			final Activity owner = (Activity) context;
			owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						final LogonDialog logonDialog = new LogonDialog(owner, hostname, protocol, username, password,
								attempt);
						logonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Any kind of dismissal completes the future with whatever the
								// dialog holds.
								future.set(logonDialog.getCredentials());
							}
						});
					
						
						logonDialog.show();
					} catch (WindowManager.BadTokenException e) {
						// app is in background, fail cleanly
						log.severe("failed to show logon dialog: " + e);
						// The future has to be completed here as well, or the waiting thread would
						// block for good.
						future.set(null); 
					}
				}
			});

			try {
				credentials = future.get(); // block the http thread until we get an answer from the main thread
			} catch (InterruptedException e) {
				// Restores the interrupt flag; credentials stays null, so the cancellation below
				// follows.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				log.warning(e.getCause().toString());
				e.printStackTrace();
			}
			
			// A cancel, a failed show, an interrupt or an execution error all end here.
			if (credentials == null) {
				// user cancelled
				throw new CancellationException("user canceled");
			}

			// Stored for the host, so getCachedCredentials and later calls find it without a
			// prompt.
			setCredentials(authscope, credentials);
		}

		return credentials;
	}

	public void setCredentials(AuthScope authscope, Credentials credentials) {
		serviceManager.setCredentials(authscope.getHost(), credentials);
	}

	public void clear() {
		serviceManager.clearCredentials();
	}

	@Override
	public Credentials getCachedCredentials(HttpHost host) {
		return serviceManager.getCredentials(host.getHostName());
	}

	@Override
	public void invalidate(HttpHost host) {
		// Drops the host's entry, so the next getCredentials call prompts again if its other
		// conditions hold.
		serviceManager.invalidateForHost(host.getHostName());
	}
}
