/*
 * Configures an Apache DefaultHttpClient for this app. It sets 30-second timeouts, registers an
 * https scheme built from a given trust manager and hostname verifier, and installs
 * BasicRequestDirector for preemptive Basic authentication with retry. The client also serves as
 * its own retry handler, which resends a request only after a "Broken pipe" I/O error and after
 * closing idle connections. Each default context carries a BasicScheme that the director reads.
 */
package com.brisabex.realityvision.android.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

public class WebHttpClient extends DefaultHttpClient implements HttpRequestRetryHandler {

	/**
	 * The context key under which createHttpContext stores the BasicScheme read by
	 * BasicRequestDirector.
	 */
	protected static final String CONTEXT_BASIC_AUTH = "basic-preemptive-auth";
	
	private X509TrustManager x509TrustManager;
	private CachedCredentialsProvider credentialsProvider;
	
	/**
	 * In milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int DEFAULT_HTTP_TIMEOUT = 30000;
	
	public WebHttpClient(CachedCredentialsProvider credsProvider, X509TrustManager x509TrustManager, X509HostnameVerifier hostnameVerifier) {
		this(createParams(), credsProvider, x509TrustManager, hostnameVerifier);
	}
	
	public WebHttpClient(HttpParams params, CachedCredentialsProvider credsProvider, X509TrustManager x509TrustManager, X509HostnameVerifier hostnameVerifier) {
		super(params);
		
		// Set parameters
		this.x509TrustManager=x509TrustManager;
		this.credentialsProvider=credsProvider;
		// getConnectionManager() builds the manager on first use through
		// createClientConnectionManager. That method reads x509TrustManager, so the assignment
		// above must come first.
		this.setHostnameVerifier(hostnameVerifier);
	}
	
	private static HttpParams createParams() {
		HttpParams params = new BasicHttpParams();
		// Disabling the stale-connection check removes a check before each request. Dead pooled
		// connections then surface as I/O errors, which retryRequest handles.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_HTTP_TIMEOUT);
		
		return params;
	}

	@Override
	protected HttpContext createHttpContext() {
		// A fresh BasicScheme is created for each default context, so no authentication state is
		// shared between requests that use their own context.
		BasicHttpContext context = new BasicHttpContext();
		BasicScheme basicAuth = new BasicScheme();
		context.setAttribute(CONTEXT_BASIC_AUTH, basicAuth);
		return context;
	}

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(
                new Scheme("https", new SecureSocketFactory(x509TrustManager), 443));
        
        // The thread-safe manager lets one client serve requests from several threads.
        return new ThreadSafeClientConnManager(getParams(), registry);
    }
    
	@Override
	protected RequestDirector createClientRequestDirector(
			HttpRequestExecutor requestExec, ClientConnectionManager conman,
			ConnectionReuseStrategy reustrat,
			ConnectionKeepAliveStrategy kastrat, HttpRoutePlanner rouplan,
			HttpProcessor httpProcessor, HttpRequestRetryHandler retryHandler,
			RedirectHandler redirectHandler,
			AuthenticationHandler targetAuthHandler,
			AuthenticationHandler proxyAuthHandler,
			UserTokenHandler stateHandler, HttpParams params) {
		
		return new BasicRequestDirector(
				requestExec, conman, reustrat, kastrat,
				rouplan, httpProcessor, retryHandler,
				redirectHandler, targetAuthHandler,
				proxyAuthHandler, stateHandler,
				params, credentialsProvider);
	}

	@Override
	protected HttpRequestRetryHandler createHttpRequestRetryHandler() {
		// The client itself decides which failed requests to resend.
		return this;  // How to repeat requests
	}

	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		boolean result=false;
		// Retries when executionCount is 1, 2 or 3, giving at most four executions. Any other
		// IOException fails on the first attempt.
		if (isBrokenPipe(exception) && executionCount<=3) { // Need to repeat the request
			// Close expired connections
			Logger.getLogger(WebHttpClient.class.getName()).info("Broken pipe in request retrying, closing expired/idle connections");
			exception.printStackTrace();
			getConnectionManager().closeExpiredConnections();
			// An idle time of 0 closes every idle pooled connection, so the retry opens a new one.
			getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
			
			result=true;
		}
		
		return result;
	}

	/**
	 * Detects the broken pipe error by its exception message
	 */
	private static boolean isBrokenPipe(IOException exception) {
		// The check depends on this exact message text, so a platform with different wording is
		// never retried.
		return exception!=null && exception.getMessage()!=null && exception.getMessage().contains("I/O error during system call, Broken pipe");
	}

	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
        // Relies on createClientConnectionManager having registered a SecureSocketFactory for
        // "https".
        SecureSocketFactory socketFactory = (SecureSocketFactory)getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);
	}
}
