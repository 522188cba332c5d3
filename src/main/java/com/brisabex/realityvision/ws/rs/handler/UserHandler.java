/*
 * Parses a user record, including a nested list of viewers, from SAX events into one User. Plain
 * fields are read the usual way: start tags clear a text buffer, character events fill it, and end
 * tags store it. When a Viewers element opens, an ArrayHandler of ViewerInfo takes over and
 * receives every event until Viewers closes. Its list is then stored on the user and delegation
 * stops.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.User;
import com.brisabex.realityvision.ws.rs.data.ViewerInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class UserHandler extends SerializationHandler<User>
{
   private StringBuffer buffer = new StringBuffer();
   private User result = new User();
   /**
    * This is non-null only while inside a Viewers element, and it decides whether events are
    * handled here or forwarded.
    */
   private ArrayHandler<ViewerInfo> arrayHandler = null;

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
   {
      buffer.setLength(0);
      if (localName.equals("Viewers"))
      {
         // The Viewers start tag itself is not forwarded, so the new handler is built already
         // knowing its wrapper and item tag names.
         arrayHandler = new ArrayHandler<ViewerInfo>("Viewers", "ViewerInfo", ViewerInfoHandler.class);
      }
      else if (arrayHandler != null)
      {
         arrayHandler.startElement(uri, localName, qName, attributes);
      }
   }

   @Override
   public void characters(char[] ch, int start, int length)
   {
      // While delegating, text belongs to the viewer being parsed and must not reach this buffer.
      if (arrayHandler == null)
         buffer.append(ch, start, length);
      else
         arrayHandler.characters(ch, start, length);
   }

   @Override
   public void endElement(String uri, String localName, String qName)
   {
      // The closing Viewers tag is not forwarded. It hands the viewers to the user and ends
      // delegation, so later fields parse into the user again.
      if (localName.equals("Viewers") && arrayHandler != null)
      {
         result.setViewers(arrayHandler.getResult());
         arrayHandler = null;
      }
      else if (arrayHandler != null)
      {
         // This check comes before the field branches because viewers also carry Username and
         // FullName tags, which would otherwise overwrite the user's own values.
         arrayHandler.endElement(uri, localName, qName);
      }
      else if (localName.equals("UserID"))
      {
         // Integer.parseInt throws on empty or non-numeric text.
         result.setUserId(Integer.parseInt(buffer.toString()));
      }
      else if (localName.equals("Username"))
      {
         result.setUsername(buffer.toString());
      }
      else if (localName.equals("FullName"))
      {
         result.setFullname(buffer.toString());
      }
      else if (localName.equals("Description"))
      {
         result.setDescription(buffer.toString());
      }
      else if (localName.equals("LastHeardFrom"))
      {
         result.setLastHeardFrom(parseDate(buffer.toString()));
      }
      else if (localName.equals("LastVideoTime"))
      {
         result.setLastVideoTime(parseDate(buffer.toString()));
      }
      else if (localName.equals("LastGPSTime"))
      {
         result.setLastGPSTime(parseDate(buffer.toString()));
      }
   }

   @Override
   public User getResult()
   {
      return result;
   }

   @Override
   public Element toElement(Document d, User o)
   {
      return null; // not implemented
   }
}
