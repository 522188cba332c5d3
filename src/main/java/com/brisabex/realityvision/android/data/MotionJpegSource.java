/*
 * Wraps one video source (a camera, a live transmitter, an archived session or a saved favorite)
 * behind a single CameraInfo record, so the viewer can treat them all the same way. Each public
 * constructor fills in the CameraInfo and then calls initializeNullFields, so later string checks
 * and matching can read its fields without null tests. Bit flags in the camera type choose how
 * getSourceUri and getPanTiltZoomUri build their URLs, and those URLs use the ServiceUris held by
 * ServiceManager or passed in by the caller. The CameraInfo travels as XML, both in the parcel
 * used for intents and in the command built by toViewCommand.
 */
package com.brisabex.realityvision.android.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFormatException;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Xml;

import com.brisabex.realityvision.android.ServiceContext;
import com.brisabex.realityvision.android.ServiceManager;
import com.brisabex.realityvision.android.ViewerActivity;
import com.brisabex.realityvision.android.mjpeg.PanTiltZoom;
import com.brisabex.realityvision.android.mjpeg.PanTiltZoomControl;
import com.brisabex.realityvision.android.ws.DOMSerializer;
import com.brisabex.realityvision.android.ws.DataSerializer;
import com.brisabex.realityvision.ws.rs.data.CameraInfo;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.DirectiveType;
import com.brisabex.realityvision.ws.rs.data.FavoriteEntry;
import com.brisabex.realityvision.ws.rs.data.Session;
import com.brisabex.realityvision.ws.rs.data.TransmitterInfo;
import com.brisabex.realityvision.ws.rs.handler.CameraInfoHandler;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Sources sort by caption. The PTZ methods return null when the camera has no control stub or no
 * path for the command.
 */
public class MotionJpegSource implements PanTiltZoomControl, Comparable<MotionJpegSource>
{
	public static final String EXTRA_SESSION_ID = "sessionId";
	public static final String EXTRA_CONTROL = "control";
	public static final String EXTRA_LOCATION = "location";
	private static final String VIDEO_JPG_DEVICE = "video.jpg?device=";


	/**
	 * Camera type flags are tested with a mask that needs every bit of the constant, so a
	 * multi-bit value such as 18 also needs bit 2 set, and then isProxyFeed is true as well.
	 */
	private static final int TYPE_VIDEOSERVER = 4;
	private static final int TYPE_VIDEOSERVER_PLUGIN = 64;

	private static final int TYPE_HTTPS = 1;
	private static final int TYPE_RTSP = 18;
	private static final int TYPE_PROXIED = 2;
	private static final int TYPE_VIDEOFILE = 34;

	private static final int TYPE_SCREENCAST = 8;



	// Fields
	private Object sourceObject;

	/**
	 * Archive start time. getArchiveStartTime overwrites it whenever the source URI carries a
	 * starttime query.
	 */
	private Calendar startTime;

	private CameraInfo cameraInfo;

	/**
	 * -1 means "none": no favorite, or no recorded session.
	 */
	private int favoriteId = -1;
	private int sessionId = -1;

	/**
	 * Lazily decoded from the CameraInfo thumbnail bytes and kept after the first successful
	 * decode.
	 */
	private Bitmap thumbnail;
	/**
	 * Built on first request from the CameraInfo coordinates and then cached, so later changes to
	 * the latitude or longitude are not picked up.
	 */
	private Location location;
	private boolean locationStale;


	public MotionJpegSource(Context context, CameraInfo cameraInfo)
	{
		if (cameraInfo == null) throw new IllegalArgumentException("null cameraInfo");
		this.cameraInfo = cameraInfo;

		// Plain camera sources have no backing object, so getSourceObject returns null for them.
		sourceObject = null;

		if (cameraInfo.getStartTime() != null)
		{
			startTime = cameraInfo.getStartTime();
		}

		initializeNullFields(cameraInfo);
	}


	/**
	 * The favorite's open command carries CameraInfo XML. If the stored URI holds an archive start
	 * time, the description is replaced by that time in readable form. Both steps reach
	 * getSourceUri, which needs ServiceManager to be ready.
	 */
	public MotionJpegSource(Context context, FavoriteEntry source) throws SAXException, IOException
	{
		sourceObject = source;

		Command cmd = source.getOpenCommand();

		cameraInfo = parseCameraInfo(cmd.getParameter());
		favoriteId = source.getFavoriteId();

		initializeNullFields(cameraInfo);

		if (getArchiveStartTime() != null)
		{
			cameraInfo.setDescription(formatTime(context, getArchiveStartTime().getTimeInMillis()));
		}
	}


	/**
	 * Builds the CameraInfo from a live transmitter, using the host and port of baseUri (Android's
	 * Uri.getPort gives -1 when the URI has no port). The device id becomes the stream path, and
	 * the feed is marked as a video server feed.
	 */
	public MotionJpegSource(Context context, TransmitterInfo source, Uri baseUri)
	{
		if (baseUri == null) throw new IllegalArgumentException("null baseUri");

		sourceObject = source;

		cameraInfo = new CameraInfo();
		cameraInfo.setCaption(source.getFullName());
		cameraInfo.setServer(baseUri.getHost());
		cameraInfo.setPort(baseUri.getPort());
		cameraInfo.setURI(source.getDeviceId());
		cameraInfo.setLatitude(source.getLatitude());
		cameraInfo.setLongitude(source.getLongitude());
		cameraInfo.setThumbnail(source.getThumbnail());

		String description = source.getDeviceName();

		if (source.getStartTime() != null)
		{
			startTime = source.getStartTime();
			cameraInfo.setStartTime(startTime);
			description = formatTime(context, startTime.getTimeInMillis());
		}

		cameraInfo.setDescription(description);
		// The location counts as stale unless GPS is active and reports a lock.
		setLocationStale(!source.isGpsActive() || source.getGpsLockStatus() != ClientTransaction.GpsLockStatus.Lock);

		initializeNullFields(cameraInfo);

		setVideoServerFeed(true);
	}


	/**
	 * Reads in the same order writeToParcel writes: the XML string, then favoriteId, then
	 * sessionId. Unlike the public constructors, it does not restore sourceObject or locationStale
	 * and does not call initializeNullFields.
	 */
	private MotionJpegSource(Parcel parcel) throws SAXException
	{
		CameraInfoHandler cih = new CameraInfoHandler();

		String data = parcel.readString();
		favoriteId = parcel.readInt();
		sessionId = parcel.readInt();

		Xml.parse(data, cih);

		cameraInfo = cih.getResult();

		if (cameraInfo.getStartTime() != null)
		{
			startTime = cameraInfo.getStartTime();
		}
	}


	/**
	 * Points at a recorded session on the video streaming server. The caption is the device
	 * description followed by the formatted start time.
	 */
	public MotionJpegSource(Session source, ServiceContext context)
	{
		Uri videoServerUri = Uri.parse(context.getServiceUris().getVideoStreamingBaseUri());

		this.sourceObject = source;
		this.sessionId = source.getSessionId();

		cameraInfo = new CameraInfo();

		String description = formatTime(context.getContext(), source.getStartTime().getTimeInMillis());
		cameraInfo.setCaption(source.getDeviceDescription() + " " + description);
		cameraInfo.setDescription(description);
		cameraInfo.setServer(videoServerUri.getHost());
		cameraInfo.setPort(videoServerUri.getPort());
		cameraInfo.setThumbnail(source.getThumbnail());

		Calendar startTime = source.getStartTime();
		Calendar stopTime = source.getStopTime();

		DataSerializer ds = new DataSerializer();

		// Example: device "d1" gives "d1?starttime=<formatted start>". "&stoptime=" is added only
		// when a stop time exists with a positive millisecond value.
		String uri = source.getDeviceId() + "?starttime=" + ds.formatDate(startTime);

		if (stopTime != null && stopTime.getTimeInMillis() > 0)
		{
			uri += "&stoptime=" + ds.formatDate(stopTime);
		}

		cameraInfo.setURI(uri);

		initializeNullFields(cameraInfo);

		setVideoServerFeed(true);
	}


	/**
	 * Replaces null fields with "" or "0.0", and the heartbeat with true, so that getLocation's
	 * equals checks, matchesQuery's toLowerCase and the PTZ length checks never dereference null.
	 */
	private static void initializeNullFields(CameraInfo cameraInfo)
	{
		if (cameraInfo.getControlStub() == null)  cameraInfo.setControlStub("");
		if (cameraInfo.getControlDown() == null)  cameraInfo.setControlDown("");
		if (cameraInfo.getControlHome() == null)  cameraInfo.setControlHome("");
		if (cameraInfo.getControlLeft() == null)  cameraInfo.setControlLeft("");
		if (cameraInfo.getControlPan() == null)   cameraInfo.setControlPan("");
		if (cameraInfo.getControlRight() == null) cameraInfo.setControlRight("");
		if (cameraInfo.getControlTilt() == null)  cameraInfo.setControlTilt("");
		if (cameraInfo.getControlUp() == null)    cameraInfo.setControlUp("");
		if (cameraInfo.getControlZoomIn() == null) cameraInfo.setControlZoomIn("");
		if (cameraInfo.getControlZoomOut() == null) cameraInfo.setControlZoomOut("");

		if (cameraInfo.getCountry() == null)       cameraInfo.setCountry("");
		if (cameraInfo.getProvince() == null)      cameraInfo.setProvince("");
		if (cameraInfo.getCity() == null)          cameraInfo.setCity("");
		if (cameraInfo.getDescription() == null)   cameraInfo.setDescription("");

		if (cameraInfo.getTilt() == null)          cameraInfo.setTilt("0.0");

		if (cameraInfo.getLatitude() == null)      cameraInfo.setLatitude("0.0");
		if (cameraInfo.getLongitude() == null)     cameraInfo.setLongitude("0.0");
		if (cameraInfo.getHeading() == null)       cameraInfo.setHeading("0.0");
		if (cameraInfo.getRange() == null)         cameraInfo.setRange("0.0");

		if (cameraInfo.getLastHeartbeat() == null) cameraInfo.setLastHeartbeat(true);
	}


	/**
	 * Returns a locale-formatted date (abbreviated month, with year), then a space, then the time
	 * of day.
	 */
	private static String formatTime(Context context, long time)
	{
		String date = DateUtils.formatDateTime(context, time,
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);

		String timeOfDay = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);

		return date + " " + timeOfDay;
	}



	public CameraInfo getCameraInfo()
	{
		return this.cameraInfo;
	}


	public Location getLocation()
	{
		if (location != null)
		{
			return location;
		}

		// Either coordinate written as "0.0" or "0" is taken to mean "no position", and the method
		// then returns null. Any other text must parse as a double, or parseDouble throws.
		if (!cameraInfo.getLatitude().equals("0.0") && !cameraInfo.getLongitude().equals("0.0") &&
				!cameraInfo.getLatitude().equals("0") && !cameraInfo.getLongitude().equals("0"))
		{
			double latitude = Double.parseDouble(cameraInfo.getLatitude());
			double longitude = Double.parseDouble(cameraInfo.getLongitude());

			location = new Location(MotionJpegSource.class.getName());
			location.setLatitude(latitude);
			location.setLongitude(longitude);
		}

		return location;
	}


	public Object getSourceObject()
	{
		return sourceObject;
	}


	public String getDescription()
	{
		return cameraInfo.getDescription();
	}


	public String getName()
	{
		return cameraInfo.getCaption();
	}


	/**
	 * BitmapFactory returns null for bytes it cannot decode, and then the decode is tried again on
	 * the next call.
	 */
	public Bitmap getThumbnail()
	{
		if (thumbnail != null)
		{
			return thumbnail;
		}

		byte[] data = cameraInfo.getThumbnail();

		if (data != null)
		{
			thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		return thumbnail;
	}


	public boolean isVideoFile()
	{
		return (cameraInfo.getCameraType() & TYPE_VIDEOFILE) == TYPE_VIDEOFILE;
	}


	public boolean isSecure()
	{
		return (cameraInfo.getCameraType() & TYPE_HTTPS) == TYPE_HTTPS;
	}


	public boolean isProxyFeed()
	{
		return (cameraInfo.getCameraType() & TYPE_PROXIED) == TYPE_PROXIED;
	}


	public boolean isVideoServerFeed()
	{
		return (cameraInfo.getCameraType() & TYPE_VIDEOSERVER) == TYPE_VIDEOSERVER;
	}


	public boolean isVideoServerPlugInSource()
	{
		return (cameraInfo.getCameraType() & TYPE_VIDEOSERVER_PLUGIN) == TYPE_VIDEOSERVER_PLUGIN;
	}


	public boolean isScreencast()
	{
		return (cameraInfo.getCameraType() & TYPE_SCREENCAST) == TYPE_SCREENCAST;
	}


	/**
	 * Sets or clears only the video server bit and leaves the other type flags as they are.
	 */
	public void setVideoServerFeed(boolean value)
	{
		if (value)
		{
			cameraInfo.setCameraType(cameraInfo.getCameraType() | TYPE_VIDEOSERVER);
		}
		else
		{
			cameraInfo.setCameraType(cameraInfo.getCameraType() & ~TYPE_VIDEOSERVER);
		}
	}


	/**
	 * A starttime query in the current source URI wins over the stored value and also replaces it,
	 * so this getter can change startTime. It needs ServiceManager through getSourceUri.
	 */
	public Calendar getArchiveStartTime()
	{
		Uri sourceUri = getSourceUri();

		String startTimeString = sourceUri.getQueryParameter("starttime");

		if (startTimeString != null)
		{
			DataSerializer ds = new DataSerializer();
			startTime = ds.parseDate(startTimeString);
		}

		return startTime;
	}

	public void setArchiveStartTime(Calendar startTime)
	{
		this.startTime = startTime;
	}


	/**
	 * Chooses the URL by flag, in order. Video server feeds and screencasts go to the streaming
	 * base. Plugin sources go to the source base. Proxied feeds have their full direct URL encoded
	 * and added to the proxy viewer base. All other feeds use the direct URL.
	 */
	public Uri getSourceUri()
	{
		ServiceUris serviceUris = ServiceManager.getInstance().getServiceUris();

		String path = getPathRemoveLeadingSlash();
		Uri resultUri = null;
		String host;

		if (isVideoServerFeed() || isScreencast())
		{
			// Example: "video.jpg?device=cam1?starttime=T" becomes "cam1?starttime=T". replace
			// removes every occurrence of the prefix, not only the leading one.
			if (path.startsWith(VIDEO_JPG_DEVICE))
			{
				path = path.replace(VIDEO_JPG_DEVICE, ""); // chop up the leading API commands
			}

			// Decode first so the path is not encoded twice; query characters are kept so start and stop times survive
			path = Uri.decode(path);
			resultUri = Uri.parse(ServiceUris.combineUris(serviceUris.getVideoStreamingBaseUri(), Uri.encode(path, "?&=")));
		}
		else
		{
			if (isVideoServerPlugInSource())
			{
				resultUri = Uri.parse(ServiceUris.combineUris(serviceUris.getVideoSourceBaseUri(), path));
			}
			else
			{
				String url = getUnproxiedUriString();

				if (isProxyFeed())
				{
					path = Uri.encode(url);
					host = serviceUris.getVideoProxyViewerBase();
					resultUri = Uri.parse(host + path);
				}
				else
				{
					resultUri = Uri.parse(url);
				}
			}
		}

		return resultUri;
	}


	/**
	 * Removes at most one leading slash, so "/a" gives "a" and "//a" gives "/a".
	 */
	private String getPathRemoveLeadingSlash()
	{
		String path = cameraInfo.getURI();

		if (path.length() > 0 && path.charAt(0) == '/')
		{
			path = path.substring(1);
		}

		return path;
	}


	public String getUnproxiedUriString()
	{
		String path = getPathRemoveLeadingSlash();

		String scheme = "http";

		if (isSecure())
		{
			scheme = "https";
		}
		else if ((cameraInfo.getCameraType() & TYPE_RTSP) == TYPE_RTSP)
		{
			scheme = "rtsp";
		}
		else if (isVideoFile())
		{
			scheme = "file";
		}

		String uri;

		if (scheme.equals("file"))
		{
			uri = String.format("%s:///%s", scheme, path);
		}
		else
		{
			uri = String.format("%s://%s:%d/%s", scheme, cameraInfo.getServer(), cameraInfo.getPort(), path);
		}

		return uri;
	}


	/**
	 * True only when none of the video file, video server, plugin or screencast flags is set.
	 */
	public boolean isCamera()
	{
		return !isVideoFile() && !isVideoServerFeed() && !isVideoServerPlugInSource() && !isScreencast();
	}


	@Override
	public boolean isPanTiltZoom()
	{
		// trim means a stub made only of whitespace does not count as PTZ support. The URL builder
		// below checks only the length, without trimming.
		return cameraInfo.getControlStub() != null && cameraInfo.getControlStub().trim().length() > 0;
	}


	public boolean isFavorite()
	{
		return favoriteId != -1;
	}


	public int getFavoriteId()
	{
		return favoriteId;
	}


	public void setFavoriteId(int id)
	{
		favoriteId = id;
	}


	public int getSessionId()
	{
		return sessionId;
	}


	public void setSessionId(int id)
	{
		sessionId = id;
	}


	public void setLocationStale(boolean value)
	{
		this.locationStale = value;
	}


	public boolean isLocationStale()
	{
		return locationStale;
	}


	// PanTiltZoomControl interface

	@Override
	public Uri getPanTiltZoomUri(PanTiltZoom command, ServiceUris serviceUris)
	{
		if (command == null) throw new IllegalArgumentException("PTZ Command cannot be null");

		String path = null;

		// The switch has no default, so a command not listed leaves path null and the method
		// returns null.
		switch (command)
		{
			case PAN_LEFT:
				path = cameraInfo.getControlLeft();
				break;

			case PAN_RIGHT:
				path = cameraInfo.getControlRight();
				break;

			case PAN_UP:
				path = cameraInfo.getControlUp();
				break;

			case PAN_DOWN:
				path = cameraInfo.getControlDown();
				break;

			case ZOOM_IN:
				path = cameraInfo.getControlZoomIn();
				break;

			case ZOOM_OUT:
				path = cameraInfo.getControlZoomOut();
				break;

			case HOME:
				path = cameraInfo.getControlHome();
				break;

			case PAN:
				path = cameraInfo.getControlPan();
				break;

			case TILT:
				path = cameraInfo.getControlTilt();
				break;
		}

		String uri = null;

		if (cameraInfo.getControlStub() != null &&
				cameraInfo.getControlStub().length() > 0 && path != null && path.length() > 0)
		{
			if (isVideoServerPlugInSource())
			{
				// Plugin sources join the stub and the command path onto the source base URI, and
				// the camera's own server and port are not used.
				uri = ServiceUris.combineUris(serviceUris.getVideoSourceBaseUri(), cameraInfo.getControlStub() + path);
			}
			else
			{
				String proxyPath;

				String scheme = (isSecure()) ? "https://" : "http://";
				proxyPath = scheme + cameraInfo.getServer() + ':' + cameraInfo.getPort() + cameraInfo.getControlStub() + path;

				if (isProxyFeed())
				{
					proxyPath = Uri.encode(proxyPath);
					uri = serviceUris.getVideoProxyPtzBase() + proxyPath;
				}
				else
				{
					uri = proxyPath;
				}
			}
		}

		return (uri == null) ? null : Uri.parse(uri);
	}


	/**
	 * One factory is shared by the class, and each serialization asks it for a new
	 * DocumentBuilder.
	 */
	private static final DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

	/**
	 * Serializes the CameraInfo into the parameter of a VIEW_CAMERA_INFO command, time-stamped in
	 * GMT and marked as retrieved.
	 */
	public Command toViewCommand() throws ParserConfigurationException, IOException
	{
		CameraInfoHandler cih = new CameraInfoHandler();

		DocumentBuilder db = documentFactory.newDocumentBuilder();

		Document d = db.newDocument();

		String path = cameraInfo.getURI();

		// When the archive time is known only from the field and not from the URI, "?starttime="
		// is added to the URI for the duration of serialization only.
		if (getArchiveStartTime() != null && getSourceUri().getQueryParameter("starttime") == null)
		{
			String startTime = new DataSerializer().formatDate(getArchiveStartTime());
			cameraInfo.setURI(path + "?starttime=" + startTime);
		}

		Element e = cih.toElement(d, cameraInfo);

		d.appendChild(e);

		// The restore must follow toElement, because the XML has to hold the extended URI while
		// this object keeps the plain one.
		cameraInfo.setURI(path); // restore the original URI after serializing

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DOMSerializer ds = new DOMSerializer();
		ds.serializeDocument(data, d);

		String xml = data.toString("UTF-8");

		Command c = new Command();
		c.setId("00000000-0000-0000-0000-000000000000");
		c.setDirective(DirectiveType.VIEW_CAMERA_INFO);
		c.setParameter(xml);
		c.setEventTime(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
		c.setRetrieved(true);

		return c;
	}


	/**
	 * Case-insensitive substring match on caption, city, country, province and description. An
	 * empty query matches every source.
	 */
	public boolean matchesQuery(String queryString)
	{
		String query = queryString.toLowerCase();

		return query.equals("") || cameraInfo.getCaption().toLowerCase().indexOf(query) > -1
				|| cameraInfo.getCity().toLowerCase().indexOf(query) > -1
				|| cameraInfo.getCountry().toLowerCase().indexOf(query) > -1
				|| cameraInfo.getProvince().toLowerCase().indexOf(query) > -1
				|| cameraInfo.getDescription().toLowerCase().indexOf(query) > -1;
	}


	@Override
	public String toString()
	{
		return cameraInfo.getCaption();
	}


	/**
	 * Fills a CameraInfo from XML through the SAX handler and throws SAXException on malformed
	 * input.
	 */
	public static CameraInfo parseCameraInfo(String xml) throws SAXException, IOException
	{
		CameraInfoHandler cih = new CameraInfoHandler();

		Xml.parse(xml, cih);

		return cih.getResult();
	}


	/**
	 * Create an intent for the viewer with this camera.
	 *
	 * @param context The context
	 * @return The requested intent
	 */

	public Intent createViewIntent(Context context)
	{
		return createViewIntent(context, false);
	}


	/**
	 * With forArchiveIfAvailable and a known start time, the URI's whole query is replaced by a
	 * single starttime parameter. This reads the startTime field that getArchiveStartTime has just
	 * refreshed.
	 */
	public Intent createViewIntent(Context context, boolean forArchiveIfAvailable)
	{
		Intent intent = new Intent(context, ViewerActivity.class);
		intent.setAction(Intent.ACTION_VIEW);

		Uri uri = getSourceUri();

		if (forArchiveIfAvailable && getArchiveStartTime() != null)
		{
			uri = uri.buildUpon().query("").appendQueryParameter("starttime", new DataSerializer().formatDate(startTime)).build();
		}

		intent.setData(uri);

		Bundle extras = new Bundle();
		extras.putString(Intent.EXTRA_TITLE, getName());
		// The viewer receives this object as a parcel, plus the location only when there is one,
		// and always the session id (-1 when there is none).
		extras.putParcelable(EXTRA_CONTROL, this);

		Location location = getLocation();

		if (location != null)
		{
			extras.putParcelable(EXTRA_LOCATION, location);
		}

		extras.putInt(EXTRA_SESSION_ID, sessionId);

		intent.putExtras(extras);
		return intent;
	}


	// Parcelable

	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Any failure while building or writing the XML is rethrown unchecked, because
		// writeToParcel cannot declare checked exceptions.
		try
		{
			CameraInfoHandler cih = new CameraInfoHandler();

			DocumentBuilder db = documentFactory.newDocumentBuilder();

			Document d = db.newDocument();

			Element e = cih.toElement(d, cameraInfo);

			d.appendChild(e);

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DOMSerializer ds = new DOMSerializer();
			ds.serializeDocument(data, d);

			String xml = data.toString("UTF-8");

			dest.writeString(xml);
			dest.writeInt(favoriteId);
			dest.writeInt(sessionId);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}


	public static final Parcelable.Creator<MotionJpegSource> CREATOR = new Parcelable.Creator<MotionJpegSource>()
	{
		@Override
		public MotionJpegSource createFromParcel(Parcel parcel)
		{
			try
			{
				return new MotionJpegSource(parcel);
			}
			catch (Exception ex)
			{
				// Any failure while parsing becomes a ParcelFormatException that carries only the
				// original exception's text.
				throw new ParcelFormatException(ex.toString());
			}
		}


		@Override
		public MotionJpegSource[] newArray(int size)
		{
			return new MotionJpegSource[size];
		}
	};


	@Override
	public int compareTo(MotionJpegSource source)
	{
		// A null argument sorts after this source. Two sources with equal captions compare as 0.
		return source != null ? getName().compareTo(source.getName()) : -1;
	}
}
