/*
 * Extends CredentialsProvider with a per-host credential cache that can be queried and
 * invalidated.
 */
package com.brisabex.realityvision.android.http;

import org.apache.http.HttpHost;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

public interface CachedCredentialsProvider extends CredentialsProvider {
	Credentials getCachedCredentials(HttpHost host);
	void invalidate(HttpHost targetHost);
}
