/*
 * Keeps a table of named service base URIs and derives the full endpoint URIs from it, such as the
 * REST paths and the video proxy bases. The table is filled once by a constructor and only read
 * afterwards. The second constructor also replaces a host given as "-" with the host of a base URI
 * and records that it did so. combineUris joins a base and a suffix with exactly one slash between
 * them.
 */
package com.brisabex.realityvision.android.data;

import android.net.Uri;

import com.brisabex.realityvision.ws.rs.data.NameValue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ServiceUris
{
	/**
	 * Set to true once any entry's "-" host has been replaced, and never reset. It stays false
	 * when the one-argument constructor is used.
	 */
	private boolean	isRelativeBased;

	/**
	 * Holds each service name and its URI as given, or as rewritten by the second constructor.
	 */
	private Hashtable<String, String> uriTable = new Hashtable<String, String>();

	private static final String	KEY_CONFIGURATION_URI		= "ConfigurationURI";

	private static final String	KEY_CATALOG_URI				= "CatalogURI";

	private static final String	KEY_MESSAGING_URI			= "MessagingAndRoutingURI";

	private static final String	KEY_CNS_URI					= "CommandNotificationServer";

	private static final String	KEY_VIDEOROVING_URI			= "RovingVideoServerURI";

	private static final String	KEY_DOWNLOAD_URI			= "DefaultDownloadBase";

	private static final String	KEY_VIDEOSOURCE_URI			= "VideoSourceBaseURI";

	private static final String	KEY_VIDEOPROXY_URI			= "VideoProxyURI";

	private static final String	REST_PATH					= "Rest";

	private static final String PROXY_PTZ					= "ptz?uri=";

	private static final String PROXY_JPG					= "stream?uri=";

	/**
	 * Copies every pair as it is, and a null list leaves the table empty. With duplicate names the
	 * last value wins, and a null name or value makes Hashtable.put throw NullPointerException.
	 */
	public ServiceUris(List<NameValue> uris) {
		if (uris!=null) {
			for (NameValue nameValue : uris) {
				uriTable.put(nameValue.getName(), nameValue.getValue());
			}
		}
	}
	
	/**
	 * Construcor that will fill in any missing host (catch "-") that will only contain the port 
	 * @param baseUri - uri that that will use the host
	 */
	public ServiceUris(List<NameValue> uris, Uri baseUri) {
		if (uris!=null) {
			for (NameValue nameValue : uris) {
				String uri = nameValue.getValue();
				
				// A URI with no host makes getHost() return null, so the equals call throws. The
				// catch below then keeps the original value.
				try {
					Uri sUri = Uri.parse(nameValue.getValue());
					if (sUri.getHost().equals("-")) {
						
						Uri.Builder uriBuilder = sUri.buildUpon();
						if (sUri.getPort() != -1) {
							uriBuilder.encodedAuthority(baseUri.getHost()+":"+sUri.getPort());
						} else {
							uriBuilder.encodedAuthority(baseUri.getHost());
						}
						
						uri = uriBuilder.build().toString();
						this.isRelativeBased=true;
					}
				} catch (Exception e) {
					// Ignore errors
				}
				
				
				// Stores the rewritten URI when the host was "-", and otherwise the unchanged
				// value.
				uriTable.put(nameValue.getName(), uri);
			}
		}
	}

	public String getCatalogServiceRest() {
		return combineUris(getSystemUri(KEY_CATALOG_URI), REST_PATH);
	}

	public String getCommandNotificationServer() {
		return getSystemUri(KEY_CNS_URI);
	}

	public String getConfiguration() {
		return getSystemUri(KEY_CONFIGURATION_URI);
	}

	public String getConfigurationRest() {
		return combineUris(getSystemUri(KEY_CONFIGURATION_URI), REST_PATH);
	}

	public String getDefaultDownloadBase() {
		return getSystemUri(KEY_DOWNLOAD_URI);
	}

	public String getMessagingAndRoutingRest() {
		return combineUris(getSystemUri(KEY_MESSAGING_URI), REST_PATH);
	}

	public String getVideoStreamingBaseUri() {
		
		return getSystemUri(KEY_VIDEOROVING_URI);
	}

	public String getVideoSourceBaseUri()
	{
		return getSystemUri(KEY_VIDEOSOURCE_URI);
	}

	/**
	 * Gets the URI from the dictionary
	 */
	public String getSystemUri(String key)
	{
		// Returns null when the key is absent.
		return uriTable.get(key);
	}

	public String getVideoProxy()
	{
		return getSystemUri(KEY_VIDEOPROXY_URI);
	}

	public String getVideoProxyViewerBase()
	{
		// The result ends in "stream?uri=", and the PTZ variant below ends in "ptz?uri=".
		return combineUris(getVideoProxy(), PROXY_JPG);
	}

	public String getVideoProxyPtzBase()
	{
		return combineUris(getVideoProxy(), PROXY_PTZ);
	}

	// Helpers
	/**
	 * Combines two URIs, taking care of ending and beginning and by doing that
	 * avoiding double occurrences of "/" on the join
	 */
	public static String combineUris(String uri1, String uri2)
	{
		// A null uri1 is left as it is, so the concatenation below then produces the text "null"
		// before uri2.
		if (uri1 != null && uri1.endsWith("/") == false)
		{
			uri1 = uri1 + "/";
		}

		if (uri2.startsWith("/"))
		{
			// Strips only one leading slash, so "//x" becomes "/x". A null uri2 throws here.
			uri2 = uri2.substring(1, uri2.length());
		}

		return uri1 + uri2;
	}

	public List<NameValue> getUris() {
		List<NameValue> uris = new ArrayList<NameValue>();

		// The list is a new snapshot, and its order follows Hashtable enumeration rather than
		// insertion order.
		for (Enumeration<String> key = uriTable.keys();key.hasMoreElements();) { 
			String k = key.nextElement();
			uris.add(new NameValue(k, uriTable.get(k)));
		}
		
		return uris;
	}

	public boolean isRelativeBased() {
		return this.isRelativeBased;
	}
}
