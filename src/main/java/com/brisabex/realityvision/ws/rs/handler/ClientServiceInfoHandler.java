/*
 * Parses the result of Connect in one pass of SAX events, switching between two modes. Outside a
 * list, it buffers text and reads the scalar children when they close. When one of the three list
 * tags opens, it creates an ArrayHandler of NameValue items and forwards events to it. When that
 * list's own tag closes, it stores the list in the matching field and goes back to scalar mode.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.ClientServiceInfo;
import com.brisabex.realityvision.ws.rs.data.NameValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Reads the ClientServiceInfo that Connect returns: NewHistoryCount, DeviceId and the three
 * NameValue lists SystemURIs, ExternalSystemURIs and ClientConfiguration. While a list is open,
 * events go to a nested list handler.
 */
public class ClientServiceInfoHandler extends SerializationHandler < ClientServiceInfo >
{
	private StringBuffer                 buffer       = new StringBuffer();
	private ClientServiceInfo            result       = new ClientServiceInfo();
	/**
	 * Not null exactly while a list element is open; it decides where each event is sent.
	 */
	private ArrayHandler < NameValue >   arrayHandler = null;

	private static boolean isList(String localName)
	{
		return localName.equals("SystemURIs") || localName.equals("ExternalSystemURIs") || localName.equals("ClientConfiguration");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		this.buffer.setLength(0);
		if (this.arrayHandler == null && isList(localName))
		{
			// The list's own start tag is not forwarded. ArrayHandler would ignore it anyway,
			// because it is not a NameValue tag.
			this.arrayHandler = new ArrayHandler < NameValue >(localName, "NameValue", NameValueHandler.class);
		}
		else if (this.arrayHandler != null)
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
		// When getElementHandler() is null, no NameValue item is open, so a list name seen here is
		// the list's own closing tag and not a tag of the same name inside an item.
		if (this.arrayHandler != null && this.arrayHandler.getElementHandler() == null && isList(localName))
		{
			if (localName.equals("SystemURIs"))
				this.result.setSystemURIs(this.arrayHandler.getResult());
			else if (localName.equals("ExternalSystemURIs"))
				this.result.setExternalSystemURIs(this.arrayHandler.getResult());
			else
				this.result.setClientConfiguration(this.arrayHandler.getResult());
			// Clearing the list handler sends later events back to this handler's buffer and
			// scalar fields.
			this.arrayHandler = null;
		}
		else if (this.arrayHandler != null)
		{
			this.arrayHandler.endElement(uri, localName, qName);
		}
		else if (localName.equals("NewHistoryCount"))
		{
			// Trimmed, so surrounding whitespace is allowed. Empty or non-numeric text throws
			// NumberFormatException.
			this.result.setNewHistoryCount(Integer.parseInt(this.buffer.toString().trim()));
		}
		else if (localName.equals("DeviceId"))
		{
			this.result.setDeviceId(this.buffer.toString().trim());
		}
	}

	@Override
	public ClientServiceInfo getResult()
	{
		return this.result;
	}

	@Override
	public Element toElement(Document d, ClientServiceInfo o)
	{
		/* not needed */
		return null;
	}
}
