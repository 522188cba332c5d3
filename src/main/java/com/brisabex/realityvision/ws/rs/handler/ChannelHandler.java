/*
 * Fills a Channel from SAX events. Each start tag clears a text buffer and character data
 * accumulates in it. A closing Name or Description tag copies that text into the matching field;
 * other tags are ignored.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Channel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Reads a Channel from flat Name and Description children.
 */
public class ChannelHandler extends SerializationHandler<Channel>
{
   private StringBuffer buffer = new StringBuffer();
   private Channel result = new Channel();

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
   {
      // Cleared on every start tag, so the wrapper's leading whitespace or an earlier child's text
      // never reaches Name or Description.
      buffer.setLength(0);
   }

   @Override
   public void characters(char[] ch, int start, int length)
   {
      buffer.append(ch, start, length);
   }

   @Override
   public void endElement(String uri, String localName, String qName)
   {
      if (localName.equals("Name"))
      {
         // Stored untrimmed, so any whitespace around the name in the XML stays in the value.
         result.setName(buffer.toString());
      }
      else if (localName.equals("Description"))
      {
         result.setDescription(buffer.toString());
      }
   }

   @Override
   public Channel getResult()
   {
      return result;
   }

   @Override
   public Element toElement(Document d, Channel o)
   {
      return null; // not implemented
   }
}
