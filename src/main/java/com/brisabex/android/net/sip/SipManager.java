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
	private SipStack sipStack;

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
	 * The SIP stack of this manager's calls, made on first use; each call adds its own listening
	 * point. The stack factory keeps every stack it makes, so one stack serves all calls.
	 */
	synchronized SipStack getSipStack() throws PeerUnavailableException {
		if (sipStack == null) {
			SipFactory factory = SipFactory.getInstance();
			factory.setPathName("gov.nist");
			Properties properties = new Properties();
			// Unique, since the factory returns an existing stack of the same name
			properties.setProperty("javax.sip.STACK_NAME", "SipManager-" + UUID.randomUUID());
			properties.setProperty("gov.nist.javax.sip.NETWORK_LAYER", SipNetworkLayer.class.getName());
			sipStack = factory.createSipStack(properties);
		}
		return sipStack;
	}
}
