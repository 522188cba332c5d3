/*
 * Converts a CameraInfo to and from XML as one element with a child per field. Parsing is driven
 * by SAX events: startElement clears a shared text buffer, characters appends to it, and
 * endElement stores the buffered text in the field named by the closing tag. Numeric and boolean
 * children are trimmed and then converted, while string children are kept exactly as sent.
 * toElement writes the fields back under the same names.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.CameraInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Reads and writes a CameraInfo with flat children named after its fields. Sources cross screens
 * and favorites as this XML, so toElement writes every field that is set and the parser reads it
 * back, empty strings included.
 */
public class CameraInfoHandler extends SerializationHandler < CameraInfo >
{
	/**
	 * Shared by all children. It holds only the text received since the most recent start tag.
	 */
	private StringBuffer buffer = new StringBuffer();
	private CameraInfo result = new CameraInfo();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Clearing here keeps one child's text out of the next. Without it,
		// <CameraType>1</CameraType><Caption>A</Caption> would give Caption the text 1A.
		this.buffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length)
	{
		// SAX may split one text node across several calls, so each piece is appended rather than
		// assigned.
		this.buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// Not trimmed, so string fields keep leading and trailing spaces and newlines exactly as
		// sent.
		String text = this.buffer.toString();

		if (localName.equals("CameraType"))
		{
			// Trimmed first, so <CameraType> 2 </CameraType> gives 2. Empty or non-numeric text
			// throws NumberFormatException out of the parse.
			this.result.setCameraType(Integer.parseInt(text.trim()));
		}
		else if (localName.equals("Caption"))
		{
			this.result.setCaption(text);
		}
		else if (localName.equals("Description"))
		{
			this.result.setDescription(text);
		}
		else if (localName.equals("Country"))
		{
			this.result.setCountry(text);
		}
		else if (localName.equals("Province"))
		{
			this.result.setProvince(text);
		}
		else if (localName.equals("City"))
		{
			this.result.setCity(text);
		}
		else if (localName.equals("Server"))
		{
			this.result.setServer(text);
		}
		else if (localName.equals("Port"))
		{
			this.result.setPort(Integer.parseInt(text.trim()));
		}
		else if (localName.equals("URI"))
		{
			this.result.setURI(text);
		}
		else if (localName.equals("ControlStub"))
		{
			this.result.setControlStub(text);
		}
		else if (localName.equals("ControlLeft"))
		{
			this.result.setControlLeft(text);
		}
		else if (localName.equals("ControlRight"))
		{
			this.result.setControlRight(text);
		}
		else if (localName.equals("ControlUp"))
		{
			this.result.setControlUp(text);
		}
		else if (localName.equals("ControlDown"))
		{
			this.result.setControlDown(text);
		}
		else if (localName.equals("ControlZoomIn"))
		{
			this.result.setControlZoomIn(text);
		}
		else if (localName.equals("ControlZoomOut"))
		{
			this.result.setControlZoomOut(text);
		}
		else if (localName.equals("ControlHome"))
		{
			this.result.setControlHome(text);
		}
		else if (localName.equals("ControlPan"))
		{
			this.result.setControlPan(text);
		}
		else if (localName.equals("ControlTilt"))
		{
			this.result.setControlTilt(text);
		}
		else if (localName.equals("Latitude"))
		{
			this.result.setLatitude(text);
		}
		else if (localName.equals("Longitude"))
		{
			this.result.setLongitude(text);
		}
		else if (localName.equals("Heading"))
		{
			this.result.setHeading(text);
		}
		else if (localName.equals("Tilt"))
		{
			this.result.setTilt(text);
		}
		else if (localName.equals("Range"))
		{
			this.result.setRange(text);
		}
		else if (localName.equals("LastHeartbeat"))
		{
			// Only "true", in any case, gives true.
			this.result.setLastHeartbeat(Boolean.valueOf(text.trim()));
		}
		else if (localName.equals("Inactive"))
		{
			// Any text other than "true", in any case, reads as false, so an empty Inactive leaves
			// the flag false.
			this.result.setInactive(Boolean.parseBoolean(text.trim()));
		}
		else if (localName.equals("Thumbnail"))
		{
			// Decoded with the base handler's decodeBase64, which reverses the encodeBase64 call
			// in toElement.
			this.result.setThumbnail(decodeBase64(text));
		}
		else if (localName.equals("StartTime"))
		{
			this.result.setStartTime(parseDate(text));
		}
	}

	@Override
	public CameraInfo getResult()
	{
		return this.result;
	}

	@Override
	public Element toElement(Document d, CameraInfo o)
	{
		Element e = d.createElement("CameraInfo");

		// CameraType, Port and Inactive are primitives and are always written, so unset values
		// travel as 0, 0 and false.
		createTextNode(d, e, "CameraType", String.valueOf(o.getCameraType()));
		createTextNode(d, e, "Caption", o.getCaption());
		createTextNode(d, e, "Description", o.getDescription());
		createTextNode(d, e, "Country", o.getCountry());
		createTextNode(d, e, "Province", o.getProvince());
		createTextNode(d, e, "City", o.getCity());
		createTextNode(d, e, "Server", o.getServer());
		createTextNode(d, e, "Port", String.valueOf(o.getPort()));
		createTextNode(d, e, "URI", o.getURI());
		createTextNode(d, e, "ControlStub", o.getControlStub());
		createTextNode(d, e, "ControlLeft", o.getControlLeft());
		createTextNode(d, e, "ControlRight", o.getControlRight());
		createTextNode(d, e, "ControlUp", o.getControlUp());
		createTextNode(d, e, "ControlDown", o.getControlDown());
		createTextNode(d, e, "ControlZoomIn", o.getControlZoomIn());
		createTextNode(d, e, "ControlZoomOut", o.getControlZoomOut());
		createTextNode(d, e, "ControlHome", o.getControlHome());
		createTextNode(d, e, "ControlPan", o.getControlPan());
		createTextNode(d, e, "ControlTilt", o.getControlTilt());
		createTextNode(d, e, "Latitude", o.getLatitude());
		createTextNode(d, e, "Longitude", o.getLongitude());
		createTextNode(d, e, "Heading", o.getHeading());
		createTextNode(d, e, "Tilt", o.getTilt());
		createTextNode(d, e, "Range", o.getRange());
		// LastHeartbeat is a Boolean object, so it is written only when set. When it is null the
		// child is left out, and the parsed copy keeps whatever a new CameraInfo starts with.
		if (o.getLastHeartbeat() != null)
			createTextNode(d, e, "LastHeartbeat", o.getLastHeartbeat().toString());
		createTextNode(d, e, "Inactive", String.valueOf(o.isInactive()));
		// Left out when the thumbnail is null, so encodeBase64 is never given a null array.
		if (o.getThumbnail() != null)
			createTextNode(d, e, "Thumbnail", encodeBase64(o.getThumbnail()));
		createTextNode(d, e, "StartTime", formatDate(o.getStartTime()));

		return e;
	}
}
