package com.brisabex.android.net.sip;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone of Robolectric's AudioRecord for call tests: while recording it hears a tone at
 * 8 kHz, delivered at the real rate; once stopped a read returns 0, as a device's does when
 * drained. (Robolectric's default fills every read, so AudioEncodeStream's flush after a mute
 * would read forever.) ShadowAudioRecord.clearSource() removes it.
 */
public class ToneMicrophone {
	public static void install(final int hz) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			int phase;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
					return 0;
				for (int i = 0; i + 1 < size; i += 2, phase++) {
					int s = (int) (8000 * Math.sin(2 * Math.PI * hz * phase / 8000));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}
}
