/*
 * Drives the history screens and command handling against host.server. Each command queued for the
 * logged-on device first shows up as a NotificationActivity, which the test either backs out of or
 * answers. It then appears as a row in the inbox. Outbox rows, downloads to external storage and
 * the intent that each directive starts are read back through the shadow application's queue of
 * started activities. The helpers share the per-test AppHost: execute runs a bare command,
 * openFolder waits until the folder's last row is loaded, and record looks a command up in the
 * server's log by id.
 */
package com.brisabex.realityvision.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brisabex.realityvision.android.data.CommandWrapper;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.DirectiveType;
import com.brisabex.realityvision.ws.rs.data.Recipient;
import com.brisabex.realityvision.ws.rs.data.RecipientType;
import com.lansaria.insight32.android.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import standin.VideoServerStandIn;

/**
 * History (inbox and outbox), answering a message, downloads and the actions of each directive,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest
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
	public void inboxListsQueuedCommandsAndAcceptReachesServer() throws Exception
	{
		MainActivity main = host.logOn();
		// queueCommand returns the command id; the message opens a NotificationActivity, which
		// must be dismissed before the next one can be followed.
		final String question = host.server.queueCommand(host.deviceId(), "TEXT_MESSAGE", null, "Need backup?", "YesNo", null);
		host.follow(NotificationActivity.class).onBackPressed();
		String link = host.server.queueCommand(host.deviceId(), "VIEW_URL", "http://127.0.0.1/plan", null);
		host.follow(NotificationActivity.class).onBackPressed();

		final ListView inbox = openFolder(main, 0);
		// The newest command is listed first, so the link queued second sits at row 0 and the
		// question at row 1.
		assertEquals(link, ((CommandWrapper)inbox.getItemAtPosition(0)).getCommand().getId());
		assertEquals(question, ((CommandWrapper)inbox.getItemAtPosition(1)).getCommand().getId());

		// Reopens the question from row 1; button01 of a YesNo message gives the answer "Yes", as
		// the check below expects.
		inbox.performItemClick(null, 1, 1);
		NotificationActivity shown = host.follow(NotificationActivity.class);
		((Button)shown.findViewById(R.id.button01)).performClick();
		// Waits for both ends to agree: the server's record is ACCEPTED with response Yes, and the
		// inbox row is re-read on every poll so an updated row object is seen.
		host.waitFor("answer", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				VideoServerStandIn.CommandRecord c = record(question);
				CommandWrapper row = (CommandWrapper)inbox.getItemAtPosition(1); // updated from the result
				return "ACCEPTED".equals(c.state) && "Yes".equals(c.response) && "Yes".equals(row.getCommand().getResponse());
			}
		});
	}

	@Test
	public void downloadCommandStoresServedFile() throws Exception
	{
		// The download is written under the external storage directory, so that storage must
		// report mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // an SD card is in
		host.logOn();
		// For DOWNLOAD_FILE the file name is the first text argument; the server serves the test
		// resource downloads/briefing.txt, which is compared byte for byte below.
		final String id = host.server.queueCommand(host.deviceId(), "DOWNLOAD_FILE", "briefing.txt", "Read before the shift");
		NotificationActivity shown = host.follow(NotificationActivity.class);
		((Button)shown.findViewById(R.id.button01)).performClick(); // Accept
		final DownloadActivity download = host.follow(DownloadActivity.class);
		host.waitFor("download", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return download.isDestroyed() && "ACCEPTED".equals(record(id).state);
			}
		});
		// The expected location is the external storage directory, then the app name, then
		// downloads, then the served file name.
		File stored = new File(Environment.getExternalStorageDirectory(),
				host.app.getString(R.string.app_name) + "/downloads/briefing.txt");
		assertArrayEquals(Files.readAllBytes(new File(getClass().getClassLoader().getResource("downloads/briefing.txt").toURI()).toPath()),
				Files.readAllBytes(stored.toPath()));
		// Once stored, the app opens the file with ACTION_VIEW on its file URI and the text/plain
		// type.
		Intent open = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(stored), open.getData());
		assertEquals("text/plain", open.getType());

		// A server that answers chunked, with no length and no type, is read as well.
		HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		chunked.createContext("/", exchange ->
		{
			// With the JDK HttpServer a length of 0 sends the body chunked with no Content-Length,
			// and no Content-Type is set either.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("Gate code 4711".getBytes());
			exchange.close();
		});
		chunked.start();
		try
		{
			// Opened straight by intent with the URL, skipping any command; the stored name comes
			// from the last path segment, notes.txt.
			final DownloadActivity second = host.open(DownloadActivity.class, new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://127.0.0.1:" + chunked.getAddress().getPort() + "/notes.txt")));
			// The activity destroying itself is the sign that the download has finished.
			host.waitFor("chunked download", 10000, () -> second.isDestroyed());
		}
		finally
		{
			chunked.stop(0);
		}
		// The second file lands in the same downloads folder as the first.
		stored = new File(stored.getParentFile(), "notes.txt");
		assertEquals("Gate code 4711", new String(Files.readAllBytes(stored.toPath())));
		// The next started activity is the open of notes.txt, since the briefing's open intent was
		// already taken off the queue above.
		assertEquals(Uri.fromFile(stored), shadowOf(host.app).getNextStartedActivity().getData());
	}

	@Test
	public void outboxListsVideoSentToAnotherUser() throws Exception
	{
		MainActivity main = host.logOn();
		Recipient bob = new Recipient();
		bob.setId(2);
		bob.setName("Bob Baker");
		bob.setType(RecipientType.USER);
		// Posting a view-screencast command through the service's command service is what puts a
		// sent item in the outbox; the arguments are recipients, screencast id, title and message.
		host.service(ClientService.class).getServiceContext().getCommandService()
				.postViewScreencast(Arrays.asList(bob), "ops-desk", "Operations desk", "Watch this");

		ListView outbox = openFolder(main, 1);
		assertEquals(1, outbox.getCount());
		// A null convertView makes the adapter build a new row, whose text views can then be read.
		View row = outbox.getAdapter().getView(0, null, outbox);
		assertEquals("Operations desk", ((TextView)row.findViewById(R.id.firstLine)).getText().toString());
		// Only the start is checked because the second line begins with the recipient's name and
		// may carry more after it.
		assertTrue(((TextView)row.findViewById(R.id.secondLine)).getText().toString().startsWith("Bob Baker"));

		outbox.performItemClick(null, 0, 0);
		NotificationActivity shown = host.follow(NotificationActivity.class);
		Button play = (Button)shown.findViewById(R.id.button01);
		assertEquals(host.app.getString(R.string.play_video), play.getText().toString());
		play.performClick();
		Intent viewer = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer is addressed by the screencast id as the last path segment.
		assertEquals("ops-desk", viewer.getData().getLastPathSegment());
	}

	@Test
	public void eachDirectiveOpensItsActivity() throws Exception
	{
		host.logOn();
		String base = host.server.getProfileUrl().replaceAll("(//[^/]*).*", "$1");
		// The CameraInfo XML supplies server, port and URI for the viewer URL and the caption for
		// the title extra.
		Intent i = execute(DirectiveType.VIEW_CAMERA_INFO, "<CameraInfo><CameraType>0</CameraType><Caption>Harbour gate</Caption>"
				+ "<Server>127.0.0.1</Server><Port>8081</Port><URI>/cameras/harbour/video.mjpg</URI></CameraInfo>");
		assertEquals(ViewerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8081/cameras/harbour/video.mjpg", i.getDataString());
		assertEquals("Harbour gate", i.getStringExtra(Intent.EXTRA_TITLE));
		// The parameter is a URL, a space and a caption; the intent's URL gains the explicit
		// default port 80.
		i = execute(DirectiveType.VIEW_CAMERA_URI, "http://127.0.0.1/lobby.mjpg?fps=5 Lobby");
		assertEquals(ViewerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://127.0.0.1:80/lobby.mjpg?fps=5", i.getDataString());
		// The parameter holds fields separated by "!"; the expected URL uses only the device id,
		// as base + "/video/device-9".
		i = execute(DirectiveType.VIEW_VIDEO, "4!device-9!device-9!Night patrol");
		assertEquals(ViewerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(base + "/video/device-9", i.getDataString());
		i = execute(DirectiveType.VIEW_URL, "http://127.0.0.1/plan.html");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1/plan.html", i.getDataString());
		// A phone call directive starts ACTION_CALL on a tel: URI and also switches the audio mode
		// to in-call.
		i = execute(DirectiveType.PLACE_PHONE_CALL, "5551234");
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:5551234", i.getDataString());
		assertEquals(AudioManager.MODE_IN_CALL, ((AudioManager)host.app.getSystemService(Context.AUDIO_SERVICE)).getMode());
		// Both download directives open DownloadActivity on base + "/downloads/" + the parameter.
		for (DirectiveType d : new DirectiveType[] { DirectiveType.DOWNLOAD_FILE, DirectiveType.DOWNLOAD_IMAGE })
		{
			i = execute(d, "site-map.jpg");
			assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(base + "/downloads/site-map.jpg", i.getDataString());
		}
		// a path keeps its folders
		assertEquals(base + "/downloads/maps/site-map.jpg", execute(DirectiveType.DOWNLOAD_FILE, "maps/site-map.jpg").getDataString());
		assertEquals(TransmitActivity.class.getName(), execute(DirectiveType.TURN_ON_CAMERA, "").getComponent().getClassName());
		i = execute(DirectiveType.GO_OFF_DUTY, "");
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(MainActivity.ACTION_PROMPT_SHUTDOWN, i.getAction());
		i = execute(DirectiveType.TEXT_MESSAGE, "");
		assertEquals(NotificationActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.hasExtra(ClientService.EXTRA_COMMAND));
		// TURN_OFF_CAMERA starts no activity, so the started-activity queue returns null.
		assertNull(execute(DirectiveType.TURN_OFF_CAMERA, ""));
	}

	/**
	 * The large qualifier picks the layout in which the folder list and the message list share one
	 * screen.
	 */
	@Test
	@Config(qualifiers = "large")
	public void twoPaneHistoryKeepsOpenFolderWhenRecreated() throws Exception
	{
		host.logOn();
		ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
		try
		{
			// Position 1 is the outbox; after recreation the fragment found by its tag must still
			// carry the OUTBOX type argument.
			AppHost.find(controller.get().findViewById(R.id.list), ListView.class).performItemClick(null, 1, 1);
			host.pump();
			controller.recreate();
			host.pump();
			assertEquals(MessageListFragment.Type.OUTBOX.toString(), controller.get().getSupportFragmentManager()
					.findFragmentByTag(MessageListFragment.class.getName()).getArguments().getString("type"));
		}
		finally
		{
			// Runs even when an assertion fails, so the recreated activity is always taken through
			// pause, stop and destroy.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void answerWithoutConnectedServiceClosesMessage() throws Exception
	{
		host.logOn();
		// The message's bind to ClientService never connects, as when the service is not running.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, ClientService.class));
		host.server.queueCommand(host.deviceId(), "TEXT_MESSAGE", null, "Need backup?", "YesNo", null);
		NotificationActivity shown = host.follow(NotificationActivity.class);
		((Button)shown.findViewById(R.id.button01)).performClick();
		// Even without the service, answering finishes the message and returns the answered
		// command in the result intent.
		assertTrue(shown.isFinishing());
		CommandWrapper answered = shadowOf(shown).getResultIntent().getParcelableExtra(ClientService.EXTRA_COMMAND);
		assertEquals("Yes", answered.getCommand().getResponse());
	}

	/** Runs a command with the given directive as the app does and returns the activity it starts. */
	private Intent execute(DirectiveType directive, String parameter) throws Exception
	{
		// Only the directive and parameter are set, so each directive is tested in isolation from
		// server data.
		Command c = new Command();
		c.setDirective(directive);
		c.setParameter(parameter);
		// Runs against whichever activity is on top; the returned intent is null when nothing was
		// started.
		new CommandWrapper(c).execute(host.top());
		return shadowOf(host.app).getNextStartedActivity();
	}

	/** Opens History from the launcher, taps a folder and waits until its first page is in. */
	private ListView openFolder(MainActivity main, int folder) throws Exception
	{
		// Relies on History being second to last in the launcher and Alert last, so a launcher
		// with five rows gives row 3.
		ListView launcher = ((LauncherListFragment)main.getSupportFragmentManager().findFragmentById(R.id.launcherList)).getListView();
		int row = launcher.getCount() - 2; // History comes before Alert, the last row
		launcher.performItemClick(null, row, row);
		HistoryActivity history = host.follow(HistoryActivity.class);
		// Folder 0 is the inbox and folder 1 the outbox.
		AppHost.find(history.findViewById(R.id.list), ListView.class).performItemClick(null, folder, folder);
		host.pump();
		final ListView list = ((MessageListFragment)history.getSupportFragmentManager()
				.findFragmentByTag(MessageListFragment.class.getName())).getListView();
		host.waitFor("first page", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// A null item at the last position is treated as a page not yet loaded, so the
				// wait lasts until it holds a command.
				return list.getCount() > 0 && list.getItemAtPosition(list.getCount() - 1) != null;
			}
		});
		return list;
	}

	private VideoServerStandIn.CommandRecord record(String id)
	{
		// Linear search of the server's command log; returns null when no record has that id.
		for (VideoServerStandIn.CommandRecord c : host.server.getCommands())
			if (c.id.equals(id))
				return c;
		return null;
	}
}
