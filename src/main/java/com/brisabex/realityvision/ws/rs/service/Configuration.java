package com.brisabex.realityvision.ws.rs.service;

import com.brisabex.realityvision.ws.rs.QueryString;
import com.brisabex.realityvision.ws.rs.ServiceStub;
import com.brisabex.realityvision.ws.rs.Transport;
import com.brisabex.realityvision.ws.rs.data.ClientServiceInfo;
import com.brisabex.realityvision.ws.rs.data.NameValue;
import com.brisabex.realityvision.ws.rs.handler.ArrayHandler;
import com.brisabex.realityvision.ws.rs.handler.ClientServiceInfoHandler;
import com.brisabex.realityvision.ws.rs.handler.NameValueHandler;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Connects a device to the server, which answers with the service URIs and client settings.
 */
public class Configuration extends ServiceStub
{
   public Configuration(String baseUri, Transport transport)
   {
      super(baseUri, transport);
      setName("Configuration");
   }

   /**
    * Posts the device's capabilities as an ArrayOfNameValue body, with the device id (or none yet)
    * in the query.
    */
   public ClientServiceInfo connect(String deviceId, List<NameValue> capabilities)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);

      Document d = createDocument();
      ArrayHandler<NameValue> handler = new ArrayHandler<NameValue>("ArrayOfNameValue", "NameValue", NameValueHandler.class);
      d.appendChild(handler.toElement(d, new ArrayList<NameValue>(capabilities)));

      return post("Connect", q, serializeDocument(d), new ClientServiceInfoHandler());
   }

   /**
    * Tells the server that the device logs off.
    */
   public void disconnect(String deviceId)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      get("Disconnect", q, null);
   }
}
