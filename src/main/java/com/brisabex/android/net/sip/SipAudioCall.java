package com.brisabex.android.net.sip;

import android.content.Context;
import android.media.AudioManager;

import com.brisabex.android.media.PcmuDecodeStream;
import com.brisabex.android.media.PcmuEncodeStream;
import com.brisabex.android.net.rtp.AudioCodec;
import com.brisabex.net.RtpSession;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * An outgoing SIP audio call on its own SIP stack: an INVITE with an SDP offer (the codecs of
 * AudioCodec and telephone-event), ACK on the answer, and BYE, or CANCEL before the answer, to
 * end it. The signalling runs on the call's own thread, so no method waits for the network, and
 * the listener is called from that thread. The audio is PCMU over RTP; the microphone starts
 * muted.
 */
public class SipAudioCall {
	private static Logger log = Logger.getLogger(SipAudioCall.class.getName());

	private static final int TELEPHONE_EVENT_TYPE = 101;

	private static final String DTMF_KEYS = "0123456789*#ABCD";

	/**
	 * Receives the events of a call; each method does nothing unless overridden.
	 */
	public static class Listener {
		public void onCallEstablished(SipAudioCall call) {
		}

		public void onCallEnded(SipAudioCall call) {
		}

		/**
		 * Called on every change of the mute state, including the end of a latch.
		 */
		public void onCallMutedChanged(SipAudioCall call) {
		}

		/**
		 * errorCode is the SIP status of a failure response, or 0.
		 */
		public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		}
	}

	private enum State {
		READY, CALLING, ESTABLISHED, ENDED
	}

	private SipManager manager;
	private Context context;
	private SipProfile localProfile;
	private volatile Listener listener;
	private volatile State state = State.READY;
	private ScheduledThreadPoolExecutor executor;
	private String pin;

	private SipStack sipStack;
	private ListeningPoint listeningPoint;
	private SipProvider sipProvider;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private ClientTransaction inviteTransaction;
	private Dialog dialog;
	private ScheduledFuture<?> callTimer;

	private RtpSession rtpSession;
	private int telephoneEventType = -1;
	private PcmuEncodeStream encodeStream;
	private PcmuDecodeStream decodeStream;
	private boolean duplex;
	private boolean incomingMuted;
	private boolean outgoingMuted = true;
	private ScheduledFuture<?> latchTimer;

	SipAudioCall(SipManager manager, Context context, SipProfile localProfile) {
		this.manager = manager;
		this.context = context;
		this.localProfile = localProfile;
		executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "SipAudioCall");
				thread.setDaemon(true);
				return thread;
			}
		});
		// The thread ends when idle, so an ended call that is never closed holds none.
		executor.setKeepAliveTime(1, TimeUnit.SECONDS);
		executor.allowCoreThreadTimeOut(true);
		executor.setRemoveOnCancelPolicy(true);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Sends the INVITE to peerProfile from the call's thread. Without an answer after timeout
	 * seconds (if positive) the call is cancelled and reported to onError. The pin, if any, is
	 * sent as DTMF digits once the call is established.
	 */
	void makeCall(final SipProfile peerProfile, final int timeout, String pin) throws SipException {
		this.pin = pin;
		post(new Runnable() {
			@Override
			public void run() {
				try {
					sendInvite(peerProfile);
				} catch (Exception e) {
					log.log(Level.WARNING, "cannot place the call", e);
					releaseSip();
					fail(0, "Cannot call " + peerProfile.getUriString() + ": " + e);
					return;
				}
				if (timeout <= 0)
					return;
				callTimer = executor.schedule(new Runnable() {
					@Override
					public void run() {
						if (state == State.CALLING) {
							sendCancel();
							fail(0, "No answer from " + peerProfile.getUriString());
						}
					}
				}, timeout, TimeUnit.SECONDS);
			}
		});
	}

	private void sendInvite(SipProfile peerProfile) throws Exception {
		SipFactory factory = SipFactory.getInstance();
		sipStack = manager.createSipStack();
		addressFactory = factory.createAddressFactory();
		headerFactory = factory.createHeaderFactory();
		messageFactory = factory.createMessageFactory();

		String host = localProfile.getUri().getHost();
		String transport = localProfile.getProtocol().toLowerCase();
		listeningPoint = sipStack.createListeningPoint(host, findFreePort(host, transport), transport);
		sipProvider = sipStack.createSipProvider(listeningPoint);
		sipProvider.addSipListener(sipListener);
		rtpSession = new RtpSession(InetAddress.getByName(host));

		SipURI contactUri = addressFactory.createSipURI(localProfile.getUri().getUser(), host);
		contactUri.setPort(listeningPoint.getPort());
		if (!transport.equals("udp"))
			contactUri.setTransportParam(transport);
		Request invite = messageFactory.createRequest((SipURI) peerProfile.getUri().clone(), Request.INVITE,
				sipProvider.getNewCallId(), headerFactory.createCSeqHeader(1L, Request.INVITE),
				headerFactory.createFromHeader(addressFactory.createAddress(localProfile.getUri()), Integer.toHexString(new Random().nextInt())),
				headerFactory.createToHeader(addressFactory.createAddress(peerProfile.getUri()), null),
				Collections.singletonList(headerFactory.createViaHeader(host, listeningPoint.getPort(), transport, null)),
				headerFactory.createMaxForwardsHeader(70), headerFactory.createContentTypeHeader("application", "sdp"),
				createOffer(host));
		invite.addHeader(headerFactory.createContactHeader(addressFactory.createAddress(contactUri)));

		inviteTransaction = sipProvider.getNewClientTransaction(invite);
		dialog = inviteTransaction.getDialog();
		state = State.CALLING;
		inviteTransaction.sendRequest();
	}

	/**
	 * A port that is free now (the stack takes no port 0).
	 */
	private static int findFreePort(String host, String transport) throws IOException {
		InetAddress address = InetAddress.getByName(host);
		int port;
		if (transport.equals("udp")) {
			DatagramSocket socket = new DatagramSocket(0, address);
			port = socket.getLocalPort();
			socket.close();
		} else {
			ServerSocket socket = new ServerSocket(0, 1, address);
			port = socket.getLocalPort();
			socket.close();
		}
		return port;
	}

	private String createOffer(String host) {
		StringBuilder media = new StringBuilder("m=audio " + rtpSession.getLocalPort() + " RTP/AVP");
		StringBuilder attributes = new StringBuilder();
		for (AudioCodec codec : AudioCodec.getCodecs()) {
			media.append(" ").append(codec.type);
			attributes.append("a=rtpmap:").append(codec.type).append(" ").append(codec.rtpmap).append("\r\n");
		}
		media.append(" ").append(TELEPHONE_EVENT_TYPE);
		long id = System.currentTimeMillis();
		return "v=0\r\n" + "o=- " + id + " " + id + " IN IP4 " + host + "\r\n" + "s=-\r\n" + "c=IN IP4 " + host + "\r\n"
				+ "t=0 0\r\n" + media + "\r\n" + attributes + "a=rtpmap:" + TELEPHONE_EVENT_TYPE + " telephone-event/8000\r\n"
				+ "a=fmtp:" + TELEPHONE_EVENT_TYPE + " 0-15\r\n" + "a=sendrecv\r\n";
	}

	/**
	 * Points the RTP session at the address, port and codec of the SDP answer.
	 */
	private void acceptAnswer(byte[] sdp) throws SipException {
		String host = null;
		int port = -1;
		int type = -1;
		for (String line : new String(sdp == null ? new byte[0] : sdp).split("\r?\n")) {
			if (line.startsWith("c=IN IP4 ")) {
				host = line.substring(9).trim();
			} else if (line.startsWith("m=audio ")) {
				String[] fields = line.split(" ");
				port = Integer.parseInt(fields[1]);
				for (int i = 3; i < fields.length && type < 0; i++) {
					for (AudioCodec codec : AudioCodec.getCodecs()) {
						if (fields[i].equals(Integer.toString(codec.type)))
							type = codec.type;
					}
				}
			} else if (line.startsWith("a=rtpmap:") && line.toLowerCase().contains(" telephone-event/")) {
				telephoneEventType = Integer.parseInt(line.substring(9, line.indexOf(' ')));
			}
		}
		if (host == null || port <= 0 || type < 0)
			throw new SipException("No usable audio in the answer");
		rtpSession.setRemoteAddress(new InetSocketAddress(host, port));
		rtpSession.setPayloadType(type);
	}

	/**
	 * Starts the audio of an established call: incoming audio plays, and the microphone is opened
	 * and closed by setMute (it starts muted). In a duplex call incoming audio is not muted while
	 * the microphone is open.
	 */
	public synchronized void startAudioNoEvents(boolean duplex) {
		if (state != State.ESTABLISHED)
			throw new IllegalStateException("The call is not established");
		this.duplex = duplex;
		getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
		decodeStream = new PcmuDecodeStream();
		decodeStream.setTelephoneEventPayloadType(telephoneEventType);
		decodeStream.initialize(rtpSession);
		encodeStream = new PcmuEncodeStream();
		encodeStream.initialize(rtpSession);
		encodeStream.sendSilentPacket();
		applyMute();
	}

	private synchronized void stopAudio() {
		if (latchTimer != null) {
			latchTimer.cancel(false);
			latchTimer = null;
		}
		if (encodeStream != null || decodeStream != null)
			getAudioManager().setMode(AudioManager.MODE_NORMAL);
		if (encodeStream != null) {
			encodeStream.close();
			encodeStream = null;
		}
		if (decodeStream != null) {
			decodeStream.close();
			decodeStream = null;
		}
		if (rtpSession != null) {
			rtpSession.close();
			rtpSession = null;
		}
	}

	private AudioManager getAudioManager() {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setSpeakerMode(boolean speakerMode) {
		getAudioManager().setSpeakerphoneOn(speakerMode);
	}

	public void setMute(boolean muteIncoming, boolean muteOutgoing) {
		setMute(muteIncoming, muteOutgoing, false, false, 0);
	}

	/**
	 * Mutes or unmutes incoming audio and the microphone. With latch set and the microphone
	 * opened, the microphone is muted again after latchTimeoutSeconds, and incoming audio is then
	 * muted as timeoutMuteIncoming says. Any later call to setMute drops a pending latch.
	 */
	public void setMute(boolean muteIncoming, boolean muteOutgoing, final boolean timeoutMuteIncoming, boolean latch,
			int latchTimeoutSeconds) {
		synchronized (this) {
			if (latchTimer != null) {
				latchTimer.cancel(false);
				latchTimer = null;
			}
			incomingMuted = muteIncoming;
			outgoingMuted = muteOutgoing;
			applyMute();
			if (latch && !muteOutgoing && !executor.isShutdown()) {
				latchTimer = executor.schedule(new Runnable() {
					@Override
					public void run() {
						setMute(timeoutMuteIncoming, true);
					}
				}, latchTimeoutSeconds, TimeUnit.SECONDS);
			}
		}
		Listener l = listener;
		if (l != null)
			l.onCallMutedChanged(this);
	}

	private void applyMute() {
		if (decodeStream != null)
			decodeStream.setMute(isIncomingMuted());
		if (encodeStream != null)
			encodeStream.setMute(outgoingMuted);
	}

	/**
	 * Whether the microphone is muted.
	 */
	public synchronized boolean isMuted() {
		return outgoingMuted;
	}

	public synchronized boolean isIncomingMuted() {
		return incomingMuted && !(duplex && !outgoingMuted);
	}

	public boolean isInCall() {
		return state == State.ESTABLISHED;
	}

	/**
	 * Ends the call from the call's thread: BYE once established, CANCEL before; the listener's
	 * onCallEnded follows.
	 * 
	 * @throws SipException if the call was closed
	 */
	public void endCall() throws SipException {
		post(new Runnable() {
			@Override
			public void run() {
				if (state == State.ENDED)
					return;
				if (state == State.ESTABLISHED)
					sendBye(dialog);
				else
					sendCancel();
				state = State.ENDED;
				end();
				Listener l = listener;
				if (l != null)
					l.onCallEnded(SipAudioCall.this);
			}
		});
	}

	/**
	 * Releases the call without signalling or listener calls; it cannot be used afterwards.
	 */
	public void close() {
		try {
			post(new Runnable() {
				@Override
				public void run() {
					state = State.ENDED;
					end();
					releaseSip();
				}
			});
		} catch (SipException e) {
			// already closed
		}
		executor.shutdown();
	}

	private void post(final Runnable task) throws SipException {
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						task.run();
					} catch (Throwable e) {
						// Logged here, since the executor would keep it silently
						log.log(Level.WARNING, "SIP call task failed", e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			throw new SipException("The call is closed");
		}
	}

	private void sendBye(Dialog d) {
		try {
			Request bye = d.createRequest(Request.BYE);
			d.sendRequest(sipProvider.getNewClientTransaction(bye));
		} catch (Exception e) {
			log.warning("cannot send BYE: " + e);
			releaseSip();
		}
	}

	/**
	 * Cancels the INVITE, or releases the listening point if it was never sent.
	 */
	private void sendCancel() {
		try {
			if (inviteTransaction == null) {
				releaseSip();
				return;
			}
			sipProvider.getNewClientTransaction(inviteTransaction.createCancel()).sendRequest();
		} catch (Exception e) {
			log.warning("cannot send CANCEL: " + e);
			releaseSip();
		}
	}

	private void fail(int errorCode, String message) {
		state = State.ENDED;
		end();
		Listener l = listener;
		if (l != null)
			l.onError(this, errorCode, message);
	}

	private void end() {
		if (callTimer != null)
			callTimer.cancel(false);
		stopAudio();
	}

	/**
	 * Takes the call's listening point off its stack and stops the stack.
	 */
	private void releaseSip() {
		try {
			if (sipProvider != null) {
				sipProvider.removeSipListener(sipListener);
				sipStack.deleteSipProvider(sipProvider);
				sipProvider = null;
			}
			if (listeningPoint != null) {
				sipStack.deleteListeningPoint(listeningPoint);
				listeningPoint = null;
			}
			if (sipStack != null) {
				sipStack.stop();
				sipStack = null;
			}
		} catch (ObjectInUseException e) {
			log.warning("cannot release the listening point: " + e);
		}
	}

	private void handleResponse(ResponseEvent event) throws Exception {
		Response response = event.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		int status = response.getStatusCode();
		if (Request.INVITE.equals(cseq.getMethod())) {
			if (status < 200)
				return;
			if (status >= 300) {
				// A failure response; the stack itself acknowledges it.
				releaseSip();
				if (state == State.CALLING)
					fail(status, response.getReasonPhrase());
				return;
			}
			if (state != State.CALLING && state != State.ENDED)
				return;
			Dialog d = (event.getDialog() != null) ? event.getDialog() : dialog;
			d.sendAck(d.createAck(cseq.getSeqNumber()));
			if (state == State.ENDED) {
				// Answered after a CANCEL
				sendBye(d);
				return;
			}
			dialog = d;
			try {
				acceptAnswer(response.getRawContent());
			} catch (Exception e) {
				sendBye(d);
				fail(0, e.getMessage());
				return;
			}
			if (callTimer != null)
				callTimer.cancel(false);
			state = State.ESTABLISHED;
			Listener l = listener;
			if (l != null)
				l.onCallEstablished(this);
			sendPin();
		} else if (Request.BYE.equals(cseq.getMethod()) && status >= 200) {
			releaseSip();
		}
	}

	/**
	 * Sends the pin as telephone events on the audio stream that the listener started.
	 */
	private void sendPin() {
		if (pin == null || pin.length() == 0)
			return;
		PcmuEncodeStream stream;
		synchronized (this) {
			stream = encodeStream;
		}
		if (stream == null || telephoneEventType < 0) {
			log.warning("cannot send the pin: no audio stream or no telephone events");
			return;
		}
		for (char c : pin.toUpperCase().toCharArray()) {
			int key = DTMF_KEYS.indexOf(c);
			if (key >= 0)
				stream.sendDtmf(telephoneEventType, key);
		}
	}

	private void handleRequest(RequestEvent event) throws Exception {
		Request request = event.getRequest();
		if (!Request.BYE.equals(request.getMethod()))
			return;
		ServerTransaction transaction = event.getServerTransaction();
		if (transaction == null)
			transaction = sipProvider.getNewServerTransaction(request);
		transaction.sendResponse(messageFactory.createResponse(Response.OK, request));
		if (state == State.ESTABLISHED) {
			state = State.ENDED;
			end();
			Listener l = listener;
			if (l != null)
				l.onCallEnded(this);
		}
		releaseSip();
	}

	private void handleTimeout(TimeoutEvent event) {
		if (state == State.CALLING && event.getClientTransaction() == inviteTransaction) {
			releaseSip();
			fail(0, "No response from the peer");
		} else if (state == State.ENDED) {
			releaseSip();
		}
	}

	private void handleIOException(IOExceptionEvent event) {
		releaseSip();
		fail(0, "I/O error towards " + event.getHost());
	}

	/**
	 * Hands the stack's events to the call's thread.
	 */
	private SipListener sipListener = new SipListener() {
		private void dispatch(final Object event) {
			try {
				post(new Runnable() {
					@Override
					public void run() {
						try {
							if (sipProvider == null)
								return;
							if (event instanceof ResponseEvent)
								handleResponse((ResponseEvent) event);
							else if (event instanceof RequestEvent)
								handleRequest((RequestEvent) event);
							else if (event instanceof TimeoutEvent)
								handleTimeout((TimeoutEvent) event);
							else if (event instanceof IOExceptionEvent && state == State.CALLING)
								handleIOException((IOExceptionEvent) event);
						} catch (Exception e) {
							log.log(Level.WARNING, "SIP event failed", e);
						}
					}
				});
			} catch (SipException e) {
				// closed
			}
		}

		@Override
		public void processRequest(RequestEvent event) {
			dispatch(event);
		}

		@Override
		public void processResponse(ResponseEvent event) {
			dispatch(event);
		}

		@Override
		public void processTimeout(TimeoutEvent event) {
			dispatch(event);
		}

		@Override
		public void processIOException(IOExceptionEvent event) {
			dispatch(event);
		}

		@Override
		public void processTransactionTerminated(TransactionTerminatedEvent event) {
		}

		@Override
		public void processDialogTerminated(DialogTerminatedEvent event) {
		}
	};
}
