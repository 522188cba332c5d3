package com.brisabex.android.net.sip;

import android.content.Context;

import java.util.Properties;
import java.util.UUID;

import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.SipStack;

/**
 * Places SIP audio calls.
 */
public class SipManager {
	private Context context;

	private SipManager(Context context) {
		this.context = context;
	}

	public static SipManager newInstance(Context context) {
		return new SipManager(context);
	}

	/**
	 * Returns the call at once; the INVITE goes out from the call's own thread, and the listener
	 * hears of the answer or of a failure.
	 * 
	 * @param timeout seconds to wait for an answer
	 * @param pin digits sent as DTMF once the call is established, or null
	 */
	public SipAudioCall makeAudioCall(SipProfile localProfile, SipProfile peerProfile, SipAudioCall.Listener listener, int timeout,
			String pin) throws SipException {
		SipAudioCall call = new SipAudioCall(this, context, localProfile);
		call.setListener(listener);
		call.makeCall(peerProfile, timeout, pin);
		return call;
	}

	/**
	 * A new SIP stack for one call, which stops it when it ends. A stack takes one listener, so
	 * calls that overlap, as when the channel is switched, each need their own. The factory keeps
	 * each stack it makes; a stopped one holds no threads or sockets.
	 */
	SipStack createSipStack() throws PeerUnavailableException {
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		// Unique, since the factory returns an existing stack of the same name
		properties.setProperty("javax.sip.STACK_NAME", "SipManager-" + UUID.randomUUID());
		properties.setProperty("gov.nist.javax.sip.NETWORK_LAYER", SipNetworkLayer.class.getName());
		return factory.createSipStack(properties);
	}
}
