/*
 * A stand-in for the video server that the app works against. The real server can't be had (it
 * also commands other machines), so this plain one lets every job of the app run on this machine.
 * It was written from the app's client code (ws/rs/service, ws/rs/handler, android/ws,
 * android/mjpeg, android/data) and the shared protocol notes, not from the real server.
 *
 * One in-process HTTP server (com.sun.net.httpserver) on a loopback port, state in memory, Basic
 * auth on every call, "Connection: close" on every answer. Users, groups, cameras, screencasts,
 * video files and SIP channels come from a data file (StandInData). It answers:
 * - {any}/Rest/Configuration/Connect|Disconnect, with every service URI written as http://-:PORT/..
 * - the command notification long-poll at /CNS?device=
 * - {any}/Rest/ClientTransaction/*, CatalogStatusService/*, UserStatusService/*, CommandService/*
 * - {any}/CallConfigurationService.svc/GetChannelList|GetSipEndpoint
 * - /video/<deviceId>: PUT = the phone transmits (a session); GET = its live feed, or with
 *   ?starttime=&stoptime= its recorded frames; /video/<screencastId>: generated frames
 * - /cameras/<id>/video.mjpg, /source/cameras/<id>/..., /proxy/stream?uri=: generated frames;
 *   /cameras/<id>/ptz/<command> and /proxy/ptz?uri=: PTZ, answered and recorded
 * - /downloads/<name>: files from a folder
 * - /tester/queue?deviceId=|user=&directive=&parameter=&message=[&responseType=][&attachment=]:
 *   queues a command, as the server's operators would (also the Java method queueCommand)
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *      -Dexec.mainClass=standin.VideoServerStandIn -Dstandin.port=8080
 * (the port comes from the first argument or the system property standin.port, default 8080;
 * -Dexec.args would also reach the build's aapt step, so it is not used).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VideoServerStandIn
{
	/** The directives the client knows; any other text makes it drop the whole answer. */
	private static final Set<String> DIRECTIVES = new LinkedHashSet<String>(StandInData.list("Error", "NONE",
			"TEXT_MESSAGE", "TURN_ON_CAMERA", "PLACE_PHONE_CALL", "VIEW_VIDEO", "DOWNLOAD_FILE", "DOWNLOAD_IMAGE",
			"TURN_OFF_CAMERA", "KILL_PILL", "VIEW_CAMERA_URI", "VIEW_CAMERA_INFO", "VIEW_URL", "GO_OFF_DUTY"));
	private static final String BOUNDARY = "myboundary";
	/** A .NET DateTime.MinValue: the client reads it as -1 ms, its mark of a live session. */
	private static final String LIVE_STOP_TIME = "0001-01-01T00:00:00Z";
	private static final String XML = "text/xml; charset=utf-8";

	/** A command as the server holds it: one per recipient, and one in the sender's outbox. */
	public static final class CommandRecord
	{
		public String id, directive, parameter, message, responseType, attachmentPurpose;
		public String senderUsername, targetUser, targetDevice;
		/** QUEUED, DELIVERED (handed out by GetCommand), RECEIVED, ACCEPTED, DISMISSED or SENT (outbox). */
		public String state;
		public String response;
		public boolean retrieved, outbox;
		public List<String> recipients = new ArrayList<String>();
		long eventTime, retrievedTime, responseTime;
		int senderId;
		String senderFullName;
		byte[] attachment;
		List<String[]> recipientRecords = new ArrayList<String[]>();
	}

	public static final class Favorite
	{
		public int id;
		public String username, caption, directive, parameter;
		String commandXml;
	}

	public static final class SessionComment
	{
		public long id;
		public int sessionId;
		public Integer frameId;
		public String username, text;
		long entryTime, frameTime;
		byte[] thumbnail;
	}

	private static final class Device
	{
		String id, user;
		Map<String, String> capabilities = new LinkedHashMap<String, String>();
		boolean connected, gpsOn;
		String lockStatus, gpgga;
		double[] position;
		long lastHeard, lastGpsTime;
		Session live;
		List<String> statuses = new ArrayList<String>();
		List<String> gpsPosts = new ArrayList<String>();
	}

	private static final class Session
	{
		int id;
		Device device;
		String username, fullName, description;
		long start, stop = -1;
		boolean archive, hasGps;
		int nextFrameId = 1;
		List<Frame> frames = new ArrayList<Frame>();
		List<SessionComment> comments = new ArrayList<SessionComment>();
		byte[] thumbnail;

		/**
		 * Frame ids are consecutive and only the oldest frames are ever removed, so an id maps to
		 * an index by subtracting the first id: with frames 41 to 50 held, frame 45 is at index 4,
		 * while 40 or 51 give null.
		 */
		Frame frame(int id)
		{
			if (frames.isEmpty())
				return null;
			int index = id - frames.get(0).id;
			return index >= 0 && index < frames.size() ? frames.get(index) : null;
		}
	}

	private static final class Frame
	{
		int id;
		long time;
		byte[] raw, jpeg;
		double[] position;
	}

	private static final class Watch
	{
		String user, uri, deviceId, caption;
		int cameraType;
	}

	private static final class HttpError extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final int code;

		HttpError(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	private final StandInData data;
	/**
	 * One monitor guards every collection and record below; handlers that change state call
	 * notifyAll on it, which wakes the CNS long-poll and the session streams waiting on it.
	 */
	private final Object lock = new Object();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();
	private final List<CommandRecord> commands = new ArrayList<CommandRecord>();
	private final List<Favorite> favorites = new ArrayList<Favorite>();
	private final List<String> ptzRequests = new ArrayList<String>();
	private final List<Watch> watches = new ArrayList<Watch>();
	private final Map<String, Long> historySeen = new HashMap<String, Long>();
	private final Map<String, List<byte[]>> generated = new HashMap<String, List<byte[]>>();
	private int nextSessionId = 1, nextFavoriteId = 1, nextDevice = 1;
	private long nextCommentId = 1;

	private final int requestedPort;
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;
	/** How long the notification long-poll holds a request when no command waits. */
	private final long cnsWaitMillis = 100000;
	private final File downloadFolder;
	private volatile int framesPerSecond = Integer.getInteger("standin.fps", 5);
	private volatile int maxFramesPerSession = Integer.getInteger("standin.maxFrames", 3000);
	private volatile boolean verbose = Boolean.getBoolean("standin.verbose");

	/** A stand-in on the given loopback port (0 = any free port) with the shipped data file. */
	public VideoServerStandIn(int port) throws IOException
	{
		this(port, null);
	}

	/** As above, with the data file at the given path (null = the shipped one). */
	public VideoServerStandIn(int port, String dataFile) throws IOException
	{
		this.requestedPort = port;
		this.data = StandInData.load(dataFile);
		String folder = System.getProperty("standin.downloads");
		if (folder == null)
		{
			URL url = getClass().getClassLoader().getResource("downloads");
			folder = url != null && "file".equals(url.getProtocol()) ? new File(URI.create(url.toString())).getPath()
					: "stubs/server/data/downloads";
		}
		downloadFolder = new File(folder);
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8080);
		VideoServerStandIn s = new VideoServerStandIn(port, args.length > 1 ? args[1] : System.getProperty("standin.data"));
		s.verbose = true;
		s.start();
		System.out.println("Video server stand-in: profile URL " + s.getProfileUrl());
		for (StandInData.User u : s.data.users)
			System.out.println("  user " + u.name + " / " + u.password);
		System.out.println("  queue a command: curl -u " + s.data.operator + ":<password> '" + "http://127.0.0.1:"
				+ s.getPort() + "/tester/queue?user=alice&directive=TEXT_MESSAGE&message=Hello'");
	}

	public VideoServerStandIn start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
		executor = Executors.newCachedThreadPool(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "video-server-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange)
			{
				serve(exchange);
			}
		});
		running = true;
		server.start();
		return this;
	}

	public void stop()
	{
		running = false;
		synchronized (lock)
		{
			lock.notifyAll();
		}
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The URL to put in the app's connection profile. */
	public String getProfileUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/RV";
	}

	// ------------------------------------------------------------------ test and tester hooks

	/** Queues a command for a device, sent by the data file's operator; returns its id. */
	public String queueCommand(String deviceId, String directive, String parameter, String message)
	{
		return queueCommand(deviceId, directive, parameter, message, null, null);
	}

	/**
	 * As above, with a response type ("YesNo" or "None", or null) and an attachment purpose ("Image"
	 * or "AnnotatedImage", or null), which attaches a generated JPEG.
	 */
	public String queueCommand(String deviceId, String directive, String parameter, String message,
			String responseType, String attachmentPurpose)
	{
		return queue(deviceId, null, data.user(data.operator), directive, parameter, message, responseType,
				attachmentPurpose).id;
	}

	/** Every command held, oldest first (copies of the list, not of the records). */
	public List<CommandRecord> getCommands()
	{
		synchronized (lock)
		{
			return new ArrayList<CommandRecord>(commands);
		}
	}

	public List<String> getDeviceIds()
	{
		synchronized (lock)
		{
			return new ArrayList<String>(devices.keySet());
		}
	}

	/** Whether the device has connected and not disconnected since. */
	public boolean isConnected(String deviceId)
	{
		synchronized (lock)
		{
			Device d = devices.get(deviceId);
			return d != null && d.connected;
		}
	}

	/** PTZ requests received, each "<cameraId> <command>". */
	public List<String> getPtzRequests()
	{
		synchronized (lock)
		{
			return new ArrayList<String>(ptzRequests);
		}
	}

	/** PostStatus values of a device, in order. */
	public List<String> getStatuses(String deviceId)
	{
		synchronized (lock)
		{
			Device d = devices.get(deviceId);
			return d == null ? new ArrayList<String>() : new ArrayList<String>(d.statuses);
		}
	}

	/** PostGpsStatus/PostGpsLocation calls of a device, each "<isGpsOn> <gpsLockStatus> <rawGpgga>". */
	public List<String> getGpsPosts(String deviceId)
	{
		synchronized (lock)
		{
			Device d = devices.get(deviceId);
			return d == null ? new ArrayList<String>() : new ArrayList<String>(d.gpsPosts);
		}
	}

	public List<Favorite> getFavorites(String username)
	{
		List<Favorite> result = new ArrayList<Favorite>();
		synchronized (lock)
		{
			for (Favorite f : favorites)
				if (f.username.equalsIgnoreCase(username))
					result.add(f);
		}
		return result;
	}

	public List<SessionComment> getComments(int sessionId)
	{
		synchronized (lock)
		{
			Session s = sessions.get(sessionId);
			return s == null ? new ArrayList<SessionComment>() : new ArrayList<SessionComment>(s.comments);
		}
	}

	/** The frames a device has transmitted, as received, over all its sessions still held. */
	public List<byte[]> getReceivedFrames(String deviceId)
	{
		List<byte[]> result = new ArrayList<byte[]>();
		synchronized (lock)
		{
			for (Session s : sessions.values())
				if (s.device.id.equals(deviceId))
					for (Frame f : s.frames)
						result.add(f.raw);
		}
		return result;
	}

	// ------------------------------------------------------------------ HTTP

	private final class Request
	{
		final HttpExchange exchange;
		final String method, path;
		final StandInData.User user;
		final Map<String, String> query = new HashMap<String, String>();
		final String host;

		Request(HttpExchange exchange, StandInData.User user)
		{
			this.exchange = exchange;
			this.user = user;
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null)
				for (String pair : raw.split("&"))
				{
					int eq = pair.indexOf('=');
					String name = decode(eq < 0 ? pair : pair.substring(0, eq));
					if (!query.containsKey(name.toLowerCase(Locale.ROOT)))
						query.put(name.toLowerCase(Locale.ROOT), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			String h = exchange.getRequestHeaders().getFirst("Host");
			if (h == null)
				h = "127.0.0.1";
			else if (h.startsWith("["))
				h = h.substring(0, h.indexOf(']') + 1);
			else if (h.indexOf(':') >= 0)
				h = h.substring(0, h.indexOf(':'));
			host = h;
		}

		/** A query value; missing, empty and the client's "null" all give null. */
		String param(String name)
		{
			String v = query.get(name.toLowerCase(Locale.ROOT));
			return v == null || v.length() == 0 || v.equals("null") ? null : v;
		}

		String required(String name)
		{
			String v = param(name);
			if (v == null)
				throw new HttpError(400, "missing " + name);
			return v;
		}

		int intParam(String name, int fallback)
		{
			String v = param(name);
			try
			{
				return v == null ? fallback : Integer.parseInt(v.trim());
			}
			catch (NumberFormatException e)
			{
				throw new HttpError(400, "bad " + name);
			}
		}

		String deviceId()
		{
			String id = param("deviceId");
			return id != null ? id : exchange.getRequestHeaders().getFirst("X-BrisaBex-DeviceID");
		}

		Document body() throws IOException
		{
			byte[] bytes = readAll(exchange.getRequestBody());
			if (bytes.length == 0)
				return null;
			try
			{
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes));
			}
			catch (Exception e)
			{
				throw new HttpError(400, "unreadable XML: " + e.getMessage());
			}
		}
	}

	private void serve(HttpExchange exchange)
	{
		try
		{
			exchange.getResponseHeaders().set("Connection", "close");
			StandInData.User user = authenticate(exchange);
			if (user == null)
			{
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"video server stand-in\"");
				send(exchange, 401, "text/plain", "authentication required");
				return;
			}
			Request r = new Request(exchange, user);
			log(r.method + " " + exchange.getRequestURI() + " (" + user.name + ")");
			route(r);
		}
		catch (HttpError e)
		{
			log("  -> " + e.code + " " + e.getMessage());
			trySend(exchange, e.code, e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			log("  -> 400 " + e.getMessage());
			trySend(exchange, 400, e.getMessage());
		}
		catch (Exception e)
		{
			if (running)
			{
				log("  -> 500 " + e);
				trySend(exchange, 500, String.valueOf(e));
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private StandInData.User authenticate(HttpExchange exchange)
	{
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String pair;
		try
		{
			pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		int colon = pair.indexOf(':');
		if (colon < 0)
			return null;
		// The user name matches without regard to case, the password exactly, with everything
		// after the first colon taken as the password.
		StandInData.User u = data.user(pair.substring(0, colon));
		return u != null && u.password.equals(pair.substring(colon + 1)) ? u : null;
	}

	private void route(Request r) throws Exception
	{
		String p = r.path;
		int rest = p.indexOf("/Rest/");
		int svc = p.indexOf("/CallConfigurationService.svc/");
		int cam = p.indexOf("/cameras/");
		if (rest >= 0)
		{
			// Whatever precedes /Rest/ is ignored: /RV/Rest/Configuration/Connect gives service
			// Configuration and method Connect, and a path with more or fewer parts is a 404.
			String[] parts = p.substring(rest + 6).split("/");
			if (parts.length != 2)
				throw new HttpError(404, "no such method");
			restCall(r, parts[0], parts[1]);
		}
		else if (svc >= 0)
			callConfiguration(r, p.substring(svc + 30));
		else if (p.equals("/CNS") || p.startsWith("/CNS/"))
			notificationPoll(r);
		else if (p.startsWith("/video/") && p.length() > 7)
			video(r, p.substring(7));
		else if (p.equals("/proxy/stream"))
			proxied(r, r.required("uri"), false);
		else if (p.equals("/proxy/ptz"))
			proxied(r, r.required("uri"), true);
		else if (cam >= 0)
			camera(r, p.substring(cam + 9));
		else if (p.startsWith("/downloads/"))
			download(r, p.substring(11));
		else if (p.equals("/tester/queue"))
			testerQueue(r);
		else
			throw new HttpError(404, "not found: " + p);
	}

	private void restCall(Request r, String service, String method) throws Exception
	{
		if (service.equals("Configuration"))
		{
			if (method.equals("Connect"))
				connect(r);
			else if (method.equals("Disconnect"))
				disconnect(r);
			else
				throw new HttpError(404, "no such method");
		}
		else if (service.equals("ClientTransaction"))
			clientTransaction(r, method);
		else if (service.equals("CatalogStatusService"))
			catalog(r, method);
		else if (service.equals("UserStatusService"))
			userStatus(r, method);
		else if (service.equals("CommandService"))
			commandService(r, method);
		else
			throw new HttpError(404, "no such service");
	}

	// ------------------------------------------------------------------ Configuration and CNS

	private void connect(Request r) throws IOException
	{
		Document body = r.body();
		String id = r.param("deviceId");
		StringBuilder xml = new StringBuilder();
		synchronized (lock)
		{
			if (id == null)
			{
				do
					id = "device-" + nextDevice++;
				while (devices.containsKey(id));
			}
			Device d = device(id, r.user.name);
			d.user = r.user.name;
			d.connected = true;
			d.lastHeard = now();
			if (body != null)
				for (Element nv : elements(body.getDocumentElement(), "NameValue"))
					d.capabilities.put(text(nv, "name"), text(nv, "value"));
			log("  device " + id + " connected as " + r.user.name);
			String uris = systemUris();
			xml.append("<ClientServiceInfo><NewHistoryCount>").append(newHistoryCount(r.user.name))
					.append("</NewHistoryCount>");
			el(xml, "DeviceId", id);
			xml.append("<SystemURIs>").append(uris).append("</SystemURIs>");
			xml.append("<ExternalSystemURIs>").append(uris).append("</ExternalSystemURIs>");
			xml.append("<ClientConfiguration>");
			for (Map.Entry<String, String> e : data.config.entrySet())
				nameValue(xml, e.getKey(), e.getValue());
			xml.append("</ClientConfiguration></ClientServiceInfo>");
			lock.notifyAll();
		}
		sendXml(r, xml.toString());
	}

	private String systemUris()
	{
		// The host is written as a dash and only the port is filled in, taken from the bound
		// socket, so a start on port 0 reports the port actually chosen.
		String base = "http://-:" + getPort();
		StringBuilder b = new StringBuilder();
		nameValue(b, "ConfigurationURI", base + "/RV");
		nameValue(b, "MessagingAndRoutingURI", base + "/MR");
		nameValue(b, "CatalogURI", base + "/Catalog");
		nameValue(b, "CommandNotificationServer", base + "/CNS");
		nameValue(b, "RovingVideoServerURI", base + "/video");
		nameValue(b, "VideoSourceBaseURI", base + "/source");
		nameValue(b, "VideoProxyURI", base + "/proxy/");
		nameValue(b, "DefaultDownloadBase", base + "/downloads");
		return b.toString();
	}

	private void disconnect(Request r) throws IOException
	{
		synchronized (lock)
		{
			Device d = devices.get(r.deviceId());
			if (d != null)
				d.connected = false;
			lock.notifyAll();
		}
		sendXml(r, "");
	}

	/** Answers "C" when a command waits for the device, else an empty 200 after cnsWaitMillis. */
	private void notificationPoll(Request r) throws Exception
	{
		String id = r.param("device");
		if (id == null)
			id = r.deviceId();
		boolean command = false;
		synchronized (lock)
		{
			Device d = devices.get(id);
			if (d == null || !d.connected)
				throw new HttpError(403, "device not connected");
			d.lastHeard = now();
			long end = now() + cnsWaitMillis;
			// The loop ends when a command waits, the device disconnects, the server stops or
			// cnsWaitMillis runs out; every notifyAll wakes wait(left), so the checks run again
			// after each change. Polling only signals; GetCommand hands the command out.
			while (running && d.connected && !(command = nextCommand(d) != null))
			{
				long left = end - now();
				if (left <= 0)
					break;
				lock.wait(left);
			}
		}
		send(r.exchange, 200, "text/plain", command ? "C" : "");
	}

	// ------------------------------------------------------------------ ClientTransaction

	private void clientTransaction(Request r, String method) throws Exception
	{
		String user = r.user.name;
		StringBuilder xml = new StringBuilder();
		long now = now();
		Document body = method.endsWith("Favorite") ? r.body() : null;
		synchronized (lock)
		{
			if (method.equals("GetCommand"))
			{
				Device d = devices.get(r.deviceId());
				if (d == null || !d.connected)
					throw new HttpError(403, "device not connected");
				CommandRecord c = nextCommand(d);
				if (c != null)
				{
					// DELIVERED takes the command out of nextCommand's reach, so each command is
					// handed out once.
					c.state = "DELIVERED";
					c.targetDevice = d.id;
					command(xml, c);
				}
			}
			else if (method.equals("ReceivedCommand"))
			{
				CommandRecord c = commandById(r.required("commandId"));
				c.retrieved = true;
				c.retrievedTime = now;
				if (c.state.equals("QUEUED") || c.state.equals("DELIVERED"))
					c.state = "RECEIVED";
			}
			else if (method.equals("AcceptCommand"))
			{
				CommandRecord c = commandById(r.required("commandId"));
				c.state = "ACCEPTED";
				c.response = r.param("response") == null ? "" : r.param("response");
				c.responseTime = now;
			}
			else if (method.equals("DismissCommand"))
			{
				CommandRecord c = commandById(r.required("commandId"));
				c.state = "DISMISSED";
				c.responseTime = now;
			}
			else if (method.equals("PostStatus"))
			{
				Device d = device(r.deviceId(), user);
				d.statuses.add(r.required("status"));
				d.lastHeard = now;
			}
			else if (method.equals("PostGpsStatus") || method.equals("PostGpsLocation"))
			{
				Device d = device(r.deviceId(), user);
				String gpgga = r.param("rawGpgga");
				if (method.equals("PostGpsStatus"))
				{
					d.gpsOn = Boolean.parseBoolean(r.param("isGpsOn"));
					d.lockStatus = r.param("gpsLockStatus");
				}
				d.gpsPosts.add(d.gpsOn + " " + d.lockStatus + " " + (gpgga == null ? "" : gpgga));
				double[] position = Frames.parseGpgga(gpgga);
				if (position != null)
				{
					d.position = position;
					d.lastGpsTime = now;
				}
				d.gpgga = gpgga;
				d.lastHeard = now;
			}
			else if (method.equals("GetDeviceInfo"))
				deviceInfo(xml, device(r.deviceId(), user));
			else if (method.equals("GetCommandHistory"))
				history(xml, inbox(user, false), r.param("commandId"), r.intParam("numCmds", 0));
			else if (method.equals("GetReceivedCommands"))
				history(xml, inbox(user, true), r.param("commandId"), r.intParam("count", 0));
			else if (method.equals("GetSentCommandsOfType"))
			{
				List<CommandRecord> sent = new ArrayList<CommandRecord>();
				String type = r.param("commandType");
				for (CommandRecord c : commands)
					if (c.outbox && c.senderUsername.equalsIgnoreCase(user) && (type == null || type.equals(c.directive)))
						sent.add(0, c);
				history(xml, sent, r.param("commandId"), r.intParam("count", 0));
			}
			else if (method.equals("GetNewHistoryCount"))
				xml.append("<int>").append(newHistoryCount(user)).append("</int>");
			else if (method.equals("ReceivedNewHistoryCount"))
				historySeen.put(user.toLowerCase(Locale.ROOT), now);
			else if (method.equals("GetFavorites"))
			{
				xml.append("<ArrayOfFavoriteEntry>");
				for (Favorite f : favorites)
					if (f.username.equalsIgnoreCase(user))
					{
						xml.append("<FavoriteEntry><FavoriteId>").append(f.id).append("</FavoriteId>");
						el(xml, "Caption", f.caption);
						xml.append("<OpenCommand>").append(f.commandXml).append("</OpenCommand></FavoriteEntry>");
					}
				xml.append("</ArrayOfFavoriteEntry>");
			}
			else if (method.equals("AddFavorite") || method.equals("UpdateFavorite"))
			{
				Favorite f;
				if (method.equals("AddFavorite"))
				{
					f = new Favorite();
					f.id = nextFavoriteId++;
					f.username = user;
					xml.append("<int>").append(f.id).append("</int>");
				}
				else
					f = favorite(user, r.intParam("favoriteId", -1));
				f.caption = r.param("caption") == null ? "" : r.param("caption");
				if (body != null)
				{
					List<Element> found = elements(body.getDocumentElement(), "Command");
					Element command = found.isEmpty() ? body.getDocumentElement() : found.get(0);
					f.commandXml = children(command);
					f.directive = text(command, "Directive");
					f.parameter = text(command, "Parameter");
				}
				// An AddFavorite without a command has already taken an id when it fails here, and
				// is not stored; an updated favourite is already in the list and is not added
				// again.
				if (f.commandXml == null)
					throw new HttpError(400, "no command in the body");
				if (!favorites.contains(f))
					favorites.add(f);
			}
			else if (method.equals("DeleteFavorite"))
				favorites.remove(favorite(user, r.intParam("favoriteId", -1)));
			else if (method.equals("GetTransmitters"))
			{
				xml.append("<ArrayOfTransmitterInfo>");
				for (Device d : devices.values())
					if (d.live != null)
						transmitter(xml, d);
				xml.append("</ArrayOfTransmitterInfo>");
			}
			else if (method.equals("SearchVideoHistory"))
				searchVideoHistory(xml, r.param("searchText"), r.intParam("offset", 0), r.intParam("count", 20));
			else if (method.equals("GetSession"))
				session(xml, session(r.intParam("sessionId", -1)));
			else if (method.equals("AddSessionComment"))
				addComment(session(r.intParam("sessionId", -1)), user, r.required("comment"), null);
			else if (method.equals("AddSessionFrameComment"))
				addComment(session(r.intParam("sessionId", -1)), user, r.required("comment"),
						r.intParam("frameId", -1));
			else if (method.equals("AddCommentToLastSession"))
			{
				Session last = null;
				for (Session s : sessions.values())
					if (s.device.id.equals(r.deviceId()))
						last = s;
				if (last == null)
					throw new HttpError(404, "no session for the device");
				xml.append("<long>").append(addComment(last, user, r.required("comment"), null).id).append("</long>");
			}
			else
				throw new HttpError(404, "no such method");
			lock.notifyAll();
		}
		sendXml(r, xml.toString());
	}

	/** The device, made when first seen (a PUT or a post before Connect, or after a restart). */
	private Device device(String id, String user)
	{
		if (id == null)
			throw new HttpError(400, "missing deviceId");
		Device d = devices.get(id);
		if (d == null)
		{
			d = new Device();
			d.id = id;
			d.user = user;
			devices.put(id, d);
		}
		return d;
	}

	private CommandRecord nextCommand(Device d)
	{
		// A command goes to its target device or, when it names only a user, to any device of that
		// user; commands are kept in queue order, so the oldest waiting one is found first.
		for (CommandRecord c : commands)
			if (!c.outbox && c.state.equals("QUEUED") && !c.retrieved
					&& (d.id.equals(c.targetDevice) || c.targetDevice == null && d.user != null
							&& d.user.equalsIgnoreCase(c.targetUser)))
				return c;
		return null;
	}

	private CommandRecord commandById(String id)
	{
		for (CommandRecord c : commands)
			if (c.id.equals(id))
				return c;
		throw new HttpError(404, "no such command");
	}

	/** The user's received commands, newest first. */
	private List<CommandRecord> inbox(String user, boolean retrievedOnly)
	{
		List<CommandRecord> result = new ArrayList<CommandRecord>();
		for (CommandRecord c : commands)
			if (!c.outbox && user.equalsIgnoreCase(c.targetUser) && (!retrievedOnly || c.retrieved))
				result.add(0, c);
		return result;
	}

	private int newHistoryCount(String user)
	{
		Long seen = historySeen.get(user.toLowerCase(Locale.ROOT));
		int count = 0;
		for (CommandRecord c : inbox(user, false))
			if (!c.retrieved && (seen == null || c.eventTime > seen))
				count++;
		return count;
	}

	/** One page after the command with the given id (the first page when there is none). */
	private void history(StringBuilder xml, List<CommandRecord> list, String afterId, int count)
	{
		// With 10 commands, afterId at index 3 and count 4, the page holds indices 4 to 7 and
		// MoreResults is true; an unknown afterId starts at 0 and a count of 0 takes the rest.
		int from = 0;
		for (int i = 0; afterId != null && i < list.size(); i++)
			if (list.get(i).id.equals(afterId))
				from = i + 1;
		int to = count > 0 ? Math.min(list.size(), from + count) : list.size();
		xml.append("<CommandHistoryResult><Commands>");
		for (CommandRecord c : list.subList(from, to))
			command(xml, c);
		xml.append("</Commands><MoreResults>").append(to < list.size()).append("</MoreResults></CommandHistoryResult>");
	}

	private Favorite favorite(String user, int id)
	{
		for (Favorite f : favorites)
			if (f.id == id && f.username.equalsIgnoreCase(user))
				return f;
		throw new HttpError(404, "no such favorite");
	}

	private Session session(int id)
	{
		Session s = sessions.get(id);
		if (s == null)
			throw new HttpError(404, "no such session");
		return s;
	}

	private SessionComment addComment(Session s, String user, String text, Integer frameId)
	{
		SessionComment c = new SessionComment();
		c.id = nextCommentId++;
		c.sessionId = s.id;
		c.username = user;
		c.text = text;
		c.entryTime = now();
		if (frameId != null)
		{
			Frame f = s.frame(frameId);
			if (f == null)
				throw new HttpError(404, "no such frame");
			c.frameId = frameId;
			c.frameTime = f.time;
			c.thumbnail = Frames.thumbnail(f.raw, 120);
		}
		s.comments.add(c);
		return c;
	}

	private void searchVideoHistory(StringBuilder xml, String text, int offset, int count)
	{
		List<Session> found = new ArrayList<Session>();
		String t = text == null ? null : text.toLowerCase(Locale.ROOT);
		for (Session s : sessions.values())
		{
			if (!s.archive)
				continue;
			StringBuilder all = new StringBuilder(s.username + " " + s.fullName + " " + s.description);
			for (SessionComment c : s.comments)
				all.append(' ').append(c.text);
			if (t == null || all.toString().toLowerCase(Locale.ROOT).contains(t))
				found.add(0, s);
		}
		// Out-of-range offsets are clamped, so a negative one starts at the front and one past the
		// end gives an empty page.
		int from = Math.min(Math.max(0, offset), found.size());
		int to = count > 0 ? Math.min(found.size(), from + count) : found.size();
		xml.append("<SessionResult><Sessions>");
		for (Session s : found.subList(from, to))
			session(xml, s);
		xml.append("</Sessions><HasMoreResults>").append(to < found.size()).append("</HasMoreResults><TotalResults>")
				.append(found.size()).append("</TotalResults></SessionResult>");
	}

	// ------------------------------------------------------------------ other services

	private void catalog(Request r, String method) throws IOException
	{
		List<StandInData.Source> list;
		if (method.equals("GetFixedCameras"))
			list = data.cameras;
		else if (method.equals("GetScreencasts"))
			list = data.screencasts;
		else if (method.equals("GetVideoFiles"))
			list = data.videoFiles;
		else
			throw new HttpError(404, "no such method");
		StringBuilder xml = new StringBuilder("<ArrayOfCameraInfo>");
		for (StandInData.Source s : list)
			xml.append(cameraInfo(s, r.host));
		sendXml(r, xml.append("</ArrayOfCameraInfo>").toString());
	}

	private String cameraInfo(StandInData.Source s, String host)
	{
		String uri;
		// Type 8, the screencast default, uses the id as URI; any type with bit 32 set, such as
		// the video file default 34, a /files/ path; every other type the MJPEG path under
		// /cameras/.
		if (s.type == 8)
			uri = s.id;
		else if ((s.type & 32) != 0)
			uri = "/files/" + s.id;
		else
			uri = "/cameras/" + s.id + "/video.mjpg";
		StringBuilder x = new StringBuilder("<CameraInfo>");
		el(x, "CameraType", s.type);
		el(x, "Caption", s.caption);
		el(x, "Description", s.description);
		el(x, "Country", s.country);
		el(x, "Province", s.province);
		el(x, "City", s.city);
		el(x, "Server", host);
		el(x, "Port", getPort());
		el(x, "URI", uri);
		if (s.ptz)
		{
			el(x, "ControlStub", "/cameras/" + s.id + "/ptz/");
			String[][] controls = { { "ControlLeft", "left" }, { "ControlRight", "right" }, { "ControlUp", "up" },
					{ "ControlDown", "down" }, { "ControlZoomIn", "zoomin" }, { "ControlZoomOut", "zoomout" },
					{ "ControlHome", "home" }, { "ControlPan", "pan" }, { "ControlTilt", "tilt" } };
			for (String[] c : controls)
				el(x, c[0], c[1]);
		}
		el(x, "Latitude", s.latitude);
		el(x, "Longitude", s.longitude);
		el(x, "Heading", s.heading);
		el(x, "Tilt", s.tilt);
		el(x, "Range", s.range);
		el(x, "LastHeartbeat", s.lastHeartbeat);
		el(x, "Inactive", s.inactive);
		el(x, "Thumbnail", Base64.getEncoder().encodeToString(Frames.solid(80, 60, s.colour, 0)));
		return x.append("</CameraInfo>").toString();
	}

	private void userStatus(Request r, String method) throws IOException
	{
		StringBuilder xml = new StringBuilder();
		synchronized (lock)
		{
			if (method.equals("GetSignedOnUsers"))
			{
				boolean viewers = Boolean.parseBoolean(r.param("includeViewers"));
				xml.append("<ArrayOfUser>");
				for (StandInData.User u : data.users)
					signedOnUser(xml, u, viewers);
				xml.append("</ArrayOfUser>");
			}
			else if (method.equals("GetGroups"))
			{
				xml.append("<ArrayOfGroup>");
				for (StandInData.Group g : data.groups)
				{
					xml.append("<Group><Id>").append(g.id).append("</Id>");
					el(xml, "Name", g.name);
					xml.append("</Group>");
				}
				xml.append("</ArrayOfGroup>");
			}
			else
				throw new HttpError(404, "no such method");
		}
		sendXml(r, xml.toString());
	}

	private void signedOnUser(StringBuilder xml, StandInData.User u, boolean viewers)
	{
		long heard = 0, video = 0, gps = 0;
		boolean on = false;
		for (Device d : devices.values())
			if (u.name.equalsIgnoreCase(d.user))
			{
				on |= d.connected;
				heard = Math.max(heard, d.lastHeard);
				gps = Math.max(gps, d.lastGpsTime);
			}
		// Users without a connected device are left out; the times shown are the latest over all
		// of the user's devices and sessions.
		if (!on)
			return;
		for (Session s : sessions.values())
			if (u.name.equalsIgnoreCase(s.username) && !s.frames.isEmpty())
				video = Math.max(video, s.frames.get(s.frames.size() - 1).time);
		xml.append("<User><UserID>").append(u.id).append("</UserID>");
		el(xml, "Username", u.name);
		el(xml, "FullName", u.fullName);
		el(xml, "Description", u.description);
		el(xml, "LastHeardFrom", date(heard));
		el(xml, "LastVideoTime", video == 0 ? null : date(video));
		el(xml, "LastGPSTime", gps == 0 ? null : date(gps));
		if (viewers)
		{
			xml.append("<Viewers>");
			for (Watch w : watches)
				if (w.user.equalsIgnoreCase(u.name))
				{
					xml.append("<ViewerInfo>");
					el(xml, "CameraType", w.cameraType);
					el(xml, "URI", w.uri);
					el(xml, "Caption", w.caption);
					el(xml, "DeviceId", w.deviceId);
					el(xml, "Username", u.name);
					el(xml, "FullName", u.fullName);
					xml.append("</ViewerInfo>");
				}
			xml.append("</Viewers>");
		}
		xml.append("</User>");
	}

	/** A shared video becomes a VIEW_CAMERA_INFO command to each recipient and one in the sender's outbox. */
	private void commandService(Request r, String method) throws Exception
	{
		Document body = r.body();
		if (body == null)
			throw new HttpError(400, "no recipients");
		String message = r.param("message");
		String camera;
		synchronized (lock)
		{
			if (method.equals("PostViewCameraInfo"))
			{
				List<Element> found = elements(body.getDocumentElement(), "CameraInfo");
				if (found.isEmpty())
					throw new HttpError(400, "no CameraInfo");
				camera = serialize(found.get(0));
			}
			else if (method.equals("PostViewScreencast"))
			{
				String id = r.required("deviceId");
				StandInData.Source s = data.source(data.screencasts, id);
				camera = feedCamera(8, id, r.param("caption") != null ? r.param("caption")
						: s != null ? s.caption : id, null, r.host);
			}
			else if (method.equals("PostViewUserFeed") || method.equals("PostViewUserFeedArchiveSince")
					|| method.equals("PostViewUserFeedFromBeginning"))
			{
				String id = r.required("deviceId");
				Device d = devices.get(id);
				StandInData.User owner = d == null || d.user == null ? null : data.user(d.user);
				String caption = owner != null ? owner.fullName : id;
				String start = null;
				if (method.equals("PostViewUserFeedArchiveSince"))
					start = r.required("startTime");
				else if (method.equals("PostViewUserFeedFromBeginning"))
				{
					Session first = null;
					for (Session s : sessions.values())
						if (s.device.id.equals(id))
							first = s;
					if (first != null)
						start = date(first.start);
				}
				camera = feedCamera(4, id, caption, start, r.host);
			}
			else
				throw new HttpError(404, "no such method");

			List<String[]> recipients = new ArrayList<String[]>();
			Set<String> users = new LinkedHashSet<String>();
			for (Element e : elements(body.getDocumentElement(), "Recipient"))
			{
				String device = text(e, "DeviceId").length() > 0 ? text(e, "DeviceId") : null;
				String[] rec = { text(e, "Id").trim(), text(e, "Name"), device, text(e, "Type").trim() };
				recipients.add(rec);
				// An Id that does not parse throws NumberFormatException, answered 400 by serve.
				// Group 0 takes every user of the data file; a user is looked up by id, then by
				// name. The set drops duplicates, so a user named twice or in two groups gets one
				// command.
				int id = rec[0].length() == 0 ? -1 : Integer.parseInt(rec[0]);
				if (rec[3].equalsIgnoreCase("GROUP"))
				{
					StandInData.Group g = data.group(id);
					if (id == 0)
						for (StandInData.User u : data.users)
							users.add(u.name);
					else if (g != null)
						users.addAll(g.members);
				}
				else
				{
					StandInData.User u = data.user(id);
					if (u == null)
						u = data.user(rec[1]);
					if (u != null)
						users.add(u.name);
				}
			}
			long now = now();
			for (String u : users)
			{
				CommandRecord c = newCommand(r.user, "VIEW_CAMERA_INFO", camera, message, now);
				c.targetUser = u;
				c.recipientRecords = recipients;
				commands.add(c);
			}
			CommandRecord sent = newCommand(r.user, "VIEW_CAMERA_INFO", camera, message, now);
			// SENT and the outbox flag keep this copy from ever being handed to a device.
			sent.outbox = true;
			sent.state = "SENT";
			sent.recipientRecords = recipients;
			commands.add(sent);
			for (String[] rec : recipients)
				sent.recipients.add(rec[1]);
			log("  shared with " + users);
			lock.notifyAll();
		}
		sendXml(r, "");
	}

	/** CameraInfo XML of a user feed (type 4) or screencast (type 8) on the video server base. */
	private String feedCamera(int type, String id, String caption, String start, String host)
	{
		StringBuilder x = new StringBuilder("<CameraInfo>");
		el(x, "CameraType", type);
		el(x, "Caption", caption);
		el(x, "Description", start == null ? "Live" : "From " + start);
		el(x, "Server", host);
		el(x, "Port", getPort());
		el(x, "URI", start == null ? id : id + "?starttime=" + start);
		el(x, "StartTime", start);
		return x.append("</CameraInfo>").toString();
	}

	private void callConfiguration(Request r, String method) throws IOException
	{
		StringBuilder xml = new StringBuilder();
		if (method.equals("GetChannelList"))
		{
			xml.append("<ArrayOfChannel>");
			for (StandInData.Channel c : data.channels)
			{
				xml.append("<Channel>");
				el(xml, "Name", c.name);
				el(xml, "Description", c.description);
				xml.append("</Channel>");
			}
			xml.append("</ArrayOfChannel>");
		}
		else if (method.equals("GetSipEndpoint"))
		{
			String name = r.required("name");
			StandInData.Channel found = null;
			for (StandInData.Channel c : data.channels)
				if (c.name.equals(name))
					found = c;
			if (found == null)
				throw new HttpError(404, "no such channel");
			xml.append("<SipEndPoint>");
			el(xml, "EndPoint", sipEndpoint(found.endpoint));
			el(xml, "Codec", found.codec);
			el(xml, "Disabled", found.disabled);
			el(xml, "Duplex", found.duplex);
			el(xml, "Colorization", found.colorization);
			el(xml, "Pin", found.pin.length() > 0 ? found.pin : null);
			xml.append("</SipEndPoint>");
		}
		else
			throw new HttpError(404, "no such method");
		sendXml(r, xml.toString());
	}

	/** The endpoint with the host and port of standin.sip.host / standin.sip.port when set. */
	static String sipEndpoint(String endpoint)
	{
		String host = System.getProperty("standin.sip.host"), port = System.getProperty("standin.sip.port");
		int at = endpoint.indexOf('@');
		// With standin.sip.host set to hostb and no port, sip:desk@hosta:5060;transport=udp
		// becomes sip:desk@hostb:5060;transport=udp; the host part ends at the first ;, ? or >
		// after the @.
		if (at < 0 || host == null && port == null)
			return endpoint;
		int end = endpoint.length();
		for (char c : new char[] { ';', '?', '>' })
			if (endpoint.indexOf(c, at) >= 0)
				end = Math.min(end, endpoint.indexOf(c, at));
		String hostPort = endpoint.substring(at + 1, end);
		int colon = hostPort.lastIndexOf(':');
		String oldHost = colon < 0 ? hostPort : hostPort.substring(0, colon);
		String oldPort = colon < 0 ? null : hostPort.substring(colon + 1);
		String newHostPort = (host != null ? host : oldHost)
				+ (port != null ? ":" + port : oldPort != null ? ":" + oldPort : "");
		return endpoint.substring(0, at + 1) + newHostPort + endpoint.substring(end);
	}

	// ------------------------------------------------------------------ tester

	private void testerQueue(Request r) throws IOException
	{
		String deviceId = r.param("deviceId"), user = r.param("user");
		if (deviceId == null && user == null)
			throw new HttpError(400, "give deviceId or user");
		CommandRecord c = queue(deviceId, user, r.user, r.required("directive"), r.param("parameter"),
				r.param("message"), r.param("responseType"), r.param("attachment"));
		send(r.exchange, 200, "text/plain", c.id + "\n");
	}

	private CommandRecord queue(String deviceId, String user, StandInData.User sender, String directive,
			String parameter, String message, String responseType, String attachmentPurpose)
	{
		if (!DIRECTIVES.contains(directive))
			throw new IllegalArgumentException("unknown directive " + directive + "; one of " + DIRECTIVES);
		if (responseType != null && !responseType.equals("YesNo") && !responseType.equals("None"))
			throw new IllegalArgumentException("responseType is YesNo or None");
		if (attachmentPurpose != null && !attachmentPurpose.equals("Image") && !attachmentPurpose.equals("AnnotatedImage"))
			throw new IllegalArgumentException("attachment is Image or AnnotatedImage");
		synchronized (lock)
		{
			CommandRecord c = newCommand(sender, directive, parameter, message, now());
			c.responseType = responseType;
			c.attachmentPurpose = attachmentPurpose;
			if (attachmentPurpose != null)
				c.attachment = Frames.solid(320, 240, 0xdd7722, 0);
			if (deviceId != null)
			{
				// Queuing for a device not yet seen makes it, so commands can wait for a later
				// Connect; with only a user, the target device is the last of that user's
				// connected devices in map order, or none, and then any device of the user can
				// take it.
				Device d = device(deviceId, user);
				c.targetDevice = d.id;
				c.targetUser = d.user;
			}
			else
			{
				c.targetUser = user;
				for (Device d : devices.values())
					if (d.connected && user.equalsIgnoreCase(d.user))
						c.targetDevice = d.id;
			}
			c.recipients.add(c.targetUser != null ? c.targetUser : c.targetDevice);
			StandInData.User target = c.targetUser == null ? null : data.user(c.targetUser);
			if (target != null)
				c.recipientRecords.add(new String[] { String.valueOf(target.id), target.name, c.targetDevice, "USER" });
			commands.add(c);
			log("  queued " + directive + " " + c.id + " for " + (c.targetDevice != null ? c.targetDevice : user));
			lock.notifyAll();
			return c;
		}
	}

	private CommandRecord newCommand(StandInData.User sender, String directive, String parameter, String message,
			long now)
	{
		CommandRecord c = new CommandRecord();
		c.id = UUID.randomUUID().toString();
		c.directive = directive;
		c.parameter = parameter;
		c.message = message;
		c.eventTime = now;
		c.state = "QUEUED";
		c.senderId = sender == null ? 0 : sender.id;
		c.senderUsername = sender == null ? "server" : sender.name;
		c.senderFullName = sender == null ? "Video server" : sender.fullName;
		return c;
	}

	// ------------------------------------------------------------------ video

	private void video(Request r, String id) throws Exception
	{
		StandInData.Source screencast = data.source(data.screencasts, id);
		if (r.method.equals("PUT"))
			transmit(r, id);
		else if (screencast != null)
			generated(r, screencast, id);
		else
		{
			Long start = time(r.param("starttime")), stop = time(r.param("stoptime"));
			Session s = null;
			synchronized (lock)
			{
				Device d = devices.get(id);
				// Without starttime the live session is streamed; with it, the first session in
				// creation order still open or stopped no earlier than that second.
				if (d != null && start == null)
					s = d.live;
				else if (d != null)
					for (Session candidate : sessions.values())
						if (candidate.device == d && s == null
								&& (candidate.stop < 0 || candidate.stop / 1000 >= start / 1000))
							s = candidate;
			}
			if (s == null)
				throw new HttpError(404, start == null ? "no live feed for " + id : "no session of " + id + " then");
			streamSession(r, s, start, stop);
		}
	}

	/** The phone's PUT: a multipart JPEG body becomes the device's live feed and a new session. */
	private void transmit(Request r, String deviceId) throws Exception
	{
		Session s = new Session();
		Device d;
		synchronized (lock)
		{
			d = device(deviceId, r.user.name);
			if (d.user == null)
				d.user = r.user.name;
			// A second PUT from the device closes the earlier live session; when the earlier
			// transmit ends it finds d.live changed and leaves the new session in place.
			if (d.live != null)
				d.live.stop = Math.max(d.live.start, now());
			s.id = nextSessionId++;
			s.device = d;
			StandInData.User owner = data.user(d.user);
			s.username = d.user;
			s.fullName = owner != null ? owner.fullName : d.user;
			s.description = d.capabilities.containsKey("Name") ? d.capabilities.get("Name") : deviceId;
			s.start = now();
			s.archive = !"false".equalsIgnoreCase(r.exchange.getRequestHeaders().getFirst("X-BrisaBex-Archive"));
			sessions.put(s.id, s);
			d.live = s;
			lock.notifyAll();
		}
		log("  session " + s.id + " started by " + deviceId);
		try
		{
			InputStream in = r.exchange.getRequestBody();
			String boundary = boundary(r.exchange.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> headers = new HashMap<String, String>();
			byte[] jpeg;
			while ((jpeg = readPart(in, boundary, headers)) != null)
				addFrame(s, jpeg, headers.get("x-brisabex-gpgga"));
		}
		catch (IOException e)
		{
			log("  transmit of " + deviceId + " broke off: " + e);
		}
		finally
		{
			synchronized (lock)
			{
				// Until here stop stays -1, which session() writes as LIVE_STOP_TIME; it becomes
				// the last frame's time, or now when no frame came.
				s.stop = s.frames.isEmpty() ? now() : s.frames.get(s.frames.size() - 1).time;
				if (d.live == s)
					d.live = null;
				lock.notifyAll();
			}
			log("  session " + s.id + " ended with " + (s.nextFrameId - 1) + " frames");
		}
		send(r.exchange, 200, "text/plain", "");
	}

	private void addFrame(Session s, byte[] raw, String gpgga)
	{
		Frame f = new Frame();
		f.raw = raw;
		f.position = Frames.parseGpgga(gpgga);
		synchronized (lock)
		{
			f.id = s.nextFrameId++;
			// Frame times never go back, so a clock step backwards gives a frame its predecessor's
			// time; the EXIF rewrite and thumbnail below run outside the lock, so other requests
			// are not held while they work.
			f.time = Math.max(now(), s.frames.isEmpty() ? 0 : s.frames.get(s.frames.size() - 1).time);
		}
		f.jpeg = Frames.withExif(raw, s.id + "," + f.id, f.time, f.position);
		byte[] thumbnail = s.thumbnail == null ? Frames.thumbnail(raw, 120) : null;
		synchronized (lock)
		{
			s.frames.add(f);
			// Only the newest maxFramesPerSession frames are kept, while FrameCount, from
			// nextFrameId, still counts every frame received.
			while (s.frames.size() > maxFramesPerSession)
				s.frames.remove(0);
			if (thumbnail != null)
				s.thumbnail = thumbnail;
			if (f.position != null)
			{
				s.hasGps = true;
				s.device.position = f.position;
				s.device.lastGpsTime = f.time;
			}
			s.device.lastHeard = f.time;
			lock.notifyAll();
		}
	}

	/**
	 * Serves a session: live (from its newest frame on) or from a start time, at the pace it was
	 * recorded, up to the stop time or the end of the session.
	 */
	private void streamSession(Request r, Session s, Long start, Long stop) throws Exception
	{
		int next;
		synchronized (lock)
		{
			// Live viewing starts at the newest frame, or at the next to arrive when none is held;
			// with a start time the backward loop ends on the earliest frame in or after that
			// second, and when none qualifies, on the next frame to arrive.
			next = s.nextFrameId;
			if (start == null && !s.frames.isEmpty())
				next = s.frames.get(s.frames.size() - 1).id;
			else if (start != null)
				for (int i = s.frames.size() - 1; i >= 0; i--)
					if (s.frames.get(i).time / 1000 >= start / 1000)
						next = s.frames.get(i).id;
		}
		Watch w = watch(r, 4, s.device.id, s.fullName);
		OutputStream out = startMultipart(r.exchange);
		try
		{
			long previous = -1;
			while (true)
			{
				Frame f;
				synchronized (lock)
				{
					// The wait ends once the frame is held, was already dropped (next below
					// nextFrameId), or the session or server stops; wait(1000) also rechecks each
					// second. A dropped frame is replaced by the oldest one held.
					while ((f = s.frame(next)) == null && next >= s.nextFrameId && s.stop < 0 && running)
						lock.wait(1000);
					if (f == null && !s.frames.isEmpty() && next < s.frames.get(0).id)
						f = s.frames.get(0);
				}
				if (f == null || stop != null && f.time / 1000 > stop / 1000)
					break;
				// Recorded playback sleeps the gap between frame times, at most one second; live
				// frames go out as they arrive.
				if (start != null && previous >= 0)
					Thread.sleep(Math.min(1000, Math.max(0, f.time - previous)));
				previous = f.time;
				writePart(out, f.jpeg);
				next = f.id + 1;
			}
			endMultipart(out);
		}
		finally
		{
			unwatch(w);
		}
	}

	private void camera(Request r, String rest) throws Exception
	{
		String[] parts = rest.split("/");
		StandInData.Source s = data.source(data.cameras, parts[0]);
		if (s == null)
			throw new HttpError(404, "no such camera");
		if (parts.length >= 3 && parts[1].equals("ptz"))
			ptz(r, s.id, parts[2]);
		else
			generated(r, s, rest);
	}

	/** /proxy/stream?uri= and /proxy/ptz?uri=: the camera or video file named by the URI's path. */
	private void proxied(Request r, String uri, boolean ptz) throws Exception
	{
		String path = URI.create(uri).getPath();
		if (path == null)
			throw new HttpError(404, "no path in " + uri);
		if (path.startsWith("/files/") && !ptz)
		{
			StandInData.Source file = data.source(data.videoFiles, path.substring(7));
			if (file == null)
				throw new HttpError(404, "no such video file");
			generated(r, file, uri);
		}
		else if (path.contains("/cameras/"))
			camera(r, path.substring(path.indexOf("/cameras/") + 9));
		else
			throw new HttpError(404, "nothing at " + uri);
	}

	private void ptz(Request r, String camera, String command) throws IOException
	{
		synchronized (lock)
		{
			ptzRequests.add(camera + " " + command);
		}
		log("  PTZ " + camera + " " + command);
		send(r.exchange, 200, "text/plain", "OK");
	}

	/** Plain generated frames: endless for cameras and screencasts, `seconds` long for video files. */
	private void generated(Request r, StandInData.Source s, String uri) throws Exception
	{
		List<byte[]> cycle;
		synchronized (lock)
		{
			cycle = generated.get(s.id);
			if (cycle == null)
			{
				cycle = new ArrayList<byte[]>();
				for (int i = 0; i < 10; i++)
					cycle.add(Frames.solid(320, 240, s.colour, i));
				generated.put(s.id, cycle);
			}
		}
		Watch w = watch(r, s.type, null, s.caption);
		OutputStream out = startMultipart(r.exchange);
		try
		{
			// A video file with seconds 10 at 5 frames per second sends 50 frames and the closing
			// delimiter; cameras and screencasts, seconds 0, run until the client goes away or the
			// server stops. The ten frames per source are made once and cycled.
			int total = s.seconds > 0 ? s.seconds * framesPerSecond : Integer.MAX_VALUE;
			for (int i = 0; i < total && running; i++)
			{
				writePart(out, cycle.get(i % cycle.size()));
				Thread.sleep(1000 / Math.max(1, framesPerSecond));
			}
			endMultipart(out);
		}
		finally
		{
			unwatch(w);
		}
	}

	private Watch watch(Request r, int type, String deviceId, String caption)
	{
		Watch w = new Watch();
		w.user = r.user.name;
		w.uri = r.exchange.getRequestURI().toString();
		w.cameraType = type;
		w.deviceId = deviceId;
		w.caption = caption;
		synchronized (lock)
		{
			watches.add(w);
		}
		return w;
	}

	private void unwatch(Watch w)
	{
		synchronized (lock)
		{
			watches.remove(w);
		}
	}

	private void download(Request r, String name) throws IOException
	{
		File folder = downloadFolder.getCanonicalFile();
		File file = new File(folder, name).getCanonicalFile();
		// Canonical paths resolve .. and links, and the file must sit directly in the folder, so
		// ../x or a file in a subfolder gives 404.
		if (!file.isFile() || !folder.equals(file.getParentFile()))
			throw new HttpError(404, "no such file: " + name);
		String type = URLConnection.guessContentTypeFromName(file.getName());
		r.exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		r.exchange.sendResponseHeaders(200, file.length());
		OutputStream out = r.exchange.getResponseBody();
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	// ------------------------------------------------------------------ multipart

	private static OutputStream startMultipart(HttpExchange exchange) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(200, 0);
		return exchange.getResponseBody();
	}

	/** One part, framed as the phone sends them: no CRLF between a JPEG and the next delimiter. */
	private static void writePart(OutputStream out, byte[] jpeg) throws IOException
	{
		out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.write(jpeg);
		out.flush();
	}

	private static void endMultipart(OutputStream out) throws IOException
	{
		out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		out.close();
	}

	private static String boundary(String contentType)
	{
		if (contentType == null)
			return null;
		for (String part : contentType.split(";"))
		{
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("boundary"))
				return kv[1].trim().replace("\"", "");
		}
		return null;
	}

	/**
	 * The next part's body, its headers (lower-case names) in `headers`; null at the closing
	 * delimiter or the end of the body. Lines before a delimiter (such as a CRLF after a body) are
	 * skipped. A part without Content-Length is read up to the JPEG end marker.
	 */
	private static byte[] readPart(InputStream in, String boundary, Map<String, String> headers) throws IOException
	{
		String line;
		while (true)
		{
			line = readLine(in);
			if (line == null)
				return null;
			// With no boundary in the Content-Type, any line starting with -- is a delimiter, and
			// one that also ends with -- and is longer than four characters is the close.
			if (boundary != null ? line.equals("--" + boundary + "--") : line.startsWith("--") && line.endsWith("--")
					&& line.length() > 4)
				return null;
			if (boundary != null ? line.equals("--" + boundary) : line.startsWith("--"))
				break;
		}
		headers.clear();
		while ((line = readLine(in)) != null && line.length() > 0)
		{
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		if (line == null)
			return null;
		String length = headers.get("content-length");
		if (length != null)
		{
			// Exactly Content-Length bytes are read; a CRLF after them is skipped as a line before
			// the next delimiter.
			byte[] body = new byte[Integer.parseInt(length)];
			for (int done = 0; done < body.length;)
			{
				int n = in.read(body, done, body.length - done);
				if (n < 0)
					throw new EOFException("part cut short");
				done += n;
			}
			return body;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int previous = -1;
		boolean started = false;
		// Without a length the bytes are scanned for the JPEG start marker FF D8, whose FF has
		// already been read and is written back, through to the end marker FF D9.
		for (int b; (b = in.read()) >= 0; previous = b)
		{
			if (!started && previous == 0xFF && b == 0xD8)
			{
				started = true;
				body.write(0xFF);
			}
			if (started)
				body.write(b);
			if (started && previous == 0xFF && b == 0xD9)
				return body.toByteArray();
		}
		throw new EOFException("part cut short");
	}

	/** A line up to LF without its CR, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			b.append((char) c);
		if (c < 0 && b.length() == 0)
			return null;
		if (b.length() > 0 && b.charAt(b.length() - 1) == '\r')
			b.setLength(b.length() - 1);
		return b.toString();
	}

	// ------------------------------------------------------------------ XML writing

	private void command(StringBuilder x, CommandRecord c)
	{
		x.append("<Command>");
		el(x, "Id", c.id);
		if (c.attachment != null)
		{
			x.append("<Attachments><Attachment>");
			el(x, "Purpose", c.attachmentPurpose);
			el(x, "Data", Base64.getEncoder().encodeToString(c.attachment));
			x.append("</Attachment></Attachments>");
		}
		x.append("<Recipients>");
		for (String[] rec : c.recipientRecords)
		{
			x.append("<Recipient>");
			el(x, "Id", rec[0]);
			el(x, "Name", rec[1]);
			el(x, "DeviceId", rec[2]);
			el(x, "Type", rec[3].equalsIgnoreCase("GROUP") ? "GROUP" : "USER");
			x.append("</Recipient>");
		}
		x.append("</Recipients>");
		el(x, "SenderId", c.senderId);
		el(x, "SenderFullName", c.senderFullName);
		el(x, "SenderUsername", c.senderUsername);
		el(x, "Directive", c.directive);
		el(x, "Parameter", c.parameter == null ? "" : c.parameter);
		el(x, "Message", c.message == null ? "" : c.message);
		el(x, "EventTime", date(c.eventTime));
		el(x, "Retrieved", c.retrieved);
		el(x, "Response", c.response == null ? "" : c.response);
		if (c.responseTime != 0)
			el(x, "ResponseDate", date(c.responseTime));
		if (c.retrievedTime != 0)
			el(x, "RetrievedDate", date(c.retrievedTime));
		el(x, "ResponseType", c.responseType);
		x.append("</Command>");
	}

	private void session(StringBuilder x, Session s)
	{
		x.append("<Session>");
		el(x, "SessionId", s.id);
		el(x, "Username", s.username);
		el(x, "UserFullName", s.fullName);
		el(x, "DeviceDescription", s.description);
		el(x, "DeviceId", s.device.id);
		el(x, "HasGps", s.hasGps);
		el(x, "FrameCount", s.nextFrameId - 1);
		el(x, "StartTime", date(s.start));
		el(x, "StopTime", s.stop < 0 ? LIVE_STOP_TIME : date(s.stop));
		el(x, "Thumbnail", s.thumbnail == null ? null : Base64.getEncoder().encodeToString(s.thumbnail));
		x.append("<Comments>");
		for (SessionComment c : s.comments)
		{
			x.append("<Comment>");
			el(x, "CommentId", c.id);
			el(x, "UserName", c.username);
			el(x, "Comments", c.text);
			el(x, "Thumbnail", c.thumbnail == null ? null : Base64.getEncoder().encodeToString(c.thumbnail));
			el(x, "EntryTime", date(c.entryTime));
			el(x, "ReferenceFrameId", c.frameId);
			el(x, "ReferenceFrameTime", c.frameId == null ? null : date(c.frameTime));
			x.append("</Comment>");
		}
		x.append("</Comments></Session>");
	}

	private void transmitter(StringBuilder x, Device d)
	{
		Session s = d.live;
		StandInData.User owner = d.user == null ? null : data.user(d.user);
		byte[] latest = s.frames.isEmpty() ? null : Frames.thumbnail(s.frames.get(s.frames.size() - 1).raw, 120);
		x.append("<TransmitterInfo>");
		el(x, "DeviceId", d.id);
		el(x, "DeviceName", s.description);
		el(x, "UserName", d.user);
		el(x, "Description", owner != null ? owner.description : "");
		el(x, "FullName", s.fullName);
		if (d.position != null)
		{
			el(x, "Latitude", d.position[0]);
			el(x, "Longitude", d.position[1]);
		}
		el(x, "Thumbnail", latest == null ? null : Base64.getEncoder().encodeToString(latest));
		el(x, "StartTime", date(s.start));
		if (d.gpsOn)
			el(x, "IsGpsActive", true);
		el(x, "GpsLockStatus", d.lockStatus != null ? d.lockStatus : d.position != null ? "Lock" : "NoLock");
		el(x, "LastGpsTime", d.lastGpsTime == 0 ? null : date(d.lastGpsTime));
		x.append("</TransmitterInfo>");
	}

	private void deviceInfo(StringBuilder x, Device d)
	{
		StandInData.User owner = d.user == null ? null : data.user(d.user);
		x.append("<UserInfo>");
		el(x, "DeviceName", d.capabilities.get("Name"));
		el(x, "Lattitude", d.position == null ? 0.0 : d.position[0]);
		el(x, "Longitude", d.position == null ? 0.0 : d.position[1]);
		el(x, "isCamera", d.live != null);
		el(x, "isViewer", false);
		el(x, "isPanic", "ALERT".equals(d.statuses.isEmpty() ? null : d.statuses.get(d.statuses.size() - 1)));
		el(x, "Username", d.user);
		el(x, "FullName", owner != null ? owner.fullName : d.user);
		x.append("</UserInfo>");
	}

	private static void nameValue(StringBuilder x, String name, String value)
	{
		x.append("<NameValue>");
		el(x, "name", name);
		el(x, "value", value);
		x.append("</NameValue>");
	}

	/** An element with escaped text; nothing when the value is null. */
	private static void el(StringBuilder x, String name, Object value)
	{
		if (value == null)
			return;
		x.append('<').append(name).append('>');
		String s = value.toString();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '<')
				x.append("&lt;");
			else if (c == '>')
				x.append("&gt;");
			else if (c == '&')
				x.append("&amp;");
			else
				x.append(c);
		}
		x.append("</").append(name).append('>');
	}

	private static String date(long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** An RFC 3339 time in milliseconds, or null. */
	private static Long time(String text)
	{
		if (text == null)
			return null;
		try
		{
			// A time with an offset or Z keeps it; one without an offset is read as UTC; anything
			// else is a 400.
			return OffsetDateTime.parse(text).toInstant().toEpochMilli();
		}
		catch (Exception e)
		{
			try
			{
				return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
			}
			catch (Exception e2)
			{
				throw new HttpError(400, "bad time " + text);
			}
		}
	}

	// ------------------------------------------------------------------ XML reading (namespace-agnostic)

	private static List<Element> elements(Element root, String localName)
	{
		List<Element> result = new ArrayList<Element>();
		if (localName.equals(name(root)))
			result.add(root);
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (localName.equals(name(all.item(i))))
				result.add((Element) all.item(i));
		return result;
	}

	private static String name(Node n)
	{
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	/** The text of the first child element with the given local name, or "". */
	private static String text(Element parent, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(name(n)))
				return n.getTextContent();
		return "";
	}

	private static String children(Element e) throws Exception
	{
		StringBuilder b = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				b.append(serialize(n));
		return b.toString();
	}

	private static String serialize(Node n) throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	// ------------------------------------------------------------------ plumbing

	private void sendXml(Request r, String xml) throws IOException
	{
		send(r.exchange, 200, XML, xml);
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		// Length -1 tells HttpServer there is no body; closing the body stream ends the exchange
		// in both cases.
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			exchange.getResponseBody().write(bytes);
		exchange.getResponseBody().close();
	}

	private static void trySend(HttpExchange exchange, int code, String message)
	{
		try
		{
			send(exchange, code, "text/plain", message == null ? "" : message);
		}
		catch (Exception ignored)
		{
			// the answer had already begun, or the client went away
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e)
		{
			return s;
		}
	}

	/**
	 * Wall-clock time. Not System.currentTimeMillis(): Robolectric can redirect that call to its
	 * paused clock when the stand-in runs inside a test's sandbox.
	 */
	private static long now()
	{
		return Clock.systemUTC().millis();
	}

	private void log(String line)
	{
		if (verbose)
			System.out.println("[video server stand-in] " + line);
	}
}
