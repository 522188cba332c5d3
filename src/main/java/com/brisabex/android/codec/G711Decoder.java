/*
 * Loads the native g711 library on each construction and hands byte-range decoding to native code.
 */
package com.brisabex.android.codec;

public class G711Decoder {
	public G711Decoder() {
		System.loadLibrary("g711");
	}

	public native void decode(boolean alaw, byte[] src, int sindex, int slen, byte[] dst, int dindex, int dlen);
}
