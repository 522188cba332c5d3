package com.brisabex.realityvision.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.lansaria.insight32.android.R;
import com.brisabex.android.net.rtp.AudioCodec;
import com.brisabex.android.net.sip.SipAudioCall;
import com.brisabex.android.net.sip.SipAudioCall.Listener;
import com.brisabex.android.net.sip.SipException;
import com.brisabex.android.net.sip.SipManager;
import com.brisabex.android.net.sip.SipProfile;
import com.brisabex.android.net.sip.SipService;
import com.brisabex.realityvision.android.data.ServiceUris;
import com.brisabex.realityvision.android.http.WebHttpClient;
import com.brisabex.realityvision.android.ws.HttpTransport;
import com.brisabex.realityvision.ws.rs.InvocationException;
import com.brisabex.realityvision.ws.rs.data.Channel;
import com.brisabex.realityvision.ws.rs.data.SipEndPoint;
import com.brisabex.realityvision.ws.rs.service.CallConfigurationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

/**
 * Implements a service for representing and manipulating a SIP call.
 */
public class SipCallService extends SipService
{
	/*
	 * Fully-qualified package name used to prevent action collisions
	 */
	private static final String PACKAGE = SipCallService.class.getPackage().getName();

	/**
	 * Handled in onStartCommand: drops the headset receiver, cancels pending tasks, ends the call,
	 * returns to the off channel and releases the wake lock.
	 */
	public static final String ACTION_RESET = PACKAGE + ".ACTION_RESET";

	/*
	 * Logging support
	 */
	private static Logger log = Logger.getLogger(SipCallService.class.getName());

	/**
	 * Preference keys, namespaced under "sip." so they do not clash with other keys in the same
	 * preferences.
	 */
	protected static class Settings
	{
		private Settings()
		{}

		protected static final String ADDRESS = "sip.address";
		protected static final String PASSWORD = "sip.password";
		protected static final String CATEGORY = "sip.ptt.category";
	}

	protected class LocalBinder extends Binder
	{
		protected SipCallService getService()
		{
			return SipCallService.this;
		}
	}

	public interface OnStatusChangedListener
	{
		public void onEnabledChanged(boolean enabled);
		public void onChannelChanged(Channel ch);
	}

	/**
	 * Index of the "off" pseudo-channel in the channel list.
	 */
	protected static final int CHANNEL_OFF = 0;

	private ToneGenerator toneGenerator;
	private SipManager manager;
	private SipAudioCall call;
	private List<SipAudioCall.Listener> callListeners;
	private List<OnStatusChangedListener> statusListeners;
	private String defaultUsername;

	private boolean networkConnected;
	private int networkType;

	private List<Channel> channels;
	private int currentChannel;
	private SipEndPoint currentSipEndPoint;
	private boolean enabled;

	private StartupTask startupTask;
	private SetChannelTask setChannelTask;
	private boolean callReceiverRegistered;

	private AudioManager audioManager;

	/**
	 * Static, so the lock is shared by every instance of this service class.
	 */
	private static WakeLock wakeLock;


	@Override
	public void onCreate()
	{
		super.onCreate();
		manager = SipManager.newInstance(this);
		callListeners = new ArrayList<SipAudioCall.Listener>();
		statusListeners = new ArrayList<OnStatusChangedListener>();
		// Prompt and beep tones play on the voice-call stream at full volume (range 0 to 100).
		toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
		defaultUsername = "brisabex";
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onDestroy()
	{
		// The call is ended before the tone generator and listener lists are torn down, and tasks
		// still loading are cancelled so they neither take the wake lock nor start a call later.
		if (startupTask != null)
			startupTask.cancel(true);
		if (setChannelTask != null)
			setChannelTask.cancel(true);
		endCall();
		safeReleaseWakeLock();
		toneGenerator.release();
		callListeners.clear();
		statusListeners.clear();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Validate intent
		if (intent != null)
		{
			// If starting the service, seed the client and load settings
			if (Intent.ACTION_RUN.equals(intent.getAction()))
			{
				// Runs again on every ACTION_RUN and reloads the channel list from the server.
				startupTask = new StartupTask();
				startupTask.execute();
			}
			else if (ACTION_RESET.equals(intent.getAction()))
			{
				// Tasks are cancelled so their onPostExecute does not run later and start a call
				// or re-enable the service after the reset.
				unregisterCallReceiver();
				if (startupTask != null)
					startupTask.cancel(true);
				if (setChannelTask != null)
					setChannelTask.cancel(true);
				endCall();
				currentChannel = CHANNEL_OFF;
				enabled = false;
				safeReleaseWakeLock();
				for (OnStatusChangedListener listener : statusListeners)
					listener.onEnabledChanged(enabled);
			}
			else if (!Intent.ACTION_ANSWER.equals(intent.getAction()))
			{
				if (Intent.ACTION_CALL.equals(intent.getAction()))
				{
					startCall();
				}
			}
		}

		// With START_STICKY the system may restart the service with a null intent, which is why
		// the intent is checked above.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder();
	}

	/**
	 * Get the current state of the service
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/*
	 * Acquire PARTIAL_WAKE_LOCK to keep service running when device is
	 * asleep.
	 */
	private void reacquireWakeLock()
	{
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The new lock is acquired before the old one is released, so there is never a gap with no
		// lock held.
		WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		lock.acquire();
		safeReleaseWakeLock();
		wakeLock = lock;
	}

	private void safeReleaseWakeLock()
	{
		// Releasing a lock that is not held throws, so this is safe to call more than once.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	/*
	 * Tears down our current media stream and takes any necessary actions that
	 * need to happen when the stream is closed.
	 */
	public void endCall()
	{
		if (call != null)
		{
			try
			{
				call.endCall();
			}
			catch (SipException e)
			{
				e.printStackTrace();
			}
			// The field is cleared even if ending the call failed, so the next startCall begins
			// clean.
			call = null;
		}
	}

	/* Initiates a new call to the current SIP endpoint. */
	public void startCall()
	{
		// Tear down current call
		endCall();

		// No call is made on the off channel. Otherwise currentSipEndPoint must already be set,
		// which SetChannelTask does before calling here.
		if (currentChannel != CHANNEL_OFF)
		{
			// Set channel codec to the proposed codec
			AudioCodec.setPreferredCodec(currentSipEndPoint.getAudioCodec());

			// Setup the listener
			Listener listener = new Listener()
			{
				@Override
				public void onCallEstablished(SipAudioCall call)
				{
					try
					{
						call.startAudioNoEvents(currentSipEndPoint.getDuplex());
						call.setSpeakerMode(!audioManager.isWiredHeadsetOn());
						registerCallReceiver();
						toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
						for (Listener listener : callListeners)
							listener.onCallEstablished(call);
					}
					catch (Exception e)
					{
						log.warning("Error starting audio: " + e.toString());
						// Detach first so no callback raised while ending the failed call
						// re-enters this listener.
						call.setListener(null);
						endCall();
						for (Listener listener : callListeners)
							listener.onError(call, 0, e.getMessage());
					}
				}

				@Override
				public void onCallEnded(SipAudioCall call)
				{
					// Speaker mode and the headset receiver are turned on only once a call is
					// established, so they are reverted on both end and error.
					call.setSpeakerMode(false);
					unregisterCallReceiver();
					toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
					for (Listener listener : callListeners)
						listener.onCallEnded(call);
				}

				@Override
				public void onCallMutedChanged(SipAudioCall call)
				{
					for (Listener listener : callListeners)
					{
						listener.onCallMutedChanged(call);
					}
				}

				@Override
				public void onError(SipAudioCall call, int errorCode, String errorMessage)
				{
					call.setSpeakerMode(false);
					unregisterCallReceiver();
					toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
					for (Listener listener : callListeners)
						listener.onError(call, errorCode, errorMessage);
				}
			};

			try
			{
				// Initialize the remote profile
				SipProfile remoteProfile = new SipProfile.Builder(currentSipEndPoint.getEndPoint()).build();

				String ip = determineLocalIp();
				if (ip.startsWith("/"))
					ip = ip.substring(1);

				String uri = defaultUsername + "@" + ip;
				SipProfile.Builder builder = new SipProfile.Builder(uri);
				// The local profile uses the remote profile's protocol so both ends agree on
				// transport.
				builder.setProtocol(remoteProfile.getProtocol());
				SipProfile localProfile = builder.build();

				log.info(localProfile.getUriString() + " calling " + remoteProfile.getUriString());

				// The field is assigned only if makeAudioCall returns. Because endCall cleared it
				// above, listeners in the catch below receive null as the call.
				call = manager.makeAudioCall(localProfile, remoteProfile, listener, 600, currentSipEndPoint.getPin());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				for (Listener callListener : callListeners)
					callListener.onError(call, 0, e.getMessage());
				if (call != null)
					call.close();
			}
		}
	}

	/* Get the currently connected SIP audio call. */
	public SipAudioCall getActiveCall()
	{
		return call;
	}

	/**
	 * Adds a new call listener and passes the
	 * {@link SipAudioCall.Listener#onCallEstablished(SipAudioCall)} event if
	 * there is a call currently in progress.
	 * 
	 * @param listener
	 */
	public void addCallListener(SipAudioCall.Listener listener)
	{
		if (listener != null)
		{
			callListeners.add(listener);
			// Listeners added mid-call are told about the call that is already up.
			if (call != null && call.isInCall())
				listener.onCallEstablished(call);
		}
	}

	/**
	 * Removes a call listener.
	 */
	public void removeCallListener(SipAudioCall.Listener listener)
	{
		callListeners.remove(listener);
	}

	/**
	 * Set the default user who should appear to be the caller when initiating a
	 * call. This only overrides the username given when connecting the SIP
	 * stack.
	 */
	public void setDefaultUsername(String username)
	{
		// A domain prefix is dropped: "DOMAIN\operator" becomes "operator". If the backslash is at
		// index 0 or 1, the whole string is kept.
		int idx = username.indexOf('\\');
		if (idx > 1)
			defaultUsername = username.substring(idx + 1);
		else
			defaultUsername = username;
	}

	/**
	 * Get the default user
	 */
	public String getDefaultUsername()
	{
		return defaultUsername;
	}

	/* Informs the service of connectivity changes. */
	@Override
	protected void onConnectivityChanged(int networkType, boolean connected)
	{
		// Determine if the network is shifting from one interface to
		// another; if so, we'll need to restart the call
		boolean switching = connected && networkType != this.networkType;
		// switching compares against the previous type, which starts at 0. The first connection on
		// a type other than 0 therefore also counts as switching.
		boolean wasConnected = networkConnected;
		networkConnected = connected;
		this.networkType = networkType;

		// Nothing happens until a channel's endpoint has been fetched at least once.
		if (currentSipEndPoint != null)
		{
			// End the call when the network goes away
			if (wasConnected && !networkConnected)
				endCall();

			// When reconnecting after a network interruption, re-connect with
			// the current SIP endpoint so that a new call is initiated (i.e.
			// reset channel).
			if ((!wasConnected && networkConnected) || switching)
				startCall();
		}
	}

	/**
	 * Get the list of channels available for the current account. This method
	 * will be {@code null} until a valid account has been found.
	 */
	public List<Channel> getAvailChannels()
	{
		// After StartupTask finishes this is never null; a failed load gives an empty list.
		return channels;
	}

	/**
	 * Get the current channel index. If this value is {@link #CHANNEL_OFF}, the
	 * user does not have any active channels and therefore cannot initiate
	 * calls.
	 */
	public int getChannel()
	{
		return currentChannel;
	}

	/**
	 * Set the current channel using the index in the channel index used to get
	 * {@link #getAvailChannels()}.
	 */
	public void setChannel(int idx)
	{
		// Stop any channel requests currently in progress
		if (setChannelTask != null)
			setChannelTask.cancel(true);

		// Tear down current call
		endCall();

		if (idx != CHANNEL_OFF)
		{
			// The endpoint is fetched in the background. currentChannel changes, and listeners are
			// told, only when the task completes.
			setChannelTask = new SetChannelTask(idx);
			setChannelTask.execute();
		}
		else
		{
			// Index 0 is the off pseudo-channel, so this needs a loaded, non-empty channel list.
			currentChannel = idx;
			for (OnStatusChangedListener listener : statusListeners)
				listener.onChannelChanged(channels.get(currentChannel));
		}
	}

	/**
	 * Set a new {@link OnStatusChangedListener}, which is notified when the
	 * status of the SIP service changes. An initial {@code onChannelChanged()}
	 * call will be made if the service is currently connected.
	 */
	public void addStatusChangedListener(OnStatusChangedListener listener)
	{
		if (listener != null)
		{
			// A listener added while a channel is active gets it right away. It is notified before
			// being added, so it receives this call only once.
			if (currentChannel > CHANNEL_OFF)
				listener.onChannelChanged(channels.get(currentChannel));
			statusListeners.add(listener);
		}
	}

	/**
	 * Remove a status listener.
	 */
	public void removeStatusChangedListener(OnStatusChangedListener listener)
	{
		statusListeners.remove(listener);
	}

	private BroadcastReceiver mediaReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
			{
				// Toggle speaker mode based on headset plug state
				if (call != null)
				{
					// The "state" extra is 1 when a headset is plugged in. A missing extra (-1)
					// counts as no headset and turns the speaker on.
					boolean hasHeadset = (intent.getIntExtra("state", -1) == 1);
					call.setSpeakerMode(!hasHeadset);
				}
			}
		}
	};

	private void registerCallReceiver()
	{
		registerReceiver(mediaReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// The flag lets unregisterCallReceiver run any number of times. Unregistering a receiver
		// that is not registered throws.
		callReceiverRegistered = true;
	}

	private void unregisterCallReceiver()
	{
		if (callReceiverRegistered)
		{
			unregisterReceiver(mediaReceiver);
			callReceiverRegistered = false;
		}
	}

	/**
	 * Populates the channel list from {@link CallConfigurationService} when the
	 * service starts. The "off" channel is inserted at {@link #CHANNEL_OFF}.
	 */
	private class StartupTask extends AsyncTask<Void, Void, List<Channel>>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before loading, so no call stays tied to the channel list
			// being replaced.
			endCall();
			currentChannel = CHANNEL_OFF;
		}

		@Override
		protected List<Channel> doInBackground(Void... params)
		{
			return loadChannels();
		}

		@Override
		protected void onPostExecute(List<Channel> result)
		{
			// Override current channel list
			channels = result;

			// We have valid channels if we have any valid channels besides the
			// "off" pseudo-channel
			enabled = channels.size() > 1;

			// Notify listeners
			for (OnStatusChangedListener listener : statusListeners)
				listener.onEnabledChanged(enabled);

			// Acquire service lock now that we're running
			if (enabled)
				reacquireWakeLock();
		}

		private List<Channel> loadChannels()
		{
			List<Channel> result = null;

			try
			{
				ServiceContext serviceContext = new ServiceContext(SipCallService.this);
				WebHttpClient httpClient = serviceContext.getHttpClient();
				if (serviceContext.getServiceUris() != null)
				{
					// Get the channel list
					String configServiceUri = ServiceUris.combineUris(serviceContext.getServiceUris().getSystemUri("MessagingAndRoutingURI"), "/CallConfigurationService.svc");
					CallConfigurationService callConfigurationService = new CallConfigurationService(configServiceUri, new HttpTransport(httpClient));
					result = callConfigurationService.getChannelList();

					// Sorting happens first and the off entry is inserted afterwards, so it always
					// lands at index CHANNEL_OFF.
					if (result.size() > 0)
					{
						// Sort the resulting list
						Collections.sort(result);

						// Add the "off" channel
						result.add(CHANNEL_OFF, new Channel(getResources().getString(R.string.off_channel_label), null));
					}
				}
			}
			catch (Exception e)
			{
				boolean print = true;

				// A 404 error from this service is expected during client
				// setup and is not treated as worth reporting.
				do
				{
					if (e instanceof InvocationException && ((InvocationException)e).getCause() instanceof HttpResponseException)
					{
						HttpResponseException httpException = (HttpResponseException)((InvocationException)e).getCause();
						if (httpException.getStatusCode() == HttpStatus.SC_NOT_FOUND)
						{
							print = false;
							break;
						}
					}
				}
				while (false);
				if (print)
					log.warning("Failed to load the channel list: " + e.toString());
			}

			// A failed or skipped load becomes an empty list, so onPostExecute never sees null.
			if (result == null)
				result = new ArrayList<Channel>();

			return result;
		}
	}

	/**
	 * Retrieves the SIP connection parameters for the selected channel from
	 * {@link CallConfigurationService#getSipEndPoint(String)} and starts a
	 * call with the resulting {@link SipEndPoint}.
	 */
	private class SetChannelTask extends AsyncTask<Void, Void, SipEndPoint>
	{
		int chanIdx;

		public SetChannelTask(int chanIdx)
		{
			this.chanIdx = chanIdx;
		}

		@Override
		protected SipEndPoint doInBackground(Void... params)
		{
			SipEndPoint sipEndPoint = null;
			try
			{
				// Any exception, including a missing service URI set, becomes a null endpoint and
				// is handled as a failed lookup.
				sipEndPoint = getSipEndPoint(channels.get(chanIdx).getName());
			}
			catch (Exception e)
			{}
			return sipEndPoint;
		}

		@Override
		protected void onPostExecute(SipEndPoint sipEndPoint)
		{
			if (sipEndPoint != null)
			{
				// Override fields and initialize a new call
				synchronized (SipCallService.this)
				{
					currentSipEndPoint = sipEndPoint;
					currentChannel = chanIdx;
					startCall();
				}
			}
			else
			{
				// Error getting SIP endpoint
				synchronized (SipCallService.this)
				{
					currentSipEndPoint = null;
					currentChannel = CHANNEL_OFF;
				}
				for (Listener listener : callListeners)
					listener.onError(call, 0, "Failed to get SIP endpoint");
			}


			// Update the UI
			for (OnStatusChangedListener listener : statusListeners)
				listener.onChannelChanged(channels.get(currentChannel));
		}

		private SipEndPoint getSipEndPoint(String channelName)
		{
			ServiceContext serviceContext = new ServiceContext(SipCallService.this);
			WebHttpClient httpClient = serviceContext.getHttpClient();
			String configServiceUri = ServiceUris.combineUris(serviceContext.getServiceUris().getSystemUri("MessagingAndRoutingURI"), "/CallConfigurationService.svc");
			CallConfigurationService callConfigurationService = new CallConfigurationService(configServiceUri, new HttpTransport(httpClient));
			return callConfigurationService.getSipEndPoint(channelName);
		}
	}
}
