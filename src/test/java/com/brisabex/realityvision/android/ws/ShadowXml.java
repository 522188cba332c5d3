package com.brisabex.realityvision.android.ws;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Test stand-in for Xml.parse(String, ContentHandler): android parses with the native Expat
 * library, which Robolectric lacks. The JDK's namespace-aware SAX parser gives handlers the same
 * local names.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
