/*
 * An AuthScope that also carries the attempt count, the last rejected credentials and the URI
 * scheme. It lets a credentials provider decide what to return on each retry.
 */
package com.brisabex.realityvision.android.http;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

public class RetryableAuthScope extends AuthScope {
	/**
	 * Starts at 0, and BasicRequestDirector raises it by one after each rejection of credentials.
	 */
	private int attempt;
	private Credentials invalidCredentials;
	private String protocol;
	
	public RetryableAuthScope(String host, int port, String realm, String scheme, String protocol) {
		super(host, port, realm, scheme);
		this.protocol = protocol;
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String getProtocol() {
		return this.protocol;
	}
	
	public void setAttempt(int attempt) {
		this.attempt = attempt;
	}
	
	public int getAttempt() {
		return attempt;
	}
	
	public void setInvalidCredentials(Credentials invalidCredentials) {
		this.invalidCredentials = invalidCredentials;
	}
	
	public Credentials getInvalidCredentials() {
		return this.invalidCredentials;
	}
}
