package com.brisabex.android.media;

import com.brisabex.net.RtpSession;

import java.util.logging.Logger;

/**
 * Sending side of an RTP stream: once initialized with a session, a send thread calls sendRtp()
 * over and over with an 8 kHz clock until the stream is closed. sendRtp() paces the loop itself
 * (a blocking read, or a sleep of one frame).
 */
public abstract class RtpSourceStream {

  private static Logger log = Logger.getLogger(RtpSourceStream.class.getName());

  private boolean initialized;
  private RtpSession rtpSession;
  private volatile boolean sending;
  private Thread sendThread;

  public void initialize(RtpSession rtpSession) {
    if (initialized)
      throw new IllegalStateException("Already initialized");
    if (rtpSession == null)
      throw new IllegalArgumentException("rtp session was null");
    this.rtpSession = rtpSession;
    initialized = true;
    this.onStarted();
    sending = true;
    sendThread = new Thread(sendLoop, "RtpSourceStream");
    sendThread.setDaemon(true);
    sendThread.start();
  }

  public void close(){

	  // The send thread is stopped first, so onClose() does not release what sendRtp() still reads.
	  sending = false;
	  if (sendThread != null) {
	    try {
	      sendThread.join(1000);
	    } catch (InterruptedException e) {
	      e.printStackTrace();
	    }
	  }
	  try {onStopped();} catch (Exception e) {e.printStackTrace();}
	  try {onClose();} catch (Exception e) {e.printStackTrace();}

	    if (rtpSession != null) {
	        rtpSession = null;
	    }

  }

  public RtpSession getRtpSession() {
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

  public abstract void sendRtp(Clock clock);

  private Runnable sendLoop = new Runnable() {
    @Override
    public void run() {
      Clock clock = new Clock(8000);
      try {
        while (sending)
          sendRtp(clock);
      } catch (RuntimeException e) {
        log.warning("send loop stopped: " + e);
      }
    }
  };

}
