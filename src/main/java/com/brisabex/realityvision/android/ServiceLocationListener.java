/*
 * Turns GPS location and satellite-status callbacks into Lock and LostLock status posts queued on
 * the ClientService. Location changes are throttled by a configured minimum rate and distance, and
 * are queued only when no earlier LocationUpdate is still pending or running and the service is
 * connected. Satellite-status events detect a lost fix while locked, and a disabled provider also
 * reports loss. Each LocationUpdate, after a successful post, records lastStatus and the last sent
 * location and time, which later throttling decisions read.
 */
package com.brisabex.realityvision.android;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import com.brisabex.realityvision.android.data.ClientConfiguration;
import com.brisabex.realityvision.android.data.NmeaString;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction.GpsLockStatus;

import java.util.logging.Logger;

/**
 * Handles location updates.
 */
final class ServiceLocationListener implements GpsStatus.Listener, LocationListener
{
	/**
	 * Added to minRate to form the silence window; with minRate 10000 ms, a locked fix with no
	 * location callback for over 40000 ms triggers the satellite count check.
	 */
	private final static int LOCATION_TIMEOUT_MILLISECONDS = 30000;
	
	private static Logger log = Logger.getLogger(ServiceLocationListener.class.getName());
	
	/**
	 * Set only by a successful Lock post; the distance threshold is measured from this location.
	 */
	private Location lastLocationSent;
	private Location lastLocation;

	/**
	 * Milliseconds, from the configured rate in seconds times 1000; minDistance is in meters.
	 */
	private int minRate;
	private int minDistance;

	private ClientService clientService;
	private LocationManager locationManager;
	private ServiceManager serviceManager;
	
	private long lastLocationReceivedTime;
	private long lastLocationSentTime;

	/**
	 * Written only after a post succeeds in LocationUpdate.run, so wasLost and wasLocked reflect
	 * what was last posted. While it is still null, neither is true, so the satellite check is
	 * skipped and the first loss is posted.
	 */
	private GpsLockStatus lastStatus;
	private LocationUpdate locationUpdate;

	private boolean locationLost;
	private boolean enabled;

	/**
	 * Creates a new instance of the <code>ServiceLocationListener</code>.
	 * @param clientService The client service.
	 */
	public ServiceLocationListener(ClientService clientService)
	{
		if (clientService == null)
		{
			throw new IllegalArgumentException("null clientService");
		}
		
		locationManager = (LocationManager)clientService.getSystemService(Context.LOCATION_SERVICE);
		serviceManager = clientService.getServiceManager();
		this.clientService = clientService;
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		lastLocation = location;
		// Uses the same monotonic clock as the satellite-status timeout check.
		lastLocationReceivedTime = SystemClock.elapsedRealtime();
		
		handleLocationChange(location);
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
		log.info("location provider disabled: " + provider);
		clientService.showLocationStateChangeNotification(false);
		handleLocationLost();
	}
	
	@Override
	public void onProviderEnabled(String provider)
	{
		log.info("location provider enabled: " + provider);
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		switch (status)
		{
		case LocationProvider.OUT_OF_SERVICE:
			log.info("location provider out of service");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			log.fine("location provider temporarily unavailable");
			break;
		case LocationProvider.AVAILABLE:
			log.fine("location provider available");
			break;
		}
		
		if (status == LocationProvider.OUT_OF_SERVICE)
		{
			clientService.showLocationStateChangeNotification(false);
		}
	}
	
	@Override
	public void onGpsStatusChanged(int event)
	{
		switch (event)
		{
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			log.fine("gps first fix");
			break;
			
		case GpsStatus.GPS_EVENT_STARTED:
			log.fine("gps start");
			break;
			
		case GpsStatus.GPS_EVENT_STOPPED:
			log.fine("gps stop");
			break;
			
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
		
			long now = SystemClock.elapsedRealtime();
			
			// Runs only while the last posted status is Lock and no location has arrived within
			// minRate plus the timeout.
			if (wasLocked() && now - lastLocationReceivedTime > (minRate + LOCATION_TIMEOUT_MILLISECONDS))
			{
				GpsStatus status = locationManager.getGpsStatus(null);
				Iterable<GpsSatellite> sats = status.getSatellites();
				int satcount = 0;
					
				for (GpsSatellite satellite: sats) 
				{
					if (satellite.usedInFix())
					{
						satcount++;
					}
				}
				
				// Fewer than three satellites used in the fix counts as lost; resetting the
				// receipt time postpones the next check by a full window, so repeated status
				// events do not recount at once.
				if (satcount < 3)
				{
					log.info("gps fix lost, sat count: " + satcount);
					lastLocationReceivedTime = now;
					
					handleLocationLost();
				}
			}
			
			break;
		}		
	}

	/**
	 * Requests location update for the specified gps fix rate and movement distance.
	 */
	public void requestUpdates(boolean triggerUpdate)
	{
		if (serviceManager.isValid())
		{
			// Zeroing the sent time lets the next location pass the rate test immediately.
			lastLocationSentTime = 0;
			
			try
			{	
				ClientConfiguration config = serviceManager.getClientConfiguration();
				// A configured value of 5 gives 5000 ms.
				minRate = config.getMaximumGpsTransmissionRate() * 1000;
				minDistance = config.getGpsThresholdDistance();
				
				log.info(String.format("request location updates: rate: %s milliseconds, distance: %s meters", minRate, minDistance));
				
				// reset listeners before registering them again
				locationManager.removeUpdates(this);
				locationManager.removeGpsStatusListener(this);
				// A distance of 0 makes the platform deliver every fix; the distance filter is
				// applied in handleLocationChange against lastLocationSent instead.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minRate, 0, this);
				locationManager.addGpsStatusListener(this);
				
				enabled = true;
				
				if (triggerUpdate)
				{
					clientService.queueTask(GpsLockStatus.LostLock, new LocationUpdate(GpsLockStatus.LostLock, lastLocation));
				}
			}
			catch (Exception e)
			{
				enabled = false;
				log.warning("failed to request location updates: " + e);
			}
		}
		else
		{
			enabled = false;
			log.severe("no configuration data is available to request location updates");
		}
	}

	/** Requests location updates at the fastest possible interval. */
	public void requestUpdatesAtFastestInterval()
	{
		try
		{
			locationManager.removeUpdates(this);
			// Drops the rate to zero but leaves the GPS status listener, minRate and minDistance
			// untouched, so handleLocationChange still throttles what gets posted.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
		catch (Exception e)
		{
			log.warning("failed to request location updates: " + e);
		}
	}
	
	/**
	 * Disables location updates.
	 */
	public void disableUpdates(boolean triggerUpdate)
	{
		// remove listener
		locationManager.removeUpdates(this);
		locationManager.removeGpsStatusListener(this);
		enabled = false;

		log.fine("location listener removed");

		// trigger location lost update
		if (triggerUpdate)
		{
			clientService.queueTask(GpsLockStatus.LostLock, new LocationUpdate(GpsLockStatus.LostLock, lastLocation));
			clientService.showLocationStateChangeNotification(false);
		}

		// With no sent location and a zero sent time, the first location after re-enabling passes
		// both the distance and rate checks.
		lastLocationSent = null;
		lastLocationSentTime = 0;
		lastLocationReceivedTime = 0;
		
	}

	/**
	 * Determines if location updates are being fetched.
	 * @return <code>True</code> if location updates are active, <code>False</code> otherwise.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Gets the last received nmea string. Returns <code>null</code> if no location fix is available.
	 */
	public String getLastNmeaString()
	{
		// locationLost is cleared by any location callback, even one that is ignored.
		return  enabled && !locationLost && lastLocation != null ?
			NmeaString.getGpggaFromLocation(lastLocation) : null;
	}
	
	private void handleLocationChange(Location location)
	{
		locationLost = false;
		
		// Because && binds tighter than ||, the change is skipped if an update is still pending or
		// running, or if the service is not connected.
		if (locationUpdate != null && locationUpdate.isRunning() || !clientService.isConnected())
		{
			log.fine("ignoring location change");
			return;
		}
		
		try
		{
			// After a loss both checks are bypassed so a regained fix is posted at once;
			// otherwise, with minDistance 50, a move of 30 m from the last sent location is not
			// posted.
			boolean distanceChanged = wasLost() ||
			 	lastLocationSent == null ||
			 	location.distanceTo(lastLocationSent) >= minDistance;

			boolean isReadyForUpdate = wasLost() ||
				SystemClock.elapsedRealtime() - lastLocationSentTime >= minRate;			
			
			if (isReadyForUpdate && distanceChanged)
			{
				locationUpdate = new LocationUpdate(GpsLockStatus.Lock, location);
				clientService.queueTask(GpsLockStatus.Lock, locationUpdate);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.warning(e.toString());
		}
	}

	private void handleLocationLost()
	{
		locationLost = true;
		
		// Posts loss only if the last posted status was not already lost; since lastStatus changes
		// only after the post runs, a second loss before then queues again.
		if (!wasLost())
		{
			try
			{
				clientService.showLocationStateChangeNotification(false);
				locationUpdate = new LocationUpdate(GpsLockStatus.LostLock, lastLocation);
				clientService.queueTask(GpsLockStatus.LostLock, locationUpdate);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				log.warning(e.toString());
			}
		}
	}

	private boolean wasLost()
	{
		// NoLock counts as lost, although this class only posts Lock and LostLock.
		return lastStatus == GpsLockStatus.LostLock || lastStatus == GpsLockStatus.NoLock;
	}

	private boolean wasLocked()
	{
		return lastStatus == GpsLockStatus.Lock;
	}
	
	private class LocationUpdate implements Runnable
	{
		private boolean isRunning;
		private Location location;
		private GpsLockStatus status;
		
		/**
		 * isRunning starts true, so an update that is queued but not yet run also blocks
		 * handleLocationChange.
		 */
		public LocationUpdate(GpsLockStatus status, Location location)
		{
			this.status = status;
			this.location = location;
			this.isRunning = true;
		}
		
		@Override
		public void run()
		{
			try
			{
				if (clientService.isConnected())
				{
                    String s = (location == null) ? "" : NmeaString.getGpggaFromLocation(location);

					ServiceContext context = clientService.getServiceContext();
					// The enabled flag is read when the task runs, not when it was queued.
					context.getClientTransaction().postGpsStatus(serviceManager.getDeviceId(), enabled, status, s);

					// post success

					if (status == GpsLockStatus.Lock)
					{
						clientService.showLocationStateChangeNotification(true);
						lastLocationSentTime = SystemClock.elapsedRealtime();
						lastLocationSent = location; 
					}

					// store status

					lastStatus = status; 
				}
				else
				{
					log.info("can't post location change not connected");
				}
			}
			catch (Exception e)
			{
				log.warning("failed to update location: " + e);
			}
			finally
			{
				// Cleared even on failure or when not connected, so later location changes can
				// queue again; in those cases lastStatus keeps its previous value.
				isRunning = false;
			}
		}
		
		boolean isRunning()
		{
			return isRunning;
		}
	}
}
