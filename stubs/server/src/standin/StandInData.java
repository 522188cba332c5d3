/*
 * Part of the stand-in for the video server (see VideoServerStandIn): its data file. The file is a
 * Java properties file (stubs/server/data/standin-server.properties) with users and passwords,
 * groups, fixed cameras, screencasts, video files, SIP channels and client configuration values.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

final class StandInData
{
	static final String RESOURCE = "standin-server.properties";
	static final String FILE = "stubs/server/data/" + RESOURCE;

	static final class User
	{
		int id;
		String name, password, fullName, description;
	}

	static final class Group
	{
		int id;
		String name;
		List<String> members = new ArrayList<String>();
	}

	/** A camera, screencast or video file: a source of generated frames. */
	static final class Source
	{
		String id;
		int type, colour, seconds;
		String caption, description, country, province, city, latitude, longitude, heading, tilt, range;
		boolean ptz, inactive;
		Boolean lastHeartbeat;
	}

	static final class Channel
	{
		String name, description, endpoint, codec, colorization, pin;
		boolean duplex, disabled;
	}

	final List<User> users = new ArrayList<User>();
	final List<Group> groups = new ArrayList<Group>();
	final List<Source> cameras = new ArrayList<Source>();
	final List<Source> screencasts = new ArrayList<Source>();
	final List<Source> videoFiles = new ArrayList<Source>();
	final List<Channel> channels = new ArrayList<Channel>();
	final Map<String, String> config = new LinkedHashMap<String, String>();
	String operator;

	/** Reads the file named, or the resource on the class path, or the file under the working directory. */
	static StandInData load(String path) throws IOException
	{
		InputStream in;
		if (path != null)
			in = new FileInputStream(path);
		else
		{
			in = StandInData.class.getClassLoader().getResourceAsStream(RESOURCE);
			if (in == null)
				in = new FileInputStream(new File(FILE));
		}
		try
		{
			return read(in);
		}
		finally
		{
			in.close();
		}
	}

	static StandInData read(InputStream in) throws IOException
	{
		Properties p = new Properties();
		p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		StandInData data = new StandInData();
		// Each record's key is the middle part of names such as user.alice.password; a number that
		// does not parse throws NumberFormatException, so one bad entry stops the whole load.
		for (String key : keys(p, "user"))
		{
			User u = new User();
			u.name = key;
			u.id = Integer.parseInt(get(p, "user", key, "id", "0").trim());
			u.password = get(p, "user", key, "password", "");
			u.fullName = get(p, "user", key, "fullName", key);
			u.description = get(p, "user", key, "description", "");
			data.users.add(u);
		}
		Collections.sort(data.users, new Comparator<User>()
		{
			public int compare(User a, User b)
			{
				return a.id - b.id;
			}
		});
		for (String key : keys(p, "group"))
		{
			Group g = new Group();
			g.id = Integer.parseInt(key.trim());
			g.name = get(p, "group", key, "name", key);
			for (String member : get(p, "group", key, "members", "").split(","))
				if (member.trim().length() > 0)
					g.members.add(member.trim());
			data.groups.add(g);
		}
		for (String key : keys(p, "camera"))
			data.cameras.add(source(p, "camera", key, 0));
		for (String key : keys(p, "screencast"))
			data.screencasts.add(source(p, "screencast", key, 8));
		for (String key : keys(p, "videofile"))
			data.videoFiles.add(source(p, "videofile", key, 34));
		for (String key : keys(p, "channel"))
		{
			Channel c = new Channel();
			c.name = get(p, "channel", key, "name", key);
			c.description = get(p, "channel", key, "description", "");
			c.endpoint = get(p, "channel", key, "endpoint", "");
			c.codec = get(p, "channel", key, "codec", "PCMU");
			c.colorization = get(p, "channel", key, "colorization", "");
			c.pin = get(p, "channel", key, "pin", "");
			c.duplex = Boolean.parseBoolean(get(p, "channel", key, "duplex", "false").trim());
			c.disabled = Boolean.parseBoolean(get(p, "channel", key, "disabled", "false").trim());
			data.channels.add(c);
		}
		// The sorted copy puts the config entries in name order, which the LinkedHashMap keeps for
		// the Connect answer.
		for (String name : new TreeSet<String>(p.stringPropertyNames()))
			if (name.startsWith("config."))
				data.config.put(name.substring(7), p.getProperty(name).trim());
		// Users were sorted by id above, so without an operator key the user with the lowest id is
		// the operator.
		data.operator = p.getProperty("operator", data.users.isEmpty() ? null : data.users.get(0).name).trim();
		return data;
	}

	private static Source source(Properties p, String kind, String key, int defaultType)
	{
		Source s = new Source();
		s.id = key;
		s.type = Integer.parseInt(get(p, kind, key, "type", String.valueOf(defaultType)).trim());
		// Colours are hex RGB: the default 808080 is 0x808080.
		s.colour = Integer.parseInt(get(p, kind, key, "colour", "808080").trim(), 16);
		s.seconds = Integer.parseInt(get(p, kind, key, "seconds", "0").trim());
		s.caption = get(p, kind, key, "caption", key);
		s.description = get(p, kind, key, "description", "");
		s.country = get(p, kind, key, "country", "");
		s.province = get(p, kind, key, "province", "");
		s.city = get(p, kind, key, "city", "");
		s.latitude = get(p, kind, key, "latitude", "0.0");
		s.longitude = get(p, kind, key, "longitude", "0.0");
		s.heading = get(p, kind, key, "heading", "0.0");
		s.tilt = get(p, kind, key, "tilt", "0.0");
		s.range = get(p, kind, key, "range", "0.0");
		s.ptz = Boolean.parseBoolean(get(p, kind, key, "ptz", "false").trim());
		s.inactive = Boolean.parseBoolean(get(p, kind, key, "inactive", "false").trim());
		String heartbeat = get(p, kind, key, "lastHeartbeat", null);
		s.lastHeartbeat = heartbeat == null ? null : Boolean.valueOf(heartbeat.trim());
		return s;
	}

	/** The record keys of one kind, in order: "user.alice.id" gives "alice" for kind "user". */
	private static List<String> keys(Properties p, String kind)
	{
		TreeSet<String> keys = new TreeSet<String>();
		for (String name : p.stringPropertyNames())
		{
			// The limit of 3 keeps later dots in the field name: user.alice.full.name gives kind
			// user and key alice; a name with fewer than three parts is skipped.
			String[] parts = name.split("\\.", 3);
			if (parts.length == 3 && parts[0].equals(kind))
				keys.add(parts[1]);
		}
		return new ArrayList<String>(keys);
	}

	private static String get(Properties p, String kind, String key, String field, String fallback)
	{
		return p.getProperty(kind + "." + key + "." + field, fallback);
	}

	User user(String name)
	{
		for (User u : users)
			if (u.name.equalsIgnoreCase(name))
				return u;
		return null;
	}

	User user(int id)
	{
		for (User u : users)
			if (u.id == id)
				return u;
		return null;
	}

	Group group(int id)
	{
		for (Group g : groups)
			if (g.id == id)
				return g;
		return null;
	}

	Source source(List<Source> list, String id)
	{
		for (Source s : list)
			if (s.id.equals(id))
				return s;
		return null;
	}

	static List<String> list(String... values)
	{
		return Arrays.asList(values);
	}
}
