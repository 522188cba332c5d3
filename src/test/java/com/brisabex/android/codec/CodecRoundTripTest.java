/*
 * Round-trips audio through the G711, Speex and iLBC codecs as plain JUnit tests. tone builds
 * little-endian 16-bit PCM, sample reads one sample back, and bestCorrelation scores how closely
 * the decoded audio follows the input. G711 is checked against exact codes and decoded levels for
 * three extreme samples and then on a tone. The other codecs, being lossy, are checked only by
 * correlation, and iLBC also by the frequency of its zero crossings.
 */
package com.brisabex.android.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The JNI codecs, loaded from the build's native folder (plain JUnit: Robolectric would turn
 * native methods into no-ops).
 */
public class CodecRoundTripTest {

	/**
	 * Writes each sample low byte first, then high byte, so the result holds samples * 2 bytes.
	 * For example, 800 samples at 8000 Hz is 0.1 s of audio in 1600 bytes.
	 */
	static byte[] tone(int samples, int rate, int hz, int amplitude) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			int s = (int) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / rate));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	static int sample(byte[] pcm, int i) {
		// The high byte stays signed when shifted, and the cast to short keeps the sign. So 0xFF,
		// 0x7F gives 32767, and 0x00, 0x80 gives -32768.
		return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
	}

	/** Highest normalized correlation of output with input over codec delays up to maxLag samples. */
	static double bestCorrelation(byte[] in, byte[] out, int from, int count, int maxLag) {
		// Starting at 0 means a negatively correlated output scores 0. Out is read up to index
		// from + count + maxLag - 1, so it must be at least that long.
		double best = 0;
		for (int lag = 0; lag <= maxLag; lag++) {
			double xy = 0, xx = 0, yy = 0;
			for (int i = from; i < from + count; i++) {
				int x = sample(in, i), y = sample(out, i + lag);
				xy += x * y;
				xx += x * x;
				yy += y * y;
			}
			// The + 1 keeps the division defined when either block is all zeros, which then scores
			// 0.
			best = Math.max(best, xy / Math.sqrt(xx * yy + 1));
		}
		return best;
	}

	@Test
	public void g711FollowsTheStandardInBothLaws() {
		G711Encoder encoder = new G711Encoder();
		G711Decoder decoder = new G711Decoder();
		byte[] pcm = { 0, 0, (byte) 0xFF, 0x7F, 0x00, (byte) 0x80 }; // 0, 32767, -32768
		byte[] code = new byte[3];
		byte[] back = new byte[6];

		// The false pass is mu-law and the true pass at 156 is A-law, as the loop variable alaw
		// shows. Three samples become three code bytes.
		encoder.encode(false, pcm, 0, 6, code, 0, 3);
		assertEquals(0xFF, code[0] & 0xFF);
		assertEquals(0x80, code[1] & 0xFF);
		assertEquals(0x00, code[2] & 0xFF);
		decoder.decode(false, code, 0, 3, back, 0, 6);
		assertEquals(0, sample(back, 0));
		// Decoding gives the law's reconstruction level, not the input, so 32767 comes back as
		// 32124 here and 32256 in A-law.
		assertEquals(32124, sample(back, 1));
		assertEquals(-32124, sample(back, 2));

		encoder.encode(true, pcm, 0, 6, code, 0, 3);
		assertEquals(0xD5, code[0] & 0xFF);
		assertEquals(0xAA, code[1] & 0xFF);
		assertEquals(0x2A, code[2] & 0xFF);
		decoder.decode(true, code, 0, 3, back, 0, 6);
		assertEquals(8, sample(back, 0));
		assertEquals(32256, sample(back, 1));
		assertEquals(-32256, sample(back, 2));

		for (boolean alaw : new boolean[] { false, true }) {
			byte[] in = tone(800, 8000, 440, 12000);
			byte[] encoded = new byte[800];
			byte[] out = new byte[1600];
			encoder.encode(alaw, in, 0, in.length, encoded, 0, encoded.length);
			decoder.decode(alaw, encoded, 0, encoded.length, out, 0, out.length);
			// G711 codes each sample on its own, so no lag is searched.
			assertTrue(bestCorrelation(in, out, 0, 800, 0) > 0.99);
		}
	}

	@Test
	public void speexToneComesBackCloseInBothModes() {
		assertSpeexRoundTrip(SpeexEncoder.ENCODE_NB, 8000, 160);
		assertSpeexRoundTrip(SpeexEncoder.ENCODE_WB, 16000, 320);
	}

	private void assertSpeexRoundTrip(int mode, int rate, int frameSamples) {
		SpeexEncoder encoder = new SpeexEncoder();
		SpeexDecoder decoder = new SpeexDecoder();
		// Both initialize calls must return 0 before encoding.
		assertEquals(0, encoder.initialize(8, mode));
		assertEquals(0, decoder.initialize(1, mode));
		int frames = 50;
		byte[] in = tone(frames * frameSamples, rate, 500, 8000);
		byte[] out = new byte[in.length];
		byte[] packet = new byte[200];
		// Two frames per packet, as the codec packs them
		for (int f = 0; f < frames; f += 2) {
			int len = encoder.encode(in, f * frameSamples * 2, 4 * frameSamples, packet, 0, packet.length);
			// Checks real compression: a packet must be shorter than its 4 * frameSamples bytes of
			// PCM (for example, 640 bytes in narrowband).
			assertTrue(len > 0 && len < 4 * frameSamples);
			assertEquals(4 * frameSamples, decoder.decode(packet, 0, len, out, f * frameSamples * 2, 4 * frameSamples));
		}
		encoder.release();
		decoder.release();
		// Skips the first 10 frames and allows up to two frames of delay. In narrowband that reads
		// from sample 1600 for 4800 samples with lag up to 320, ending below the 8000 samples
		// written.
		assertTrue(bestCorrelation(in, out, frameSamples * 10, frameSamples * 30, frameSamples * 2) > 0.95);
	}

	@Test
	public void iLBCStandInToneComesBackAtItsFrequencyInBothModes() {
		for (int mode : new int[] { iLBCEncoder.FRAME_SIZE_20MS, iLBCEncoder.FRAME_SIZE_30MS }) {
			// At 8 kHz a millisecond is 8 samples, so a 20 ms frame is 160 samples and becomes 38
			// bytes.
			int frameSamples = mode * 8, frameBytes = mode == 20 ? 38 : 50, frames = 25;
			iLBCEncoder encoder = new iLBCEncoder();
			iLBCDecoder decoder = new iLBCDecoder();
			encoder.initialize(mode);
			assertEquals(0, decoder.initialize(mode));
			byte[] in = tone(frames * frameSamples, 8000, 400, 8000);
			byte[] encoded = new byte[frames * frameBytes];
			byte[] out = new byte[in.length];
			// Encodes the whole buffer in one call, so 25 frames must give exactly 25 * frameBytes
			// bytes.
			assertEquals(encoded.length, encoder.encode(in, 0, in.length, encoded, 0, encoded.length));
			assertEquals(out.length, decoder.decode(encoded, 0, encoded.length, out, 0, out.length));
			encoder.release();
			decoder.release();
			// 400 Hz crosses zero 800 times a second
			int crossings = 0;
			for (int i = 1; i < frames * frameSamples; i++)
				if ((sample(out, i - 1) < 0) != (sample(out, i) < 0))
					crossings++;
			// Each period crosses zero twice. With 20 ms frames, 4000 samples is 0.5 s, and about
			// 400 crossings give 400 * 8000 / 8000 = 400 Hz, within 20 Hz.
			assertEquals(400.0, crossings * 8000.0 / (2 * frames * frameSamples), 20);
			assertTrue(bestCorrelation(in, out, 0, frames * frameSamples, 0) > 0.95);
		}
	}
}
