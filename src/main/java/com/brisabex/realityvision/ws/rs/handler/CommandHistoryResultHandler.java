/*
 * Reads a CommandHistoryResult made of a Commands list, parsed item by item through a nested list
 * handler built on CommandHandler, and a MoreResults flag. Every start tag other than Commands,
 * the root and MoreResults is forwarded to the list handler, so other elements are expected only
 * inside Commands.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.CommandHistoryResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class CommandHistoryResultHandler extends SerializationHandler < CommandHistoryResult >
{
	private StringBuffer              buffer        = new StringBuffer();
	private CommandHistoryResult      result        = new CommandHistoryResult();
	/**
	 * Set from the Commands start tag until its end tag; while set, text goes to it rather than
	 * the buffer.
	 */
	private ArrayHandler < Command >  arrayHandler  = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		this.buffer.setLength(0);
		if (localName.equals("Commands"))
		{
			this.arrayHandler = new ArrayHandler < Command >("Commands", "Command", CommandHandler.class);
		}
		else if (localName.equals("CommandHistoryResult") || localName.equals("MoreResults"))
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
		if (this.arrayHandler == null)
			this.buffer.append(ch, start, length);
		else
			this.arrayHandler.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals("Commands"))
		{
			this.result.setCommands(this.arrayHandler.getResult());
			this.arrayHandler = null;
		}
		else if (localName.equals("MoreResults"))
		{
			// MoreResults text only reaches the buffer when no list is open; "True" or "TRUE"
			// gives true, and anything else, including text with surrounding whitespace, gives
			// false.
			if (this.buffer.toString().equalsIgnoreCase(String.valueOf(true)))
			{
				this.result.setMoreResults(true);
			}
			else
			{
				this.result.setMoreResults(false);
			}
		}
		else if (localName.equals("CommandHistoryResult") || localName.equals("MoreResults"))
		{
			// ignore the root
		}
		else
		{
			// Forwards item-level end tags, such as each Command's fields and the Command tags
			// themselves, to the list handler.
			this.arrayHandler.endElement(uri, localName, qName);
		}
	}

	@Override
	public CommandHistoryResult getResult()
	{
		return this.result;
	}
	
	@Override
	public Element toElement(Document d, CommandHistoryResult o)
	{	
		// not needed
		return null;
	}
}
