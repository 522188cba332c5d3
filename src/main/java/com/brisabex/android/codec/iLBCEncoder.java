/*
 * Wraps a native iLBC encoder behind a long handle allocated in the constructor. Callers pick a
 * mode with initialize(), encode byte ranges, then call release(). After release() the handle is
 * 0, and the finalizer then does nothing.
 */
package com.brisabex.android.codec;

import java.util.logging.Logger;

public class iLBCEncoder
{
	/**
	 * Loads the library once when the class is initialised rather than on every construction.
	 */
	static
	{
		System.loadLibrary("ilbc");
	}

	private long handle;
	private static Logger log = Logger.getLogger(iLBCEncoder.class.getName());

	public iLBCEncoder()
	{
		handle = allocate();
		log.info("iLBCEncoder allocated");

	}

	@Override
	protected void finalize() throws Throwable
	{

		// Releases the handle only while one is still held; release() has already freed it and set
		// it to 0.
		if (handle != 0)
		{
			log.info("iLBCEncoder finalizer with handle = " + handle);
			try
			{
				release(handle);
			} 
			finally
			{
				super.finalize();
			}
		}

	}

	/**
	 * The status returned by the native initialize is not passed on to the caller.
	 */
	public void initialize(int mode)
	{
		initialize(handle, mode);
	}

	public int encode(byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen)
	{
		return encode(handle, src, sindex, slen, dst, dindex, dlen);
	}

	public void release()
	{
		log.info("iLBCEncoder explicitedly released with handle = " + handle);
		if (handle > 0)
		{
			release(handle);
			handle = 0;
		}
	}

	private native long allocate();

	private native void release(long h);

	private native int initialize(long h, int mode);

	private native int encode(long h, byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen);

	public static final int FRAME_SIZE_20MS = 20;
	public static final int FRAME_SIZE_30MS = 30;

}
