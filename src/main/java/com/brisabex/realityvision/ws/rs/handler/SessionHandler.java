/*
 * Reads a Session: scalar fields come from the buffer, and a Comments element opens a list handler
 * that builds Comment objects with CommentHandler. While the list is open, every start, text and
 * end event goes to it. Each Comment also has a Comments child, so the list's own closing tag must
 * be told apart from that field's.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Comment;
import com.brisabex.realityvision.ws.rs.data.Session;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class SessionHandler extends SerializationHandler <Session>
{
	private ArrayHandler < Comment > handler;
	private Session result = new Session();
	private StringBuffer buffer = new StringBuffer();
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		this.buffer.setLength(0);
		// The open list is checked first, so a Comments start inside a comment is forwarded rather
		// than opening a new list.
		if (this.handler != null)
		{
			this.handler.startElement(uri, localName, qName, attributes);		
		}
		else if (localName.equals("Comments"))
		{
			this.handler = new ArrayHandler < Comment > ("Comments", "Comment", CommentHandler.class);
		}
	}
	
	@Override
	public void characters(char ch[], int start, int length)
	{
		if (this.handler == null)
			this.buffer.append(ch, start, length);
		else
			this.handler.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// Ends the list only when the list handler reports no item handler in progress, which
		// marks the list's own closing tag; a Comments field closing inside an item falls through
		// and is forwarded below.
		if(localName.equals("Comments") && this.handler != null && this.handler.getElementHandler() == null)
		{
			this.result.setComments(this.handler.getResult());
			this.handler = null;
		}
		if (this.handler != null)
		{
			this.handler.endElement(uri, localName, qName);
		}
		else if(this.handler != null && this.handler.getElementHandler() != null)
		{
			this.handler.endElement(uri, localName, qName);
		}
		else if(localName.equals("Username"))
		{
			this.result.setUsername(this.buffer.toString().trim());
		}
		else if(localName.equals("UserFullName"))
		{
			this.result.setUserFullName(this.buffer.toString().trim());
		}
		else if(localName.equals("DeviceDescription"))
		{
			this.result.setDeviceDescription(this.buffer.toString());
		}
		else if(localName.equals("DeviceId"))
		{
			this.result.setDeviceId(buffer.toString());
		}
		else if(localName.equals("SessionId"))
		{
			// Untrimmed, as for FrameCount; whitespace or empty text throws NumberFormatException.
			this.result.setSessionId(Integer.parseInt(this.buffer.toString()));
		}
		else if(localName.equals("HasGps"))
		{
			// Boolean.valueOf gives true only for "true" in any case, so "TRUE" is true while "
			// true" or an empty element is false.
			this.result.setHasGps(Boolean.valueOf(this.buffer.toString()));
		}
		else if(localName.equals("FrameCount"))
		{
			this.result.setFrameCount(Integer.parseInt(this.buffer.toString()));
		}
		else if(localName.equals("StartTime"))
		{
			this.result.setStartTime(parseDate(this.buffer.toString()));
		}
		else if(localName.equals("StopTime"))
		{
			this.result.setStopTime(parseDate(this.buffer.toString()));
		}
		else if(localName.equals("Thumbnail"))
		{
			this.result.setThumbnail(decodeBase64(buffer.toString()));
		}
	}
	
	@Override
	public Session getResult()
	{
		return this.result;
	}
	
	@Override
	public Element toElement(Document d, Session o)
	{
		/* not needed */
		return null;
	}
}
