/*
 * Loads the native g711 library on each construction and hands byte-range encoding to native code.
 */
package com.brisabex.android.codec;

public class G711Encoder {
	public G711Encoder() {
		System.loadLibrary("g711");
	}

	public native void encode(boolean alaw, byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen);

	/**
	 * Holds no native state, so there is nothing to free here.
	 */
	public void release() {
	}
}
