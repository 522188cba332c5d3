/*
 * Builds a two-slot array from SAX events. Text is buffered between tags, and the Latitude and
 * Longitude end tags parse it into slots 0 and 1.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Reads one corner of a GeoRegion as { latitude, longitude } from Latitude and Longitude children.
 */
public class LocationHandler extends SerializationHandler < double[] >
{
	private StringBuffer buffer = new StringBuffer();
	/**
	 * Both slots start at 0.0, so a missing Latitude or Longitude child reads as 0.0.
	 */
	private double[] result = new double[2];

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
		if (localName.equals("Latitude"))
		{
			// Double.parseDouble ignores leading and trailing whitespace itself. Empty text throws
			// NumberFormatException.
			this.result[0] = Double.parseDouble(this.buffer.toString());
		}
		else if (localName.equals("Longitude"))
		{
			this.result[1] = Double.parseDouble(this.buffer.toString());
		}
	}

	@Override
	public double[] getResult()
	{
		return this.result;
	}

	@Override
	public Element toElement(Document d, double[] o)
	{
		/* not needed */
		return null;
	}
}
