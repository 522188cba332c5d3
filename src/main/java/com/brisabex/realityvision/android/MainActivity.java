/*
 * Main screen that logs on to a remote service through a bound ClientService and handles voice
 * calls through a bound SipCallService. onCreate binds both services and registers receivers for
 * connection and logon broadcasts, which enable or hide the launcher list and the call fragment.
 * Logging on reads the active connection profile from the database, asks the user to create one if
 * none exists, and starts ClientService with it once the binding is up. Logging off unbinds and
 * stops ClientService and resets the SIP service. Connection failures come back through
 * uncaughtException, which picks a dialog from the cause, and the layout is rearranged for
 * portrait and for each landscape rotation.
 */
package com.brisabex.realityvision.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lansaria.insight32.android.R;
import com.brisabex.android.net.sip.SipAudioCall;
import com.brisabex.realityvision.android.data.ConnectionProfile;
import com.brisabex.realityvision.android.database.ConnectionDatabase;

import java.io.InterruptedIOException;
import java.security.cert.CertificateException;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Serves as the client service's connect exception handler, so failures raised by the service are
 * reported back to this screen in uncaughtException.
 */
public class MainActivity extends FragmentActivity implements Thread.UncaughtExceptionHandler {
	private static final String PACKAGE = MainActivity.class.getPackage().getName();
	/**
	 * Each action name is prefixed with the package name, and onNewIntent dispatches on these
	 * values.
	 */
	public static final String ACTION_PROMPT_SHUTDOWN = PACKAGE + ".ACTION_PROMPT_SHUTDOWN";
	public static final String ACTION_PROMPT_SHUTDOWN_RETRY = PACKAGE + ".ACTION_PROMPT_SHUTDOWN_RETRY";
	public static final String ACTION_FINISH = PACKAGE + ".ACTION_FINISH";
	public static final String ACTION_PROMPT_HISTORY = PACKAGE + ".ACTION_PROMPT_HISTORY";
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, so each must be
	 * distinct.
	 */
	private static final int DIALOG_ID_COULD_NOT_CONNECT = 1;
	private static final int DIALOG_ID_LOGGED_OFF = 2;
	private static final int DIALOG_ID_AUTH_REQUIRED = 3;
	private static final int DIALOG_ID_ABOUT = 4;
	private static final int DIALOG_ID_CONNECTING = 5;
	private static final int DIALOG_ID_LOGGED_OFF_RETRY = 6;

	private static Logger log = Logger.getLogger(MainActivity.class.getName());

	/**
	 * Set in onServiceConnected; logoff clears serviceBound but leaves this reference set, because
	 * unbindService does not trigger onServiceDisconnected. Code that needs a live binding checks
	 * serviceBound, not this field.
	 */
	private ClientService clientService;
	private boolean serviceBound;
	/**
	 * Set by onCreate and by logon before binding, read once in onServiceConnected to start the
	 * logon, and cleared by the retry prompt so a later bind does not log on by itself.
	 */
	private boolean startServiceAfterBind;

	private SipCallService callService;

	private ConnectingDialog connectingDialog;
	
	/**
	 * Used to detect flips between the two landscape rotations
	 */
	Display display;
	/**
	 * -1 matches no Surface rotation, so the first orientation callback can never count as a
	 * landscape flip.
	 */
	int lastRotation = -1;
	private OrientationEventListener orientationListener;

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection clientServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			log.fine("bound to service");
			// We've bound to LocalService, cast the IBinder and get
			// LocalService instance
			ClientService.LocalBinder binder = (ClientService.LocalBinder) service;
			// Registering this activity as handler and UI context ties service failures and
			// service UI to this screen until onDestroy hands them back.
			clientService = binder.getService();
			clientService.setConnectExceptionHandler(MainActivity.this);
			clientService.setUiContext(MainActivity.this);
			serviceBound = true;
			// Controls are enabled only when the service reports both logged on and connected.
			setLauncherEnabled(clientService.isLoggedOn() && clientService.isConnected());
			// if a shutdown was requested then honor it
			if (MainActivity.ACTION_PROMPT_SHUTDOWN.equals(getIntent().getAction())) {
				logoff();
			}
			// otherwise start the service if we are supposed to.
			else if (!clientService.isLoggedOn() && startServiceAfterBind) {
				// Cleared before calling logon so that a later rebind does not log on a second
				// time.
				startServiceAfterBind = false;
				logon();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			log.fine("unbound from service");
			serviceBound = false;
			clientService = null;
		}
	};

	private ServiceConnection sipServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			log.fine("bound to service");
			// We've bound to LocalService, cast the IBinder and get
			// LocalService instance
			SipCallService.LocalBinder binder = (SipCallService.LocalBinder) service;
			callService = binder.getService();
			// The listener shows toasts when a call ends or fails.
			callService.addCallListener(callListener);

			// Trust manager for SIP connections
			try {
				// A failure here is only logged; the binding itself still completes.
				SipCallService.setTrustManager(new UserX509TrustManager(new ServiceContext(getApplicationContext())));
			} catch (Exception e) {
				log.warning("Failed to set up sip trust manager");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			log.fine("unbound from service");
			callService.removeCallListener(callListener);
			SipCallService.setTrustManager(null);
			callService = null;
		}
	};

	private BroadcastReceiver loggedOnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// connectingDialog is non-null only once the connecting dialog has been created, and
			// dismissDialog throws for a dialog id that was never shown.
			if (connectingDialog != null) {
				dismissDialog(DIALOG_ID_CONNECTING);
			}
			setLauncherEnabled(true);
			Toast.makeText(MainActivity.this, R.string.status_signed_on, Toast.LENGTH_SHORT).show();
			Compatibility.invalidateOptionsMenu(MainActivity.this);
			// If the SIP binding has not completed yet, the SIP service is neither started nor
			// given a default username here.
			if(callService !=null) {
				// It is now OK to make the service run
				// until explicitly stopped.
				Intent serviceStart = new Intent(MainActivity.this, SipCallService.class);
				serviceStart.setAction(Intent.ACTION_RUN);
				startService(serviceStart);
				
				// Assumes the service holds default credentials by the time the logged-on
				// broadcast arrives.
				callService.setDefaultUsername(clientService.getServiceManager()
						.getDefaultCredentials().getUserPrincipal().getName());
			}
		}
	};

	private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only CONNECTED and DISCONNECTED are registered, so CONNECTED enables the controls
			// and DISCONNECTED disables them.
			setLauncherEnabled(!ClientService.ACTION_DISCONNECTED.equals(action));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Both receivers registered here are unregistered in onDestroy; the two lists must stay in
		// step.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ClientService.ACTION_CONNECTED);
		filter.addAction(ClientService.ACTION_DISCONNECTED);
		registerReceiver(connectionStateReceiver, filter);

		registerReceiver(loggedOnReceiver, new IntentFilter(ClientService.ACTION_LOGGED_ON));
		// Set before binding so that onServiceConnected starts a logon when the service is not yet
		// logged on.
		startServiceAfterBind = true;
		bindService(new Intent(getApplicationContext(), ClientService.class), clientServiceConnection,
				Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, SipCallService.class), sipServiceConnection, Context.BIND_AUTO_CREATE);

		// Lays out the call fragment and launcher list for the current orientation before any
		// change arrives.
		onConfigurationChanged(getResources().getConfiguration());

		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Turning from one landscape rotation straight to the other does not produce a
		// configuration change, so rotation is watched here. Example: lastRotation is ROTATION_90
		// and the display now reports ROTATION_270, so the layout is recomputed to swap sides.
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				int rotation = display.getRotation();
				if ((rotation == Surface.ROTATION_270 && lastRotation == Surface.ROTATION_90)
						|| (rotation == Surface.ROTATION_90 && lastRotation == Surface.ROTATION_270)) {
					onConfigurationChanged(getResources().getConfiguration());
				}
				lastRotation = rotation;
			}
		};
		orientationListener.enable();

		// The launching intent goes through the same dispatch as later intents, so ACTION_RUN logs
		// on and ACTION_FINISH closes at once.
		onNewIntent(getIntent());

		// Volume keys on this screen adjust the voice call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	protected void onDestroy() {
		orientationListener.disable();
		unregisterReceiver(connectionStateReceiver);
		unregisterReceiver(loggedOnReceiver);
		// logoff may already have unbound the client service, and unbinding a connection twice
		// throws.
		if (serviceBound) {
			// The started service outlives this screen, so it keeps neither this screen nor its
			// handler for connection failures.
			clientService.setConnectExceptionHandler(null);
			clientService.setUiContext(getApplicationContext());
			unbindService(clientServiceConnection);
		}
		if (callService != null) {
			callService.removeCallListener(callListener);
		}
		// The SIP connection is never unbound elsewhere, so it is unbound here without a check.
		unbindService(sipServiceConnection);
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent's action; intents with any other action are only logged.
	 */
	public void onNewIntent(Intent intent) {
		log.fine("received new intent: " + intent.toString());
		if (Intent.ACTION_RUN.equals(intent.getAction())) {
			logon();
		} else if (ACTION_FINISH.equals(intent.getAction())) {
			finish();
		} else if (ACTION_PROMPT_SHUTDOWN.equals(intent.getAction())) {
			showDialog(DIALOG_ID_LOGGED_OFF);
			// make sure they hit 'ok' even if the dialog went away.
			LauncherListFragment fragment = (LauncherListFragment) getSupportFragmentManager().findFragmentById(R.id.launcherList);
			// The delay is 15 * 1000 = 15000 ms; after it the screen logs off and closes even if
			// the user never pressed OK. Assumes the launcher list fragment is present.
			fragment.getListView().postDelayed(new Runnable() {
				@Override
				public void run() {
					logoff();
					finish();
				}
			}, 15 * 1000);
		}
		else if (ACTION_PROMPT_SHUTDOWN_RETRY.equals(intent.getAction())) {
			// The retry dialog lets the user choose to log on again or close, so a rebind must not
			// start a logon by itself.
			startServiceAfterBind = false;
			showDialog(DIALOG_ID_LOGGED_OFF_RETRY);
			logoff();
		}
		else if (ACTION_PROMPT_HISTORY.equals(intent.getAction())) {
			int count = ServiceManager.getInstance().getInboxMessageCount();
			// The history count is passed to the launcher list only when it is positive, and the
			// count is read again for the call.
			if(count > 0 ){
				LauncherListFragment fragment = (LauncherListFragment) 
				getSupportFragmentManager().findFragmentById(R.id.launcherList);
				if(fragment != null){
					fragment.setHistoryCount(ServiceManager.getInstance().getInboxMessageCount());
				}
			}
		}
	}

	/**
	 * Callers pass the connection state as well as the logon state. Neither fragment is changed
	 * when the launcher list is missing.
	 */
	private void setLauncherEnabled(boolean isLoggedOn) {
		LauncherListFragment fragment = (LauncherListFragment) 
				getSupportFragmentManager().findFragmentById(R.id.launcherList);
		if (fragment != null) {
			fragment.setLauncherEnabled(isLoggedOn);
			setCallFragmentEnabled(isLoggedOn);
		}
	}

	private void setCallFragmentEnabled(boolean isLoggedOn) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.callFragment);
		if (fragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (isLoggedOn) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			// These calls can come from broadcasts and service callbacks after the activity state
			// is saved, where a plain commit would throw.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * The database is closed in finally even if reading fails. When no profile is active and
	 * launchIfMissing is true, the editor is opened to insert one with request code 0, its result
	 * leads to onConnectionsChanged, and null is still returned.
	 */
	private ConnectionProfile getActiveConnectionProfile(boolean launchIfMissing) {
		
		ConnectionProfile activeProfile = null;
		ConnectionDatabase db = null;
		try {
			db = new ConnectionDatabase(this);
			activeProfile = db.getActive();
		} finally {
			if (db != null)
				db.close();
		}
		if (activeProfile == null && launchIfMissing) {
			Intent editConnection = new Intent(this, ConnectToActivity.class);
			editConnection.setAction(Intent.ACTION_INSERT);
			startActivityForResult(editConnection, 0);
		}
		return activeProfile;
	}

	private void logon() {
		ConnectionProfile activeProfile = getActiveConnectionProfile(true);
		if (activeProfile != null) {
			// When not bound, both services are rebound and onServiceConnected calls logon again,
			// which then takes the branch below.
			if (!serviceBound) {
				// wait for service to bind then start actual service.
				startServiceAfterBind = true;
				bindService(new Intent(MainActivity.this, ClientService.class), 
						clientServiceConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent(this, SipCallService.class), 
						sipServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				Bundle b = new Bundle();
				// The profile name travels in the bundle that onCreateDialog and onPrepareDialog
				// read under the key "name".
				b.putString("name", activeProfile.getName());
				showDialog(DIALOG_ID_CONNECTING, b);
				Intent serviceStart = new Intent(MainActivity.this, ClientService.class);
				serviceStart.putExtra(ClientService.EXTRA_CONFIG, activeProfile);
				log.info("call start service");
				startService(serviceStart);
			}
		}
	}

	private void logoff() {
		// Controls are disabled first, whether or not the service is bound.
		setLauncherEnabled(false);
		if (serviceBound) {
			if (clientService.isLoggedOn()) {
				Toast.makeText(MainActivity.this, R.string.status_signed_off, Toast.LENGTH_SHORT).show();
			}
			log.info("call stop service");
			// A service stays alive while any client is bound to it, so unbinding before
			// stopService lets the stop end it.
			unbindService(clientServiceConnection);
			stopService(new Intent(this, ClientService.class));
			Intent serviceStart = new Intent(this, SipCallService.class);
			// The SIP service is sent a reset through startService rather than being stopped.
			serviceStart.setAction(SipCallService.ACTION_RESET);
			startService(serviceStart);
			serviceBound = false;
		}

		if (connectingDialog != null) {
			// removeDialog discards the managed dialog, so the next logon builds a fresh one in
			// onCreateDialog.
			removeDialog(DIALOG_ID_CONNECTING);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		
		// The action bar exists only from Honeycomb on, so older devices skip the colouring.
		if (Compatibility.isHoneycombOrLater()) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(
						new ColorDrawable(getResources().
								getColor(R.color.actionBarBackground)));
			}
		}
		
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem logOnMi = menu.findItem(R.id.logon);
		MenuItem locationMi = menu.findItem(R.id.location);

		// While no client service has been bound both items are hidden; the location item is also
		// hidden unless logged on with the GPS provider enabled.
		if (clientService != null) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationMi.setTitle(clientService.isLocationAware() ? R.string.menu_location_off : R.string.menu_location_on);
			locationMi.setVisible((clientService.isLoggedOn() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ? true : false);
			int signTitle = clientService.isLoggedOn() ? R.string.menu_logoff : R.string.menu_logon;
			int signIcon = clientService.isLoggedOn() ? android.R.drawable.ic_menu_close_clear_cancel : android.R.drawable.ic_menu_agenda;
			logOnMi.setTitle(signTitle);
			logOnMi.setIcon(getResources().getDrawable(signIcon));
		} else {
			locationMi.setVisible(false);
			logOnMi.setVisible(false);
		}

		return true;
	}

	/**
	 * Returns false whichever item was chosen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent menuIntent;
		switch (item.getItemId()) {
		case R.id.logon:
			// When logged on, the item logs off and closes the screen; otherwise it starts a
			// logon.
			if (clientService.isLoggedOn()) {
				logoff();
				finish();
			} else {
				logon();
			}
			break;
		case R.id.location:
			// Flips the current state, then rebuilds the menu so the title changes between on and
			// off.
			boolean ison = !clientService.isLocationAware();
			clientService.setLocationListenerEnabled(ison);
			Toast.makeText(this, ison ? R.string.status_gps_on : R.string.status_gps_off, Toast.LENGTH_SHORT).show();
			Compatibility.invalidateOptionsMenu(this);
			break;
		case R.id.connectTo:
			menuIntent = new Intent(this, ConnectToActivity.class);
			menuIntent.setAction(Intent.ACTION_VIEW);
			// Opens the editor to view the active profile, or to insert one when none is active.
			if (getActiveConnectionProfile(false) == null) {
				menuIntent.setAction(Intent.ACTION_INSERT);
			}
			startActivityForResult(menuIntent, 0);
			break;
		case R.id.about:
			showDialog(DIALOG_ID_ABOUT);
			break;
		case R.id.settings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			// The SIP settings category is added when the SIP service is unbound or disabled.
			if(callService == null || callService.isEnabled() == false){
				settingsIntent.addCategory(SipCallService.Settings.CATEGORY);
			}
			startActivity(settingsIntent);
			break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every startActivityForResult here uses request code 0, and the result code is ignored,
		// so any return from the editor re-checks the profiles.
		switch (requestCode) {
		case 0:
			onConnectionsChanged();
			break;
		}
	}

	/**
	 * Example: logged on with a profile whose configuration URL differs from the new active
	 * profile's URL, so the screen logs off and on again; with equal URLs nothing happens. With no
	 * active profile it logs off; when not logged on it logs on.
	 */
	private void onConnectionsChanged() {
		ConnectionProfile activeProfile = getActiveConnectionProfile(false);
		if (activeProfile == null) {
			logoff();
		} else if (clientService != null && clientService.isLoggedOn()) {
			// Reconnect if the active profile points to another configuration
			ConnectionProfile currentProfile = clientService.getConnectionProfile();
			if (currentProfile != null && !currentProfile.getConfigurationUrl().equals(activeProfile.getConfigurationUrl())) {
				logoff();
				// logoff has just unbound the service, so this logon rebinds and the new profile
				// is sent once onServiceConnected runs.
				logon();
			}
		} else {
			logon();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {

		case DIALOG_ID_COULD_NOT_CONNECT:
			builder.setMessage(R.string.connection_failed_message).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.connection_failed_title)
					.setPositiveButton(R.string.connection_menu_edit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent menuIntent = new Intent(MainActivity.this, ConnectToActivity.class);
							menuIntent.setAction(Intent.ACTION_VIEW);
							// Request code 0 routes the editor's result to onConnectionsChanged,
							// which reconnects with the edited profile.
							startActivityForResult(menuIntent, 0);
						}
					}).setNegativeButton(R.string.dialog_button_cancel, null);
			dialog = builder.create();
			break;

		case DIALOG_ID_AUTH_REQUIRED:
			builder.setMessage(R.string.auth_required_message).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.connection_failed_title)
					.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent menuIntent = new Intent(MainActivity.this, ConnectToActivity.class);
							menuIntent.setAction(Intent.ACTION_VIEW);
							startActivityForResult(menuIntent, 0);
						}
					}).setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining to edit the credentials ends the session.
							logoff();
						}
					});
			dialog = builder.create();
			break;

		case DIALOG_ID_ABOUT:
			// userId stays null when no service is bound or it holds no default credentials.
			String userId = null;
			if (clientService != null && clientService.getServiceManager().getDefaultCredentials() != null) {
				userId = clientService.getServiceManager().getDefaultCredentials().getUserPrincipal().getName();
			}
			dialog = new AboutDialog(this, userId);
			break;

		case DIALOG_ID_LOGGED_OFF:
			// Not cancelable, so only OK closes it, and OK logs off and closes the screen.
			builder.setMessage(R.string.server_forced_logoff).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
			.setTitle(R.string.status_signed_off)
					.setPositiveButton(R.string.dialog_button_ok, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									logoff();
									finish();
								}
							});
			dialog = builder.create();
			break;

		case DIALOG_ID_LOGGED_OFF_RETRY:
			builder.setMessage(R.string.server_forced_logoff_retry).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
			.setTitle(R.string.status_signed_off)
					.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							logon();
						}
					}).setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			dialog = builder.create();
			break;

		case DIALOG_ID_CONNECTING:
			// Cancelling the connecting dialog abandons the logon by logging off. args must hold
			// "name", as logon provides.
			connectingDialog = new ConnectingDialog(this);
			connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					logoff();
				}
			});
			String message = getString(R.string.connecting_to_message, args.getString("name"));
			connectingDialog.setMessage(message);
			dialog = connectingDialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// onCreateDialog runs only once per id, so the profile name in the message is refreshed on
		// each showing.
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case DIALOG_ID_CONNECTING:
			ConnectingDialog connecting = (ConnectingDialog) dialog;
			String message = getString(R.string.connecting_to_message, args.getString("name"));
			connecting.setMessage(message);
			break;
		}
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable t) {
		final Throwable cause = t.getCause();
		t.printStackTrace();
		// Dialogs and service calls must run on the UI thread, while this handler can be called
		// from another thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (MainActivity.this.serviceBound) {
					// Read before logoff, which changes the state this decision depends on.
					boolean isLoggedOn = MainActivity.this.clientService.isLoggedOn();
					MainActivity.this.logoff();
					if (cause instanceof CancellationException) {
						MainActivity.this.showDialog(DIALOG_ID_AUTH_REQUIRED);
					} else if (cause instanceof SSLException && cause.getCause() instanceof CertificateException) {
						log.info("Certificate not accepted: " + String.valueOf(cause));
					} else if (!isLoggedOn) {
						MainActivity.this.showDialog(DIALOG_ID_COULD_NOT_CONNECT);
						t.printStackTrace();
						log.warning("connection failure: " + t.toString());
					} else if (cause instanceof InterruptedIOException) {
						// Interrupted I/O is not reported
					} else {
						// Unknown exception
						String uncaughtMessage = String.format("Uncaught exception in thread id: %s, name: %s, state: %s, stack: %s",
								thread.getId(), thread.getName(), thread.getState(), t.toString());
						log.severe(uncaughtMessage);
					}
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		View callView = findViewById(R.id.callFragment);
		View lv = findViewById(R.id.launcherList);
		
		RelativeLayout.LayoutParams callLayoutParams = (RelativeLayout.LayoutParams) callView.getLayoutParams();
		RelativeLayout.LayoutParams lvLayoutParams = (RelativeLayout.LayoutParams) lv.getLayoutParams();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// get the rotation from the invariant hardware orientation
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display.getRotation() == Surface.ROTATION_270) {

				// The layout params are reused across calls, so each rule set in another branch is
				// cleared with 0 before new rules are added.
				callLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				callLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				callLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				callLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				callLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

				lvLayoutParams.addRule(RelativeLayout.ABOVE, 0);
				lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				lvLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
				lvLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.callFragment);

				callView.setLayoutParams(callLayoutParams);
				lv.setLayoutParams(lvLayoutParams);

			} else {

				callLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				callLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				callLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				callLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				callLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

				lvLayoutParams.addRule(RelativeLayout.ABOVE, 0);
				lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				lvLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.callFragment);
				lvLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);

				callView.setLayoutParams(callLayoutParams);
				lv.setLayoutParams(lvLayoutParams);
			}
		} else {
			callLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			callLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			callLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			callLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			callLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

			lvLayoutParams.addRule(RelativeLayout.ABOVE, R.id.callFragment);
			lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lvLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			lvLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);

			callView.setLayoutParams(callLayoutParams);
			lv.setLayoutParams(lvLayoutParams);
		}

		 // The superclass is called after the views are rearranged.
		 super.onConfigurationChanged(newConfig);
	}

	private SipAudioCall.Listener callListener = new SipAudioCall.Listener() {

		@Override
		public void onCallEnded(SipAudioCall call) {
			// Toasts must be shown on the UI thread, so each callback posts its toast through
			// runOnUiThread.
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, R.string.status_call_ended, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onError(SipAudioCall call, final int errorCode, String errorMessage) {
			log.warning("Sip Call Error: " + errorCode + ": " + errorMessage);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, R.string.status_call_error, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
}
