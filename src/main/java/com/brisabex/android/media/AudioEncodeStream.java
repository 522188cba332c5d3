package com.brisabex.android.media;

import android.media.AudioRecord;
import android.os.Process;

import java.util.logging.Logger;

/**
 * Captures PCM with AudioRecord, cuts it into fixed-length frames, encodes each with the subclass
 * codec and sends it over the RTP session. It starts muted, with the recorder not yet recording.
 */
public abstract class AudioEncodeStream extends RtpSourceStream {
	private static Logger log = Logger.getLogger(AudioEncodeStream.class.getName());
	protected byte[] buffer;
	protected byte[] outputBuffer;
	protected AudioRecord audioRecord;
	private boolean recording;
	protected byte[] silentBuffer;
	private boolean threadPrioritySet;
	private boolean _setMarker = true;
	private int _sizeOfOneFrameinBytes;
	private int _frameSizeInMS;
	protected boolean muted;

	// / <summary>
	// / Constructor
	// / </summary>
	// / <param name="frameSizeInMS">The size of each audio
	// processing frame</param>
	// / <param name="source">The input device (eg
	// MediaRecorder.AudioSource.MIC)</param>
	// / <param name="sampleRateInHz">The audio sample rate to be used</param>
	// / <param name="channelConfig">Describes the configuration of the
	// audio channels.</param>
	// / <param name="audioFormat">The format of the audio data.</param>
	protected AudioEncodeStream(int source, int sampleRateInHz, int frameSizeInMS, int channelConfig, int audioFormat) {
		log.info("frameSizeInMS: " + frameSizeInMS);
		// Also used as the sleep time per call while muted or when a read returns nothing.
		_frameSizeInMS = frameSizeInMS;
		
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		log.info("Min audio buffer size is : " + minBufferSize);
		
		/**
		 * Frame size in Bytes
		 * multiplied by 2 since it s pcm based
		 */
		_sizeOfOneFrameinBytes = (sampleRateInHz / 1000) * frameSizeInMS * 2;
		
		/**
		 * just to make sure that buffer is a multiple of framesize
		 */
		if (minBufferSize % _sizeOfOneFrameinBytes != 0)
		{
			// Rounds the capture buffer up to whole frames; e.g. 8000 Hz and 20 ms give 160
			// samples, or 320 bytes, so a 4096-byte minimum becomes ceil(12.8) * 320 = 4160.
			float f = (float)minBufferSize / (float)_sizeOfOneFrameinBytes;
			minBufferSize =(int) Math.ceil(f) * _sizeOfOneFrameinBytes;
			log.info("change buffer size to: "+minBufferSize);
		}
		
		buffer = new byte[minBufferSize];
		audioRecord = new AudioRecord(source, sampleRateInHz, channelConfig, audioFormat, minBufferSize);
		// State needs to be initialized
		if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
			throw new IllegalStateException("Couldn't init AudioRecord with the given settings");

		// One frame of zeros, encoded by sendSilentPacket().
		silentBuffer = new byte[_sizeOfOneFrameinBytes];
		
		log.info("Allocating the silent buffer: "+minBufferSize+" bytes");
		
		// Sizes outputBuffer for a full read now, so sendSilentPacket() works before the first
		// sendRtp().
		growBuffer(minBufferSize);
		// The recorder is not started here; setMute(false) starts it.
		muted = true;
		
	}

	// Sends a DTMF telephone event: six packets, then three end-of-event packets
	public void sendDtmf(int payloadType, int keyCode) {
		// The payload is 4 bytes: event code, a flags byte, then a 16-bit big-endian duration.
		// 0x0A leaves the end bit clear; 0x8A sets it for the closing packets.
		byte event = (byte) keyCode;
		int flags;
		// Five times 160, the timestamp step passed to each send.
		int duration = 5 * 160;
		byte[] data = new byte[4];
		int i = 0;
		for (i = 0; i < 6; i++) {
			data[0] = event;
			flags = 0x000A;
			data[1] = (byte) (flags);
			data[2] = (byte) (duration >> 8);
			data[3] = (byte) duration;
			getRtpSession().send(payloadType, data, data.length, false, 160);
		}

		for (i = 0; i < 3; i++) {
			data[0] = event;
			flags = 0x008A;
			data[1] = (byte) (flags);
			data[2] = (byte) (duration >> 8);
			data[3] = (byte) duration;
			getRtpSession().send(payloadType, data, data.length, true, 160);
		}

	}

	// / <summary>
	// / Starts the recording process
	// / </summary>
	@Override
	public void onStarted() {
		recording = true;
		log.info("onStarted");
	}

	// / <summary>
	// / Close and release audio recorder resources
	// / TODO: addd different states (INIT, CLOSING) in which rtp packets are not allowed
	// / </summary>
	@Override
	public synchronized void onClose() {
		// Cleared first so sendRtp() returns early instead of reading a released recorder.
		recording = false;
		log.info("onClose called");
		if (audioRecord != null) {
			// Holding the recorder lock keeps release from running during a blocking read or a
			// setMute().
			synchronized (audioRecord) {
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					audioRecord.stop();
				audioRecord.release();
			}
			audioRecord = null;
		}
	}
	
	

	// / <summary>
	// / Virtual callback which retrieves the size of the encode buffer
	// / when a payload of len payloadLength has been read.
	// / </summary>
	// / <param name="payloadLength">The payload length</param>
	// / <returns>The size of the buffer necessary to encode the received payload</returns>
	public abstract int getBufferSize(int payloadLength);

	// / <summary>
	// / Grows the buffers to the payloadLength
	// / </summary>
	// / <param name="payloadLength"></param>
	protected void growBuffer(int payloadLength) {
		int requiredBufferSize = getBufferSize(payloadLength);
		if (outputBuffer == null || outputBuffer.length < requiredBufferSize)
			outputBuffer = new byte[requiredBufferSize];
	}

	// / <summary>
	// / Virtual callback method for the actual encoding algorithm
	// / </summary>
	// / <param name="pcmBuffer">The input PCM samples</param>
	// / <param name="dest">The destination for the encoded data</param>
	// / <returns>The length of the encoded data</returns>
	public abstract int encode(byte[] pcmBuffer, int pindex, int plen, byte[] dest, int dindex, int dlen);

	// / <summary>
	// / Does the actual encoding and packet sending
	// / <para>- Reads audio samples from the input device
	// / - Grows the encode buffer
	// / - Encodes the audio samples frame by frame
	// / - Sends each encoded frame as an RTP packet
	// / </para>
	// / </summary>
	@Override
	public void sendRtp(Clock clock) {
		if (!recording) {
			log.info("not recording...");
			return;
		}
		// Priority is raised once, on the thread that first sends.
		if (!threadPrioritySet) {
			// highest priority needed for audio
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			threadPrioritySet = true;
		}
		// todo: another solution:
		// todo: when muted, call LockSupport.parkUntil and unparkUntil when needed

		int readBytes;
		// Read under the recorder lock so setMute() cannot stop the recorder mid-read, and under this
		// stream's lock, where a recorder that onClose() released after the check above is null.
		synchronized (this) {
			if (audioRecord == null)
				return;
			synchronized (audioRecord) {
				readBytes = audioRecord.read(buffer, 0, buffer.length); // blocking call
			}
		}
		// todo: readBytes < buffer.length, read again?
		if (readBytes == AudioRecord.ERROR_INVALID_OPERATION)
			throw new IllegalStateException("Couldn't init AudioRecord with the given settings");
		else if (readBytes == AudioRecord.ERROR_BAD_VALUE)
			throw new IllegalStateException("invalid args to AudioRecord.read");

		// While muted nothing is sent, and the first frame after unmuting carries the marker.
		if (muted) {
			_setMarker = true;
			try {
				 Thread.sleep(_frameSizeInMS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}

		if (readBytes > 0) {
			/**
			 * we suppose that we read 1 sample per time 
			 * not all phones return one sample if recording package > one sample
			 * so we made a translation 
			 * numberOfSamples *1000 / 8000 gives the total milliseconds of recorded samples
			 * divided then by _frameSizeInMilliseconds gives the total number of encoded samples
			 */
			
			growBuffer(readBytes);
			int length = readBytes/2;
			// Assumes 8000 Hz 16-bit mono; e.g. 4160 bytes is 2080 samples, or 260 ms, giving 13
			// frames of 20 ms. Bytes that do not fill a whole frame are not sent.
			long millisecondsLength = (length * 1000) / 8000;
			long numberOfEncodedSamples = millisecondsLength / _frameSizeInMS;
			int offset = 0;			
			for (int i = 0; i < numberOfEncodedSamples; i++)
			{
				int dataSize = encode(buffer, offset, _sizeOfOneFrameinBytes, outputBuffer, 0, outputBuffer.length);
				// The last argument is the frame's sample count, half its byte count.
				getRtpSession().send(outputBuffer, dataSize, _setMarker,_sizeOfOneFrameinBytes/2);
				offset += _sizeOfOneFrameinBytes;
				_setMarker = false;
			}
		} 
		
		else if (readBytes == 0)
		{
			log.info("Read is zero");
			try {
				 Thread.sleep(_frameSizeInMS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method called when muting the stream.
	 * 
	 * @param mute the requested mute state
	 */
	public synchronized void setMute(boolean mute) {
		// After onClose() the recorder is released and there is nothing left to mute.
		if (audioRecord == null)
			return;
		synchronized (audioRecord) {
			log.info("Current mute state: " + muted + ", requested mute state: " + mute);

			// The recorder should run exactly when unmuted: muting stops it, unmuting starts it.
			boolean recording = (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);

			if (muted == mute)
				assert mute != recording; // internal error of recording state

			else {
				if (recording) { // is recording, stop
					// muted is set before the flush, so audio still buffered at the stop is
					// discarded, not sent.
					muted = mute; // set new state
					audioRecord.stop(); // stop recording
					log.info("recording stopped");
					flushRecordBuffer(); // flush after set new state

				} else {
					// is stopped, start
					audioRecord.startRecording();
					log.info("recording started");
					muted = mute;
				}
			}
		}
	}

	/**
	 * Drains leftover samples, stopping once read returns 0 or a negative error code.
	 */
	private void flushRecordBuffer() {
		synchronized (audioRecord) {
			// read until nothing is left in the record buffer
			while (audioRecord.read(buffer, 0, buffer.length) > 0) {
			}
		}
	}

	public void sendSilentPacket() {
		// Sends one encoded frame of zeros with the marker set; it relies on outputBuffer from the
		// constructor.
		int dataSize = encode(silentBuffer, 0, silentBuffer.length, outputBuffer, 0, outputBuffer.length);
		getRtpSession().send(outputBuffer, dataSize, true, _sizeOfOneFrameinBytes/2);
		log.info("Sending an intial silent RTP packet");

	}
}
