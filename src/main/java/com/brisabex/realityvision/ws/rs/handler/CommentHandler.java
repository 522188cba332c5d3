/*
 * Fills one Comment from flat child elements: each start tag clears the buffer and each recognised
 * end tag converts the collected text into the matching field, while unknown tags are ignored.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Comment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class CommentHandler extends SerializationHandler < Comment > 
{
	private Comment result = new Comment();
	private StringBuffer buffer = new StringBuffer();
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
	{
		this.buffer.setLength(0);
	}
	
	@Override
	public void characters(char ch[], int start, int length) 
	{
		this.buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) 
	{
		if (localName.equals("UserName")) 
		{
			this.result.setUserName(this.buffer.toString());
		}
		else if (localName.equals("CommentId")) 
		{
			// Untrimmed, so any surrounding whitespace or empty text throws NumberFormatException.
			this.result.setCommentId(Long.parseLong(this.buffer.toString()));
		}
		else if (localName.equals("Comments"))
		{
			// Comments here is a text field of a single comment, not a list; SessionHandler has to
			// tell this field apart from its own Comments list, which shares the name.
			this.result.setComments(this.buffer.toString());
		}
		else if (localName.equals("Thumbnail")) 
		{
			this.result.setThumbnail(decodeBase64(buffer.toString()));
		}
		else if (localName.equals("EntryTime"))
		{
			this.result.setEntryTime(parseDate(this.buffer.toString()));
		}
		else if (localName.equals("ReferenceFrameId")) 
		{
			String string = this.buffer.toString();
			// An empty element means no frame: "" sets null and "12" sets 12, but whitespace-only
			// text has a length above zero and reaches parseInt, which throws.
			if (string.length() > 0)
			{
				this.result.setReferenceFrameId(Integer.parseInt(string));
			}
			else 
			{
				this.result.setReferenceFrameId(null);
			}
		}
		else if (localName.equals("ReferenceFrameTime")) 
		{
			this.result.setReferenceFrameTime(parseDate(this.buffer.toString()));
		}
	}

	@Override
	public Comment getResult() 
	{
		return this.result;
	}

	@Override
	public Element toElement(Document d, Comment o) 
	{
		/* not needed */
		return null;
	}
}
