/*
 * Client for call configuration requests. Each public method builds an optional query, names a
 * remote method and supplies the SAX handler that turns the XML reply into a result. URLs are
 * built here from the base URI and method name alone.
 */
package com.brisabex.realityvision.ws.rs.service;

import com.brisabex.realityvision.ws.rs.QueryString;
import com.brisabex.realityvision.ws.rs.ServiceStub;
import com.brisabex.realityvision.ws.rs.Transport;
import com.brisabex.realityvision.ws.rs.data.Channel;
import com.brisabex.realityvision.ws.rs.data.SipEndPoint;
import com.brisabex.realityvision.ws.rs.handler.ArrayHandler;
import com.brisabex.realityvision.ws.rs.handler.ChannelHandler;
import com.brisabex.realityvision.ws.rs.handler.SipEndPointHandler;

import java.util.List;

public class CallConfigurationService extends ServiceStub
{
   public CallConfigurationService(String baseUri, Transport transport)
   {
      super(baseUri, transport);

      // no service name; methods sit directly under the base URI
      setName("");
   }

   /**
    * Gets the SIP endpoint with the given name.
    */
   public SipEndPoint getSipEndPoint(String name)
   {
      QueryString q = new QueryString();
      q.append("name", name);

      // The reply is parsed by a fresh SipEndPointHandler, since each handler instance holds a
      // single result.
      return get("GetSipEndpoint", q, new SipEndPointHandler());
   }

   /**
    * Retrieves a list of available Channels.
    */
   public List<Channel> getChannelList()
   {
      // ArrayOfChannel wraps the list, and each Channel element in it is parsed by ChannelHandler.
      return get("GetChannelList", null, new ArrayHandler<Channel>("ArrayOfChannel", "Channel",
            ChannelHandler.class));
   }

   @Override
   protected String createUrl(String method, QueryString query)
   {
      // For GetChannelList, with no query, this gives the base URI plus /GetChannelList. A
      // non-null query adds ? followed by the query's own text.
      StringBuilder buffer = new StringBuilder();
      buffer.append(getBaseUri());
      buffer.append("/");
      buffer.append(method);

      if (query != null)
      {
         buffer.append("?");
         buffer.append(query.toString());
      }
      return buffer.toString();
   }

}
