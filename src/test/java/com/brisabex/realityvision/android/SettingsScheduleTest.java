package com.brisabex.realityvision.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.lansaria.insight32.android.R;

/**
 * Settings from the main menu, the schedule set there and its sign-on, sign-off and boot alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScheduleTest
{
	private AppHost host;

	@Before
	public void setUp()
	{
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception
	{
		host.close();
	}

	/** Main screen without a profile (so signed off, SIP off), then menu Settings, on a device with or without a camera. */
	private SettingsActivity openSettingsFromMenu(boolean camera) throws Exception
	{
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		MainActivity main = host.openMain();
		shadowOf(host.app).clearNextStartedActivities(); // the profile editor that logon() opened
		shadowOf(main).clickMenuItem(R.id.settings);
		return host.follow(SettingsActivity.class);
	}

	/** Clicks a row of a shown preference screen, as its list does. */
	private void click(PreferenceScreen screen, String key) throws Exception
	{
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.findPreference(key))
			{
				screen.onItemClick(null, null, i, 0);
				host.pump();
				return;
			}
		fail("no row " + key);
	}

	private static String days(int... flagged)
	{
		boolean[] d = new boolean[7];
		for (int i : flagged)
			d[i] = true;
		StringBuilder b = new StringBuilder();
		for (boolean f : d)
			b.append(f).append(' ');
		return b.toString();
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager)host.app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Stores a schedule (sign-on or sign-off) at 08:00 for today only. */
	private void storeSchedule(String pref)
	{
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("schedule.enable", true)
				.putString(pref + "Time", "08:00").putString(pref + "Days", days(today)).commit();
	}

	/** Stores a schedule for today and fires the alarm that schedule() registers for it. */
	private void fire(String pref) throws Exception
	{
		storeSchedule(pref);
		ScheduleAlarmReceiver.schedule(host.app);
		deliver(alarms().peekNextScheduledAlarm());
	}

	/** Android's part: Robolectric registers none of the manifest's receivers, so this hands them the broadcast. */
	private void broadcast(Intent intent) throws Exception
	{
		for (ResolveInfo r : host.app.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver)Class.forName(r.activityInfo.name).newInstance()).onReceive(host.app, intent);
	}

	private void deliver(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception
	{
		broadcast(shadowOf(alarm.operation).getSavedIntent());
	}

	@Test
	public void settingsFromMenuWithSipOffLeaveOutOnlyPushToTalk() throws Exception
	{
		SettingsActivity settings = openSettingsFromMenu(true);
		assertNull(settings.findPreference("sip.ptt.category"));
		assertNotNull(settings.findPreference("transmit.category"));
		assertNotNull(settings.findPreference("schedule.category"));
	}

	@Test
	public void settingsWithoutACameraShowTransmitDisabled() throws Exception
	{
		ReflectionHelpers.setStaticField(TransmitPreference.class, "supportedPreviewSizes", null); // another test's camera
		SettingsActivity settings = openSettingsFromMenu(false);
		assertFalse(settings.findPreference("transmit.general").isEnabled());
	}

	@Test
	public void scheduleSetInSettingsPutsAlarmAtNextChosenDayAndTime() throws Exception
	{
		SettingsActivity settings = openSettingsFromMenu(true);
		PreferenceScreen root = settings.getPreferenceScreen();
		click(root, "schedule.enable");
		click(root, "schedule.signOn");
		PreferenceScreen signOn = (PreferenceScreen)settings.findPreference("schedule.signOn");

		// A time an hour ago has passed today, so the first alarm is tomorrow at that time.
		Calendar time = Calendar.getInstance();
		time.add(Calendar.HOUR_OF_DAY, -1);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		click(signOn, "schedule.signOnTime");
		TimePickerDialog picker = (TimePickerDialog)ShadowDialog.getLatestDialog();
		picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();

		// Only tomorrow is ticked (day index 0 is Sunday); the day after, ticked in a cancelled
		// dialog, is not.
		int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
		int dayAfter = (tomorrow + 1) % 7;
		click(signOn, "schedule.signOnDays");
		AlertDialog dayList = (AlertDialog)ShadowDialog.getLatestDialog();
		dayList.getListView().performItemClick(null, dayAfter, dayAfter);
		dayList.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.pump();
		click(signOn, "schedule.signOnDays");
		dayList = (AlertDialog)ShadowDialog.getLatestDialog();
		assertFalse(dayList.getListView().isItemChecked(dayAfter));
		dayList.getListView().performItemClick(null, tomorrow, tomorrow);
		dayList.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();

		String shortDay = new DateFormatSymbols().getShortWeekdays()[tomorrow + 1];
		assertTrue(signOn.getSummary().toString().startsWith(shortDay + " @ "));
		assertEquals(days(tomorrow), PreferenceManager.getDefaultSharedPreferences(host.app).getString("schedule.signOnDays", null));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(time.getTimeInMillis() + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime / 1000 * 1000);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		// The alarm repeats daily; on a day not ticked, such as today, it does nothing.
		deliver(alarm);
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void signOnAlarmWhileSignedOffPostsNotification() throws Exception
	{
		host.openMain();
		// What Android would list: MainActivity's binding keeps a signed-off ClientService running.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(host.app, ClientService.class);
		shadowOf((ActivityManager)host.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		fire("schedule.signOn");
		host.pump(); // the binding connects
		host.pump(); // the stopped LogonService goes

		assertSignOnNotified();
	}

	@Test
	public void signOnAlarmAfterSignOffPostsNotification() throws Exception
	{
		final MainActivity main = host.logOn();
		shadowOf(main).clickMenuItem(R.id.logon); // Sign off: the main screen closes and ClientService goes
		host.pump();
		assertTrue(main.isDestroyed());

		fire("schedule.signOn");
		host.pump();
		assertSignOnNotified();
	}

	/** The sign-on notification opens MainActivity to log on, and LogonService has let go of its wake lock. */
	private void assertSignOnNotified()
	{
		Notification n = shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("SIGN_ON", 0);
		assertNotNull(n);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_RUN, open.getAction());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void signOffAlarmClosesMainScreenAndStopsClientService() throws Exception
	{
		fire("schedule.signOff");
		Intent finish = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MainActivity.ACTION_FINISH, finish.getAction());
		assertEquals(MainActivity.class.getName(), finish.getComponent().getClassName());
		assertEquals(ClientService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void bootSetsTheAlarmsAgain() throws Exception
	{
		storeSchedule("schedule.signOn");
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void leavingSettingsSavesTransmitQualityAndTalkButtonStyle() throws Exception
	{
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		SettingsActivity settings = host.open(SettingsActivity.class, new Intent(host.app, SettingsActivity.class));
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
		{
			View row = rows.getView(i, null, settings.getListView());
			if (row.findViewById(R.id.seekbarQuality) != null)
				((SeekBar)row.findViewById(R.id.seekbarQuality)).setProgress(10); // quality 100
			if (row.findViewById(R.id.spinner1) != null && rows.getItem(i) instanceof SipPreference)
			{
				Spinner style = (Spinner)row.findViewById(R.id.spinner1);
				style.setSelection(1); // toggle; reported at its next layout
				style.measure(0, 0);
				style.layout(0, 0, 200, 50);
			}
		}
		host.pump();
		settings.finish();
		host.pump();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertEquals("100", prefs.getString("transmit.quality", null));
		assertEquals("1", prefs.getString(SipSettings.TALK_BUTTON_STYLE, null));
	}
}
