package com.brisabex.android.net.rtp;

import java.util.logging.Logger;

/**
 * Audio codecs that a call can offer, by RTP payload type and rtpmap. Only PCMU has stream classes
 * (PcmuEncodeStream and PcmuDecodeStream), so it is the only one offered, and a preferred codec
 * named by the server that is not known here falls back to it.
 */
public class AudioCodec {
	private static Logger log = Logger.getLogger(AudioCodec.class.getName());

	public static final AudioCodec PCMU = new AudioCodec(0, "PCMU/8000");

	private static final AudioCodec[] codecs = { PCMU };

	private static AudioCodec preferredCodec = PCMU;

	/**
	 * The RTP payload type.
	 */
	public final int type;

	/**
	 * The encoding name and clock rate, as in an SDP a=rtpmap line.
	 */
	public final String rtpmap;

	private AudioCodec(int type, String rtpmap) {
		this.type = type;
		this.rtpmap = rtpmap;
	}

	/**
	 * Selects the codec listed first in the offer of the next call by its encoding name, such as
	 * "PCMU" (an rtpmap such as "PCMU/8000" also matches).
	 */
	public static synchronized void setPreferredCodec(String codecName) {
		preferredCodec = PCMU;
		String name = (codecName == null) ? "" : codecName.trim();
		if (name.indexOf('/') >= 0)
			name = name.substring(0, name.indexOf('/'));
		for (AudioCodec codec : codecs) {
			if (codec.rtpmap.substring(0, codec.rtpmap.indexOf('/')).equalsIgnoreCase(name)) {
				preferredCodec = codec;
				return;
			}
		}
		log.info("codec " + codecName + " is not supported, using " + PCMU.rtpmap);
	}

	/**
	 * The codecs to offer, the preferred one first.
	 */
	public static synchronized AudioCodec[] getCodecs() {
		AudioCodec[] result = new AudioCodec[codecs.length];
		result[0] = preferredCodec;
		int i = 1;
		for (AudioCodec codec : codecs) {
			if (codec != preferredCodec)
				result[i++] = codec;
		}
		return result;
	}
}
