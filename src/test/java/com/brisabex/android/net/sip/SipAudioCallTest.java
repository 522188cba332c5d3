/*
 * Drives SipAudioCall end to end under Robolectric, with NativeCodecRunner so that the codecs' JNI
 * libraries load. call builds the local and remote profiles and places the call; Events turns the
 * listener callbacks into latches and counters that the tests wait on. The echo test sends a 1 kHz
 * microphone tone as PCMU and detects it in AudioTrack writes with isTone. It then checks the
 * talk-button mutes, ends the call and reads the peer's log for the pin. Another test places a
 * call to a socket that never answers and expects a CANCEL after the timeout.
 */
package com.brisabex.android.net.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.IBinder;

import com.brisabex.android.media.PcmuEncodeStream;
import com.brisabex.android.net.rtp.AudioCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Calls placed as SipCallService.startCall places them, to baresip's echo module (EchoPeer),
 * which sends the call's audio back.
 */
@RunWith(NativeCodecRunner.class)
public class SipAudioCallTest {

	/**
	 * Only the service's methods are used, such as determineLocalIp, so binding returns nothing.
	 */
	public static class TestSipService extends SipService {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	/** Records what a call tells its listener; starts the audio as SipCallService does. */
	static class Events extends SipAudioCall.Listener {
		/**
		 * Each latch counts one, so an await returns at the first matching callback.
		 */
		CountDownLatch established = new CountDownLatch(1);
		CountDownLatch ended = new CountDownLatch(1);
		CountDownLatch error = new CountDownLatch(1);
		AtomicInteger mutedChanges = new AtomicInteger();
		/**
		 * Volatile, since the callback thread writes these and the test thread reads them.
		 */
		volatile Throwable audioFailure;
		volatile String errorText;

		@Override
		public void onCallEstablished(SipAudioCall call) {
			try {
				// Starts the audio inside the callback, before the latch releases the test. An
				// exception is stored rather than thrown, so the test can rethrow it.
				call.startAudioNoEvents(false);
			} catch (Throwable e) {
				audioFailure = e;
			}
			established.countDown();
		}

		@Override
		public void onCallEnded(SipAudioCall call) {
			ended.countDown();
		}

		@Override
		public void onCallMutedChanged(SipAudioCall call) {
			mutedChanges.incrementAndGet();
		}

		@Override
		public void onError(SipAudioCall call, int errorCode, String errorMessage) {
			// Shown in the assertion message if the call is never established.
			errorText = errorCode + " " + errorMessage;
			error.countDown();
		}
	}

	private TestSipService service;
	private EchoPeer peer;

	@Before
	public void setUp() {
		service = Robolectric.setupService(TestSipService.class);
	}

	@After
	public void tearDown() throws Exception {
		// Resets the shared microphone source and AudioTrack listeners so the next test starts
		// clean.
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.resetTest();
		// The echo test stops the peer itself and clears the field, so it is not stopped twice.
		if (peer != null)
			peer.stop();
	}

	/** As SipCallService.startCall builds the profiles and places the call. */
	private SipAudioCall call(String endPoint, Events events, int timeout, String pin) throws Exception {
		// PCMU matches the g711 module the echo peer loads and the encoding the tone check relies
		// on.
		AudioCodec.setPreferredCodec("PCMU");
		SipProfile remoteProfile = new SipProfile.Builder(endPoint).build();
		String ip = service.determineLocalIp();
		// The address may start with a slash, which would break the SIP URI.
		if (ip.startsWith("/"))
			ip = ip.substring(1);
		SipProfile.Builder builder = new SipProfile.Builder("operator@" + ip);
		// Puts the local profile on the same transport as the remote one.
		builder.setProtocol(remoteProfile.getProtocol());
		return SipManager.newInstance(service).makeAudioCall(builder.build(), remoteProfile, events, timeout, pin);
	}

	@Test
	public void callToEchoCarriesPcmuBothWaysAndEnds() throws Exception {
		peer = EchoPeer.start(0);
		ToneMicrophone.install(1000);
		final CountDownLatch toneHeard = new CountDownLatch(10);
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				// Takes 320-byte blocks, which are 160 samples: 20 ms at 8 kHz and 20 periods of 1
				// kHz. A trailing partial block is ignored.
				for (int b = 0; b + 320 <= data.length; b += 320) {
					if (isTone(data, b, 160))
						toneHeard.countDown();
				}
			}
		});
		Events events = new Events();
		SipAudioCall call = call(peer.uri, events, 600, "1#");
		// makeAudioCall returns before the answer, so the call is not yet in progress.
		assertFalse(call.isInCall());
		assertTrue("not established: " + events.errorText, events.established.await(10, TimeUnit.SECONDS));
		if (events.audioFailure != null)
			throw new AssertionError("audio did not start", events.audioFailure);
		assertTrue(call.isInCall());
		// A call starts with the microphone muted.
		assertTrue(call.isMuted());

		// Talk button held: the tone goes out as PCMU and comes back decoded
		call.setMute(true, false);
		assertFalse(call.isMuted());
		assertTrue(call.isIncomingMuted());
		assertTrue("no echo of the tone", toneHeard.await(10, TimeUnit.SECONDS));

		// Latched talk button: the timeout mutes the microphone again and tells the listener
		call.setMute(false, true);
		// Counts muted changes from here: one when setMute unmutes and one when the timeout mutes
		// again.
		int changes = events.mutedChanges.get();
		call.setMute(true, false, false, true, 1);
		assertFalse(call.isMuted());
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (events.mutedChanges.get() < changes + 2 && System.nanoTime() < end)
			Thread.sleep(50);
		// The exact equality also catches an extra change.
		assertEquals(changes + 2, events.mutedChanges.get());
		assertTrue(call.isMuted());
		assertFalse(call.isIncomingMuted());

		call.endCall();
		assertTrue("not ended", events.ended.await(5, TimeUnit.SECONDS));
		assertFalse(call.isInCall());
		// A count still at 1 means onError was never called.
		assertEquals(1, events.error.getCount());

		// The pin went out as telephone events after the answer
		peer.stop();
		String peerLog = peer.output();
		peer = null;
		int one = peerLog.indexOf("received event: '1' (end=1)");
		assertTrue(peerLog, one >= 0 && one < peerLog.indexOf("received event: '#' (end=1)"));
	}

	/** Whether the block of 16-bit samples is mostly a 1 kHz tone (Goertzel over 20 periods). */
	static boolean isTone(byte[] pcm, int offset, int samples) {
		// The coefficient is 2cos(π/4), about 1.414.
		double coeff = 2 * Math.cos(2 * Math.PI * 1000 / 8000), s1 = 0, s2 = 0, energy = 0;
		for (int i = 0; i < samples; i++) {
			int x = (short) ((pcm[offset + 2 * i] & 0xFF) | (pcm[offset + 2 * i + 1] << 8));
			double s = x + coeff * s1 - s2;
			s2 = s1;
			s1 = s;
			energy += (double) x * x;
		}
		double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
		// Energy above samples * 10^6 means an RMS above 1000. For a pure tone over whole periods,
		// the power equals energy * samples / 2, so the ratio is near 1 and noise pushes it below
		// 0.8.
		return energy > samples * 1000000.0 && power / (energy * samples / 2) > 0.8;
	}

	/** The microphone stream, once closed, takes a mute change without touching its released recorder. */
	@Test
	public void encodeStreamMutedAfterCloseStaysClosed() {
		PcmuEncodeStream stream = new PcmuEncodeStream();
		stream.close();
		// Passes if neither mute change throws.
		stream.setMute(false);
		stream.setMute(true);
	}

	@Test
	public void unansweredCallIsCancelledAfterItsTimeout() throws Exception {
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			// The timeout makes receive throw instead of hanging if nothing arrives.
			silent.setSoTimeout(5000);
			Events events = new Events();
			// A timeout of 1 and no pin.
			SipAudioCall call = call("sip:nobody@127.0.0.1:" + silent.getLocalPort(), events, 1, null);
			byte[] buffer = new byte[4096];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			silent.receive(packet);
			assertTrue(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("INVITE sip:nobody@127.0.0.1"));
			assertTrue("no error", events.error.await(5, TimeUnit.SECONDS));
			String request;
			// Skips INVITE retransmissions until the next request.
			do {
				silent.receive(packet);
				request = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
			} while (request.startsWith("INVITE"));
			assertTrue(request, request.startsWith("CANCEL sip:nobody@127.0.0.1"));
			assertFalse(call.isInCall());
			// The unanswered call fails through onError only; onCallEnded is not called.
			assertEquals(1, events.ended.getCount());
		} finally {
			silent.close();
		}
	}
}
