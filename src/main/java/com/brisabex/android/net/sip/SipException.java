package com.brisabex.android.net.sip;

/**
 * Thrown when a SIP operation cannot be carried out.
 */
public class SipException extends Exception {
	private static final long serialVersionUID = 1L;

	public SipException(String message) {
		super(message);
	}
}
