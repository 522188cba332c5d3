/*
 * Measures time on the elapsed-realtime clock since construction or the last reset(), and converts
 * it into ticks at a given rate for RTP-style timestamps.
 */
package com.brisabex.android.media;

import android.os.SystemClock;

public class Clock
{
	private long start;
	private int rate;

	public Clock(int rate)
	{
		this.rate = rate;
		reset();
	}

	public long getTimestamp()
	{
		// For example, 20 ms elapsed at rate 8000 gives 0.02 * 8000 = 160.
		return (long) (((SystemClock.elapsedRealtime() - start) / 1000f) * rate);
	}
	
	public long getElapsedTime() {
		return SystemClock.elapsedRealtime() - start;
	}
	
	public void reset() {
		start = SystemClock.elapsedRealtime();
	}

	public int getRate() { return rate; }

}
