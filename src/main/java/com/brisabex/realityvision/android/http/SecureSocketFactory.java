/*
 * Builds TLS sockets for HttpClient from one SSLContext that holds only the given trust manager.
 * connectSocket binds, connects and sets the read timeout before checking the host name, while
 * createSocket(Socket, ...) lays TLS over a socket that is already connected and checks it the
 * same way. Both checks go through verify, which uses the verifier from setHostnameVerifier, so
 * that setter is called before the first connection.
 */
package com.brisabex.realityvision.android.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS sockets whose server certificates are checked by the given trust manager, and whose host
 * name is checked by the hostname verifier once the handshake is done.
 */
public class SecureSocketFactory implements LayeredSocketFactory {

	private final SSLContext sslContext;
	private X509HostnameVerifier hostnameVerifier;

	public SecureSocketFactory(X509TrustManager trustManager) {
		try {
			// Null key managers send no client certificate and a null SecureRandom takes the
			// default one; any failure here is rethrown unchecked.
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustManager }, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());

		// A negative port means any port. With localAddress null and port -1 there is no bind;
		// with an address and port -1 the socket binds to port 0.
		if (localAddress != null || localPort > 0) {
			sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}

		// The host name is resolved here, and a connection timeout of 0 from params waits without
		// limit.
		sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// With autoClose true, closing the TLS socket also closes the socket beneath it.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		verify(host, sslSocket);
		return sslSocket;
	}

	/**
	 * verify starts the handshake if it has not run yet. A rejected host closes the socket.
	 */
	private void verify(String host, SSLSocket sslSocket) throws IOException {
		try {
			hostnameVerifier.verify(host, sslSocket);
		} catch (IOException e) {
			try {
				sslSocket.close();
			} catch (IOException x) {
			}
			throw e;
		}
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return sock instanceof SSLSocket;
	}
}
