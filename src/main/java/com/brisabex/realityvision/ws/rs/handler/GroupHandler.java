/*
 * Fills a Group from SAX events. Each start tag clears a text buffer and characters add to it. The
 * Id or Name end tag stores that text; other tags, including the wrapper, are ignored.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.Group;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Reads a Group from flat Id and Name children.
 */
public class GroupHandler extends SerializationHandler<Group>
{
   private StringBuffer buffer = new StringBuffer();
   private Group result = new Group();

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
   {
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
      if (localName.equals("Id"))
      {
         // Trimmed, so <Id> 7 </Id> gives 7. Empty or non-numeric text throws
         // NumberFormatException.
         result.setId(Integer.parseInt(buffer.toString().trim()));
      }
      else if (localName.equals("Name"))
      {
         // Not trimmed, so the name keeps any whitespace around it in the XML.
         result.setName(buffer.toString());
      }
   }

   @Override
   public Group getResult()
   {
      return result;
   }

   @Override
   public Element toElement(Document d, Group o)
   {
      return null; // not implemented
   }
}
