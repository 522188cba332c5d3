/*
 * Operations that the serialization code delegates to: date parsing and formatting, Base64 coding,
 * URL encoding and decoding, and turning a DOM document into text.
 */
package com.brisabex.realityvision.ws.rs;

import java.util.Calendar;

import org.w3c.dom.Document;

public interface SerializationProvider {

	Calendar parseDate(String value);
	
	String formatDate(Calendar date);
	
	byte[] decodeBase64(String value);
	
	String encodeBase64(byte[] value);
	
	String URLencode(String value);
	
	String URLdecode(String value);
	
	String serializeDocument(Document document);

}
