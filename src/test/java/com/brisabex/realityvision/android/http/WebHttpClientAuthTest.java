/*
 * Tests WebHttpClient's Basic authentication against an in-process JDK HttpServer on loopback. The
 * server accepts exactly one Authorization value and answers anything else with 401 and a Basic
 * challenge. It records each request's header in seen. A fake provider supplies cached credentials
 * and a fixed challenge answer, and it logs the attempt number it is asked with. By counting
 * requests and attempts, the tests show when the client resends and when it empties the provider's
 * cache.
 */
package com.brisabex.realityvision.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * WebHttpClient against a Basic-auth server on loopback: a 401 makes BasicRequestDirector ask the
 * provider and resend; cached credentials go out before any challenge, and rejected ones are
 * dropped from the cache.
 */
public class WebHttpClientAuthTest {

	/**
	 * The only header value the server answers with 200; a missing or different header gets 401.
	 */
	private static final String GOOD = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes());

	private HttpServer server;
	/**
	 * Handlers run on the server's threads, so additions lock the list; a request without the
	 * header is recorded as the string "null".
	 */
	private final List<String> seen = new ArrayList<String>();
	private WebHttpClient client;
	private String url;

	/** Holds one cached entry, gives one fixed answer and records each attempt number. */
	private final class Provider implements CachedCredentialsProvider {
		/**
		 * A null value means nothing is cached; invalidate sets it back to null, which the second
		 * test checks.
		 */
		Credentials cached;
		Credentials answer = new UsernamePasswordCredentials("ann", "secret");
		List<Integer> attempts = new ArrayList<Integer>();

		public Credentials getCachedCredentials(HttpHost host) {
			return cached;
		}

		public void invalidate(HttpHost targetHost) {
			cached = null;
		}

		public Credentials getCredentials(AuthScope scope) {
			// The scope is cast to RetryableAuthScope, so a plain AuthScope from the client would
			// throw ClassCastException here.
			attempts.add(((RetryableAuthScope) scope).getAttempt());
			return answer;
		}

		public void setCredentials(AuthScope scope, Credentials credentials) {
		}

		public void clear() {
		}
	}

	private Provider provider = new Provider();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back into url; backlog 0
		// uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			synchronized (seen) {
				seen.add(String.valueOf(auth));
			}
			byte[] body = "<int>1</int>".getBytes("UTF-8");
			if (GOOD.equals(auth)) {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"rv\"");
				// A length of -1 sends the 401 with no body.
				exchange.sendResponseHeaders(401, -1);
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/Rest/ClientTransaction/GetNewHistoryCount";
		client = new WebHttpClient(provider, null, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	}

	@After
	public void tearDown() {
		// The connection manager is shut down before the server stops, so no pooled connection is
		// left open to it.
		client.getConnectionManager().shutdown();
		server.stop(0);
	}

	private int get() throws Exception {
		HttpResponse response = client.execute(new HttpGet(url));
		// The body is read to its end so the connection is released back to the manager before the
		// next request.
		EntityUtils.toString(response.getEntity());
		return response.getStatusLine().getStatusCode();
	}

	@Test
	public void unauthorizedRequestIsResentWithTheProvidersCredentials() throws Exception {
		assertEquals(200, get());
		// First request carries no header and gets 401; the provider is asked once; the resend
		// carries GOOD and gets 200. That makes two requests.
		assertEquals(2, seen.size());
		assertEquals("null", seen.get(0));
		assertEquals(GOOD, seen.get(1));
		assertEquals(1, provider.attempts.size());
	}

	@Test
	public void cachedCredentialsAreSentFirstAndDroppedWhenRejected() throws Exception {
		provider.cached = new UsernamePasswordCredentials("ann", "secret");
		assertEquals(200, get());
		// The cached credentials go out with the first request, so the server is hit once and the
		// provider is never asked.
		assertEquals(1, seen.size());

		seen.clear();
		provider.cached = new UsernamePasswordCredentials("ann", "old");
		// Trace: the cached wrong password gets 401, invalidate clears the cache, the provider is
		// asked with attempt 1, and the resend with GOOD gets 200.
		assertEquals(200, get());
		assertEquals(2, seen.size());
		assertEquals(GOOD, seen.get(1));
		assertNull(provider.cached);
		assertEquals(Integer.valueOf(1), provider.attempts.get(0));
	}
}
