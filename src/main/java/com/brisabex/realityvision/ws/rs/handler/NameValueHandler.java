/*
 * Converts a name/value pair between XML and NameValue: parsing trims the text of lowercase name
 * and value elements, and toElement writes the same tag names under a NameValue element, so its
 * output uses the names this handler reads.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.NameValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class NameValueHandler extends SerializationHandler <NameValue>
{
	private StringBuffer buffer = new StringBuffer();
	private NameValue result = new NameValue();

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
		// Tag names are matched case-sensitively, so Name or VALUE are ignored.
		if(localName.equals("name"))
		{
			this.result.setName(this.buffer.toString().trim());
		}
		else if(localName.equals("value"))
		{
			this.result.setValue(this.buffer.toString().trim());
		}
	}

	@Override
	public NameValue getResult()
	{
		return this.result;
	}

	@Override
	public Element toElement(Document d, NameValue o)
	{
		Element nameValue = d.createElement("NameValue");
		Element name = d.createElement("name");
		Element value = d.createElement("value");
		
		// Children are appended before their text is set; name then value is the output order.
		nameValue.appendChild(name);
		nameValue.appendChild(value);
		
		createTextNode(d, name, o.getName());
		createTextNode(d, value, o.getValue());
		
		return nameValue;
	}
}
