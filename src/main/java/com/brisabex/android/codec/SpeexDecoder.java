/*
 * Wraps a native Speex decoder whose state is reached through a long handle allocated in the
 * constructor. Callers set the enhancement and mode with initialize(), decode byte ranges, then
 * call release(). release() zeroes the handle, so a second call does nothing. finalize() passes
 * the current handle to the native release.
 */
package com.brisabex.android.codec;

public class SpeexDecoder {
	public static final int DECODE_NB = 0;
	/**
	 * Wideband mode value, one above narrowband (0).
	 */
	public static final int DECODE_WB = DECODE_NB + 1;
	private long handle;

	public SpeexDecoder() {
		System.loadLibrary("speex");
		handle = allocate();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			release(handle);
		} finally {
			super.finalize();
		}
	}

	public int initialize(int enhancement, int mode) {
		return initialize(handle, enhancement, mode);
	}

	public int decode(byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen) {
	    return decode(handle, src, sindex, slen, dst, dindex, dlen);
	}

	public void release() {
		if (handle > 0) {
			release(handle);
			handle = 0;
		}
	}

	private native long allocate();

	private native void release(long h);

	private native int initialize(long h, int enhancement, int mode);

	private native int decode(long h, byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen);
}
