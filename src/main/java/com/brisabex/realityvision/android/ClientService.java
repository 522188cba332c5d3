package com.brisabex.realityvision.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Config;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.data.CommandWrapper;
import com.brisabex.realityvision.android.data.ConnectionProfile;
import com.brisabex.realityvision.android.data.DeviceCapabilities;
import com.brisabex.realityvision.android.data.DownloadManager;
import com.brisabex.realityvision.android.data.ServiceUris;
import com.brisabex.realityvision.android.database.ConnectionDatabase;
import com.brisabex.realityvision.android.database.LogDatabase;
import com.brisabex.realityvision.android.http.WebHttpClient;
import com.brisabex.realityvision.android.ws.HttpTransport;
import com.brisabex.realityvision.ws.rs.InvocationException;
import com.brisabex.realityvision.ws.rs.data.ClientServiceInfo;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.NameValue;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction.ClientStatus;
import com.brisabex.realityvision.ws.rs.service.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

/**
 * Main service that handles the background tasks using the InSight API.
 */
public class ClientService extends Service {
	private static Logger log = Logger.getLogger(ClientService.class.getName());

	private static final String PACKAGE = ClientService.class.getPackage().getName();

	private static final String ACTION_ALARM = PACKAGE + ".ACTION_ALARM";
	public static final String ACTION_COMMAND = PACKAGE + ".ACTION_COMMAND";
	public static final String ACTION_CONNECTED = PACKAGE + ".ACTION_CONNECTED";
	public static final String ACTION_DISCONNECTED = PACKAGE
			+ ".ACTION_DISCONNECTED";
	public static final String ACTION_LOGGED_ON = PACKAGE + ".ACTION_LOGGED_ON";
	public static final String ACTION_CLIENT_STATUS = PACKAGE + ".ACTION_CLIENT_STATUS";
	
	public static final String EXTRA_CONFIG = PACKAGE + ".config";
	public static final String EXTRA_COMMAND = PACKAGE + ".command";
	public static final String EXTRA_HISTORY_COUNT = PACKAGE + ".historyCount";
	public static final String EXTRA_CLIENT_STATUS = PACKAGE + ".clientStatus";

	private static final int MESSAGE_LOGON = 0;
	private static final int MESSAGE_LOGOFF = 1;
	private static final int MESSAGE_LOGOFF_RETRY = 2;
	private static final int SERVICE_RESTART_CHECK_MILLISECONDS = 1000 * 60 * 3;
	private static final int ON_GOING_NOTIFICATION_ID = 1;

	private static PowerManager.WakeLock wakeLock;

	private boolean stopped;
	private boolean showLocationNotification;
	private long lastCommandRequestTime;

	private LocalBinder binder;
	private NotificationManager notificationManager;
	private Thread workerThread;
	private ServiceBackgroundTask backgroundTask;

	private boolean commandActivitiesEnabled;
	private boolean loggedOn;
	private boolean connected;
	private boolean networkAvailable;
	
	private Intent defaultIntent;
	private Notification notification;

	private ServiceLocationListener locationListener;
	private ServiceQueue serviceQueue;
	private Context uiContext;

	private DownloadManager downloadManager;
	private ServiceContext serviceContext;
	private ServiceManager serviceManager;
	private ConnectionProfile connectionProfile;
	private String deviceId;
	private LogDatabase logDatabase;
	private Thread.UncaughtExceptionHandler exceptionHandler;
	private HttpClient notificationHttpClient;

	private String notificationTitle;

	private ClientTransaction.ClientStatus clientStatus;

	@Override
	public void onCreate() {
		this.notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.downloadManager = new DownloadManager(this);
		this.notificationTitle = this.getString(R.string.app_name);
		this.showLocationNotification = false;
		this.clientStatus = ClientStatus.CONNECTED;
		this.connected = true;
		this.commandActivitiesEnabled = true;
		this.binder = new LocalBinder();
		this.serviceQueue = new ServiceQueue();
		this.serviceManager = ServiceManager.getInstance();
		this.locationListener = new ServiceLocationListener(this);
		this.networkAvailable = true;

		this.defaultIntent = new Intent(this, MainActivity.class);
		this.defaultIntent.setAction(Intent.ACTION_MAIN);
		this.defaultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(statusReceiver, new IntentFilter(
				ACTION_CLIENT_STATUS));

		reacquireWakeLock();

		setupLogging();
		log.info("service create");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_ALARM.equals(intent.getAction()))
				onAlarmInterval();
			else {
				this.connectionProfile = intent.getParcelableExtra(EXTRA_CONFIG);
				if (this.connectionProfile != null)
					startBackground(true);
			}
		}

		return Service.START_STICKY;
	}

	private void resetNotifications() {
		this.notificationManager.cancelAll();
		if (this.notification == null) {
			this.notification = new Notification(R.drawable.stat_notify,
					this.notificationTitle, 0);
			this.notification.flags = Notification.FLAG_ONGOING_EVENT;
		}

		this.notification.number = -1;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				this.defaultIntent, 0);
		
		this.notification.setLatestEventInfo(this, this.notificationTitle,
				this.getString(R.string.status_signed_on), contentIntent);
		this.notificationManager.notify(ON_GOING_NOTIFICATION_ID,
				this.notification);
	}

	private void reacquireWakeLock() {
		// Acquire a new lock
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getName());

		// ensure no CPU sleep.
		newWakeLock.acquire();

		// release previous if it was acquired.
		safeReleaseWakeLock();

		wakeLock = newWakeLock;
	}

	private void safeReleaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public void onDestroy() {
		log.fine("service destroy");
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(statusReceiver);
		safeReleaseWakeLock();
		stopAlarms();
		stopService();
		stopLogging();
		super.onDestroy();
	}

	private void stopService() {
		this.stopped = true;

		this.locationListener.disableUpdates(false);
		this.notificationManager.cancelAll();
		this.downloadManager.deleteFiles();

		if (serviceQueue != null)
			serviceQueue.shutdown();
		
		if (this.loggedOn) {
			this.loggedOn = false;
			ExecutorService execService = Executors.newSingleThreadExecutor();
			execService.execute(new Runnable() {
				@Override
				public void run() {
					disconnect(serviceContext);
				}
			});
			execService.shutdown();
		} else if (this.serviceContext != null)
			this.serviceContext.abort();

		stopBackground();
		LauncherAppWidgetProvider.update(this, null);
	}

	private void startAlarms() {
		Intent intent = new Intent(this, ClientService.class);
		intent.setAction(ACTION_ALARM);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

		long interval = SERVICE_RESTART_CHECK_MILLISECONDS;
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
	}

	private void stopAlarms() {
		Intent intent = new Intent(this, ClientService.class);
		intent.setAction(ACTION_ALARM);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Check to see if the service died and if it needs to restart itself.
	 */
	private void onAlarmInterval() {
		long now = SystemClock.elapsedRealtime();
		boolean late = (now - this.lastCommandRequestTime) > SERVICE_RESTART_CHECK_MILLISECONDS;

		if (loggedOn && networkAvailable && late) {
			log.warning("service background task died probably restarting");
			reacquireWakeLock();
			startBackground(false);
		}
	}

	private void startBackground(boolean connect) {
		log.info("starting background tasks");

		if (this.backgroundTask != null)
			this.backgroundTask.cancel();

		this.backgroundTask = new ServiceBackgroundTask(connect);

		if (!connect)
			recreateServiceContext();

		this.workerThread = new Thread(this.backgroundTask);
		this.workerThread.start();
		this.serviceQueue.resume();
	}

	private void recreateServiceContext() {
		log.info("recreate service context");

		if (this.serviceContext != null)
			this.serviceContext.abort();

		if (this.notificationHttpClient != null) {
			final HttpClient oldNotificationHttpClient = this.notificationHttpClient;
			ExecutorService es = Executors.newSingleThreadExecutor();
			es.execute(new Runnable() {
				public void run() {
					try {
						oldNotificationHttpClient.getConnectionManager().shutdown();
					} catch (Exception x) {
						x.printStackTrace();
					}
				};
			});
			es.shutdown();
		}

		// this assumes that the http client is not all that
		// important other than aborting connections. The http
		// client is lazy initialized so if the background task
		// or UI needs it it will be recreated
		this.serviceContext = this.serviceManager.createContext(this.uiContext);

		// notification http client uses a connection/socket for
		// every poll request for notifications so it should be
		// already setup and ready to go
		this.notificationHttpClient = this.serviceContext.createHttpClientForContext();
	}

	private void stopBackground() {
		log.info("ending background tasks");

		if (this.backgroundTask != null)
			this.backgroundTask.cancel();

		if (this.workerThread != null)
			this.workerThread.interrupt();

		this.serviceQueue.pause();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	/**
	 * Set connection state flag and updates UI to match.
	 * 
	 * @param connected
	 */
	private void setConnected(boolean connected) {
		if (this.connected != connected) {
			log.info("connected: " + connected);
			this.connected = connected;

			// update status bar icon
			Message msg = this.notificationHandler.obtainMessage();
			msg.arg1 = connected ? this.showLocationNotification ? R.drawable.stat_notify_location
					: R.drawable.stat_notify
					: R.drawable.stat_notify_disconnect;
			this.notificationHandler.sendMessage(msg);

			Intent intent = new Intent(connected ? ACTION_CONNECTED
					: ACTION_DISCONNECTED);
			sendBroadcast(intent);
			
			LauncherAppWidgetProvider.update(this, this);
		}

	}

	public boolean isConnected() {
		return this.connected;
	}

	public boolean isLoggedOn() {
		return this.loggedOn;
	}

	public ServiceContext getServiceContext() {
		return this.serviceContext;
	}

	public ServiceManager getServiceManager() {
		return this.serviceManager;
	}

	public void setLocationListenerEnabled(boolean enabled) {
		if (enabled)
			this.locationListener.requestUpdates(true);
		else
			this.locationListener.disableUpdates(true);
	}

	public boolean isLocationAware() {
		return this.locationListener.isEnabled();
	}

	public void setCommandActivitiesEnabled(boolean enabled) {
		this.commandActivitiesEnabled = enabled;
	}

	public ServiceLocationListener getLocationListener() {
		return this.locationListener;
	}

	/**
	 * Queue a task to run later in the service's thread. The key allows
	 * duplicate tasks to be replaced with later revisions.
	 * 
	 * @param key
	 * @param task
	 */
	public void queueTask(Object key, Runnable task) {
		queueTask(key, task, 1);
	}
	
	/**
	 * Queue a task to run later in the service's thread. The key allows
	 * duplicate tasks to be replaced with later revisions. Retry determines how
	 * when and how many times to attempt to try to execute the task again if an
	 * uncaught exception occurs.
	 * 
	 * @param key
	 * @param task
	 * @param retryAttempts
	 */
	public void queueTask(Object key, Runnable task, int retryAttempts) {
		try {
			this.serviceQueue.submit(key, task, retryAttempts);
		} catch (Exception x) {
			log.warning("failed to submit task to service queue: " + x.toString());
		}
	}

	/**
	 * Sets the exception handler for connection attempts. This is called if the
	 * service fails to connect for any reason. The call is a guarantee that a
	 * connection attempt failed to complete and returned without success or
	 * logged on.
	 * 
	 * @param handler
	 */
	public void setConnectExceptionHandler(
			Thread.UncaughtExceptionHandler handler) {
		this.exceptionHandler = handler;
	}

	public void setUiContext(Context context) {
		this.uiContext = context;
	}

	public ConnectionProfile getConnectionProfile() {
		return this.connectionProfile;
	}

	private Handler logonHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_LOGON:
				setLocationListenerEnabled(true);
				resetNotifications();
				startAlarms();
				LauncherAppWidgetProvider.update(ClientService.this, ClientService.this);
				break;

			case MESSAGE_LOGOFF:
				stopSelf();
				break;

			case MESSAGE_LOGOFF_RETRY:
				Intent intent = new Intent(ClientService.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(MainActivity.ACTION_PROMPT_SHUTDOWN_RETRY);
				startActivity(intent);

				stopSelf();
				break;
			}
		}
	};

	private void setupLogging() {
		this.logDatabase = new LogDatabase(this);

		SharedPreferences prefs = getSharedPreferences(
				logDatabase.getClass().getName(), MODE_PRIVATE);

		String defaultLevel = Config.DEBUG ? Level.INFO.toString() : Level.WARNING.toString();
		String levelString = prefs.getString("logging.level", defaultLevel);
		try {
			Level level = Level.parse(levelString);
			this.logDatabase.setLevel(level);
		} catch (IllegalArgumentException x) {
			this.logDatabase.setLevel(Level.WARNING);
		}

		Logger.getLogger("").addHandler(this.logDatabase);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				log.severe(ex.toString());
			}
		});
	}

	private void stopLogging() {
		if (this.logDatabase != null) {
			Logger.getLogger("").removeHandler(logDatabase);
			this.logDatabase.close();
		}
	}

	/**
	 * Establish a connection to the device on the Reality Server and perform
	 * local initialization.
	 * 
	 * @param task
	 */
	private void connect(final ServiceBackgroundTask task) {
		log.info("started connection process");
		this.stopped = false;

		// invalid any cached credentials if the user name
		// changes.
		this.serviceManager.invalidate();
		this.serviceManager.setSavedUsername(this.connectionProfile.getUsername());

		// create the connection to the Reality Server
		Uri configurationUri = this.connectionProfile.getConfigurationUrl();
		configurationUri = configurationUri.buildUpon().appendPath("Rest").build();

		connect(configurationUri, this.connectionProfile.isExternal());

		// signal the UI thread to update the user interface and if the thread
		// was canceled don't show the on-going notification
		if (!task.isCanceled()) {
			this.logonHandler.sendEmptyMessage(MESSAGE_LOGON);
			this.loggedOn = true;

			Intent intent = new Intent(ACTION_LOGGED_ON);
			sendBroadcast(intent);
			persistUsername();
		}
	}

	private void persistUsername() {
		ConnectionDatabase db = new ConnectionDatabase(this);
		String username = null;
		if (this.serviceManager.getClientConfiguration().getStoreUsername())
			username = this.serviceManager.getDefaultCredentials().getUserPrincipal().getName();

		db.updateUsername(this.connectionProfile.getName(), username);
		db.close();
	}

	private void commandWaitLoop(ServiceBackgroundTask task) {
		String cnsUri = this.serviceManager.getServiceUris().getCommandNotificationServer();
		cnsUri = Uri.parse(cnsUri).buildUpon().appendQueryParameter("device", this.deviceId)
				.toString();
		boolean useNcs = true;
		log.info("entering command wait loop");

		// if ncs is enabled go the process of long polling
		// against the notification server, otherwise just
		// use the old style of command blocking
		if (this.serviceContext == null)
			recreateServiceContext();

		ClientTransaction clientTransaction;
		while (!task.isCanceled()) {
			try {
				this.lastCommandRequestTime = SystemClock.elapsedRealtime();
				if (useNcs) {
					// use a new client to prevent command polling from
					// sending multiple requests back to back and then receiving
					// multiple commands on app re-logon at the same time
					clientTransaction = this.serviceContext.getClientTransaction();

					// call to the notification server and wait for the
					// network data or a command
					if (isCommandAvailable(task, cnsUri) && !task.isCanceled()) {
						// go ahead and get the command
						processCommand(clientTransaction,
								clientTransaction.getCommand(this.deviceId));
					}
				} else {
					// after a notification server failure ask for the
					// command directly, then go back to the notification server
					clientTransaction = this.serviceContext.getClientTransaction();
					processCommand(clientTransaction,
							clientTransaction.getCommand(this.deviceId));
					useNcs = true;
				}
			} catch (Exception x) {
				if (!task.isCanceled()) {
					// if the request status was not returned or the
					// http test failed then disconnect
					if (x instanceof InvocationException) {
						InvocationException ie = (InvocationException) x;
						if (ie.getCause() instanceof HttpResponseException
								&& ((HttpResponseException) ie.getCause()).getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
							this.logonHandler.sendEmptyMessageDelayed(MESSAGE_LOGOFF_RETRY, 1000);
							break;
						} else {
							setConnected(false);
						}
					} else {
						if (!useNcs) {
							log.info("disconnecting because of: " + x.toString());
							setConnected(false);
						}
						
						// if there is an exception
						// fall back to direct command
						// polling, this will
						// prevent disconnection/reconnection
						// flapping once a WIFI connection is
						// in question.
						useNcs = false;
					}

					// back off for 15 seconds before
					// trying to connection again
					try {
						Thread.sleep(15 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}

					log.warning("command wait exception: " + x);
					continue;
				}

				break;
			}
		}
		log.info("ending command wait loop");
	}

	/**
	 * Create the connection initialized to the configuration service. Connect
	 * all underlying services to the Reality Server.
	 * 
	 * @param configUrl
	 * @param isExternal
	 */
	protected void connect(Uri configUrl, boolean isExternal) {
		this.serviceContext = new ServiceContext(this.uiContext);

		WebHttpClient httpClient = this.serviceContext.getHttpClient();
		HttpTransport transport = new HttpTransport(httpClient);
		Configuration service = new Configuration(configUrl.toString(), transport);

		this.deviceId = loadDeviceId();
		log.info("device id: " + deviceId);
		DeviceCapabilities deviceCapabilities = new DeviceCapabilities(this);
		ClientServiceInfo info = service.connect(this.deviceId,
				deviceCapabilities.toNameValue());

		String newDeviceId = info.getDeviceId();
		List<NameValue> configUris;
		if (isExternal)
			configUris = info.getExternalSystemURIs();
		else
			configUris = info.getSystemURIs();

		ServiceUris systemUris = new ServiceUris(configUris, configUrl);
		Uri newConfigUrl = Uri.parse(systemUris.getConfigurationRest());
		if (!systemUris.isRelativeBased()
				&& (!configUrl.getHost().equalsIgnoreCase(newConfigUrl.getHost())
						|| configUrl.getPort() != newConfigUrl.getPort() || !configUrl
						.getPath().equalsIgnoreCase(newConfigUrl.getPath()))) {

			log.info(configUrl + " -> " + systemUris.getConfigurationRest());
			connect(newConfigUrl, isExternal);
		} else {
			if (!newDeviceId.equalsIgnoreCase(this.deviceId)) {
				log.info("updating device id: " + newDeviceId);
				setDeviceId(newDeviceId);
			}
			this.deviceId = newDeviceId;

			List<NameValue> configvalues = info.getClientConfiguration();
			this.serviceManager.update(configvalues, systemUris.getUris(), this.deviceId);

			// seed the credentials in the service manager
			for (NameValue value : configvalues) {
				Uri uri = Uri.parse(value.getValue());
				this.serviceManager.setCredentials(uri.getHost(),
						this.serviceManager.getDefaultCredentials());
			}

			recreateServiceContext();
			int historyCount = info.getNewHistoryCount();
			if (historyCount > 0) {
				log.info("inbox history count: " + historyCount);

				Intent intent = new Intent(this, MainActivity.class);
				intent.setAction(MainActivity.ACTION_PROMPT_HISTORY);
				intent.putExtra(EXTRA_HISTORY_COUNT, historyCount);
				this.serviceManager.setInboxMessageCount(historyCount);
				if (this.uiContext != null)
					this.uiContext.startActivity(intent);
				else
					log.warning("history count: UI context not set can't notify user");

				this.serviceContext.getClientTransaction().receivedNewHistoryCount();
			}
		}

		setConnected(true);
	}

	private void disconnect(ServiceContext context) {
		if (context != null) {
			try {
				context.getConfiguration().disconnect(this.deviceId);
			} catch (Exception x) {
				x.printStackTrace();
				log.info("failed to set disconnected state");
			} finally {
				// abort any connections must to ensure the log off request
				// is sent out.
				context.abort();
			}
		}
	}

	private String loadDeviceId() {
		SharedPreferences prefs = getSharedPreferences(ClientService.class.getName(), MODE_PRIVATE);
		return prefs.getString("deviceId", null);
	}

	private void setDeviceId(String deviceId) {
		SharedPreferences prefs = getSharedPreferences(ClientService.class.getName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("deviceId", deviceId);
		editor.commit();
	}

	/**
	 * Use the HTTP protocol to check the Command Notification Service for new
	 * command data. The service send a long-poll packet to the Notification
	 * Service, then wait for data to enter the user's reality command queue. If
	 * none is received it will disconnect after a long wait period of inactive
	 * TCP traffic. This method will only return if there is a broken connection
	 * or if data is sent to the service for return. If a 'C' long ASCII data
	 * packet is received this means a command is in the user's reality command
	 * queue and any connection to the Reality Server can run.
	 * 
	 * @return True if there is a command in the user's queue.
	 * @throws IOException
	 */
	private boolean isCommandAvailable(ServiceBackgroundTask task, String cnsUri)
			throws IOException {
		boolean commandAvailable = false;

		log.fine("cns check: " + cnsUri);
		InputStream inputStream = null;
		try {
			HttpClient httpClient = this.notificationHttpClient;
			int timeout = this.serviceManager.getClientConfiguration()
					.getClientConnectionActiveRate()
					* 1000;

			HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
			HttpGet request = new HttpGet(cnsUri);
			request.setHeader("X-BrisaBex-DeviceID", this.deviceId);
			HttpResponse response = httpClient.execute(request);
			int code = response.getStatusLine().getStatusCode();

			// A response left unread is aborted, which gives its connection back to the client.
			if (task.isCanceled()) {
				request.abort();
				return false;
			} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				request.abort();
				// The device is logged off: the wait loop ends, so the prompt to log on again is
				// sent once.
				task.cancel();
				this.logonHandler.sendEmptyMessageDelayed(MESSAGE_LOGOFF_RETRY, 1000);
				return false;
			} else if (code != HttpURLConnection.HTTP_OK) {
				request.abort();
				throw new HttpResponseException(code, response.getStatusLine().getReasonPhrase());
			}

			setConnected(true);

			inputStream = response.getEntity().getContent();
			int serverResponse = inputStream.read();
			if (serverResponse == 'C') {
				commandAvailable = true;
			} else if (serverResponse == -1) {
				// do nothing, connection timed out, not a bad thing
				// the flag is already set as false
			} else {
				// unexpected return value
				String message = "notification server returned unexpected value: " + serverResponse;
				log.warning(message);
				throw new IOException(message);
			}

			response.getEntity().consumeContent();
		} finally {
			if (inputStream != null)
				inputStream.close();
		}

		return commandAvailable;
	}

	private void processCommand(ClientTransaction clientTransaction, Command c) {
		if (c != null && !this.stopped) {
			try {
				clientTransaction.recievedCommand(c.getId(), this.deviceId);
			} catch (Exception x) {
				log.warning("failure to set command as received: " + x);
			}

			Message message = this.commandHandler.obtainMessage();
			message.obj = c;
			this.commandHandler.sendMessage(message);
		}
	}

	public void startActivityForCommand(Context context, CommandWrapper command) {
		if (command == null)
			throw new IllegalArgumentException("null command");

		if (command.shouldNotify()) {
			Intent intent = new Intent(context, NotificationActivity.class);
			intent.putExtra(EXTRA_COMMAND, command);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			try {
				command.execute(context);
			} catch (Exception x) {
				x.printStackTrace();
				log.severe("failed to execute command: " + x);
			}
		}

		if (command.shouldLogOff())
			this.logonHandler.sendEmptyMessageDelayed(MESSAGE_LOGOFF, 5000);
	}

	private void createNotification(CommandWrapper command) {
		this.notificationManager.cancel(ON_GOING_NOTIFICATION_ID);
		this.notification.defaults = Notification.DEFAULT_ALL;
		this.notificationManager.notify(ON_GOING_NOTIFICATION_ID, this.notification);
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
					&& !stopped) {

				boolean oldState = connected;
				ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
						.getSystemService(CONNECTIVITY_SERVICE);

				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				networkAvailable = (networkInfo != null) && networkInfo.isAvailable()
						&& networkInfo.isConnected();

				if (networkInfo != null)
					log.info(networkInfo.toString());

				log.info("NC available: " + networkAvailable);
				setConnected(networkAvailable);

				if (loggedOn) {
					if (oldState && !networkAvailable) {
						stopBackground();
					}
					if (!oldState && networkAvailable) {
						startBackground(false);
					}
				}
			}
		}
	};

	private Handler notificationHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (ClientService.this.notification == null)
				return;

			String contentText = connected ? getString(R.string.status_signed_on) : getString(R.string.status_disconnected);
			int newIcon = msg.arg1;
			if (newIcon != notification.icon) {
				PendingIntent contentIntent = PendingIntent.getActivity(ClientService.this, 0, defaultIntent, 0);
				ClientService.this.notification.defaults = 0;
				ClientService.this.notification.icon = newIcon;
				ClientService.this.notification.setLatestEventInfo(ClientService.this, ClientService.this.notificationTitle, contentText, contentIntent);
				ClientService.this.notificationManager.cancel(ON_GOING_NOTIFICATION_ID);
				ClientService.this.notificationManager.notify(ON_GOING_NOTIFICATION_ID, ClientService.this.notification);
			}
		};
	};

	public void showLocationStateChangeNotification(boolean hasLocation) {
		this.showLocationNotification = hasLocation;
		if (this.connected) {
			Message msg = this.notificationHandler.obtainMessage();
			msg.arg1 = hasLocation ? R.drawable.stat_notify_location
					: R.drawable.stat_notify;
			this.notificationHandler.sendMessage(msg);
		}
	}

	private Handler commandHandler = new Handler() {
		public void handleMessage(Message msg) {
			Command c = (Command) msg.obj;
			CommandWrapper wrapper = new CommandWrapper(c);

			// broadcast the command info to the system
			Intent intent = new Intent(ACTION_COMMAND);
			intent.putExtra(EXTRA_COMMAND, wrapper);
			sendBroadcast(intent);

			createNotification(wrapper);
			if (commandActivitiesEnabled)
				startActivityForCommand(ClientService.this, wrapper);
			else
				log.info("activity creation disabled");
		}
	};

	protected class LocalBinder extends Binder {
		protected ClientService getService() {
			return ClientService.this;
		}
	}

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String statusString = intent.getStringExtra(EXTRA_CLIENT_STATUS);
			if (statusString != null) {
				ClientStatus status = ClientStatus.fromString(statusString);
				if (status != null)
					setStatus(status);
			}
		}
	};

	private void setStatus(ClientStatus newStatus) {
		boolean statusChanged = this.clientStatus != newStatus;

		this.clientStatus = newStatus;
		if (statusChanged) {
			log.info("client status update triggered: "
					+ newStatus.toString());
			
			queueTask(null, new ClientStatusUpdate(this.clientStatus));
		}
	}

	private class ClientStatusUpdate implements Runnable {
		private ClientStatus status;

		ClientStatusUpdate(ClientStatus status) {
			this.status = status;
		};

		@Override
		public void run() {
			ClientTransaction clientTransaction = serviceContext.getClientTransaction();
			if (this.status != null && clientTransaction != null)
				clientTransaction.postStatus(deviceId, this.status);
		}
	}

	private class ServiceBackgroundTask implements Runnable {
		private boolean connect;
		private volatile boolean canceled;

		public ServiceBackgroundTask(boolean connect) {
			this.connect = connect;
			this.canceled = false;
		}

		@Override
		public void run() {
			if (this.connect) {
				try {
					connect(this);
				} catch (Exception x) {
					loggedOn = false;
					if (exceptionHandler != null) {
						exceptionHandler.uncaughtException(Thread.currentThread(), x);
					}

					return;
				}
			}

			commandWaitLoop(this);
		}

		public void cancel() {
			this.canceled = true;
		}

		public boolean isCanceled() {
			return this.canceled;
		}
	}
}
