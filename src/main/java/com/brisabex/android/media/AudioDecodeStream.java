package com.brisabex.android.media;

import android.media.AudioTrack;

import com.brisabex.net.RtpPacket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Plays incoming RTP audio: packets are queued in the jitter buffer, and one background thread
 * decodes them with the subclass codec and writes PCM to a streaming AudioTrack.
 */
public abstract class AudioDecodeStream extends RtpSinkStream implements JitterBuffer.LostPacketHandler {

	private static Logger log = Logger.getLogger(AudioDecodeStream.class.getName());

	private AudioTrack audioTrack;
	private byte[] pcmBuffer;
	private JitterBuffer jitterBuffer;
	private boolean playing;
	private boolean firstPacket = true;
	private DecodeStreamListener decodeStreamListener;
	private boolean started;
	private ExecutorService executor;
	private boolean muted;
	private int packetsReceived;

	// Payload type of telephone events (DTMF)
	private int telephoneEventType = -1;

	// / <summary>
	// / Constructor for a streaming audio track
	// / </summary>
	// / <param name="streamType">The type of the audio stream. See
	// AudioManager's documentation for
	// /Values</param>
	// / <param name="sampleRateInHz">The sample rate expressed in Hertz</param>
	// / <param name="channelConfig">Describes the configuration of the
	// audio channels</param>
	// / <param name="audioFormat">The format of the audio data</param>
	// / <param name="bufferSize">The size of the buffer where the audio data
	// is transferred from for playback</param>
	protected AudioDecodeStream(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSize) {
		// Streaming mode lets the playback loop feed samples incrementally through write().
		audioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
		jitterBuffer = new JitterBuffer(this);
	}

	@Override
	public void handleLostPackets(RtpPacket last, RtpPacket current) {
		int lastSeqNum = last.getSequenceNumber();
		int currentSeqNum = current.getSequenceNumber();

		// is there a rollover?
		if (currentSeqNum < lastSeqNum) {
			// Sequence numbers are 16-bit, so a smaller current number means a wrap; e.g. last
			// 65534, current 1 becomes 65537, giving 65537 - 65534 - 1 = 2 lost.
			currentSeqNum += 0x10000;
		}

		int lostSeqCount = currentSeqNum - lastSeqNum - 1;

		log.info("lost packet count: " + lostSeqCount);
	}

	// / <summary>
	// / Called when the stream has started to process packets
	// / </summary>
	@Override
	public void onStarted() {
		super.onStarted();
		float volume = AudioTrack.getMaxVolume();
		int result = audioTrack.setStereoVolume(volume, volume);
		if (result != AudioTrack.SUCCESS)
			log.info("failed to set default volume");
		audioTrack.play();
		playing = true;
		log.info("start audio playback");

		// started keeps a second onStarted() from creating another playback thread.
		if (!started) {
			executor = Executors.newSingleThreadExecutor();
			executor.execute(audioPlaybackLoop);
			started = true;
		}
	}

	// / TODO: add different states (INIT, CLOSING) in which rtp packets are not
	// allowed
	// / <summary>
	// / Method called when the stream is being closed
	// / </summary>
	@Override
	public void onClose() {
		if (audioTrack != null) {
			log.info("stop audio playback");
			try {
				audioTrack.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			audioTrack.release();
			audioTrack = null;
		}
	}

	// / <summary>
	// / Method called when the stream has stopped
	// / </summary>
	@Override
	public void onStopped() {
		// Clearing playing lets the loop exit after its current take(); shutdown() does not
		// interrupt a blocked take(), and the wait is capped at one second.
		playing = false;
		if (executor != null) {
			executor.shutdown();
			try {
				executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private Runnable audioPlaybackLoop = new Runnable() {
		@Override
		public void run() {
			while (playing) {
				RtpPacket rtpPacket;
				try {
					// Blocks until a packet arrives; JitterBuffer.take() has already dropped late
					// and duplicate packets.
					rtpPacket = jitterBuffer.take();
				} catch (InterruptedException e) {
					log.info("audio playback loop interrupted!");
					break;
				}

				ChannelBuffer payloadChannelBuffer = rtpPacket.getPayload();
				int payloadSize = payloadChannelBuffer.readableBytes();
				// Telephone events are only logged and never decoded; until a payload type is set,
				// telephoneEventType is -1.
				if (rtpPacket.getPayloadType() == telephoneEventType) {
					// / TODO: process payload and send event to call
					log.info("Recieved telephone event " + telephoneEventType);
				} else {

					// Must run before decoding so pcmBuffer holds getBufferSize(payloadSize)
					// bytes; it only ever grows.
					growBuffer(payloadSize);

					// / finally, decode the packet with the
					// / concrete implementation of the decode stream
					int decoded = decode(payloadChannelBuffer.array(), payloadChannelBuffer.arrayOffset(), payloadSize, pcmBuffer, 0,
							pcmBuffer.length);

					// Only the decoded length is played, since pcmBuffer may be larger from an
					// earlier packet.
					playAudioSample(pcmBuffer, decoded);
				}
			}
		}
	};

	// / <summary>
	// / Method which play the decoded audio samples
	// / </summary>
	private void playAudioSample(byte[] audioSample, int audioSampleLength) {
		// Loops because write() may accept fewer bytes than offered; an invalid-operation result
		// ends the playback thread with an exception, and a bad-value result drops the rest of the
		// sample.
		int written = 0;
		while (written < audioSampleLength) { // loop until all data written
			int result = audioTrack.write(audioSample, written, audioSampleLength - written);
			if (result == AudioTrack.ERROR_INVALID_OPERATION)
				throw new RuntimeException("Invalid operation on audio track");
			else if (result == AudioTrack.ERROR_BAD_VALUE) {
				log.info("decode bytes out of range, decoded: " + audioSampleLength + " written: " + written);
				break;
			}
			written += result;
		}
	}

	// / <summary>
	// / Virtual callback which retrieves the size of the decode buffer
	// / when a payload of len payloadLength has been received.
	// / </summary>
	// / <param name="payloadLength">The payload length</param>
	// / <returns>The size required to decode the received payload</returns>
	public abstract int getBufferSize(int payloadLength);

	// / <summary>
	// / Virtual callback method for the actual decoding algorithm
	// / </summary>
	// / <param name="src">The encoded payload</param>
	// / <param name="dst">Destination of the decoded data</param>
	// / <returns>The length of the decoded data</returns>
	public abstract int decode(byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen);

	// / <summary>
	// / Callback for a received RTP packet
	// / <para>- Notifies the listener on the first packet
	// / - Queues the packet in the jitter buffer while playing
	// / </para>
	// / </summary>
	// / <param name="packet">The received RTP packet</param>
	@Override
	public void rtpReceived(RtpPacket packet) {
		// The listener fires on the very first packet, even when that packet is then dropped
		// because playback has not started.
		if (firstPacket) {
			firstPacket = false;
			if (decodeStreamListener != null)
				decodeStreamListener.onStreamingStarted();
		}
		// Packets arriving before onStarted() are discarded, not queued.
		if (!playing) {
			log.info("dropped early sample");
			return;
		}
		jitterBuffer.put(packet);

		// Logs every 250 packets, starting with the first, since the count is still 0 then.
		if (packetsReceived % 250 == 0) {
			log.info("received packet count: " + packetsReceived);
			log.info("packet queued: " + jitterBuffer.size());
		}
		packetsReceived++;
	}

	// / <summary>
	// / Method used to grow the buffer to a new payloadLength
	// / </summary>
	// / <param name="payloadLength">The payload length the buffer must be
	// able to decode</param>
	private void growBuffer(int payloadLength) {
		int requiredBufferSize = getBufferSize(payloadLength);
		// Reallocated only when too small, so one buffer is reused across packets.
		if (pcmBuffer == null || pcmBuffer.length < requiredBufferSize)
			pcmBuffer = new byte[requiredBufferSize];
	}

	// / <summary>
	// / Method called when muting the stream
	// / </summary>
	// / <param name="value">The requested mute state</param>
	public void setMute(boolean value) {
		log.info("setMute - current: " + muted + ", requested: " + value);
		// Switches between max and min volume; repeating the current state does nothing. The flag
		// flips before the volume call, so a failing call throws with muted already changed.
		if (muted != value) {
			float volume = 0.0f;
			if (muted) {
				volume = AudioTrack.getMaxVolume();
			} else {
				volume = AudioTrack.getMinVolume();
			}
			muted = !muted;
			int result = audioTrack.setStereoVolume(volume, volume);
			if (result != AudioTrack.SUCCESS) {
				throw new RuntimeException("Failed to set audio volume: " + result);
			}
		}
	}

	public void setTelephoneEventPayloadType(int payloadType) {
		telephoneEventType = payloadType;
	}

	public void setListener(DecodeStreamListener listener) {
		decodeStreamListener = listener;
	}

	/**
	 * Notified once, on the first received RTP packet.
	 */
	public interface DecodeStreamListener {
		public void onStreamingStarted();
	}

}
