/*
 * Queues received RTP packets in RtpPacket's natural order and filters them as they are taken,
 * comparing each one with the last packet handed out. A packet older in both timestamp and
 * sequence number is dropped as late. One that repeats the last sequence number is dropped as a
 * duplicate. A forward gap, allowing for 16-bit wraparound, is reported to the handler before the
 * packet is returned.
 */
package com.brisabex.android.media;

import com.brisabex.net.RtpPacket;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Logger;

/**
 * Jitter buffer for rtp packets
 */
public class JitterBuffer extends PriorityBlockingQueue<RtpPacket> {
	static private final long serialVersionUID = 1L;
	private RtpPacket lastPacket;
	private static Logger log = Logger.getLogger(JitterBuffer.class.getName());

	public interface LostPacketHandler {
		public void handleLostPackets(RtpPacket last, RtpPacket current);
	}

	private LostPacketHandler lostPacketHandler;

	public JitterBuffer(LostPacketHandler handler) {
		lostPacketHandler = handler;
	}

	@Override
	public RtpPacket take() throws InterruptedException {
		RtpPacket packet = null;
		// Loops until a packet passes the checks; a dropped packet resets packet to null and the
		// loop blocks for the next one.
		while (packet == null) {
			packet = super.take();
			// The first packet taken has nothing to compare against and is returned unchecked.
			if (lastPacket == null) {
				lastPacket = packet;
				break;
			}
            // check time stamp for late packet
			int lastSequenceNumber = lastPacket.getSequenceNumber();
			int currentSequenceNumber = packet.getSequenceNumber();
			if (packet.getTimestamp() < lastPacket.getTimestamp() && currentSequenceNumber < lastSequenceNumber) {
				packet = null;
				log.info("dropping late packet: ");
			} else {
				// check sequence number for dups
				if (currentSequenceNumber == lastSequenceNumber) {
					packet = null;
					log.info("dropping duplicate packet");
				} else {
					// check if we have missed packets
					if (lostPacketHandler != null) {
						// sequence rollover
						if (currentSequenceNumber < lastSequenceNumber) {
							log.info("sequence rollover");
							// For example, last 65535 and current 0 becomes 65536, so missing =
							// 65536 - 65536 = 0 and nothing is reported.
							currentSequenceNumber += 0x10000;
						}
						int missingPackets = currentSequenceNumber - (lastSequenceNumber + 1);
						if (missingPackets > 0) {
							lostPacketHandler.handleLostPackets(lastPacket, packet);
						}
					}
				}
			}
			lastPacket = packet;
		}
		return packet;
	}
}
