package com.brisabex.realityvision.android;

import android.content.Context;

import com.brisabex.realityvision.android.data.ClientConfiguration;
import com.brisabex.realityvision.android.data.ServiceUris;
import com.brisabex.realityvision.android.http.WebHttpClient;
import com.brisabex.realityvision.android.ws.HttpTransport;
import com.brisabex.realityvision.ws.rs.service.CatalogStatusService;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction;
import com.brisabex.realityvision.ws.rs.service.CommandService;
import com.brisabex.realityvision.ws.rs.service.Configuration;
import com.brisabex.realityvision.ws.rs.service.UserStatusService;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * This class stores service endpoint references. There might exist several of these 
 * at an instance of time, to allow service calls to be performed asynchronously.
 *  
 *
 * @see ClientService
 */
public class ServiceContext
{
	private Configuration configurationStub;
	private ClientTransaction clientTransactionStub;
	private CatalogStatusService catalogStub;
	private UserStatusService userStatusStub;
	private CommandService commandStub;
	private ServiceUris serviceUris;
	private ServiceManager serviceManager;
	private WeakReference<Context> context;
	private WebHttpClient httpClient;
	private boolean aborted;

	/**
	 * Creates a new context for the specified service context and service Uris.
	 * @param context The Android context, cannot be null.
	 * @param systemUris The  service Uris, can be null.
	 */
	protected ServiceContext(Context context, ServiceUris systemUris)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context was null");
		}	

		aborted = false;

		setContext(context);

		serviceManager = ServiceManager.getInstance();
		// The client must exist before setServiceUris, which wraps it in the transport shared by
		// all five stubs.
		httpClient = createHttpClientForContext();

		// With null uris every stub stays null until setServiceUris is called.
		if (systemUris != null)
		{
			setServiceUris(systemUris);
		}
	}

	/**
	 * Creates a new context for the specified context.
	 * @param context The Android context.
	 */
	public ServiceContext(Context context)
	{
		// The manager's uris are null before update or after invalidate, which leaves every stub
		// null.
		this(context, ServiceManager.getInstance().getServiceUris());
	}
	/**
	 * Gets the system context.
	 */
	public Context getContext()
	{
		// Null after abort or once the context has been garbage collected.
		return this.context.get();
	}

	/**
	 * Sets the context.
	 * @param context The Android context.
	 */
	public void setContext(Context context)
	{
		this.context = new WeakReference<Context>(context);
	}

	/**
	 * Gets the service manager.
	 */
	public ServiceManager getServiceManager()
	{
		return serviceManager;
	}

	/**
	 * Sets the service Uris to use in this context.
	 * @param systemUris The service Uris.
	 */
	public void setServiceUris(ServiceUris systemUris)
	{
		// systemUris must not be null, since its getters are called below.
		this.serviceUris = systemUris;

		// create the service stubs using the configured uris

		HttpTransport transport = new HttpTransport(httpClient);
		configurationStub = new Configuration(systemUris.getConfigurationRest(), transport);
		clientTransactionStub = new ClientTransaction(systemUris.getMessagingAndRoutingRest(), transport);
		catalogStub = new CatalogStatusService(systemUris.getCatalogServiceRest(), transport);
		userStatusStub = new UserStatusService(systemUris.getMessagingAndRoutingRest(), transport);
		commandStub = new CommandService(systemUris.getMessagingAndRoutingRest(), transport);
	}

	/**
	 * Gets the service Uris in use.
	 */
	public ServiceUris getServiceUris()
	{
		return serviceUris;
	}

	/**
	 * Gets the catalog status service instance.
	 */
	public CatalogStatusService getCatalogService()
	{
		return catalogStub;
	}

	/**
	 * Gets the command service instance.
	 */
	public CommandService getCommandService()
	{
		return commandStub;
	}

	/**
	 * Gets the user status service instance.
	 */
	public UserStatusService getUserStatusService()
	{
		return userStatusStub;
	}

	/**
	 * Gets the client transaction instance.
	 */
	public ClientTransaction getClientTransaction()
	{
		return clientTransactionStub;
	}

	/**
	 * Gets the configuration instance.
	 */
	public Configuration getConfiguration()
	{
		return configurationStub;
	}
	
	public WebHttpClient getHttpClient()
	{
		return httpClient;
	}
		
	/**
	 * Creates a new {@link WebHttpClient} instance.
	 */
	protected WebHttpClient createHttpClientForContext()
	{
		// require secure connection between client and service for credentials
		boolean allowUnsecure = true;
		// With no client configuration unsecure credentials are allowed; otherwise this is the
		// inverse of the require-SSL flag.
		ClientConfiguration config = serviceManager.getClientConfiguration();
		
		if (config != null)
		{
			allowUnsecure = !config.getRequireSslForCredentials();
		}
		
	    // These helpers receive this context while the constructor is still running, before the
	    // service uris are set.
	    UserCredentialsProvider credentialsProvider = new UserCredentialsProvider(this, allowUnsecure);
		UserHostnameVerifier verifier = new UserHostnameVerifier(this);
    		
		UserX509TrustManager trustManager;
		try
		{
			trustManager = new UserX509TrustManager(this);
		}
		catch (Exception e1)
		{
			throw new RuntimeException(e1);
		}
	    	
	    return new WebHttpClient(credentialsProvider, trustManager, verifier);
	}

	/**
	 * Aborts any in-progress service operations.
	 */
	public void abort()
	{
		// Only the first call has any effect; later calls return at once.
		if (!aborted)
		{
			// From here on getContext returns null.
			context.clear();
			
			// Shutting down the connection manager runs on its own thread so the caller does not
			// wait for it; es.shutdown lets that one task finish and then ends the thread.
			ExecutorService es = Executors.newSingleThreadExecutor();
			es.execute(new Runnable() 
			{
				public void run() 
				{
					try 
					{
						// Every stub sends through this one client, so this cuts off all service
						// calls of this context.
						httpClient.getConnectionManager().shutdown();
						Logger.getLogger("ServiceContext").info("service context aborted");
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			});

			aborted = true;
			
			es.shutdown();
		}
	}
	
	public boolean isAborted()
	{
		return aborted;
	}
}
