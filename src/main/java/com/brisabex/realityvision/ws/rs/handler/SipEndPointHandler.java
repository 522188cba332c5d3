/*
 * Parses a SIP endpoint reply from SAX events into one SipEndPoint. startElement clears the shared
 * text buffer, characters appends to it, and endElement copies the collected text into the field
 * that matches the closed tag. getResult returns that same object, which is never reset, so one
 * instance serves one reply.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.SipEndPoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * XML parser for SipEndPoint
 */
public class SipEndPointHandler extends SerializationHandler<SipEndPoint>
{
   private StringBuffer buffer = new StringBuffer();
   private SipEndPoint result = new SipEndPoint();

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
   {
      // Clearing at each start tag keeps text from an earlier element out of the next value.
      buffer.setLength(0);
   }

   @Override
   public void characters(char[] ch, int start, int length)
   {
      // SAX may split one element's text over several calls, so the pieces are appended rather
      // than assigned.
      buffer.append(ch, start, length);
   }

   @Override
   public void endElement(String uri, String localName, String qName)
   {
      if (localName.equals("EndPoint"))
      {
         result.setEndPoint(buffer.toString());
      }
      else if (localName.equals("Codec"))
      {
         result.setAudioCodec(buffer.toString());
      }
      else if (localName.equals("Disabled"))
      {
         // Boolean.parseBoolean gives true only for true in any case; empty or other text gives
         // false.
         result.setDisabled(Boolean.parseBoolean(buffer.toString()));
      }
      else if (localName.equals("Duplex"))
      {
         result.setDuplex(Boolean.parseBoolean(buffer.toString()));
      }
      else if (localName.equals("Colorization"))
      {
         // Text is read as hex, so 00ff00 becomes 65280. An empty element falls back to ff0000,
         // which is 16711680. Text above 7fffffff, such as ffffffff, makes parseInt throw.
         if (buffer.length() > 0)
            result.setColorization(Integer.parseInt(buffer.toString(), 16));
         else
            result.setColorization(Integer.parseInt("ff0000", 16));
      }
      else if (localName.equals("Pin"))
      {
         result.setPin(buffer.toString());
      }
   }

   @Override
   public Element toElement(Document d, SipEndPoint o)
   {
      return null; // not implemented
   }

   @Override
   public SipEndPoint getResult()
   {
      return result;
   }
}
