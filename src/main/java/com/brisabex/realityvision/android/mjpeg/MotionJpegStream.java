package com.brisabex.realityvision.android.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Simple motion JPEG client, consumes either a multipart JPEG stream
 * or a Motion JPEG / HTTP streamed response. The buffer used to read
 * the jpeg data may be supplied and reused for more control over
 * creating and reclaiming memory.
 * 
 */
public class MotionJpegStream {
	
	/**
	 * 128 KiB (131072 bytes) is the starting read buffer; putByte never grows it below this.
	 */
	private static final int BUFFER_INITIAL = 1024 * 128;
	/**
	 * 2 MiB (2097152 bytes) is the largest frame accepted; anything bigger fails with an
	 * IOException.
	 */
	private static final int BUFFER_MAX = 1024 * 1024 * 2;
	
	private static final String TYPE_MULTIPART = "multipart/x-mixed-replace";

	private Uri targetUrl;
	private ByteBuffer buffer;	// buffer for reading jpeg data
	private BitmapFactory.Options bitmapOptions;
	private boolean isMultipart;
	private String multipartBoundary;
	private HttpClient httpClient;
	private InputStream inputStream;

	public MotionJpegStream(String url) {
		this(url, new DefaultHttpClient(), null);
	}
	
	/**
	 * Constructor that allows customizing the HTTP request.
	 * 
	 * @param url the Uri of the MJPEG content to be consumed
	 * @param httpClient the HTTP client implementation to be used to request the stream
	 * @param buffer optional, the buffer that will be used to fetch the jpeg data, or null to allocate a new buffer
	 */
	public MotionJpegStream(String url, HttpClient httpClient, ByteBuffer buffer) {
		if (url == null) {
			throw new IllegalArgumentException("url can't be null");
		}
		if (httpClient == null) {
			throw new IllegalArgumentException("httpClient can't be null");
		}
		this.targetUrl = Uri.parse(url);
		String scheme = targetUrl.getScheme();
		// Only http and https URLs are accepted.
		if ( !(scheme.equals("http") || scheme.equals("https")) ) {
			throw new IllegalArgumentException("The URL protocol must be http or https was: " + scheme);
		}
		this.httpClient = httpClient;

		if (buffer == null) {
			this.buffer = ByteBuffer.allocate(BUFFER_INITIAL);
		} 
		else {
			this.buffer = buffer;
		}
		
		bitmapOptions = new BitmapFactory.Options();
		//Purge pixel data belonging to old bitmaps
		bitmapOptions.inPurgeable = true;
	}

	public void connect() throws IOException {
		// Closes any earlier stream first so the same object can reconnect.
		close();
		
		HttpGet request = new HttpGet(targetUrl.toString());
		HttpResponse response = httpClient.execute(request);

		int status = response.getStatusLine().getStatusCode();
		String reason = response.getStatusLine().getReasonPhrase();
		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;

		// A non-200 status throws before any body is read.
		if (status != HttpStatus.SC_OK) {
			throw new HttpResponseException(status, reason);
		}

		// The boundary comes from splitting on ";" and then "=", so "multipart/x-mixed-replace;
		// boundary=myboundary" gives "myboundary". Quotes around the value are kept, and a value
		// containing "=" is skipped. isMultipart is set only when a boundary parameter is found.
		if (contentType != null && contentType.contains(TYPE_MULTIPART)) {
			//Find the boundary
			String[] headers = contentType.split(";");
			for (int i = 0; i < headers.length; i++) {
				String header = headers[i];
				String components[] = header.split("=");
				if (components.length == 2) {
					String key = components[0];
					String value = components[1];
					
					if (key.trim().equalsIgnoreCase("boundary")) {
						this.multipartBoundary = value.trim();
						isMultipart = true;
						break;
					}
				}
			}
		}

		inputStream = new BufferedInputStream(response.getEntity().getContent(), 1024);
	}
	
	/**
	 * Reads part headers up to the blank line. It returns Content-Length, or -1 if that header is
	 * missing or not a number. Boundary lines and values containing ":" are ignored. A line ending
	 * in "--" (the closing delimiter) ends the stream with EOFException.
	 */
	private int readMultipartHeaders() throws IOException {
		int length = -1;
		String line;
		while (true) {
			line = readLine(inputStream);
			if ("".equals(line)) {	// empty line separates headers from body
				break;
			} 
			else if (line.endsWith("--")) {
				throw new EOFException();
			} 
			else {
				String components[] = line.split(":");
				if (components.length == 2) {
					String key = components[0];
					String value = components[1];

					if ("Content-Length".equalsIgnoreCase(key.trim())) {
						try {
							length = Integer.parseInt(value.trim());
						}
						catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
					}
				}
			}
		}
		return length;
	}
	
	/**
	 * remainingBytes of -1 means scan for JPEG markers. Otherwise exactly that many bytes are
	 * read.
	 */
	private Bitmap readJpeg(int remainingBytes) throws IOException {
		int prev = 0;
		int bytesRead = 0;

		//If Content-Length not set, read until the end of jpeg markers
		if (remainingBytes == -1) {
			boolean gotJpegHeader = false;
			// Each frame is written from the start of the buffer and overwrites the previous one.
			buffer.rewind();
			while (true) {
				int next = inputStream.read();

				if (next == -1) {
					throw new EOFException();
				}
				else if (prev == 0xFF && next == 0xD8) {
					gotJpegHeader = true;
					putByte((byte)0xFF);
				}

				if (gotJpegHeader) {
					putByte((byte)next);
				}

				// The end marker FF D9 has just been stored, so the buffer holds one whole JPEG.
				if (prev == 0xFF && next == 0xD9) {
					break;
				}

				prev = next;
			}
			return BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.position(), bitmapOptions);
		}
		//If Content-Length is set, just read the entire contents
		else {
			
			if (remainingBytes > BUFFER_MAX) {
				throw new IOException("Image too large");
			}
			
			// Grows the buffer to exactly the frame length. getBuffer then returns the new buffer.
			if (buffer.capacity() < remainingBytes) {	// more length than current capacity
				buffer = ByteBuffer.allocate(remainingBytes);
			} 
			
			// read may return fewer bytes than asked, so it loops until the frame is complete.
			while (bytesRead < remainingBytes) {
				int result = inputStream.read(buffer.array(), bytesRead, remainingBytes - bytesRead);
				if (result == -1) {
					throw new EOFException();
				}
				bytesRead += result;
			}

			return BitmapFactory.decodeByteArray(buffer.array(), 0, remainingBytes);
		} 
	}

	/**
	 * When full, capacity doubles, never below BUFFER_INITIAL and never above BUFFER_MAX: 128K,
	 * 256K, up to 2M. A full 2M buffer throws instead of growing.
	 */
	private void putByte(byte b) throws IOException {
		if (!buffer.hasRemaining()) {
			if (buffer.position() >= BUFFER_MAX) {
				throw new IOException("Image too large");
			}
			int newCapacity = Math.min(Math.max(buffer.capacity() * 2, BUFFER_INITIAL), BUFFER_MAX);
			ByteBuffer larger = ByteBuffer.allocate(newCapacity);
			// flip limits the copy to the bytes written so far.
			buffer.flip();
			larger.put(buffer);
			buffer = larger;
		}
		buffer.put(b);
	}

	/**
	 * Blocks until one Jpeg is read. If the stream is multipart, also
	 * reads the multipart headers.
	 * 
	 * @return The contents of the stream as a new Bitmap
	 * @throws IOException if there is a connection problem
	 */
	public Bitmap readBitmap() throws IOException {
		// -1 means no length is known, so readJpeg scans for markers.
		int contentLength = -1;
		if (isMultipart) {
			contentLength = readMultipartHeaders();
		} 
		return readJpeg(contentLength);
	}

	/**
	 * @return The buffer used to read jpeg data
	 */
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	/**
	 * Each byte becomes one char. A trailing CR is stripped, so CRLF and bare LF both end a line.
	 * EOF before a newline throws EOFException.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder buffer = new StringBuilder();
		int next;
		while (true) {
			next = in.read();
			if (next == -1) {
				throw new EOFException();
			}
			char c = (char)next;
			if (c == '\n') {
				break;
			}
			buffer.append(c);
		}
		int length = buffer.length() - 1;
		if (buffer.length() > 0 && buffer.charAt(length) == '\r') {
			buffer.deleteCharAt(length);
		}
		return buffer.toString();
	}

	/**
	 * Close the connection to the Motion JPEG source.
	 */
	public void close() {
		if (null != inputStream) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the boundary for multipart MJPEG, only valid after calling connect()
	 */
	public String getBoundary() {
		return multipartBoundary;
	}
	
	/**
	 * Set whether the stream should be read in multipart mode. If set to true,
	 * multipart headers are read before parsing the Jpeg data. If set to
	 * false, reading scans directly for the Jpeg markers.
	 * @param isMultipart whether the stream is read in multipart mode
	 */
	public void setMultipart(boolean isMultipart) {
		this.isMultipart = isMultipart;
	}
	
	/**
	 * @return Whether the stream is read in multipart mode, only valid after calling connect()
	 */
	public boolean isMultipart() {
		return isMultipart;
	}
	
	/**
	 * @return The underlying URI that this client is reading from
	 */
	public Uri getUri() {
		return targetUrl;
	}

	/**
	 * Allows assigning a custom HTTP client.
	 * The default is DefaultHttpClient().
	 * @param httpClient the HTTP client to use, not null
	 */
	public void setHttpClient(HttpClient httpClient) {
		if (httpClient == null) {
			throw new IllegalArgumentException("httpClient cannot be null");
		}
		this.httpClient = httpClient;
	}
}
