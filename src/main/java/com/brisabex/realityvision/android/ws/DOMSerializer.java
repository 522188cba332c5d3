package com.brisabex.realityvision.android.ws;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a DOM document as UTF-8 XML through android's XmlSerializer, which escapes text and
 * attribute values. Attribute names are written as they are, so xmlns declarations set as plain
 * attributes come out unchanged.
 */
public class DOMSerializer {

	public void serializeDocument(OutputStream out, Document doc) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "UTF-8");
		serializer.startDocument("UTF-8", null);
		serializeNode(serializer, doc.getDocumentElement());
		serializer.endDocument();
		serializer.flush();
	}

	private void serializeNode(XmlSerializer serializer, Node node) throws IOException {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			serializer.startTag(null, node.getNodeName());
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				serializer.attribute(null, attribute.getNodeName(), attribute.getNodeValue());
			}
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				serializeNode(serializer, child);
			}
			serializer.endTag(null, node.getNodeName());
			break;
		case Node.TEXT_NODE:
			serializer.text(node.getNodeValue());
			break;
		case Node.CDATA_SECTION_NODE:
			serializer.cdsect(node.getNodeValue());
			break;
		default:
			// comments and processing instructions are not written
			break;
		}
	}
}
