package com.brisabex.realityvision.android.mjpeg;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends JPEG frames as one multipart/x-mixed-replace PUT body. The request runs on its own thread
 * while write() is called from the caller's thread.
 */
public class MotionJpegTransmitClient {
	
	private static Logger log = Logger.getLogger(MotionJpegTransmitClient.class.getName());
	private static final String CRLF = "\r\n";

	// stream delivery options
	private String targetUrl;
	private OutputStream outputStream;
	private StringBuilder multipartHeaderBuffer;
	private Hashtable<String, String> multipartHeaders;
	private HttpClient httpClient;
	private Exception execException;
	
	/**
	 * openMonitor releases open() once writeTo starts or the request fails. closeMonitor holds
	 * writeTo until close().
	 */
	private Object openMonitor;
	private Object closeMonitor;

	private boolean open;				// indicates if output stream has connection
	private boolean archive;			// value sent in the archive request header
	
	private int targetBitRate;			// user target bit rate specified in kbps	
	private int delay;					// calculated delay for next chunk of data
	private int intervalBytesSent;		// interval byte count used to calculate bit rate sent
	private double bitRate;				// actual bit rate sent without data overhead
	private double frameRate;
	private int intervalFrameCount;
	private long intervalStartTime;

	public MotionJpegTransmitClient(String url) {
		this(url, new DefaultHttpClient());
	}

	public MotionJpegTransmitClient(String url, HttpClient httpClient) {
		if (url == null) {
			throw new IllegalArgumentException("url can't be null");
		}
		if (httpClient == null) {
			throw new IllegalArgumentException("httpClient can't be null");
		}

		// archived by default
		this.archive = true;
		multipartHeaderBuffer = new StringBuilder();
		multipartHeaders = new Hashtable<String, String>();
		multipartHeaders.put("Content-Type", "image/jpeg");
		closeMonitor = new Object();
		openMonitor = new Object();

		this.httpClient = httpClient;
		this.targetBitRate = -1;
		this.targetUrl = url;
		open = false;
	}

	/**
	 * Open initiates a PUT HTTP/1.1 transmit request to the targetUri. The request
	 * is sent with the expect-continue handshake enabled.
	 * <p>The method returns as soon as the request entity starts being written,
	 * or the request has failed.
	 * 
	 * @throws IOException 
	 * @throws InterruptedException 
	 * 
	 */
	public void open() throws IOException, InterruptedException {	
		// connect to server
		final HttpPut request = new HttpPut(targetUrl);
		// Expect-continue lets the server reject the PUT before any body is sent.
		request.getParams().setBooleanParameter("http.protocol.expect-continue", true);
		request.addHeader(HttpTransmitHeader.SOURCE_TYPE, "Camera");
		request.addHeader(HttpTransmitHeader.VERSION, "5.0");
		// archive is read here, so setArchive only affects the next open().
		request.addHeader(HttpTransmitHeader.ARCHIVE, String.valueOf(archive));

		log.fine("transmit: " + targetUrl);

		execException = null;
		outputStream = null;
		MultipartStreamedEntity streamedEntity = new MultipartStreamedEntity();
		request.setEntity(streamedEntity);

		Runnable httpExec = new Runnable() {
			@Override
			public void run() {
				try {
					// This blocks for the whole upload, because writeTo waits on closeMonitor.
					HttpResponse response = httpClient.execute(request);
					int status = response.getStatusLine().getStatusCode();
					String reason = response.getStatusLine().getReasonPhrase();
					log.info("response: " + status + " " + reason);
					// A response that came before the body was asked for (a refused PUT) never
					// reached writeTo, so open() is still waiting: it is woken with the failure.
					if (outputStream == null) {
						synchronized (openMonitor) {
							execException = new IOException("response: " + status + " " + reason);
							openMonitor.notify();
						}
					}
					// Releases the connection but leaves the client's connection manager running,
					// so that open() can be called again.
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						entity.consumeContent();
					}
				} 
				catch (Exception e) {
					// Wakes open() on failure so it can rethrow the exception.
					synchronized (openMonitor) {
						execException = e;
						openMonitor.notify();
					}
					e.printStackTrace();
					log.warning(e.toString());
				}
			}
		};
		
		Thread thread = new Thread(httpExec);

		// Blocks until writeTo has captured the output stream or the request has failed.
		// The thread starts while the monitor is held, so its notify cannot come before the wait.
		synchronized (openMonitor) {
			thread.start();
			openMonitor.wait();
		}

		if (execException != null) {
			throw new RuntimeException(execException);
		}
		// Rate measurement starts from the moment the stream is open.
		resetBandwidthInterval();
	}

	public boolean isOpen() {
		return open;
	}
	
	public void write(byte[] jpegdata, int offset, int count) throws IOException {
		write(jpegdata, offset, count, null);
	}

	/**
	 * Writes one JPEG frame as a part of the multipart stream.
	 * @param jpegdata the JPEG data, or null to send only the part headers
	 * @param offset start of the JPEG data in the array
	 * @param count number of bytes of JPEG data
	 * @param gpgga optional GPGGA sentence sent as a part header, or null
	 * @throws IOException
	 */
	public void write(byte[] jpegdata, int offset, int count, String gpgga) throws IOException {
		// A failure on the request thread surfaces here as a RuntimeException.
		if (execException != null) {
			throw new RuntimeException(execException);
		}
		
		if (gpgga != null) {
			multipartHeaders.put(HttpTransmitHeader.GPGGA, gpgga);
		} else {
			multipartHeaders.remove(HttpTransmitHeader.GPGGA);
		}
		
		// Content-Length is set to count even when jpegdata is null.
		multipartHeaders.put("Content-Length", String.valueOf(count));

		multipartHeaderBuffer.setLength(0);
		// multipart boundary
		multipartHeaderBuffer.append("--myboundary");
		multipartHeaderBuffer.append(CRLF);
		// headers
		for (String header : multipartHeaders.keySet()) {
			multipartHeaderBuffer.append(header);
			multipartHeaderBuffer.append(": ");
			multipartHeaderBuffer.append(multipartHeaders.get(header));
			multipartHeaderBuffer.append(CRLF);
		}
		multipartHeaderBuffer.append(CRLF);
		// header
		outputStream.write(multipartHeaderBuffer.toString().getBytes("UTF-8"));

		// body
		if (jpegdata != null) {
			// -1 means no target, so the frame is written in one call.
			if (targetBitRate == -1) {
				outputStream.write(jpegdata, offset, count);
				updateBitRate(count);
			} else {
				// send in chunks, growing the delay between chunks while above the target bit rate
				int chunkSize = 1024;
				int totals = 0;
				int delayStep = 50;
				while (totals < count) {
					int bytes = Math.min(count - totals, chunkSize);
					outputStream.write(jpegdata, offset + totals, bytes);
					totals += bytes;
					updateBitRate(bytes);
					if (bitRate > targetBitRate) {
						delay += delayStep;
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						delay -= delayStep;
						delay = Math.max(delay, 0);
					}
				}
			}
		}

		long nowMillis = SystemClock.elapsedRealtime();	// some time since device boot, including sleep
		intervalFrameCount++;
		// Frames per second since the last reset, e.g. 30 frames in 2000 ms gives 15.
		frameRate = (double) intervalFrameCount / (nowMillis - intervalStartTime) * 1000;
	}

	/**
	 * Ends the transmission to the Motion JPEG destination.
	 */
	public void close() {
		// Releases writeTo, which writes the closing delimiter and returns so the request can
		// finish. open is cleared under the monitor, so a writeTo not yet waiting sees it.
		synchronized (closeMonitor) {
			open = false;
			closeMonitor.notify();
		}
	}

	private void updateBitRate(int bytesSent) {
		intervalBytesSent += bytesSent;
		long nowMillis = SystemClock.elapsedRealtime();	// some time since device boot, including sleep
		// Kilobits per second, the unit of targetBitRate. For example, 128000 bytes in 1000 ms
		// gives 1000.
		bitRate = (double) intervalBytesSent / (nowMillis - intervalStartTime) * 1000 * 8 / 1024;
	}

	public void setTargetBitRate(int targetBitRate) {
		this.targetBitRate = targetBitRate;
	}

	/**
	 * @return bit rate from data sent since the last interval reset
	 */
	public double getBitRate() {
		return bitRate;
	}

	public double getFrameRate() {
		return frameRate;
	}

	/**
	 * Mark current time for next bit rate calculation
	 */
	public void resetBandwidthInterval() {
		intervalStartTime = SystemClock.elapsedRealtime();
		intervalBytesSent = 0;
		intervalFrameCount = 0;
		bitRate = 0d;
	}

	private class MultipartStreamedEntity extends AbstractHttpEntity {
	    public MultipartStreamedEntity() {
	        super();
	        // Not chunked and with length -1, so the body length is left unknown.
	        setChunked(false);
	        setContentType("multipart/x-mixed-replace; boundary=\"myboundary\"");
	    }

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			log.warning("unexpected call to getContent");
			return null;
		}

		@Override
		public long getContentLength() {
			return -1;	// unknown
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public boolean isStreaming() {
			return true;
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			// Keeps the connection's stream for write(). This call stays blocked until close().
			outputStream = outstream;

			synchronized (openMonitor) {
				open = true;
				openMonitor.notify(); // released to client
			}
			synchronized (closeMonitor) {
				try {
					while (open) {
						closeMonitor.wait();
					}
				} catch (InterruptedException e) {
					log.warning(e.toString());
				}
			}
			// close MIME boundary
			try  {
				// The closing delimiter must use the same boundary as the content type.
				outputStream.write(("--myboundary--" + CRLF).getBytes("UTF-8"));
			}	catch (Exception e) {
				log.warning("error writing close delimiter: " + e.toString());
				e.printStackTrace();
			}	
		}
	}

	/**
	 * @return {@code true} if the stream is flagged for archiving
	 */
	public boolean isArchive() {
		return archive;
	}

	/**
	 * @param archive {@code true} to flag the stream for archiving
	 */
	public void setArchive(boolean archive) {
		this.archive = archive;
	}

}
