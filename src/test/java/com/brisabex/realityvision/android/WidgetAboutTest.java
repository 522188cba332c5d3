/*
 * Robolectric tests that drive the app through AppHost and read the resulting widget and dialog
 * views back. One test creates the launcher widget through the shadow widget manager, checks its
 * signed-off state, logs on, then checks that the buttons show and that the history button starts
 * HistoryActivity. The other test logs on, opens the About dialog from the main menu and compares
 * its text with the formatted resource strings. A new AppHost is built before each test and closed
 * after it, so a log-on in one test never carries into the next.
 */
package com.brisabex.realityvision.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansaria.insight32.android.R;

/**
 * The home-screen widget and the About box, logged on to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetAboutTest
{
	/**
	 * Each test gets its own instance, which holds the app under test and must be closed.
	 */
	private AppHost host;

	@Before
	public void setUp()
	{
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception
	{
		// JUnit runs this even when a test fails, so whatever AppHost opened is released either
		// way.
		host.close();
	}

	@Test
	public void widgetShowsSignedOffThenItsButtonsOnceLoggedOn() throws Exception
	{
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
		// The returned id names this widget instance, and every later getViewFor call needs it.
		int id = widgets.createWidget(LauncherAppWidgetProvider.class, R.layout.widget);
		View widget = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetText1).getVisibility());
		assertEquals(host.app.getString(R.string.status_signed_off), ((TextView)widget.findViewById(R.id.widgetText1)).getText().toString());
		// INVISIBLE keeps the buttons' space in the layout while signed off; after log-on the text
		// is GONE and takes no space at all.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widgetButtons).getVisibility());

		// The update service reads ClientService's state before the log-on begins.
		host.provide(ClientService.class);
		host.pump();
		host.logOn();
		// The view is fetched again so the checks below see the widget as it is after log-on.
		widget = widgets.getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.widgetText1).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetButtons).getVisibility());
		// Activities started during the log-on are cleared, so the next one read is the one the
		// click starts.
		shadowOf(host.app).clearNextStartedActivities();
		widget.findViewById(R.id.buttonHistory).performClick();
		Intent history = shadowOf(host.app).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionUserAndDeviceId() throws Exception
	{
		MainActivity main = host.logOn();
		shadowOf(main).clickMenuItem(R.id.about);
		host.pump();
		AboutDialog about = (AboutDialog)ShadowDialog.getLatestDialog();
		// The path is the dialog's custom frame, then its first child (a scroll container), then
		// that child's first child.
		ViewGroup scroll = (ViewGroup)((ViewGroup)about.findViewById(android.R.id.custom)).getChildAt(0);
		String text = ((TextView)((ViewGroup)scroll.getChildAt(0)).getChildAt(1)).getText().toString(); // logo, text
		// The version comes from the package manager, so the expected text follows the manifest.
		String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
		// The device-id line is appended straight after the formatted about_info text, with no
		// separator between them.
		assertEquals(host.app.getString(R.string.about_info, version, AppHost.USER)
				+ host.app.getString(R.string.device_id_label, host.deviceId()), text);
	}
}
