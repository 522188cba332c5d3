/*
 * Parses a transmitter description from SAX events into one TransmitterInfo. Each start tag clears
 * the text buffer, character events fill it, and each recognised end tag stores the text in the
 * matching field. Thumbnails, times, flags and lock status are converted on the way. Unknown tags
 * are ignored, and getResult returns the single object built across the whole parse.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.TransmitterInfo;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * XML parser for TransmitterInfo
 */
public class TransmitterInfoHandler extends SerializationHandler<TransmitterInfo>
{
   private StringBuffer buffer = new StringBuffer();
   private TransmitterInfo result = new TransmitterInfo();

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
   {
      // The buffer is reset at each start tag so each field sees only its own text.
      buffer.setLength(0);
   }

   @Override
   public void characters(char[] ch, int start, int length)
   {
      // Text may arrive in several chunks, and appending keeps them together.
      buffer.append(ch, start, length);
   }

   @Override
   public void endElement(String uri, String localName, String qName)
   {
      if (localName.equals("DeviceId"))
      {
         result.setDeviceId(buffer.toString());
      }
      else if (localName.equals("DeviceName"))
      {
         result.setDeviceName(buffer.toString());
      }
      else if (localName.equals("UserName"))
      {
         result.setUserName(buffer.toString());
      }
      else if (localName.equals("Description"))
      {
         result.setDescription(buffer.toString());
      }
      else if (localName.equals("FullName"))
      {
         result.setFullName(buffer.toString());
      }
      else if (localName.equals("Latitude"))
      {
         result.setLatitude(buffer.toString());
      }
      else if (localName.equals("Longitude"))
      {
         result.setLongitude(buffer.toString());
      }
      else if (localName.equals("Thumbnail"))
      {
         // Thumbnail text goes through the inherited decodeBase64 helper, and both time fields
         // below go through the inherited parseDate.
         result.setThumbnail(decodeBase64(buffer.toString()));
      }
      else if (localName.equals("StartTime"))
      {
         result.setStartTime(parseDate(buffer.toString()));
      }
      else if (localName.equals("IsGpsActive"))
      {
         // Only true, in any case, sets the flag; anything else, including empty text, clears it.
         result.setGpsActive(Boolean.parseBoolean(buffer.toString()));
      }
      else if (localName.equals("GpsLockStatus"))
      {
         // fromString matches NoLock, LostLock or Lock exactly and returns null for any other
         // text, so an unrecognised status leaves a null lock status.
         result.setGpsLockStatus(ClientTransaction.GpsLockStatus.fromString(buffer.toString()));
      }
      else if (localName.equals("LastGpsTime"))
      {
         result.setLastGpsTime(parseDate(buffer.toString()));
      }
   }

   @Override
   public TransmitterInfo getResult()
   {
      return result;
   }

   @Override
   public Element toElement(Document d, TransmitterInfo o)
   {
      throw new UnsupportedOperationException();
   }
}
