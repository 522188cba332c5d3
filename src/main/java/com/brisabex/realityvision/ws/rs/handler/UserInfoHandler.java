/*
 * Parses a device's user info from SAX events into one UserInfo. A text buffer is cleared at each
 * start tag and filled by character events. At each end tag the text is stored in the field for
 * that tag, with coordinates parsed as doubles and the three flags parsed from text. Tags not
 * listed are ignored, and getResult returns the single object built.
 */
package com.brisabex.realityvision.ws.rs.handler;

import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.UserInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class UserInfoHandler extends SerializationHandler<UserInfo>
{
   private StringBuffer buffer = new StringBuffer();
   private UserInfo result = new UserInfo();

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
      if (localName.equals("LastHeardFrom")) 
      {
         // TODO: set this property?
      }
      else if (localName.equals("DeviceName"))
      {
         // Only the device name is trimmed, so surrounding whitespace is dropped here but kept in
         // the other text fields.
         result.setDeviceName(buffer.toString().trim());
      }
      else if (localName.equals("Lattitude"))
      {
         // Double.parseDouble throws on empty or non-numeric text, so an empty coordinate element
         // makes this call throw.
         result.setLattitude(Double.parseDouble(buffer.toString()));
      }
      else if (localName.equals("Longitude"))
      {
         result.setLongitude(Double.parseDouble(buffer.toString()));
      }
      else if (localName.equals("isCamera"))
      {
         String bool = buffer.toString();
         // This comparison is case-sensitive: only the exact text true sets the flag, while True
         // or TRUE give false.
         if (bool.equals(Boolean.TRUE.toString()))
         {
            result.setIsCamera(true);
         }
         else
         {
            result.setIsCamera(false);
         }
      }
      else if (localName.equals("isViewer"))
      {
         String bool = buffer.toString();
         // Here and for isPanic the match ignores case, so TRUE also sets the flag, and any other
         // text gives false.
         if (bool.equalsIgnoreCase(Boolean.TRUE.toString()))
         {
            result.setIsViewer(true);
         }
         else
         {
            result.setIsViewer(false);
         }
      }
      else if (localName.equals("isPanic"))
      {
         String bool = buffer.toString();
         if(bool.equalsIgnoreCase(Boolean.TRUE.toString()))
         {
           result.setIsPanic(true);
         }
         else
         {
           result.setIsPanic(false);
         }
      }
      else if (localName.equals("Username"))
      {
         result.setUsername(buffer.toString());
      }
      else if (localName.equals("FullName"))
      {
         result.setFullName(buffer.toString());
      }
      else if (localName.equals("LastVideoTime"))
      {
         
      }
   }

   @Override
   public UserInfo getResult()
   {
      return result;
   }

   @Override
   public Element toElement(Document d, UserInfo o)
   {
      return null; // not implemented
   }
}
