package com.brisabex.android.net.sip;

import java.text.ParseException;

import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;

/**
 * A SIP party: its URI (such as sip:echo@127.0.0.1:5080) and the transport protocol used to reach
 * it (UDP, TCP or TLS).
 */
public class SipProfile {
	private SipURI uri;
	private String protocol = "UDP";

	private SipProfile() {
	}

	/**
	 * Builds a profile from a URI string; "sip:" may be left out, as in "user@host".
	 */
	public static class Builder {
		private SipProfile profile = new SipProfile();

		/**
		 * @throws ParseException if the string is not a SIP URI
		 */
		public Builder(String uriString) throws ParseException {
			if (uriString == null)
				throw new NullPointerException("uriString cannot be null");
			String s = uriString.trim();
			if (!s.toLowerCase().startsWith("sip:") && !s.toLowerCase().startsWith("sips:"))
				s = "sip:" + s;
			URI uri;
			try {
				uri = SipFactory.getInstance().createAddressFactory().createURI(s);
			} catch (PeerUnavailableException e) {
				throw new IllegalStateException(e);
			}
			if (!(uri instanceof SipURI))
				throw new ParseException(uriString + " is not a SIP URI", 0);
			profile.uri = (SipURI) uri;
			if (profile.uri.getTransportParam() != null)
				setProtocol(profile.uri.getTransportParam());
		}

		/**
		 * @param protocol UDP, TCP or TLS, in any case
		 */
		public Builder setProtocol(String protocol) {
			String p = protocol.toUpperCase();
			if (!p.equals("UDP") && !p.equals("TCP") && !p.equals("TLS"))
				throw new IllegalArgumentException("unsupported protocol: " + protocol);
			profile.protocol = p;
			return this;
		}

		public SipProfile build() {
			return profile;
		}
	}

	public String getUriString() {
		return uri.toString();
	}

	public String getProtocol() {
		return protocol;
	}

	SipURI getUri() {
		return uri;
	}
}
