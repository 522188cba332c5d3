package com.brisabex.realityvision.ws.rs.service;

import com.brisabex.realityvision.ws.rs.QueryString;
import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.ServiceStub;
import com.brisabex.realityvision.ws.rs.Transport;
import com.brisabex.realityvision.ws.rs.data.CameraInfo;
import com.brisabex.realityvision.ws.rs.data.Recipient;
import com.brisabex.realityvision.ws.rs.handler.ArrayHandler;
import com.brisabex.realityvision.ws.rs.handler.CameraInfoHandler;
import com.brisabex.realityvision.ws.rs.handler.RecipientHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends "view this video" commands to users and groups. Each method posts the recipients as a
 * Recipients body; the server stores one VIEW_CAMERA_INFO command per recipient.
 */
public class CommandService extends ServiceStub
{
   public CommandService(String baseUri, Transport transport)
   {
      super(baseUri, transport);
      setName("CommandService");
   }

   private static Element toElement(Document d, List<Recipient> recipients)
   {
      ArrayHandler<Recipient> handler = new ArrayHandler<Recipient>("Recipients", "Recipient", RecipientHandler.class);
      return handler.toElement(d, new ArrayList<Recipient>(recipients));
   }

   private void postToRecipients(String method, QueryString q, List<Recipient> recipients)
   {
      Document d = createDocument();
      d.appendChild(toElement(d, recipients));
      post(method, q, serializeDocument(d), null);
   }

   /**
    * Sends the live screencast of a device.
    */
   public void postViewScreencast(List<Recipient> recipients, String deviceId, String caption, String message)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      q.append("caption", caption);
      q.append("message", message);
      postToRecipients("PostViewScreencast", q, recipients);
   }

   /**
    * Sends the live feed of a device.
    */
   public void postViewUserFeed(List<Recipient> recipients, String deviceId, String message)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      q.append("message", message);
      postToRecipients("PostViewUserFeed", q, recipients);
   }

   /**
    * Sends the recorded feed of a device from the given time on.
    */
   public void postViewUserFeedArchiveSince(List<Recipient> recipients, String deviceId, Calendar startTime, String message)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      q.append("startTime", SerializationHandler.formatDate(startTime));
      q.append("message", message);
      postToRecipients("PostViewUserFeedArchiveSince", q, recipients);
   }

   /**
    * Sends the recorded feed of a device from its beginning.
    */
   public void postViewUserFeedFromBeginning(List<Recipient> recipients, String deviceId, String message)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      q.append("message", message);
      postToRecipients("PostViewUserFeedFromBeginning", q, recipients);
   }

   /**
    * Sends a camera. The body is a PostViewCameraInfo root holding the Recipients and the
    * CameraInfo, since a document takes only one root element.
    */
   public void postViewCameraInfo(List<Recipient> recipients, CameraInfo camera, String message)
   {
      QueryString q = new QueryString();
      q.append("message", message);

      Document d = createDocument();
      Element root = d.createElement("PostViewCameraInfo");
      root.appendChild(toElement(d, recipients));
      root.appendChild(new CameraInfoHandler().toElement(d, camera));
      d.appendChild(root);

      post("PostViewCameraInfo", q, serializeDocument(d), null);
   }
}
