/*
 * Reads a GeoRegion bounded by two locations: MinLocation and MaxLocation each start a fresh
 * LocationHandler that receives the events inside that element, and its result is stored when the
 * element closes.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.GeoRegion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class GeoRegionHandler extends SerializationHandler < GeoRegion >
{
	private LocationHandler   handler = null;
	private StringBuffer      buffer  = new StringBuffer();
	private GeoRegion         result  = new GeoRegion();
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		this.buffer.setLength(0);
		// The active sub-handler is checked first, so every start tag inside a location is
		// forwarded, even one named MinLocation or MaxLocation.
		if (this.handler != null)
		{
			this.handler.startElement(uri, localName, qName, attributes);
		}
		else if (localName.equals("MinLocation") || localName.equals("MaxLocation"))
		{
			this.handler = new LocationHandler();
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
	{
		if (this.handler == null)
			this.buffer.append(ch, start, length);
		else
			handler.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals("MinLocation") && this.handler != null)
		{
			this.result.setMinLocation(this.handler.getResult());
			this.handler = null;
		}
		else if (localName.equals("MaxLocation") && this.handler != null)
		{
			this.result.setMaxLocation(this.handler.getResult());
			this.handler = null;
		}
		// This check runs after the ones above as well; once a closing location tag has cleared
		// the handler, that tag is not forwarded.
		if (this.handler != null)
		{
			this.handler.endElement(uri, localName, qName);
		}
	}
	
	@Override
	public Element toElement(Document d, GeoRegion o)
	{
		// not needed
		return null;
	}
	
	@Override
	public GeoRegion getResult()
	{
		return this.result;
	}
}
