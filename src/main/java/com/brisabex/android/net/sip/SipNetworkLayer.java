/*
 * Calls for plain sockets go straight to the stack's default network layer, while TLS calls build
 * an SSLContext on each call from the shared trust manager. A trust manager set later therefore
 * applies only to sockets created after that. Each TLS socket is checked against whichever manager
 * was current when it was made.
 */
package com.brisabex.android.net.sip;

import gov.nist.core.net.DefaultNetworkLayer;
import gov.nist.core.net.NetworkLayer;
import gov.nist.javax.sip.SipStackImpl;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The sockets of the SIP stack (named by the stack property gov.nist.javax.sip.NETWORK_LAYER):
 * plain sockets as the stack's default, and TLS sockets that check the peer with the trust
 * manager given to SipService.setTrustManager, or with the system's when there is none.
 */
public class SipNetworkLayer implements NetworkLayer {
	/**
	 * Static, so every instance shares one setting; volatile, so a value set on one thread is seen
	 * by the stack threads that create sockets.
	 */
	private static volatile X509TrustManager trustManager;

	private NetworkLayer plain = DefaultNetworkLayer.SINGLETON;

	static void setTrustManager(X509TrustManager tm) {
		trustManager = tm;
	}

	private static SSLContext getSslContext() throws IOException {
		try {
			// Read once into a local, so a concurrent setTrustManager cannot change the value
			// between the null check and init.
			X509TrustManager tm = trustManager;
			if (tm == null)
				return SSLContext.getDefault();
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered; a null SecureRandom uses
			// the default source.
			context.init(null, new TrustManager[] { tm }, null);
			return context;
		} catch (GeneralSecurityException e) {
			// Wrapped because these socket methods may throw only IOException, so a bad TLS setup
			// surfaces as a socket failure.
			throw new IOException(e);
		}
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
		return plain.createServerSocket(port, backlog, bindAddress);
	}

	@Override
	public SSLServerSocket createSSLServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
		return (SSLServerSocket) getSslContext().getServerSocketFactory().createServerSocket(port, backlog, bindAddress);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return plain.createSocket(address, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
		return plain.createSocket(address, port, myAddress);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress myAddress, int myPort) throws IOException {
		return plain.createSocket(address, port, myAddress, myPort);
	}

	@Override
	public SSLSocket createSSLSocket(InetAddress address, int port) throws IOException {
		return (SSLSocket) getSslContext().getSocketFactory().createSocket(address, port);
	}

	@Override
	public SSLSocket createSSLSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
		// The SSL socket factory has no three-argument form with a local address, so 0 lets the
		// system choose the local port.
		return (SSLSocket) getSslContext().getSocketFactory().createSocket(address, port, myAddress, 0);
	}

	@Override
	public DatagramSocket createDatagramSocket() throws SocketException {
		return plain.createDatagramSocket();
	}

	@Override
	public DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException {
		return plain.createDatagramSocket(port, laddr);
	}

	@Override
	public void setSipStack(SipStackImpl sipStack) {
	}
}
