/*
 * Wraps two read calls of the user status service on a ServiceStub. Each names the operation, adds
 * any query parameters and passes an ArrayHandler, which reads the named array element and builds
 * one item per child element through the given item handler class, so get returns a typed list.
 */
package com.brisabex.realityvision.ws.rs.service;

import com.brisabex.realityvision.ws.rs.QueryString;
import com.brisabex.realityvision.ws.rs.ServiceStub;
import com.brisabex.realityvision.ws.rs.Transport;
import com.brisabex.realityvision.ws.rs.data.Group;
import com.brisabex.realityvision.ws.rs.data.User;
import com.brisabex.realityvision.ws.rs.handler.ArrayHandler;
import com.brisabex.realityvision.ws.rs.handler.GroupHandler;
import com.brisabex.realityvision.ws.rs.handler.UserHandler;

import java.util.List;

public class UserStatusService extends ServiceStub
{
   public UserStatusService(String baseUri, Transport transport)
   {
      super(baseUri, transport);
      setName("UserStatusService");
   }

   /**
    * Gets the users that are signed on, optionally with the videos each is viewing.
    */
   public List<User> getSignedOnUsers(boolean includeViewers)
   {
      QueryString q = new QueryString();
      // The boolean goes into the query string as the includeViewers parameter.
      q.append("includeViewers", includeViewers);
      return get("GetSignedOnUsers", q, new ArrayHandler<User>("ArrayOfUser", "User", UserHandler.class));
   }

   /**
    * Gets the groups that commands can be addressed to.
    */
   public List<Group> getGroups()
   {
      // This operation takes no parameters, so the query is null rather than an empty QueryString.
      return get("GetGroups", null, new ArrayHandler<Group>("ArrayOfGroup", "Group", GroupHandler.class));
   }
}
