/*
 * Extends HttpClient's request director to send Basic credentials before the first request and to
 * retry after a 401 response. Cached credentials for the target host go into the request at the
 * start. On a 401 the connection is released, the rejected credentials and an attempt count are
 * recorded in a RetryableAuthScope, and the provider is asked for new credentials. The request is
 * then executed again through the same method. The AuthState in the context carries that scope
 * from one attempt to the next.
 */
package com.brisabex.realityvision.android.http;

import java.io.IOException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

final class BasicRequestDirector extends DefaultRequestDirector {

	/**
	 * May be null, in which case no credentials are sent in advance and a 401 response is returned
	 * as it is.
	 */
	private CachedCredentialsProvider credentialsProvider;

	public BasicRequestDirector(HttpRequestExecutor requestExec,
			ClientConnectionManager conman, ConnectionReuseStrategy reustrat,
			ConnectionKeepAliveStrategy kastrat, HttpRoutePlanner rouplan,
			HttpProcessor httpProcessor, HttpRequestRetryHandler retryHandler,
			RedirectHandler redirectHandler,
			AuthenticationHandler targetAuthHandler,
			AuthenticationHandler proxyAuthHandler,
			UserTokenHandler userTokenHandler, HttpParams params,
			CachedCredentialsProvider credsProvider) {
		super(requestExec, conman, reustrat, kastrat, rouplan, httpProcessor,
				retryHandler, redirectHandler, targetAuthHandler,
				proxyAuthHandler, userTokenHandler, params);
		
		this.credentialsProvider = credsProvider;
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws HttpException, IOException {
		
		// Records whether cached credentials were sent, so that a 401 can invalidate them in the
		// provider.
		boolean preauthenticated=false;
		
		Credentials cachedCredentials = null;
		
		if (credentialsProvider!=null) {
			cachedCredentials = credentialsProvider.getCachedCredentials(target);
		}
		
		AuthState state = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		AuthScheme scheme = (AuthScheme) context.getAttribute(WebHttpClient.CONTEXT_BASIC_AUTH);

		// Reuses the scope stored by an earlier attempt, so that its attempt count and rejected
		// credentials carry over.
		RetryableAuthScope authScope = state == null ? null : state
				.getAuthScope() instanceof RetryableAuthScope ? (RetryableAuthScope) state
				.getAuthScope() : null;

		// WebHttpClient places a BasicScheme under this key in each context it creates. Contexts
		// passed in by callers without it skip the step of sending credentials in advance.
		if (scheme != null) {

			if (authScope == null) {
				authScope = new RetryableAuthScope(target.getHostName(),
						target.getPort(), scheme.getRealm(),
						scheme.getSchemeName(), target.getSchemeName());
			}

			if (cachedCredentials!=null) {
				if (state == null) {
					state = new AuthState();
					context.setAttribute(ClientContext.TARGET_AUTH_STATE, state);
				}
				preauthenticated = true;

				state.setAuthScheme(scheme);
				state.setCredentials(cachedCredentials);
				state.setAuthScope(authScope);
				
				// Adds the Authorization header before the first request goes out.
				request.setHeader(scheme.authenticate(cachedCredentials, request));
			}
		}

		HttpResponse response = super.execute(target, request, context);
		
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			// Frees the connection held by the 401 response before the request is sent again.
			releaseConnection();

			// Try with a basic scheme
			scheme = scheme == null ? new BasicScheme() : scheme;
			if (credentialsProvider!=null) {
				if (preauthenticated) {
					credentialsProvider.invalidate(target);
				}

				if (state == null) {
					state = new AuthState();
					context.setAttribute(ClientContext.TARGET_AUTH_STATE, state);
				}
				if (authScope == null) {
					authScope = new RetryableAuthScope(target.getHostName(),
							target.getPort(), scheme.getRealm(),
							scheme.getSchemeName(), target.getSchemeName());
				}
				
				// Each rejection of known credentials raises the count. For example, a 401 after
				// sending cached credentials gives the provider a scope with attempt 1 and those
				// credentials marked as invalid.
				if (cachedCredentials!=null) {
					authScope.setInvalidCredentials(cachedCredentials);
					authScope.setAttempt(authScope.getAttempt()+1);
				}
				
				Credentials credentials = credentialsProvider
				.getCredentials(authScope);
				
				// A null result from the provider ends the retries, and the 401 response is
				// returned.
				if (credentials != null) {
					state.setAuthScheme(scheme);
					state.setCredentials(credentials);
					state.setAuthScope(authScope);
					
					request.setHeader(scheme.authenticate(credentials, request));
	
					// The recursive call reads the scope back from the AuthState. Retries
					// therefore continue until the provider returns null or the response is no
					// longer 401.
					response = execute(target, request, context);
				}
			}
		}
		
		return response;
	}

}
