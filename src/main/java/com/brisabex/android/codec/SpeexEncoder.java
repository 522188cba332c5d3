/*
 * Wraps a native Speex encoder whose state is reached through a long handle allocated in the
 * constructor. Callers set quality and mode with initialize(), encode byte ranges, then call
 * release(). release() zeroes the handle, so repeated calls are harmless. finalize() passes the
 * current handle to the native release.
 */
package com.brisabex.android.codec;

public class SpeexEncoder {
	public static final int ENCODE_NB = 0;
	/**
	 * Wideband mode value, one above narrowband (0).
	 */
	public static final int ENCODE_WB = ENCODE_NB + 1;
	private long handle;

	public SpeexEncoder() {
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

	public int initialize(int cq, int mode) {
		return initialize(handle, cq, mode);
	}

	public int encode(byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen) {
		return encode(handle, src, sindex, slen, dst, dindex, dlen);
	}

	public void release() {
		if (handle > 0) {
			release(handle);
			handle = 0;
		}
	}

	private native long allocate();

	private native void release(long h);

	private native int initialize(long h, int cq, int mode);

	private native int encode(long h, byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen);
}
