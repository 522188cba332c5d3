package com.brisabex.realityvision.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.media.AudioRecord;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brisabex.realityvision.android.data.ConnectionProfile;
import com.brisabex.realityvision.android.database.ConnectionDatabase;
import com.lansaria.insight32.android.R;

import standin.VideoServerStandIn;

/**
 * The part of Android that Robolectric leaves to its caller: creates the app's services as
 * BIND_AUTO_CREATE would, hands them the intents that the app starts and stops them with, opens
 * the activities the app starts (follow), delivers their results, and runs the main looper, with
 * its clock kept in step with the wall clock, while the app's own threads talk to the server.
 *
 * A job test: host = new AppHost() in @Before and host.close() in @After; then
 *   MainActivity main = host.logOn();   // stand-in started, profile stored, log-on answered
 *   host.server.queueCommand(host.deviceId(), "TEXT_MESSAGE", null, "Hello");
 *   NotificationActivity n = host.follow(NotificationActivity.class);
 *   host.waitFor("what", millis, () -> condition);   // pumps until the app's threads are done
 * Pump (or waitFor) after every action that the app answers later. The microphone gives silence.
 * Android's own behaviour that Robolectric lacks comes from the test shadows registered in
 * robolectric.properties: ShadowManagedDialogActivity (showDialog calls onCreateDialog(int,
 * Bundle)) and ShadowGpsStatusLocationManager (GpsStatus listeners, as for targetSdkVersion < 30).
 */
public class AppHost
{
	/** The stand-in's user that logOn() logs on as. */
	public static final String USER = "alice", PASSWORD = "alice-pw";
	public static final String PROFILE = "Stand-in";

	public final Application app = RuntimeEnvironment.getApplication();
	/** The stand-in server, once startServer() or logOn() has run. */
	public VideoServerStandIn server;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<Opened> activities = new ArrayList<Opened>();
	private final List<Dialog> answered = new ArrayList<Dialog>();
	private int startId;
	private long clock = System.nanoTime();

	/** An activity the host opened, with who asked for its result. */
	private static final class Opened
	{
		ActivityController<? extends Activity> controller;
		Intent intent;
		Activity requester;
		int requestCode = -1;
		boolean stopped;
	}

	public AppHost()
	{
		// As on Android: an explicit unbind does not call onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// A quiet microphone: silence at the real rate while recording, nothing once stopped.
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider()
		{
			public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record)
			{
				return new ShadowAudioRecord.AudioRecordSource()
				{
					@Override
					public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
					{
						if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
							return 0;
						java.util.Arrays.fill(data, offset, offset + size, (byte)0);
						try
						{
							Thread.sleep(size / 16);
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
						}
						return size;
					}
				};
			}
		});
	}

	/**
	 * Creates the service and serves its binder to every bindService for it.
	 */
	public <T extends Service> T provide(Class<T> serviceClass)
	{
		Intent intent = new Intent(app, serviceClass);
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
		services.put(serviceClass.getName(), controller);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), controller.get().onBind(intent));
		return controller.get();
	}

	public <T extends Service> T service(Class<T> serviceClass)
	{
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		return controller == null ? null : serviceClass.cast(controller.get());
	}

	/**
	 * Runs what is due on the main looper, delivers the app's startService and stopService calls
	 * (and stopSelf) to the services, and closes finished activities, handing their result to the
	 * activity that asked for it. A stopped service is made again at once, ready for the next bind.
	 */
	@SuppressWarnings("unchecked")
	public void pump() throws Exception
	{
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name))
				provide((Class<? extends Service>)Class.forName(name));
			services.get(name).get().onStartCommand(intent, 0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null)
			destroy(intent.getComponent().getClassName());
		for (String name : new ArrayList<String>(services.keySet()))
			if (shadowOf(services.get(name).get()).isStoppedBySelf())
				destroy(name);
		for (Opened o : new ArrayList<Opened>(activities))
			if (o.controller.get().isFinishing())
				close(o);
		idle();
	}

	private void idle()
	{
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
		clock = now;
	}

	@SuppressWarnings("unchecked")
	private void destroy(String name) throws Exception
	{
		ServiceController<? extends Service> controller = services.remove(name);
		if (controller != null)
		{
			controller.destroy();
			provide((Class<? extends Service>)Class.forName(name));
		}
	}

	private void close(Opened o)
	{
		boolean wasTop = o == activities.get(activities.size() - 1);
		activities.remove(o);
		Activity a = o.controller.get();
		if (o.requester != null && o.requestCode >= 0)
			shadowOf(o.requester).receiveResult(o.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		if (!o.stopped)
			o.controller.pause().stop();
		o.controller.destroy();
		if (wasTop && !activities.isEmpty())
		{
			Opened under = activities.get(activities.size() - 1);
			under.controller.restart().start().resume();
			under.stopped = false;
		}
	}

	/**
	 * Pumps until the condition holds, failing after the given time.
	 */
	public void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + millis;
		while (true)
		{
			pump();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** The activity in front, or null. */
	public Activity top()
	{
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).controller.get();
	}

	/** Opens an activity as the launcher or another app would, in front of the others. */
	public <T extends Activity> T open(Class<T> activityClass, Intent intent) throws Exception
	{
		Opened o = new Opened();
		o.intent = intent;
		if (!activities.isEmpty())
		{
			Opened under = activities.get(activities.size() - 1);
			under.controller.pause().stop();
			under.stopped = true;
		}
		o.controller = Robolectric.buildActivity(activityClass, intent).setup();
		activities.add(o);
		pump();
		return activityClass.cast(o.controller.get());
	}

	/**
	 * Waits until the app starts the given activity and opens it; a singleTop activity already in
	 * front (or under FLAG_ACTIVITY_CLEAR_TOP) gets the intent through onNewIntent instead. Other
	 * activities the app started stay recorded, in order.
	 */
	public <T extends Activity> T follow(final Class<T> activityClass) throws Exception
	{
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		final List<Intent> started = ReflectionHelpers.getField(instrumentation, "startedActivities");
		List<ShadowActivity.IntentForResult> forResults = ReflectionHelpers.getField(instrumentation, "startedActivitiesForResults");
		final Intent[] found = new Intent[1];
		waitFor("start of " + activityClass.getSimpleName(), 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				for (Intent i : started)
					if (found[0] == null && activityClass.getName().equals(i.getComponent().getClassName()))
						found[0] = i;
				return found[0] != null;
			}
		});
		Intent intent = found[0];
		started.remove(intent);
		int requestCode = -1;
		for (ShadowActivity.IntentForResult r : new ArrayList<ShadowActivity.IntentForResult>(forResults))
			if (r.intent == intent)
			{
				forResults.remove(r);
				requestCode = r.requestCode;
			}
		ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		for (int i = activities.size() - 1; i >= 0; i--)
		{
			Activity a = activities.get(i).controller.get();
			if (a.getClass() == activityClass && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
					&& (i == activities.size() - 1 || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0))
			{
				while (activities.size() > i + 1)
					activities.get(activities.size() - 1).controller.get().finish();
				pump();
				activities.get(i).controller.newIntent(intent);
				pump();
				return activityClass.cast(a);
			}
		}
		Activity requester = top();
		T opened = open(activityClass, intent);
		if (requestCode >= 0)
		{
			Opened o = activities.get(activities.size() - 1);
			o.requester = requester;
			o.requestCode = requestCode;
		}
		return opened;
	}

	/** Starts the stand-in server on a free loopback port. */
	public VideoServerStandIn startServer() throws Exception
	{
		server = new VideoServerStandIn(0).start();
		return server;
	}

	/** Stores a profile for the stand-in and makes it the active one, as ConnectToActivity does. */
	public ConnectionProfile addProfile(String name)
	{
		ConnectionProfile profile = new ConnectionProfile(name, false, Uri.parse(server.getProfileUrl()));
		ConnectionDatabase db = new ConnectionDatabase(app);
		db.insert(profile);
		db.makeActive(profile);
		db.close();
		return profile;
	}

	/** Opens the main screen from the launcher. */
	public MainActivity openMain() throws Exception
	{
		if (service(ClientService.class) == null)
			provide(ClientService.class);
		if (service(SipCallService.class) == null)
			provide(SipCallService.class);
		return open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Waits for a log-on dialog not answered yet, types the name and password and presses Log on. */
	public LogonDialog answerLogon(String user, String password) throws Exception
	{
		waitFor("log-on dialog", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof LogonDialog && d.isShowing() && !answered.contains(d);
			}
		});
		LogonDialog dialog = (LogonDialog)ShadowDialog.getLatestDialog();
		answered.add(dialog);
		((EditText)dialog.findViewById(R.id.editName)).setText(user);
		((EditText)dialog.findViewById(R.id.editPassword)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump();
		return dialog;
	}

	/**
	 * The logged-on state: starts the stand-in, stores its profile, opens MainActivity, answers
	 * the log-on dialog as USER and waits until the launcher list is enabled.
	 */
	public MainActivity logOn() throws Exception
	{
		startServer();
		addProfile(PROFILE);
		final MainActivity main = openMain();
		answerLogon(USER, PASSWORD);
		waitFor("launcher enabled", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return launcherEnabled(main);
			}
		});
		return main;
	}

	public boolean launcherEnabled(MainActivity main)
	{
		LauncherListFragment list = (LauncherListFragment)main.getSupportFragmentManager().findFragmentById(R.id.launcherList);
		return list.getListView().isEnabled();
	}

	/** The first view of the given class in the tree, or null. */
	public static <T extends View> T find(View root, Class<T> viewClass)
	{
		if (viewClass.isInstance(root))
			return viewClass.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++)
			{
				T found = find(((ViewGroup)root).getChildAt(i), viewClass);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The device id ClientService keeps in its preferences. */
	public String deviceId()
	{
		return app.getSharedPreferences(ClientService.class.getName(), Context.MODE_PRIVATE).getString("deviceId", null);
	}

	/** Closes the activities and services and stops the server. */
	public void close() throws Exception
	{
		for (int i = activities.size() - 1; i >= 0; i--)
		{
			Opened o = activities.get(i);
			if (!o.stopped)
				o.controller.pause().stop();
			o.controller.destroy();
		}
		activities.clear();
		for (ServiceController<? extends Service> c : services.values())
			c.destroy();
		services.clear();
		if (server != null)
			server.stop();
		ShadowAudioRecord.clearSource();
		idle();
	}
}
