/*
 * Parses a single primitive value whose XML element name gives its type: int, long, float, double,
 * string or boolean, matched ignoring case. The result stays null until one of those elements
 * closes, and a later one replaces it.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class SimpleTypeHandler extends SerializationHandler <Object>
{
	private StringBuffer buffer = new StringBuffer();
	private Object result = null;
	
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
		if (localName.equalsIgnoreCase("int")) 
		{
			// Integer and Long parsing rejects surrounding whitespace, so "<int> 5</int>" throws,
			// whereas Float and Double parsing ignores it and "<double> 5</double>" gives 5.0.
			this.result = new Integer(Integer.parseInt(this.buffer.toString()));
		}
		else if (localName.equalsIgnoreCase("long")) 
		{
			this.result = new Long(Long.parseLong(this.buffer.toString()));
		}
		else if (localName.equalsIgnoreCase("float")) 
		{
			this.result = new Float(Float.parseFloat(this.buffer.toString()));
		}
		else if (localName.equalsIgnoreCase("double")) 
		{
			this.result = new Double(Double.parseDouble(this.buffer.toString()));
		}
		else if (localName.equalsIgnoreCase("string")) 
		{
			this.result = this.buffer.toString();
		}
		else if (localName.equalsIgnoreCase("boolean")) 
		{
			// Only "true" in any case gives Boolean.TRUE; anything else, including empty text,
			// gives Boolean.FALSE.
			if (this.buffer.toString().equalsIgnoreCase(String.valueOf(true)))
			{
				this.result = Boolean.TRUE;
			}
			else
			{
				this.result = Boolean.FALSE;
			}
		}
	}

	@Override
	public Object getResult()
	{
		return this.result;
	}
	
	@Override
	public Element toElement(Document d, Object o)
	{
		/** not needed */
		return null;
	}
}
