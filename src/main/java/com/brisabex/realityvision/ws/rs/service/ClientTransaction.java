/*
 * Client for the ClientTransaction service, covering device commands, status and GPS reports,
 * favorites, command history, transmitters and recorded sessions. Each method fills a QueryString
 * with its arguments and calls the inherited get or post with a remote method name. It also passes
 * a fresh handler that parses the XML reply, or null when no result is expected. Favorite changes
 * also build an XML body from a Command before posting. The nested GpsLockStatus and ClientStatus
 * classes are fixed sets of shared instances that map to and from the text exchanged with the
 * service.
 */
package com.brisabex.realityvision.ws.rs.service;

import com.brisabex.realityvision.ws.rs.QueryString;
import com.brisabex.realityvision.ws.rs.ServiceStub;
import com.brisabex.realityvision.ws.rs.Transport;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.CommandHistoryResult;
import com.brisabex.realityvision.ws.rs.data.DirectiveType;
import com.brisabex.realityvision.ws.rs.data.FavoriteEntry;
import com.brisabex.realityvision.ws.rs.data.Session;
import com.brisabex.realityvision.ws.rs.data.SessionResult;
import com.brisabex.realityvision.ws.rs.data.TransmitterInfo;
import com.brisabex.realityvision.ws.rs.data.UserInfo;
import com.brisabex.realityvision.ws.rs.handler.ArrayHandler;
import com.brisabex.realityvision.ws.rs.handler.CommandHandler;
import com.brisabex.realityvision.ws.rs.handler.CommandHistoryResultHandler;
import com.brisabex.realityvision.ws.rs.handler.FavoriteEntryHandler;
import com.brisabex.realityvision.ws.rs.handler.SessionHandler;
import com.brisabex.realityvision.ws.rs.handler.SessionResultHandler;
import com.brisabex.realityvision.ws.rs.handler.SimpleTypeHandler;
import com.brisabex.realityvision.ws.rs.handler.TransmitterInfoHandler;
import com.brisabex.realityvision.ws.rs.handler.UserInfoHandler;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClientTransaction extends ServiceStub
{
   public ClientTransaction(String baseUri, Transport transport)
   {
      super(baseUri, transport);
      // This stub is identified by a service name, unlike CallConfigurationService, which sets an
      // empty name.
      setName("ClientTransaction");
   }

   /**
    * Accepts a received command, sending the given response.
    */
   public void acceptCommand(String commandId, String deviceId, String response)
   {
      QueryString q = new QueryString();
      q.append("commandId", commandId);
      q.append("deviceId", deviceId);
      q.append("response", response);
      get("AcceptCommand", q, null);
   }

   /**
    * Adds a comment to the last session of a device.
    */
   public Long addCommentToLastSession(String deviceId, String comment)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      q.append("comment", comment);
      // The reply is read as a single value by SimpleTypeHandler and returned as a Long.
      return get("AddCommentToLastSession", q, new SimpleTypeHandler());
   }

   /**
    * Dismisses a command that has been received.
    */
   public void dismissCommand(String commandId, String deviceId)
   {
      QueryString q = new QueryString();
      q.append("commandId", commandId);
      q.append("deviceId", deviceId);
      get("DismissCommand", q, null);
   }

   /**
    * Posts the status of a device.
    */
   public void postStatus(String deviceId, ClientStatus statusCode)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      // The status is sent as its name, not its number: WATCHING sends WATCHING rather than 4. A
      // null status throws NullPointerException here.
      q.append("status", statusCode.getName());
      get("PostStatus", q, null);
   }

   /**
    * Posts GPS location data from a device.
    */
   public void postGpsLocation(String deviceId, String gpgga)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      q.append("rawGpgga", gpgga);
      get("PostGpsLocation", q, null);
   }

   /**
    * Posts GPS status values from a device.
    */
   public void postGpsStatus(String deviceId, boolean isGpsOn, GpsLockStatus gpsLockStatus, String gpgga)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      q.append("isGpsOn", isGpsOn);
      // toString gives the lock status text, so Lock sends Lock; this is the same text
      // GpsLockStatus.fromString reads back.
      q.append("gpsLockStatus", gpsLockStatus.toString());
      q.append("rawGpgga", gpgga);
      get("PostGpsStatus", q, null);
   }

   /**
    * Gets info for a device.
    */
   public UserInfo getDeviceInfo(String deviceId)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      // UserInfoHandler maps the reply's device fields; tags it does not list are ignored.
      return get("GetDeviceInfo", q, new UserInfoHandler());
   }

   /**
    * Gets a command and its details.
    */
   public Command getCommand(String deviceId)
   {
      QueryString q = new QueryString();
      q.append("deviceId", deviceId);
      return get("GetCommand", q, new CommandHandler());
   }

   /**
    * Posts a receipt acknowledgment to a command.
    */
   public void recievedCommand(String commandId, String deviceId)
   {
      // This calls the remote method ReceivedCommand as an acknowledgment, and nothing is read
      // back.
      QueryString q = new QueryString();
      q.append("commandId", commandId);
      q.append("deviceId", deviceId);
      get("ReceivedCommand", q, null);
   }

   /** Gets a list of favorites and details. */
   public List<FavoriteEntry> getFavorites()
   {
      // The reply is an ArrayOfFavoriteEntry wrapper whose FavoriteEntry items are each parsed by
      // FavoriteEntryHandler.
      return get("GetFavorites", null, new ArrayHandler<FavoriteEntry>("ArrayOfFavoriteEntry", "FavoriteEntry",
            FavoriteEntryHandler.class));
   }

   /** Adds a Favorite entry and its details. */
   public Integer addFavorite(String caption, Command openCommand)
   {
      QueryString q = new QueryString();
      q.append("caption", caption);
      // openCommand is sent as an empty query value, while the command itself travels in the
      // posted body.
      q.append("openCommand", "");

      // The body is an openCommand root element wrapping the element CommandHandler builds from
      // the command, which is its only child.
      Document d = createDocument();
      Element openCommandNode = d.createElement("openCommand");
      Element commandNode = new CommandHandler().toElement(d, openCommand);
      openCommandNode.appendChild(commandNode);
      d.appendChild(openCommandNode);

      // The reply is parsed as a single value by SimpleTypeHandler and returned as an Integer.
      return post("AddFavorite", q, serializeDocument(d), new SimpleTypeHandler());
   }

   /** Updates a Favorite entry and its details. */
   public void updateFavorite(int favoriteId, String caption, Command openCommand)
   {
      // Unlike addFavorite, the query carries favoriteId and caption but no openCommand key; the
      // command goes only in the body.
      QueryString q = new QueryString();
      q.append("favoriteId", favoriteId);
      q.append("caption", caption);

      Document d = createDocument();
      Element openCommandNode = d.createElement("openCommand");
      Element commandNode = new CommandHandler().toElement(d, openCommand);
      openCommandNode.appendChild(commandNode);
      d.appendChild(openCommandNode);

      // The body is posted with no handler, so the reply is not read.
      post("UpdateFavorite", q, serializeDocument(d), null);
   }

   /** Removes a Favorite entry. */
   public void deleteFavorite(int favoriteId)
   {
      QueryString q = new QueryString();
      q.append("favoriteId", favoriteId);
      get("DeleteFavorite", q, null);
   }

   /**
    * Fetches commands that have been previously sent and received by a
    * device.
    */
   public CommandHistoryResult getCommandHistory(String commandId, int numCmds)
   {
      QueryString q = new QueryString();
      q.append("commandId", commandId);
      // numCmds is appended as an int, and the reply is parsed into one CommandHistoryResult.
      q.append("numCmds", numCmds);
      return get("GetCommandHistory", q, new CommandHistoryResultHandler());
   }

   /**
    * Fetches previously sent commands of a certain type.
    */
   public CommandHistoryResult getSentCommandsOfType(DirectiveType commandType, String commandId, int count)
   {
      QueryString q = new QueryString();
      // The command type is sent as its toString text.
      q.append("commandType", commandType.toString());
      q.append("commandId", commandId);
      q.append("count", count);
      return get("GetSentCommandsOfType", q, new CommandHistoryResultHandler());
   }

   /**
    * Fetches commands that have been previously received.
    */
   public CommandHistoryResult getReceivedCommands(String commandId, int count)
   {
      QueryString q = new QueryString();
      q.append("commandId", commandId);
      q.append("count", count);
      return get("GetReceivedCommands", q, new CommandHistoryResultHandler());
   }

   /**
    * Gets the new command history count for a device.
    */
   public Integer getNewHistoryCount()
   {
      // This takes no arguments; the count comes back as a single value through SimpleTypeHandler.
      return get("GetNewHistoryCount", null, new SimpleTypeHandler());
   }

   /**
    * Gets a list of transmitters and their details.
    */
   public List<TransmitterInfo> getTransmitters()
   {
      // Each TransmitterInfo item in the ArrayOfTransmitterInfo reply is parsed by
      // TransmitterInfoHandler, which reads the lock status through GpsLockStatus.fromString.
      return get("GetTransmitters", null, new ArrayHandler<TransmitterInfo>("ArrayOfTransmitterInfo",
            "TransmitterInfo", TransmitterInfoHandler.class));
   }

   /**
    * Send an acknowledgment that the number of new commands has been
    * received.
    */
   public void receivedNewHistoryCount()
   {
      get("ReceivedNewHistoryCount", null, null);
   }

   /**
    * Searches for sessions matching the specified text.
    */
   public SessionResult searchVideoHistory(String searchText, int offset, int count)
   {
      QueryString q = new QueryString();
      q.append("searchText", searchText);
      q.append("offset", offset);
      q.append("count", count);
      return get("SearchVideoHistory", q, new SessionResultHandler());
   }

   /**
    * Adds a comment to a session.
    */
   public void addSessionComment(int sessionId, String comment)
   {
      QueryString q = new QueryString();
      q.append("sessionId", sessionId);
      q.append("comment", comment);
      get("AddSessionComment", q, null);
   }

   /**
    * Adds a comment to a session frame (as opposed to a session).
    */
   public void addSessionFrameComment(int sessionId, int frameId, String comment)
   {
      QueryString q = new QueryString();
      q.append("sessionId", sessionId);
      q.append("frameId", frameId);
      q.append("comment", comment);
      get("AddSessionFrameComment", q, null);
   }

   /**
    * Gets session details.
    */
   public Session getSession(int sessionId)
   {
      QueryString q = new QueryString();
      q.append("sessionId", sessionId);
      // The session is parsed by a fresh SessionHandler.
      return get("GetSession", q, new SessionHandler());
   }

   /**
    * Defines the GPS status.
    */
   public static class GpsLockStatus
   {
      /**
       * These are shared instances, so a status returned by fromString can be compared with ==
       * against them.
       */
      public static GpsLockStatus NoLock = new GpsLockStatus("NoLock");
      public static GpsLockStatus LostLock = new GpsLockStatus("LostLock");
      public static GpsLockStatus Lock = new GpsLockStatus("Lock");
      private String value;

      /**
       * The constructor is protected, so only this class, its package and subclasses can create
       * further values.
       */
      protected GpsLockStatus(String value)
      {
         this.value = value;
      }

      @Override
      public String toString()
      {
         return value;
      }

      /**
       * Matching is case-sensitive against the three values and returns null for any other text.
       * That includes null, since equals on a non-null string returns false for null.
       */
      public static GpsLockStatus fromString(String string)
      {
         GpsLockStatus status = null;
         if (NoLock.value.equals(string))
            status = NoLock;
         else if (LostLock.value.equals(string))
            status = LostLock;
         else if (Lock.value.equals(string))
            status = Lock;
         return status;
      }
   }

   public static class ClientStatus
   {
      /**
       * Each status pairs the name sent by postStatus with a number kept for getValue; the private
       * constructor limits the set to these three.
       */
      public static ClientStatus CONNECTED = new ClientStatus("CONNECTED", 1);
      public static ClientStatus WATCHING = new ClientStatus("WATCHING", 4);
      public static ClientStatus ALERT = new ClientStatus("ALERT", 8);

      private String name;
      private int value;

      private ClientStatus(String name, int value)
      {
         this.name = name;
         this.value = value;
      }

      public String getName()
      {
         return name;
      }

      public int getValue()
      {
         return value;
      }

      @Override
      public String toString()
      {
         return name;
      }

      /**
       * This matches the same way as GpsLockStatus.fromString: exact names only, null otherwise,
       * so connected in lower case gives null.
       */
      public static ClientStatus fromString(String string)
      {
         ClientStatus status = null;
         if (CONNECTED.name.equals(string))
            status = CONNECTED;
         else if (WATCHING.name.equals(string))
            status = WATCHING;
         else if (ALERT.name.equals(string))
            status = ALERT;
         return status;
      }
   }

}
