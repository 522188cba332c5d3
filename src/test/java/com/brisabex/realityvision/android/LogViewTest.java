/*
 * Checks the log viewer that is reached from settings. Entries logged through java.util.logging
 * once ClientService is provided are listed in LogViewActivity, while the INFO entry is left out.
 * The filter dialog narrows the list by level, Mail hands every entry's message to a send intent,
 * and Clear empties the stored log so that only entries written afterwards appear. rows renders
 * each adapter row as "source: message" so that lists can be compared as strings.
 */
package com.brisabex.realityvision.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lansaria.insight32.android.R;

@RunWith(RobolectricTestRunner.class)
public class LogViewTest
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

	/** The shown rows as "source: message". */
	private static List<String> rows(ListView list)
	{
		// A new list is built on each call, so later calls show the adapter's current contents.
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// A null convertView builds a new row view for every position, reading the adapter's
			// data rather than recycled views.
			View row = adapter.getView(i, null, list);
			rows.add(((TextView)row.findViewById(R.id.textSource)).getText() + ": "
					+ ((TextView)row.findViewById(R.id.textMessage)).getText());
		}
		return rows;
	}

	@Test
	public void logViewerFromSettingsListsFiltersMailsAndClearsTheAppLog() throws Exception
	{
		host.provide(ClientService.class); // sets up the log database as the root handler
		// The source column shows the simple class name, so this entry is listed as
		// "TransmitActivity: camera busy".
		Logger.getLogger(TransmitActivity.class.getName()).warning("camera busy");
		Logger.getLogger(ClientService.class.getName()).severe("connect failed");
		Logger.getLogger(ClientService.class.getName()).info("below the level");

		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		SettingsActivity settings = host.open(SettingsActivity.class, new Intent(host.app, SettingsActivity.class));
		PreferenceScreen root = settings.getPreferenceScreen();
		ListAdapter items = root.getRootAdapter();
		// Clicks each preference that carries an intent; the test then follows LogViewActivity as
		// the one started.
		for (int i = 0; i < items.getCount(); i++)
			if (((Preference)items.getItem(i)).getIntent() != null)
				root.onItemClick(null, null, i, 0);
		LogViewActivity logView = host.follow(LogViewActivity.class);

		List<String> rows = rows(logView.getListView());
		assertTrue(rows.toString(), rows.contains("TransmitActivity: camera busy"));
		assertTrue(rows.contains("ClientService: connect failed"));
		// The INFO entry is written but never listed, so the stored level excludes it.
		assertTrue(!rows.contains("ClientService: below the level"));

		shadowOf(logView).clickMenuItem(R.id.filter);
		((AlertDialog)ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3); // SEVERE
		host.pump();
		// With SEVERE chosen, only the single severe entry remains out of the two listed before.
		assertEquals("[ClientService: connect failed]", rows(logView.getListView()).toString());
		// The activity manages the filtered cursor it shows, and not the closed one, so it requeries
		// and closes that one along with its lifecycle.
		assertEquals(Arrays.asList(((SimpleCursorAdapter)logView.getListView().getAdapter()).getCursor()),
				shadowOf(logView).getManagedCursors());

		// Mail: the body holds every entry, the newest (first listed) too.
		shadowOf(logView).clickMenuItem(R.id.mail);
		host.waitFor("mail", 5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shadowOf(host.app).peekNextStartedActivity() != null;
			}
		});
		// The started intent wraps the actual send intent in its EXTRA_INTENT extra.
		Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		// Only the message part after "source: " is looked for, so "TransmitActivity: camera busy"
		// needs "camera busy" in the body.
		for (String row : rows)
			assertTrue(row + " in " + body, body.contains(row.substring(row.indexOf(": ") + 2)));

		// Clear empties the list; Filter then lists the entries written since.
		shadowOf(logView).clickMenuItem(R.id.clear);
		// Clear takes effect at once, with no pump.
		assertEquals(0, logView.getListView().getAdapter().getCount());
		Logger.getLogger(ClientService.class.getName()).warning("after clear");
		shadowOf(logView).clickMenuItem(R.id.filter);
		((AlertDialog)ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // ALL
		host.pump();
		// Choosing ALL lists only the entry written after the clear, so Clear deleted the stored
		// entries rather than hiding them.
		assertEquals("[ClientService: after clear]", rows(logView.getListView()).toString());
	}
}
