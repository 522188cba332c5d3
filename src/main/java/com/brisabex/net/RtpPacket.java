package com.brisabex.net;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * An RTP packet (RFC 3550): the fixed 12-byte header and the payload. Packets order by sequence
 * number, taking the 16-bit wrap into account, so a priority queue gives them back in order.
 */
public class RtpPacket implements Comparable<RtpPacket> {
	public static final int HEADER_SIZE = 12;

	private boolean marker;
	private int payloadType;
	private int sequenceNumber;
	private long timestamp;
	private long ssrc;
	private ChannelBuffer payload;

	public RtpPacket(int payloadType, int sequenceNumber, long timestamp, long ssrc, boolean marker, ChannelBuffer payload) {
		this.payloadType = payloadType & 0x7F;
		this.sequenceNumber = sequenceNumber & 0xFFFF;
		this.timestamp = timestamp & 0xFFFFFFFFL;
		this.ssrc = ssrc & 0xFFFFFFFFL;
		this.marker = marker;
		this.payload = payload;
	}

	/**
	 * Parses length bytes of data from offset. The payload shares the array: it starts at the
	 * buffer's arrayOffset() with readerIndex 0. Returns null if this is not an RTP version 2
	 * packet.
	 */
	public static RtpPacket decode(byte[] data, int offset, int length) {
		if (length < HEADER_SIZE || (data[offset] & 0xC0) != 0x80)
			return null;
		int headerLength = HEADER_SIZE + 4 * (data[offset] & 0x0F);
		if ((data[offset] & 0x10) != 0 && length >= headerLength + 4)
			headerLength += 4 + 4 * (((data[offset + headerLength + 2] & 0xFF) << 8) | (data[offset + headerLength + 3] & 0xFF));
		int padding = (data[offset] & 0x20) != 0 ? data[offset + length - 1] & 0xFF : 0;
		int payloadLength = length - headerLength - padding;
		if (payloadLength < 0)
			return null;
		return new RtpPacket(data[offset + 1] & 0x7F, ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF),
				readInt(data, offset + 4), readInt(data, offset + 8), (data[offset + 1] & 0x80) != 0,
				ChannelBuffers.wrappedBuffer(data, offset + headerLength, payloadLength));
	}

	/**
	 * Header and payload as sent on the wire.
	 */
	public byte[] encode() {
		int payloadLength = payload.readableBytes();
		byte[] data = new byte[HEADER_SIZE + payloadLength];
		data[0] = (byte) 0x80;
		data[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
		data[2] = (byte) (sequenceNumber >> 8);
		data[3] = (byte) sequenceNumber;
		writeInt(data, 4, timestamp);
		writeInt(data, 8, ssrc);
		payload.getBytes(payload.readerIndex(), data, HEADER_SIZE, payloadLength);
		return data;
	}

	private static long readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFFL) << 16) | ((data[offset + 2] & 0xFFL) << 8)
				| (data[offset + 3] & 0xFFL);
	}

	private static void writeInt(byte[] data, int offset, long value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	public int getPayloadType() {
		return payloadType;
	}

	/**
	 * Unsigned, 0 to 65535.
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Unsigned 32-bit value.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public ChannelBuffer getPayload() {
		return payload;
	}

	/**
	 * A packet is later than another when its sequence number is less than half the number space
	 * ahead, so 1 follows 65535.
	 */
	@Override
	public int compareTo(RtpPacket other) {
		int diff = (sequenceNumber - other.sequenceNumber) & 0xFFFF;
		if (diff == 0)
			return 0;
		return diff < 0x8000 ? 1 : -1;
	}
}
