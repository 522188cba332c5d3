/*
 * Draws the app's home-screen widget in two passes: an immediate render with no service, which
 * shows the signed-off text, then a second render once UpdateService has bound to ClientService
 * and can read its sign-in and connection state. onEnabled and onUpdate both render with null and
 * then start UpdateService. UpdateService binds in onStartCommand, renders with the bound service
 * in onServiceConnected, then unbinds and stops itself. update rebuilds the RemoteViews for every
 * widget instance of this provider through buildUpdate, which shows either a status text or a row
 * of launch buttons.
 */
package com.brisabex.realityvision.android;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction;

public final class LauncherAppWidgetProvider extends AppWidgetProvider {

	/**
	 * A short-lived helper service that binds to ClientService for the provider, because the
	 * Context a broadcast receiver gets cannot bind to services.
	 */
	public static class UpdateService extends Service implements ServiceConnection {

		@Override
		public IBinder onBind(Intent intent) {
			// Returning null means nothing can bind to this service; it is only reached through
			// startService.
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Flags 0 omit BIND_AUTO_CREATE, so the binding connects only once ClientService is
			// running. If it is not running, onServiceConnected does not fire until something else
			// starts it, and the widget keeps the signed-off text from the null render.
			// START_NOT_STICKY keeps the system from recreating this service after it is killed.
			bindService(new Intent(this, ClientService.class), this, 0);
			return START_NOT_STICKY;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast only works when ClientService hands back its LocalBinder, which requires a
			// binding within the same process.
			ClientService clientService = ((ClientService.LocalBinder) service).getService();
			// The render runs while the binding is still held, and only then does the service
			// unbind and stop.
			update(this, clientService);
			try {
				unbindService(this);
			} catch (IllegalArgumentException e) {
				// already unbound, ignore
			}
			stopSelf();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Shows the signed-off text immediately, before the service has had a chance to report.
		update(context, null);
		// start the service to check if we're signed in, on first creation
		context.startService(new Intent(context, UpdateService.class));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// each time this is called, sign off or sign in may have occurred,
		// re-render
		update(context, null);

		// query the client service for the current state
		context.startService(new Intent(context, UpdateService.class));
	}

	/**
	 * Picks one of three states. A null service, or one that is not logged on, gives the
	 * signed-off text. A service that is logged on but not connected gives the disconnected text.
	 * Any other case shows the buttons. Every state routes buttonApp to MainActivity.
	 */
	private static RemoteViews buildUpdate(Context context, int appWidgetId, ClientService clientService) {
		RemoteViews views;
		views = new RemoteViews(context.getPackageName(), R.layout.widget);
		boolean showText = false;
		String text = "";

		if (clientService == null || !clientService.isLoggedOn()) {
			showText = true;
			text = context.getString(R.string.status_signed_off);
		} else if (!clientService.isConnected()) {
			showText = true;
			text = context.getString(R.string.status_disconnected);
		}

		// setup for the pending intents
		Intent appIntent = new Intent(context, MainActivity.class);
		appIntent.setAction(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// and let anything display our main launcher button
		views.setOnClickPendingIntent(R.id.buttonApp,
				PendingIntent.getActivity(context, 0, appIntent, 0));

		// do we display text or widget? based on logged in state
		// if logged off or disconnected, display the text
		if (showText) {
			// In the text states, the text itself also opens MainActivity.
			views.setOnClickPendingIntent(R.id.widgetText1,
					PendingIntent.getActivity(context, 0, appIntent, 0));
			// The button row is made INVISIBLE, so it keeps its space, while in the button state
			// the text is GONE.
			views.setViewVisibility(R.id.widgetButtons, View.INVISIBLE);
			views.setViewVisibility(R.id.widgetText1, View.VISIBLE);
			views.setTextViewText(R.id.widgetText1, text);
		} else {
			views.setViewVisibility(R.id.widgetButtons, View.VISIBLE);
			views.setViewVisibility(R.id.widgetText1, View.GONE);

			Intent transmitIntent = new Intent(context, TransmitActivity.class);
			Intent watchIntent = new Intent(context, VideoCategoriesActivity.class);
			Intent historyIntent = new Intent(context, HistoryActivity.class);
			// Both this intent and transmitIntent target TransmitActivity and differ only in the
			// "alert" extra. PendingIntents are matched without looking at extras, so the separate
			// request codes 1 to 4 keep each button from getting another button's PendingIntent.
			Intent alertIntent = new Intent(context, TransmitActivity.class);
			alertIntent.putExtra("alert", true);

			// do we have a camera?
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				views.setViewVisibility(R.id.buttonTransmit, View.GONE);
				Intent i = new Intent(ClientService.ACTION_CLIENT_STATUS);
				i.putExtra(ClientService.EXTRA_CLIENT_STATUS, ClientTransaction.ClientStatus.ALERT.toString());
				views.setOnClickPendingIntent(R.id.buttonAlert,
						PendingIntent.getBroadcast(context, 4, i, 0));
			} else {
				views.setOnClickPendingIntent(R.id.buttonAlert,
						PendingIntent.getActivity(context, 4, alertIntent, 0));
			}

			// setup our button actions
			views.setOnClickPendingIntent(R.id.buttonTransmit,
					PendingIntent.getActivity(context, 1, transmitIntent, 0));
			views.setOnClickPendingIntent(R.id.buttonWatch,
					PendingIntent.getActivity(context, 2, watchIntent, 0));
			views.setOnClickPendingIntent(R.id.buttonHistory,
					PendingIntent.getActivity(context, 3, historyIntent, 0));
		}

		return views;
	}

	/**
	 * Every widget instance of this provider receives identically built views.
	 */
	protected static void update(Context context, ClientService clientService) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName me = new ComponentName(context, LauncherAppWidgetProvider.class);
		int[] appWidgetIds = manager.getAppWidgetIds(me);
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = buildUpdate(context, appWidgetId, clientService);
			manager.updateAppWidget(appWidgetId, views);
		}
	}
}
