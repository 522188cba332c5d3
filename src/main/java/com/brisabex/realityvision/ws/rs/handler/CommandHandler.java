/*
 * Builds a Command from SAX events and turns one back into a DOM element. Scalar children collect
 * text in a buffer that each start tag clears, and each end tag copies that text, trimmed or
 * converted, into the result. Attachments and Recipients each open a nested list handler that
 * receives the events inside them until the closing tag stores its list on the result. toElement
 * creates one child element per field, leaving out null lists and the optional dates and response
 * type when they are null.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Attachment;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.CommandResponseType;
import com.brisabex.realityvision.ws.rs.data.DirectiveType;
import com.brisabex.realityvision.ws.rs.data.Recipient;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class CommandHandler extends SerializationHandler < Command >
{
	private StringBuffer                 buffer       = new StringBuffer();
	private Command                      result       = new Command();
	/**
	 * Non-null only between an opening and closing Attachments or Recipients tag; while set, inner
	 * tags and their text go to it instead of this handler.
	 */
	private ArrayHandler < ? >           arrayHandler = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{		
		this.buffer.setLength(0);
		if (localName.equals("Attachments"))
		{
			// The wrapper tag itself is not passed on; the list handler sees only the tags inside
			// it.
			this.arrayHandler = new ArrayHandler<Attachment>("Attachments", "Attachment", AttachmentHandler.class);
		}
		else if (localName.equals("Recipients"))
		{
			this.arrayHandler = new ArrayHandler<Recipient>("Recipients", "Recipient", RecipientHandler.class);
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
	@SuppressWarnings("unchecked")
	public void endElement(String uri, String localName, String qName)
	{
		// This block is separate from the chain below; after it clears the list handler, the chain
		// runs again with a null handler and the name Attachments, which matches none of its
		// branches.
		if (localName.equals("Attachments") && this.arrayHandler != null)
		{
			// The list handler is typed with a wildcard, so its result is cast back to the item
			// type it was built with.
			this.result.setAttachments((List < Attachment >) this.arrayHandler.getResult());
			this.arrayHandler = null;
		}
		if (localName.equals("Recipients") && this.arrayHandler != null)
		{
			this.result.setRecipients((List < Recipient >) this.arrayHandler.getResult());
			this.arrayHandler = null;
		}
		else if (this.arrayHandler != null)
		{
			// Any other tag inside an open list belongs to an item and is forwarded before the
			// scalar names are checked, so an Id inside a Recipient never sets the command's Id.
			this.arrayHandler.endElement(uri, localName, qName);
		}
		else if (localName.equals("Id"))
		{
			this.result.setId(this.buffer.toString().trim());
		}
		else if (localName.equals("SenderId"))
		{
			// Trimmed before parsing, so " 42 " gives 42; empty or non-numeric text throws
			// NumberFormatException.
			this.result.setSenderId(Integer.parseInt(this.buffer.toString().trim()));
		}
		else if (localName.equals("SenderUsername"))
		{
			this.result.setSenderUsername(this.buffer.toString().trim());
		}
		else if (localName.equals("SenderFullName"))
		{
			this.result.setSenderFullName(this.buffer.toString().trim());
		}
		else if (localName.equals("Directive"))
		{
			// Directive text is trimmed, like the Id and sender fields.
			this.result.setDirective(DirectiveType.fromString(this.buffer.toString().trim()));
		}
		else if (localName.equals("Parameter"))
		{
			// Parameter, Message, Response and ResponseType keep their surrounding whitespace.
			this.result.setParameter(buffer.toString());
		}
		else if (localName.equals("Message"))
		{
			this.result.setMessage(this.buffer.toString());
		}
		else if (localName.equals("Retrieved"))
		{
			// The untrimmed text is compared with "true" ignoring case: "TRUE" gives true, while "
			// true", an empty element or any other text gives false.
			if (this.buffer.toString().equalsIgnoreCase(String.valueOf(true)))
			{
				this.result.setRetrieved(true);
			}
			else
			{
				this.result.setRetrieved(false);
			}
		}
		else if (localName.equals("EventTime"))
		{
			this.result.setEventTime(parseDate(this.buffer.toString()));
		}
		else if (localName.equals("RetrievedDate"))
		{
			this.result.setRetrievedDate(parseDate(this.buffer.toString()));
		}
		else if (localName.equals("ResponseDate"))
		{
			this.result.setResponseDate(parseDate(this.buffer.toString()));
		}
		else if (localName.equals("Response"))
		{
			this.result.setResponse(this.buffer.toString());
		}
		else if (localName.equals("ResponseType"))
		{
			this.result.setResponseType(CommandResponseType.fromString(this.buffer.toString()));
		}
	}

	@Override
	public Command getResult()
	{
		return this.result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Element toElement(Document d, Command c)
	{
		Element root = d.createElement("Command");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		
		Element id = d.createElement("Id");
		Element attachments = null;
		
		// A null list writes no Attachments element; a non-null one must be an ArrayList, or the
		// cast throws ClassCastException.
		if (c.getAttachments() != null)
		{
			ArrayHandler < Attachment > handler = new ArrayHandler < Attachment >("Attachments", "Attachment", AttachmentHandler.class);
			attachments = handler.toElement(d, (ArrayList < Attachment >) c.getAttachments());
		}
		
		Element recipients = null;
		if (c.getRecipients() != null)
		{
			ArrayHandler < Recipient > handler = new ArrayHandler < Recipient >("Recipients", "Recipient", RecipientHandler.class);
			recipients = handler.toElement(d, (ArrayList < Recipient >) c.getRecipients());
		}
		// The optional elements are created here but appended and filled only when their value is
		// non-null.
		Element sender = d.createElement("SenderId");
		Element senderFullname = d.createElement("SenderFullName");
		Element senderUsername = d.createElement("SenderUsername");
		Element directive = d.createElement("Directive");
		Element parameter = d.createElement("Parameter");
		Element message = d.createElement("Message");
		Element retrieved = d.createElement("Retrieved");
		Element retrievedDate = d.createElement("RetrievedDate");
		Element eventtime = d.createElement("EventTime");
		Element responseDate = d.createElement("ResponseDate");
		Element response = d.createElement("Response");
		Element responseType = d.createElement("ResponseType");
		
		// Append order fixes the output order: Id, Attachments, Recipients, the sender fields,
		// Directive, Parameter, Message, EventTime, Retrieved, Response, then the optional dates
		// and ResponseType.
		root.appendChild(id);
		if (attachments != null)
		{
			root.appendChild(attachments);
		}
		if (recipients != null)
		{
			root.appendChild(recipients);
		}
		root.appendChild(sender);
		root.appendChild(senderFullname);
		root.appendChild(senderUsername);
		root.appendChild(directive);
		root.appendChild(parameter);
		root.appendChild(message);
		root.appendChild(eventtime);
		root.appendChild(retrieved);
		root.appendChild(response);
		
		if (c.getResponseDate() != null)
			root.appendChild(responseDate);
		
		if (c.getRetrievedDate() != null)
			root.appendChild(retrievedDate);
		
		if (c.getResponseType() != null)
			root.appendChild(responseType);
		
		createTextNode(d, id, c.getId());
		// The int id is written as decimal text, e.g. 42 as "42", the form the SenderId branch
		// parses back.
		createTextNode(d, sender, String.valueOf(c.getSenderId()));
		createTextNode(d, senderFullname, c.getSenderFullName());
		createTextNode(d, senderUsername, c.getSenderUsername());
		// The directive must be non-null, or this throws NullPointerException.
		createTextNode(d, directive, c.getDirective().getValue());
		createTextNode(d, parameter, c.getParameter());
		createTextNode(d, message, c.getMessage());
		// Writes "true" or "false", which the case-insensitive check in endElement reads back.
		createTextNode(d, retrieved, String.valueOf(c.isRetrieved()));
		createTextNode(d, eventtime, formatDate(c.getEventTime()));
		createTextNode(d, response, c.getResponse());
		
		if (c.getResponseDate() != null)
			createTextNode(d, responseDate, formatDate(c.getResponseDate()));
		
		if (c.getRetrievedDate() != null)
			createTextNode(d, retrievedDate, formatDate(c.getRetrievedDate()));
		
		if (c.getResponseType() != null)
			createTextNode(d, responseType, c.getResponseType().toString());
		
		return root;	
	}
}
