package com.brisabex.realityvision.android;

import android.content.Context;

import com.brisabex.realityvision.android.data.ClientConfiguration;
import com.brisabex.realityvision.android.data.FavoritesManager;
import com.brisabex.realityvision.android.data.MotionJpegSource;
import com.brisabex.realityvision.android.data.ServiceUris;
import com.brisabex.realityvision.android.ws.DataSerializer;
import com.brisabex.realityvision.ws.rs.SerializationHandler;
import com.brisabex.realityvision.ws.rs.data.NameValue;
import com.brisabex.realityvision.ws.rs.data.Session;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.http.auth.Credentials;

/**
 * This class handles the service state, such as credentials, ssl certificates etc.
 *  
 *
 */
public class ServiceManager 
{
	private static Logger log = Logger.getLogger(ServiceManager.class.getName());
	
	/**
	 * Created eagerly; the constructor registers DataSerializer as the serialization provider, and
	 * a failure there surfaces as an ExceptionInInitializerError on first use of this class.
	 */
	private static ServiceManager instance = new ServiceManager();
	
	private boolean valid = false;
	
	private String deviceId;
	private Hashtable<String, Credentials> authCache = new Hashtable<String, Credentials>();
	private List<X509Certificate> acceptedIssuers = new Vector<X509Certificate>();
	private HashMap<Integer, Session> sessionCache = new HashMap<Integer, Session>();
	private List<MotionJpegSource> catalogSources = new ArrayList<MotionJpegSource>();
	private ClientConfiguration clientConfig;
	private ServiceUris serviceUris;
	private FavoritesManager favoritesManager = new FavoritesManager();
	private int inboxMessageCount;
	private String defaultUsername;
	
	private ServiceManager()
	{
		// set the data serializer
		
		try 
		{
			SerializationHandler.setProviderClass(DataSerializer.class.getName());
		} 
		catch (Exception e) 
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the instance of the service manager.
	 * @return ServiceManager instance.
	 */
	public static ServiceManager getInstance() 
	{
		return instance;
	}

	/**
	 * Creates a new context for the specified Android context.
	 * @param context The Android context.
	 * @return ServiceContext instance.	
	 * @throws IllegalStateException Exception is thrown if ServiceManager is not valid. 
	 */
	public ServiceContext createContext(Context context) throws IllegalStateException
	{
		// This guard keeps the null uris left by invalidate out of new contexts.
		if (!valid)
		{
			throw new IllegalStateException("service manager is invalid");
		}
		
		return new ServiceContext(context, serviceUris);
	}

	/**
	 * Updates device state, such as configuration and service uris.
	 * @param configuration The client configuration values.
	 * @param uris The service uris.
	 * @param deviceId The device ID.
	 */
	public void update(List<NameValue> configuration, List<NameValue> uris, String deviceId)
	{
		// the client configuration holds various configuration values
		clientConfig = new ClientConfiguration(configuration);

		// the service uris contain the current service endpoints
		serviceUris = new ServiceUris(uris);
		
		// store the device id
		this.deviceId = deviceId;
		
		// flag the service manager as valid
		valid = true;
	}

	/**
	 * Invalidates the service manager, this removes all credentials and other data from the instnace.
	 */
	public void invalidate()
	{
		// Accepted issuers and the saved username are not cleared here.
		clientConfig = null;
		serviceUris = null;
		deviceId = null;
		valid = false;
		inboxMessageCount = 0;
		authCache.clear();
		sessionCache.clear();
		catalogSources.clear();
		favoritesManager.getFavorites().clear();
	}
	
	public boolean hasCredentialsForHost(String host)
	{
		// Keys are stored lowercased. A null host throws NullPointerException.
		return authCache.get(host.toLowerCase()) != null;
	}
	
	public static boolean isProtocolSecure(String protocol)
	{
		// Matching is case-sensitive: "HTTPS" does not count as secure.
		return "https".equals(protocol) ||
				"tls".equals(protocol) ||
				"ssl".equals(protocol); 
	}
	
	public String getSavedUsername()
	{
		return defaultUsername;
	}

	public void setSavedUsername(String username)
	{
		defaultUsername = username;
	}
	
	public Credentials getDefaultCredentials()
	{
		Collection<Credentials> creds = authCache.values();
		Iterator<Credentials> ci = creds.iterator();
		// Hashtable iteration order is unspecified, so with several hosts any one entry may come
		// back; null when the cache is empty.
		return ci.hasNext() ? ci.next() : null;
	}
	
	public void invalidateForHost(String host)
	{
		log.info("invalidating: " + host);
		// Keys are stored lowercased.
		authCache.remove(host.toLowerCase());
	}
	
	/**
	 * Gets the credentials for the specified host.
	 * @param host The Host string.
	 * @return Credentilas object.
	 */
	public Credentials getCredentials(String host)
	{
		// A null host throws NullPointerException.
		return authCache.get(host.toLowerCase());
	}
	
	/**
	 * Assigns host credentials.
	 * @param host The hosts string.
	 * @param credentials Credentials object.
	 */
	public void setCredentials(String host, Credentials credentials)
	{
		// A null host or null credentials are ignored without notice.
		if (host != null && credentials != null)
		{
			authCache.put(host.toLowerCase(), credentials);
		}	
	}	
	
	/**
	 * Removes credentials.
	 */
	public void clearCredentials()
	{
		authCache.clear();
	}
	
	/**
	 * Indicates if service manager state is valid. 
	 * @return <code>True</code> is valid, <code>False</code> otherwise.
	 */
	public boolean isValid()
	{
		return valid;
	}
	
	/**
	 * Returns all accepted issuers certificates.
	 * return List of X509Certificate objects.
	 */
	public List<X509Certificate> getAcceptedIssuers()
	{
		// Returns the live list, so changes made through it alter the shared state.
		return acceptedIssuers;
	}
	
	/**
	 * Gets the current client configurations.
	 */
	public ClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}
	
	/**
	 * Gets the device ID.
	 */
	public String getDeviceId()
	{
		return deviceId;
	}

	/**
	 * Gets the favorites manager.
	 */	
	public FavoritesManager getFavoritesManager()
	{
		return favoritesManager;
	}

	/**
	 * Gets the session cache.
	 */	
	public HashMap<Integer, Session> getSessionCache()
	{
		// Live map shared by all callers; unlike the Hashtable and Vector above, HashMap is not
		// synchronized.
		return sessionCache;
	}
	
	/**
	 * Gets the catalog items cache.
	 */	
	public List<MotionJpegSource> getCatalogItems()
	{
		return catalogSources;
	}

	/**
	 * Gets the service Uris.
	 */	
	public ServiceUris getServiceUris()
	{
		return serviceUris;		
	}

	/**
	 * Adds an accepted issuer.
	 * @param certificate Accepted certificate.
	 */	
	public void addAcceptedIssuer(X509Certificate certificate)
	{
		acceptedIssuers.add(certificate);
	}

	/**
	 * Clears the accepted issuers.
	 */	
	public void clearAcceptedIssuers()
	{
		acceptedIssuers.clear();
	}
	
	/**
	 * Gets the inbox message count.
	 */	
	public int getInboxMessageCount()
	{
		return inboxMessageCount;
	}
	
	/**
	 * Sets the current inbox message count.
	 * @param inboxMessageCount Number of messages.
	 */	
	public void setInboxMessageCount(int inboxMessageCount)
	{
		this.inboxMessageCount = inboxMessageCount;
	}
}
