/*
 * Captures 8 kHz mono 16-bit microphone audio in 20 ms frames and turns each frame into mu-law
 * bytes through the native G.711 encoder, halving its size.
 */
package com.brisabex.android.media;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.brisabex.android.codec.G711Encoder;

import java.util.logging.Logger;

public class PcmuEncodeStream extends AudioEncodeStream {
	
	private static Logger log = Logger.getLogger(PcmuEncodeStream.class.getName());

	private G711Encoder encoder;

	public PcmuEncodeStream() {
		super(MediaRecorder.AudioSource.MIC, 8000, 20,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		encoder = new G711Encoder();
	}

	@Override
	public void onStopped() {
		log.info("audio encoder release");
		encoder.release();
	}

	@Override
	public int encode(byte[] pcmBuffer, int pindex, int plen, byte[] dest, int dindex, int dlen) {
		encoder.encode(false, pcmBuffer, pindex, plen, dest, dindex, dlen);
		// One output byte per two PCM bytes, so a 320-byte 20 ms frame yields 160.
		return plen / 2;
	}

	@Override
	public int getBufferSize(int payloadLength) {
		// A PCM input of n bytes encodes to n / 2 bytes.
		return payloadLength / 2;
	}
}
