package com.brisabex.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Random;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffers;

/**
 * One RTP stream over a UDP socket: packets are sent to the remote address with this session's
 * SSRC, sequence number and timestamp, and a reader thread hands received packets to the read
 * callback. Until the remote address is set, nothing is sent.
 */
public class RtpSession {
	private static Logger log = Logger.getLogger(RtpSession.class.getName());

	private DatagramSocket socket;
	private volatile SocketAddress remoteAddress;
	private volatile RtpChannelReadCallback readCallback;
	private int payloadType;
	private int sequenceNumber;
	private long timestamp;
	private long ssrc;

	/**
	 * Binds a free port on localAddress and starts reading from it.
	 */
	public RtpSession(InetAddress localAddress) throws IOException {
		socket = new DatagramSocket(0, localAddress);
		Random random = new Random();
		sequenceNumber = random.nextInt(0x10000);
		timestamp = random.nextInt() & 0xFFFFFFFFL;
		ssrc = random.nextInt() & 0xFFFFFFFFL;
		Thread reader = new Thread(readLoop, "RtpSession-" + socket.getLocalPort());
		reader.setDaemon(true);
		reader.start();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void setRemoteAddress(InetSocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	/**
	 * The payload type of send() without one.
	 */
	public synchronized void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	public void setReadCallback(RtpChannelReadCallback readCallback) {
		this.readCallback = readCallback;
	}

	public synchronized void send(byte[] data, int len, boolean marker, int timestampIncrement) {
		send(payloadType, data, len, marker, timestampIncrement);
	}

	/**
	 * Sends len bytes of data as one packet, then advances the sequence number by one and the
	 * timestamp by timestampIncrement.
	 */
	public synchronized void send(int payloadType, byte[] data, int len, boolean marker, int timestampIncrement) {
		RtpPacket packet = new RtpPacket(payloadType, sequenceNumber, timestamp, ssrc, marker, ChannelBuffers.wrappedBuffer(data, 0, len));
		sequenceNumber = (sequenceNumber + 1) & 0xFFFF;
		timestamp = (timestamp + timestampIncrement) & 0xFFFFFFFFL;
		SocketAddress remote = remoteAddress;
		if (remote == null)
			return;
		byte[] buffer = packet.encode();
		try {
			socket.send(new DatagramPacket(buffer, buffer.length, remote));
		} catch (IOException e) {
			log.warning("RTP send failed: " + e);
		}
	}

	public void close() {
		readCallback = null;
		socket.close();
	}

	private Runnable readLoop = new Runnable() {
		@Override
		public void run() {
			while (!socket.isClosed()) {
				// A new array per packet, since a packet's payload shares it while it is queued.
				byte[] buffer = new byte[2048];
				DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(datagram);
				} catch (IOException e) {
					if (!socket.isClosed())
						log.warning("RTP receive failed: " + e);
					continue;
				}
				RtpChannelReadCallback callback = readCallback;
				if (callback == null)
					continue;
				int type = datagram.getLength() > 1 ? buffer[1] & 0xFF : 0;
				if (type >= 200 && type <= 204) {
					byte[] rtcp = new byte[datagram.getLength()];
					System.arraycopy(buffer, 0, rtcp, 0, rtcp.length);
					callback.rtcpReceived(rtcp);
				} else {
					RtpPacket packet = RtpPacket.decode(buffer, 0, datagram.getLength());
					if (packet != null)
						callback.rtpReceived(packet);
				}
			}
		}
	};
}
