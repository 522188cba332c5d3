/*
 * Base for streams that consume an RTP session's packets. initialize() may succeed only once: it
 * stores the session, runs onStarted(), then registers this object as the read callback. close()
 * runs onStopped() and then onClose(), each caught so that a failing hook does not skip the other,
 * and then drops the session.
 */
package com.brisabex.android.media;

import com.brisabex.net.RtpChannelReadCallback;
import com.brisabex.net.RtpPacket;
import com.brisabex.net.RtpSession;

public abstract class RtpSinkStream implements RtpChannelReadCallback {

  private boolean initialized;
  private RtpSession rtpSession;

  public void initialize(RtpSession rtpSession) {
    if (initialized)
      throw new IllegalStateException("Already initialized");
    if (rtpSession == null)
      throw new IllegalArgumentException("rtp session was null");
    this.rtpSession = rtpSession;
    // Runs before the callback is registered, so a subclass is ready before packets arrive.
    this.onStarted();
    rtpSession.setReadCallback(this);
    initialized = true;
  }

  public void close(){
	  
	  try {onStopped();} catch (Exception e) {e.printStackTrace();}
	  try {onClose();} catch (Exception e) {e.printStackTrace();}
	  
	    if (rtpSession != null) {
	        rtpSession = null;
	    }
	  
  }

  public RtpSession getRtpSession() {
    // Throws until initialize() has run; after close() it returns null.
    if (!initialized)
      throw new IllegalStateException("Not initialized");
    return rtpSession;
  }

  public void onStarted() {
  }
  
  public void onClose() {
  }
  public void onStopped() {
  }

  public abstract void rtpReceived(RtpPacket packet);

  public void rtcpReceived(byte[] buffer) {
  }

}
