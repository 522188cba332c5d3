/*
 * Wraps a native iLBC decoder whose state is reached through a long handle allocated in the
 * constructor. Callers pick a mode with initialize() and decode byte ranges. release() frees the
 * handle once and zeroes it, so later calls skip the native release.
 */
package com.brisabex.android.codec;

import java.util.logging.Logger;

public class iLBCDecoder {

	
	private long handle;
	private static Logger log = Logger.getLogger(iLBCDecoder.class.getName());
	
	public iLBCDecoder() {
		System.loadLibrary("ilbc");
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


	public int initialize(int mode) {
		return initialize(handle, mode);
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

	private native int initialize(long h, int mode);

	private native int decode(long h, byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen);
	/**
	 * Frame durations in milliseconds, the two frame lengths the iLBC codec defines.
	 */
	public static final int FRAME_SIZE_20MS = 20;
	public static final int FRAME_SIZE_30MS = 30;


}
