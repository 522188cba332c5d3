package com.brisabex.net;

/**
 * Receives what an RtpSession reads from its socket, on the session's reader thread.
 */
public interface RtpChannelReadCallback {
	public void rtpReceived(RtpPacket packet);

	/**
	 * An RTCP packet (payload types 200 to 204) that arrived on the RTP port, as read.
	 */
	public void rtcpReceived(byte[] buffer);
}
