/*
 * Constant names for the custom HTTP headers on transmitted streams; the private constructor
 * leaves the class as a holder of constants only.
 */
package com.brisabex.realityvision.android.mjpeg;

public class HttpTransmitHeader {
	private HttpTransmitHeader() {}

	public static final String VERSION = "X-BrisaBex-RV";
	public static final String SOURCE_TYPE = "X-BrisaBex-Client-Type";	// source type
	/**
	 * Sent as a header on each multipart frame rather than on the request.
	 */
	public static final String GPGGA = "X-BrisaBex-Gpgga";
	public static final String CAPTION = "X-BrisaBex-Caption";
	public static final String DESCRIPTION = "X-BrisaBex-Description";
	public static final String COMMENT = "X-BrisaBex-Comment";
	public static final String ARCHIVE = "X-BrisaBex-Archive";
}
