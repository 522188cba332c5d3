package com.brisabex.android.net.sip;

import android.content.Context;

import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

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

	/**
	 * A stack takes one listener, so each call's listener is kept here by the call's provider, and
	 * the stack's one listener hands each event to the call whose provider it came through. Calls
	 * that overlap, as when the channel is switched, then each get their own events.
	 */
	private final Map<Object, SipListener> listeners = new ConcurrentHashMap<Object, SipListener>();

	private final SipListener dispatcher = new SipListener() {
		public void processRequest(RequestEvent event) {
			SipListener l = listeners.get(event.getSource());
			if (l != null)
				l.processRequest(event);
		}

		public void processResponse(ResponseEvent event) {
			SipListener l = listeners.get(event.getSource());
			if (l != null)
				l.processResponse(event);
		}

		public void processTimeout(TimeoutEvent event) {
			SipListener l = listeners.get(event.getSource());
			if (l != null)
				l.processTimeout(event);
		}

		public void processIOException(IOExceptionEvent event) {
			SipListener l = listeners.get(event.getSource());
			if (l != null)
				l.processIOException(event);
		}

		public void processTransactionTerminated(TransactionTerminatedEvent event) {
			SipListener l = listeners.get(event.getSource());
			if (l != null)
				l.processTransactionTerminated(event);
		}

		public void processDialogTerminated(DialogTerminatedEvent event) {
			SipListener l = listeners.get(event.getSource());
			if (l != null)
				l.processDialogTerminated(event);
		}
	};

	void addSipListener(SipProvider provider, SipListener listener) throws TooManyListenersException {
		listeners.put(provider, listener);
		provider.addSipListener(dispatcher);
	}

	void removeSipListener(SipProvider provider) {
		provider.removeSipListener(dispatcher);
		listeners.remove(provider);
	}
}
