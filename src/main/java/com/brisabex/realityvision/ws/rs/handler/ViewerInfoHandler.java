/*
 * Parses one viewer entry from SAX events into a ViewerInfo. Start tags clear a text buffer,
 * character events fill it, and end tags copy its text into the matching field, converting numbers
 * and times. UserHandler names this class as the item handler for its Viewers list. Unknown tags
 * are ignored.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.ViewerInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class ViewerInfoHandler extends SerializationHandler<ViewerInfo>
{
   private StringBuffer buffer = new StringBuffer();
   private ViewerInfo result = new ViewerInfo();

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
   {
      buffer.setLength(0);
   }

   @Override
   public void characters(char[] ch, int start, int length)
   {
      // SAX can deliver one element's text in several pieces, so they are appended here and read
      // only at the end tag.
      buffer.append(ch, start, length);
   }

   @Override
   public void endElement(String uri, String localName, String qName)
   {
      if (localName.equals("CameraType"))
      {
         // CameraType and Port are parsed as int and long; empty or non-numeric text makes the
         // parse call throw.
         result.setCameraType(Integer.parseInt(buffer.toString()));
      }
      else if (localName.equals("URI"))
      {
         result.setUri(buffer.toString());
      }
      else if (localName.equals("Server"))
      {
         result.setServer(buffer.toString());
      }
      else if (localName.equals("Port"))
      {
         result.setPort(Long.parseLong(buffer.toString()));
      }
      else if (localName.equals("Caption"))
      {
         result.setCaption(buffer.toString());
      }
      else if (localName.equals("DeviceId"))
      {
         result.setDeviceId(buffer.toString());
      }
      else if (localName.equals("DeviceName"))
      {
         result.setDeviceName(buffer.toString());
      }
      else if (localName.equals("ArchiveStartTime"))
      {
         // Both archive times go through the inherited parseDate helper.
         result.setArchiveStartTime(parseDate(buffer.toString()));
      }
      else if (localName.equals("ArchiveEndTime"))
      {
         result.setArchiveEndTime(parseDate(buffer.toString()));
      }
      else if (localName.equals("Username"))
      {
         result.setUsername(buffer.toString());
      }
      else if (localName.equals("FullName"))
      {
         result.setFullName(buffer.toString());
      }
   }

   @Override
   public ViewerInfo getResult()
   {
      return result;
   }

   @Override
   public Element toElement(Document d, ViewerInfo o)
   {
      return null; // not implemented
   }
}
