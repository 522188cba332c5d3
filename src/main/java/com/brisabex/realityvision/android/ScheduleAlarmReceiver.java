/*
 * Turns the saved sign-on and sign-off schedule preferences into AlarmManager wake-up alarms and
 * acts on them when they fire. schedule cancels the existing alarms and registers one alarm per
 * action from a saved "H:M" time; it also runs after boot. When an alarm fires, onReceive checks
 * today against the saved days. START launches LogonService, which posts a sign-on notification if
 * ClientService is not running or not logged on. STOP sends MainActivity its finish action and
 * stops ClientService.
 */
package com.brisabex.realityvision.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.preference.DayRepeatPreference;

import java.util.Calendar;
import java.util.logging.Logger;

/**
 * Manages alarms register with the android AlarmController for scheduled
 * automatic logging on.
 * 
 */
public final class ScheduleAlarmReceiver extends BroadcastReceiver {
	/** logger */
	private static Logger log = Logger.getLogger(ScheduleAlarmReceiver.class
			.getName());

	private static final String PACKAGE = ScheduleAlarmReceiver.class
			.getPackage().getName();
	/**
	 * The two actions tell the alarms apart; PendingIntent matching includes the action, so START
	 * and STOP each hold their own alarm.
	 */
	private static final String ACTION_START = PACKAGE + ".START";
	private static final String ACTION_STOP = PACKAGE + ".STOP";

	/**
	 * Reschedules the alarms after boot, otherwise starts the sign on or
	 * finishes {@link MainActivity} based on intent and day of week.
	 * 
	 * @param c
	 * @param intent
	 */
	@Override
	public void onReceive(Context c, Intent intent) {
		// Alarms do not survive a reboot, so they are rebuilt from preferences here; a failure is
		// only logged, so the receiver still returns normally.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			try {
				schedule(c.getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
				log.warning("boot schedule failure: " + e);
			}
		} else {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(c);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives an index from 0 to 6
			// into the days array; for example, Monday (2) gives 1.
			int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

			// A repeating alarm fires every day, so days the user did not select are filtered out
			// here.
			if (ACTION_START.equals(intent.getAction())
					&& isScheduled(dayOfWeek, prefs, "schedule.signOn")) {
				log.info("alarm triggered scheduled sign on");
				c.startService(new Intent(c, LogonService.class));
			} else if (ACTION_STOP.equals(intent.getAction())
					&& isScheduled(dayOfWeek, prefs, "schedule.signOff")) {
				log.info("alarm triggered scheduled sign off");

				// NEW_TASK is required when starting from a receiver context, and CLEAR_TOP
				// delivers the finish action to a MainActivity that is already running.
				Intent finish = new Intent(c, MainActivity.class);
				finish.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				finish.setAction(MainActivity.ACTION_FINISH);
				c.startActivity(finish);

				c.stopService(new Intent(c, ClientService.class));
			}
		}
	}

	/**
	 * Notifies the user to sign on when the client is not logged on.
	 */
	public static class LogonService extends Service implements ServiceConnection {
		/**
		 * The tag and id 0 identify the one sign-on notification, so cancel and notify affect the
		 * same entry.
		 */
		private static final String NOTIFICATION_TAG = "SIGN_ON";
		/**
		 * Held from onStartCommand until onDestroy, so the device stays awake while the bind and
		 * the login check complete.
		 */
		private PowerManager.WakeLock wakeLock;

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Flag 0 binds only to a ClientService that already exists; it does not create one.
			// Without one the client is not logged on, so the notification is posted at once.
			if (isClientServiceRunning())
				bindService(new Intent(this, ClientService.class), this, 0);
			else {
				notifySignOn();
				stopSelf();
			}

			// The lock is acquired on both paths, including after stopSelf; onDestroy releases it.
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			wakeLock.acquire();

			return START_NOT_STICKY;
		}

		private boolean isClientServiceRunning() {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Integer.MAX_VALUE removes any limit on the list, and the scan matches ClientService
			// by class name.
			for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
				if (ClientService.class.getName().equals(info.service.getClassName()))
					return true;
			return false;
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Binding is not supported; the service is only started.
			return null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is ClientService's in-process LocalBinder, so the service object is
			// called directly.
			ClientService service = ((ClientService.LocalBinder) binder)
					.getService();
			if (!service.isLoggedOn())
				notifySignOn();
			// Unbinds before stopping, so the connection does not outlive this service.
			unbindService(this);
			stopSelf();
		}

		/**
		 * Posts the sign-on notification, whose tap opens MainActivity to log on.
		 */
		private void notifySignOn() {
			String title = getString(R.string.menu_logon);
			String text = getString(R.string.schedule_logon_message);

			Notification n = new Notification(R.drawable.stat_notify, text,
					0L);
			// AUTO_CANCEL removes the notification when it is tapped; DEFAULT_ALL adds the default
			// sound, vibration and lights.
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.defaults = Notification.DEFAULT_ALL;

			NotificationManager mgr = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			// cancel any previous notification
			mgr.cancel(NOTIFICATION_TAG, 0);

			Intent openUI = new Intent(this, MainActivity.class);
			openUI.setAction(Intent.ACTION_RUN);
			openUI.addCategory(Intent.CATEGORY_LAUNCHER);
			n.setLatestEventInfo(this, title, text, PendingIntent.getActivity(
					this, 0, openUI, 0));

			mgr.notify(NOTIFICATION_TAG, 0, n);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		}
	}

	/**
	 * AlarmManager.cancel removes an alarm whose intent matches by action and component, so the
	 * intent without an action and each action-bearing intent are cancelled separately.
	 */
	private static void cancelAlarms(Context c) {
		AlarmManager alarmMgr = (AlarmManager) c
				.getSystemService(Service.ALARM_SERVICE);

		Intent start = new Intent(c, ScheduleAlarmReceiver.class);
		alarmMgr.cancel(PendingIntent.getBroadcast(c, 0, start, 0));
		// alarms are registered with an action, cancel each of them
		for (String action : new String[] { ACTION_START, ACTION_STOP }) {
			Intent registered = new Intent(c, ScheduleAlarmReceiver.class);
			registered.setAction(action);
			alarmMgr.cancel(PendingIntent.getBroadcast(c, 0, registered, 0));
		}
	}

	/**
	 * Reads "<pref>Days"; if it is missing, nothing is scheduled. A "never" day set is a one-shot
	 * schedule that counts on any day. Its "<pref>Time" is then removed, because putString with
	 * null acts as remove, so the next schedule call finds no time and registers no alarm.
	 */
	private static boolean isScheduled(int dayOfWeek,
			SharedPreferences prefs, String pref) {
		boolean scheduled = false;
		String sDays = prefs.getString(pref + "Days", null);

		if (sDays != null) {
			boolean[] days = DayRepeatPreference.readString(sDays);
			boolean never = DayRepeatPreference.isNever(days);
			if (never) {
				// one-time schedule, clear the saved time
				prefs.edit().putString(pref + "Time", null)
						.commit();
			}
			// For example, with only Monday set, dayOfWeek 1 gives true and dayOfWeek 0 gives
			// false.
			scheduled = never || days[dayOfWeek];
		}
		return scheduled;
	}

	/**
	 * Any day set other than "never" makes the alarm repeat daily; null days give a one-shot
	 * alarm.
	 */
	private static boolean isRepeating(String sDays) {
		boolean repeating = false;
		if (sDays != null) {
			boolean[] days = DayRepeatPreference.readString(sDays);
			repeating = !DayRepeatPreference.isNever(days);
		}
		return repeating;
	}

	private static void registerAlarm(Context c, String time, String days,
			String action) {
		if (time != null) {
			// The time must be "H:M" in 24-hour form. A string without a colon or with non-digits
			// throws here, and schedule passes the exception on to its caller.
			String hoursMinutes[] = time.split(":");
			int hour = Integer.valueOf(hoursMinutes[0]);
			int minutes = Integer.valueOf(hoursMinutes[1]);

			Calendar dateTime = Calendar.getInstance();
			dateTime.set(Calendar.HOUR_OF_DAY, hour);
			dateTime.set(Calendar.MINUTE, minutes);
			dateTime.set(Calendar.SECOND, 0);

			// For example, at 18:00 a time of 08:30 is already past, so INTERVAL_DAY (24 hours in
			// ms) is added and the first alarm fires at 08:30 tomorrow.
			long oneDay = 0;
			if (dateTime.before(Calendar.getInstance()))
				// the target time have already passed, schedule the first
				// alarm
				// for tomorrow.
				oneDay = AlarmManager.INTERVAL_DAY;

			AlarmManager alarmMgr = (AlarmManager) c
					.getSystemService(Service.ALARM_SERVICE);

			Intent start = new Intent(c, ScheduleAlarmReceiver.class);
			start.setAction(action);
			// Request code 0 with the same action yields an equal PendingIntent, so registering
			// again replaces the earlier alarm.
			PendingIntent pending = PendingIntent.getBroadcast(c, 0, start, 0);
			if (isRepeating(days)) {
				// The alarm fires every 24 hours; onReceive decides through isScheduled whether
				// that day acts.
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
						dateTime.getTimeInMillis() + oneDay,
						AlarmManager.INTERVAL_DAY, pending);
			} else {
				alarmMgr.set(AlarmManager.RTC_WAKEUP,
						dateTime.getTimeInMillis() + oneDay, pending);
			}
		}
	}

	public static void schedule(Context c) {
		// Cancelling first means that disabling the schedule or clearing a time also removes its
		// old alarm.
		cancelAlarms(c);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		if (prefs.getBoolean("schedule.enable", false)) {
			registerAlarm(c,
					prefs.getString("schedule.signOnTime", null),
					prefs.getString("schedule.signOnDays", null),
					ACTION_START);
			registerAlarm(c,
					prefs.getString("schedule.signOffTime", null),
					prefs.getString("schedule.signOffDays", null),
					ACTION_STOP);
		}
	}

}
