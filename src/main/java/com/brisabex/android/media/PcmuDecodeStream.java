/*
 * Plays mu-law RTP payloads as 8 kHz mono 16-bit PCM, decoding each payload byte through the
 * native G.711 decoder into one two-byte sample.
 */
package com.brisabex.android.media;

import android.media.AudioFormat;
import android.media.AudioManager;

import com.brisabex.android.codec.G711Decoder;

public class PcmuDecodeStream extends AudioDecodeStream
{
	private G711Decoder decoder;

	public PcmuDecodeStream()
	{
		super(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 2000);
		decoder = new G711Decoder();
	}

	@Override
	public int getBufferSize(int payloadLength)
	{
		// Each mu-law byte becomes one 16-bit sample, so a 160-byte payload needs 320 bytes.
		return payloadLength * 2;
	}

	@Override
	public int decode(byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen)
	{
		// The output length is set to slen * 2 to match getBufferSize, rather than taken from
		// dlen.
		decoder.decode(false, src, sindex, slen, dst, dindex, slen * 2);
		return slen * 2;
	}
}
