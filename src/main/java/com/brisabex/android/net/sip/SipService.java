package com.brisabex.android.net.sip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

/**
 * Base of a service that places SIP calls: it reports connectivity broadcasts to
 * onConnectivityChanged, finds the local address that calls are made from, and holds the trust
 * manager of SIP over TLS.
 */
public abstract class SipService extends Service {
	private static Logger log = Logger.getLogger(SipService.class.getName());

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			boolean connected = info != null && info.isConnected();
			onConnectivityChanged(connected ? info.getType() : -1, connected);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The sticky broadcast gives the current state right away.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(connectivityReceiver);
		super.onDestroy();
	}

	/**
	 * Called on each connectivity change with the type of the active network (-1 if none).
	 */
	protected void onConnectivityChanged(int networkType, boolean connected) {
	}

	/**
	 * The IPv4 address of the active network (before Android 6, of the first interface that is up
	 * and not loopback), or the loopback address when there is none. Nothing is sent to find it.
	 */
	protected String determineLocalIp() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
				if (properties != null) {
					for (LinkAddress address : properties.getLinkAddresses()) {
						if (address.getAddress() instanceof Inet4Address)
							return address.getAddress().getHostAddress();
					}
				}
			} else {
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (ni.isUp() && !ni.isLoopback()) {
						for (InetAddress address : Collections.list(ni.getInetAddresses())) {
							if (address instanceof Inet4Address)
								return address.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			log.warning("cannot list network interfaces: " + e);
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/**
	 * Trust manager for SIP over TLS; null uses the system's.
	 */
	public static void setTrustManager(X509TrustManager tm) {
		SipNetworkLayer.setTrustManager(tm);
	}
}
