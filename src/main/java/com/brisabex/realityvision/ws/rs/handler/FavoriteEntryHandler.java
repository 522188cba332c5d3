/*
 * Reads a FavoriteEntry whose OpenCommand child is a full Command, parsed by a nested
 * CommandHandler that gets every event between the OpenCommand tags; the wrapper tags themselves
 * are not forwarded. Caption and FavoriteId are read from this handler's buffer.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.FavoriteEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class FavoriteEntryHandler extends SerializationHandler <FavoriteEntry>
{
	private StringBuffer buffer = new StringBuffer();
	private FavoriteEntry result = new FavoriteEntry();
	private CommandHandler subhandler = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		this.buffer.setLength(0);
		
		if (localName.equals("OpenCommand"))
		{
			this.subhandler = new CommandHandler();
		}
		else if (this.subhandler != null)
		{
			this.subhandler.startElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
	{
		if (this.subhandler == null)
			this.buffer.append(ch, start, length);
		else
			this.subhandler.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// Caption and FavoriteId are matched before the nested handler is consulted, so those
		// names are always taken by this handler, even inside OpenCommand.
		if(localName.equals("Caption"))
		{
			this.result.setCaption(this.buffer.toString().trim());
		}
		else if(localName.equals("FavoriteId"))
		{
			// Trimmed before parsing, so " 7 " gives 7; empty text throws NumberFormatException.
			this.result.setFavoriteId(Integer.parseInt(this.buffer.toString().trim()));
		}
		else if(localName.equals("OpenCommand"))
		{
			// Clearing the sub-handler sends later text back into this handler's buffer.
			this.result.setOpenCommand(this.subhandler.getResult());
			this.subhandler = null;
		}
		else if (this.subhandler != null)
		{
			this.subhandler.endElement(uri, localName, qName);
		}
	}

	@Override
	public FavoriteEntry getResult()
	{
		return this.result;
	}

	@Override
	public Element toElement(Document d, FavoriteEntry o)
	{
		/* not needed */
		return null;
	}
}
