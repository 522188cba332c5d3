/*
 * Checks the first-run path. With only a profile named Old stored, opening the main screen leads
 * to the connection form. A save with a duplicate name and an empty host shows field errors and
 * keeps the form open. A valid save finishes the form, leads to the log-on dialog and leaves the
 * active profile pointing at the server's profile URL. Each test gets a fresh AppHost, which is
 * closed afterwards.
 */
package com.brisabex.realityvision.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brisabex.realityvision.android.data.ConnectionProfile;
import com.brisabex.realityvision.android.database.ConnectionDatabase;
import com.lansaria.insight32.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * First run: with no active profile MainActivity opens ConnectToActivity to add one; the form
 * refuses a name that exists and an empty host, and a profile it saves is logged on to.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectToActivityTest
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

	@Test
	public void firstRunAddsProfileWithChecksAndLogsOn() throws Exception
	{
		// The server must be running before the form's port field is filled from
		// host.server.getPort().
		host.startServer();
		ConnectionDatabase db = new ConnectionDatabase(host.app);
		// Stored only so that the first save collides with an existing name; its URL points at
		// port 1, not at the server.
		db.insert(new ConnectionProfile("Old", false, Uri.parse("http://127.0.0.1:1/RV")));
		db.close();
		host.openMain();
		ConnectToActivity form = host.follow(ConnectToActivity.class);

		EditText name = (EditText)form.findViewById(R.id.editName);
		EditText hostName = (EditText)form.findViewById(R.id.editHost);
		name.setText("Old");
		((EditText)form.findViewById(R.id.editPath)).setText("RV");
		((CheckBox)form.findViewById(R.id.checkBoxSecure)).setChecked(false);
		form.findViewById(R.id.checkBoxPort).performClick();
		((EditText)form.findViewById(R.id.editPort)).setText(String.valueOf(host.server.getPort()));
		form.findViewById(R.id.button01).performClick();
		// Both errors come from a single click, so the form checks every field before refusing
		// instead of stopping at the first bad one.
		assertEquals(form.getString(R.string.connection_name_exists_message), name.getError());
		assertEquals(form.getString(R.string.connection_host_empty_message), hostName.getError());
		assertFalse(form.isFinishing());

		// The second save keeps the path, secure box and port from the first attempt and fixes
		// only the name and host.
		name.setText("Stand-in");
		hostName.setText("127.0.0.1");
		form.findViewById(R.id.button01).performClick();
		assertNull(name.getError());
		assertTrue(form.isFinishing());
		LogonDialog logon = host.answerLogon(AppHost.USER, AppHost.PASSWORD);
		assertNotNull(logon);
		db = new ConnectionDatabase(host.app);
		// The saved host, port and path "RV" must combine into exactly the URL the server reports
		// for its profile.
		assertEquals(Uri.parse(host.server.getProfileUrl()), db.getActive().getConfigurationUrl());
		db.close();
	}
}
