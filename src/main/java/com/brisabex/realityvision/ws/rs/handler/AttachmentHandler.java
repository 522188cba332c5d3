package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Attachment;
import com.brisabex.realityvision.ws.rs.data.AttachmentPurposeType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Reads and writes an Attachment with flat Purpose and Data children; Data is Base64. Commands are
 * parcelled as XML, so what toElement writes must parse back here.
 */
public class AttachmentHandler extends SerializationHandler <Attachment>
{
	private StringBuffer buffer = new StringBuffer();
	private Attachment result = new Attachment();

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
		if (localName.equals("Purpose"))
		{
			// fromString returns the shared constants, so == against Image or AnnotatedImage holds.
			this.result.setPurpose(AttachmentPurposeType.fromString(this.buffer.toString().trim()));
		}
		else if (localName.equals("Data"))
		{
			this.result.setData(decodeBase64(this.buffer.toString()));
		}
	}

	@Override
	public Attachment getResult()
	{
		return this.result;
	}

	@Override
	public Element toElement(Document d, Attachment o)
	{
		Element parent = d.createElement("Attachment");

		if (o.getPurpose() != null)
			createTextNode(d, parent, "Purpose", o.getPurpose().toString());
		if (o.getData() != null)
			createTextNode(d, parent, "Data", encodeBase64(o.getData()));

		return parent;
	}
}
