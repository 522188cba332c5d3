/*
 * Base for SAX handlers that parse XML into a value of type T and build a DOM element back from
 * one, plus static helpers shared by all handlers. A single static SerializationProvider does the
 * date, Base64 and URL work, and each date and Base64 helper forwards to it. setProviderClass
 * installs that provider by class name and must run before any such helper or QueryString is used.
 */
package com.brisabex.realityvision.ws.rs;

import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SerializationHandler <T> extends DefaultHandler {

	public abstract Element toElement(Document document, T value);
	public abstract T getResult();
	
	
	private static SerializationProvider provider;
	
	public static Calendar parseDate(String content) {
		return provider.parseDate(content);
	}
	
	public static String formatDate(Calendar date) {
		return provider.formatDate(date);
	}

	public static byte[] decodeBase64(String buffer) {
		return provider.decodeBase64(buffer);
	}
	
	public static String encodeBase64(byte[] buffer) {
		return provider.encodeBase64(buffer);
	}
	
	/**
	 * A null value adds nothing, so an absent field leaves no empty text node.
	 */
	public static void createTextNode(Document d, Node n, String value) {
		if (value!=null)
			n.appendChild(d.createTextNode(value));
	}

	/**
	 * Wraps the text in a new child element named name; a null value adds neither the element nor
	 * the text.
	 */
	public static void createTextNode(Document d, Element e, String name, String value) {
		if (value!=null) {
			Element c = d.createElement(name);
			c.appendChild(d.createTextNode(value));
			e.appendChild(c);
		}
	}

	public static void setProviderClass(String className) 
	throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Class.newInstance needs a no-argument constructor, and each call replaces the provider
		// seen by every handler and QueryString.
		provider = (SerializationProvider) Class.forName(className).newInstance();
	}

	public static SerializationProvider getProvider() {
		return provider;
	}
}
