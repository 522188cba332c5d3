/*
 * Reads a SessionResult: a Sessions list parsed through a nested list handler built on
 * SessionHandler, plus HasMoreResults and TotalResults, whose text is read from the buffer. Any
 * start tag other than those three and the root is forwarded to the list handler, so other
 * elements are expected only inside Sessions.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Session;
import com.brisabex.realityvision.ws.rs.data.SessionResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class SessionResultHandler extends SerializationHandler < SessionResult >
{
	private StringBuffer                     buffer       = new StringBuffer();
	private SessionResult                    result       = new SessionResult();
	private ArrayHandler < Session >         arrayHandler = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		this.buffer.setLength(0);
		if (localName.equals("Sessions"))
		{
			this.arrayHandler = new ArrayHandler < Session >("Sessions", "Session", SessionHandler.class);
		}
		else if (localName.equals("SessionResult") || localName.equals("HasMoreResults") || localName.equals("TotalResults"))
		{
			/** ignore the root */
		}
		else
		{
			this.arrayHandler.startElement(uri, localName, qName, attributes);
		}
	}
	
	@Override
	public void characters(char ch[], int start, int length)
	{
		// Text reaches the buffer only outside Sessions, which is where the two scalar fields are
		// read.
		if (this.arrayHandler == null)
			this.buffer.append(ch, start, length);
		else
			this.arrayHandler.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals("Sessions"))
		{
			this.result.setSessions(this.arrayHandler.getResult());
			this.arrayHandler = null;
		}
		else if (localName.equals("HasMoreResults"))
		{
			// Untrimmed, case-insensitive match: "True" gives true, while " true" or empty text
			// gives false.
			if (this.buffer.toString().equalsIgnoreCase(String.valueOf(true)))
			{
				this.result.setMoreResults(true);
			}
			else
			{
				this.result.setMoreResults(false);
			}
		}
		else if (localName.equals("TotalResults"))
		{
			// Trimmed, so " 25 " gives 25; empty text throws NumberFormatException.
			this.result.setTotalResults(Integer.parseInt(this.buffer.toString().trim()));
		}
		else if (localName.equals("SessionResult") || localName.equals("HasMoreResults") || localName.equals("TotalResults"))
		{
			// ignore the root
		}
		else
		{
			// Forwards each Session's inner end tags, and the Session tags themselves, to the list
			// handler.
			this.arrayHandler.endElement(uri, localName, qName);
		}
	}

	@Override
	public SessionResult getResult()
	{
		return this.result;
	}
	
	@Override
	public Element toElement(Document d, SessionResult o)
	{	
		// not needed
		return null;
	}
}
