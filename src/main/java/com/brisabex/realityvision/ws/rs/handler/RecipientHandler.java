/*
 * Converts a Recipient between XML and object form: end tags Id, Name, DeviceId and Type copy the
 * buffered text into the result, and toElement writes the same four names as children of a
 * Recipient element.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Recipient;
import com.brisabex.realityvision.ws.rs.data.RecipientType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class RecipientHandler extends SerializationHandler <Recipient>
{
	private StringBuffer buffer = new StringBuffer();
	private Recipient result = new Recipient();
	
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
		if(localName.equals("Id")) {
			// Not trimmed, so " 3" or an empty Id throws NumberFormatException.
			this.result.setId(Integer.parseInt(this.buffer.toString()));
		}
		else if (localName.equals("Name"))
		{
			this.result.setName(buffer.toString());
		}
		else if (localName.equals("DeviceId"))
		{
			this.result.setDeviceId(this.buffer.toString());
		}
		else if (localName.equals("Type")) 
		{
			this.result.setType(RecipientType.fromString(this.buffer.toString()));
		}
	}

	@Override
	public Element toElement(Document d, Recipient o)
	{
		Element parent = d.createElement("Recipient");
		
		// This createTextNode form is given the parent and a tag name rather than a prebuilt child
		// element.
		createTextNode(d, parent, "Id", String.valueOf(o.getId()));
		createTextNode(d, parent, "Name", o.getName());
		createTextNode(d, parent, "DeviceId", o.getDeviceId());
		// A null type makes this throw NullPointerException; the type is written with toString()
		// and read back with RecipientType.fromString.
		createTextNode(d, parent, "Type", o.getType().toString());
		
		return parent;
	}

	@Override
	public Recipient getResult()
	{
		return this.result;
	}
}
