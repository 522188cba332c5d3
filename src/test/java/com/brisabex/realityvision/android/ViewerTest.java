package com.brisabex.realityvision.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.brisabex.realityvision.android.data.MotionJpegSource;
import com.brisabex.realityvision.android.mjpeg.MotionJpegTransmitClient;
import com.brisabex.realityvision.ws.rs.data.CameraInfo;
import com.brisabex.realityvision.ws.rs.data.Session;
import com.brisabex.realityvision.ws.rs.data.User;
import com.lansaria.insight32.android.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.VideoServerStandIn;

/**
 * The viewer against the stand-in: a camera's MJPEG frames and PTZ buttons, a recorded session
 * with its archive controls and comments, and sharing a camera with another user.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest
{
	private AppHost host;
	private MainActivity main;

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
		main = host.logOn();
	}

	@After
	public void tearDown() throws Exception
	{
		host.close();
	}

	/** Opens the viewer as the camera list does, for a camera of the stand-in's catalog. */
	private ViewerActivity openCamera(String caption) throws Exception
	{
		return open(new ServiceContext(main).getCatalogService().getFixedCameras(), caption);
	}

	/** Opens the viewer as the lists do, for a source of the given catalog list. */
	private ViewerActivity open(List<CameraInfo> sources, String caption) throws Exception
	{
		for (CameraInfo ci : sources)
			if (ci.getCaption().equals(caption))
				return host.open(ViewerActivity.class, new MotionJpegSource(main, ci).createViewIntent(main));
		throw new AssertionError("no source " + caption);
	}

	private void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		host.waitFor(what, 20000, condition);
	}

	private static Bitmap shown(ImageView image)
	{
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)image.getDrawable()).getBitmap() : null;
	}

	/** Bob's calls to the stand-in, with his credentials sent up front. */
	private DefaultHttpClient bob()
	{
		DefaultHttpClient client = new DefaultHttpClient();
		client.addRequestInterceptor((request, context) ->
				request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bob-pw".getBytes())));
		return client;
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + host.server.getPort() + path;
	}

	/**
	 * Bob's phone transmits a few frames and comments on the session; alice opens the recording
	 * from the video history as the list does.
	 */
	private ViewerActivity openRecordedSession() throws Exception
	{
		Session recorded = record(-1);
		bob().execute(new HttpGet(url("/MR/Rest/ClientTransaction/AddSessionComment?sessionId=" + recorded.getSessionId()
				+ "&comment=Gate%20open"))).getEntity().consumeContent();
		return host.open(ViewerActivity.class, new MotionJpegSource(recorded, new ServiceContext(main)).createViewIntent(main));
	}

	/** Bob's phone transmits a few frames; returns the newest recorded session once it has stopped, other than one given. */
	private Session record(int otherThan) throws Exception
	{
		MotionJpegTransmitClient transmit = new MotionJpegTransmitClient(url("/video/bob-phone"), bob());
		transmit.open();
		for (int i = 0; i < 4; i++)
		{
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
			transmit.write(jpeg.toByteArray(), 0, jpeg.size());
			Thread.sleep(300);
		}
		transmit.close();
		ServiceContext context = new ServiceContext(main);
		Session[] recorded = new Session[1];
		waitFor("recorded session", () ->
		{
			recorded[0] = context.getClientTransaction().searchVideoHistory(null, 0, 20).getSessions().get(0);
			return recorded[0].getSessionId() != otherThan && recorded[0].getStopTime().getTimeInMillis() > 0;
		});
		return recorded[0];
	}

	/** Opens the comments beside the video through the display settings panel. */
	private ExpandableListView showComments(ViewerActivity viewer) throws Exception
	{
		ExpandableListView list = (ExpandableListView)viewer.findViewById(R.id.listView);
		waitFor("session loaded", () -> list.getExpandableListAdapter() != null
				&& viewer.findViewById(R.id.viewer_display_comments_video) != null);
		viewer.findViewById(R.id.viewer_display_settings_btn).performClick();
		viewer.findViewById(R.id.viewer_display_comments_video).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		waitFor("comments reloaded", () -> list.getExpandableListAdapter() != null);
		return list;
	}

	/** The archive controls in their own window; a tap on the video shows them again once faded. */
	private static MediaController controls(ViewerActivity viewer)
	{
		for (int tap = 0; tap < 2; tap++)
		{
			for (View window : ((ShadowWindowManagerImpl)Shadow.extract(viewer.getSystemService(Context.WINDOW_SERVICE))).getViews())
				if (AppHost.find(window, MediaController.class) != null && AppHost.find(window, MediaController.class).isShowing())
					return AppHost.find(window, MediaController.class);
			viewer.findViewById(R.id.imageView).performClick();
		}
		return null;
	}

	private String firstComment(ExpandableListView list, int group)
	{
		View row = list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
		return ((TextView)row.findViewById(R.id.firstLine)).getText().toString();
	}

	/** Presses the group's plus button, types the comment and presses OK. */
	private void addComment(ExpandableListView list, int group, final String text) throws Exception
	{
		View plus = list.getExpandableListAdapter().getGroupView(group, true, null, list).findViewById(R.id.plusButton);
		assertEquals(View.VISIBLE, plus.getVisibility());
		plus.performClick();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		AppHost.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("comment listed", () -> list.getExpandableListAdapter() != null && text.equals(firstComment(list, group)));
	}

	/** Taps a PTZ button until the stand-in gets the command: a tap while a request runs is dropped. */
	private void tap(View button, String request) throws Exception
	{
		waitFor(request, () ->
		{
			if (!host.server.getPtzRequests().contains(request))
				button.performClick();
			return host.server.getPtzRequests().contains(request);
		});
	}

	@Test
	public void cameraStreamShowsFramesAndPtzButtonsReachCamera() throws Exception
	{
		ViewerActivity viewer = openCamera("Harbour gate");
		ImageView image = (ImageView)viewer.findViewById(R.id.imageView);
		waitFor("frame", () -> image.getVisibility() == View.VISIBLE && shown(image) != null);
		assertEquals(320, shown(image).getWidth());
		waitFor("WATCHING", () -> host.server.getStatuses(host.deviceId()).contains("WATCHING"));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.ptzLayout).getVisibility());

		tap(viewer.findViewById(R.id.imageLeft), "harbour left");
		tap(viewer.findViewById(R.id.imageLeftRight), "harbour pan");
	}

	/** Plays to the end and presses replay: frames show again. */
	private void replayAtEnd(ViewerActivity viewer) throws Exception
	{
		ImageView image = (ImageView)viewer.findViewById(R.id.imageView);
		View replay = viewer.findViewById(R.id.replayButton);
		waitFor("end of video", () -> replay.getVisibility() == View.VISIBLE);
		Bitmap last = shown(image);
		replay.performClick();
		waitFor("frames again", () -> shown(image) != last && replay.getVisibility() != View.VISIBLE);
	}

	@Test
	public void videoFileAndRecordingReplayAtTheirEnd() throws Exception
	{
		replayAtEnd(open(new ServiceContext(main).getCatalogService().getVideofiles(), "Night patrol"));
		replayAtEnd(openRecordedSession());
	}

	@Test
	public void sessionCommentsLoadAndNewOnesReachServer() throws Exception
	{
		ViewerActivity viewer = openRecordedSession();
		ExpandableListView list = showComments(viewer);
		assertNotNull(controls(viewer));
		assertEquals("Gate open", firstComment(list, 0));

		addComment(list, 0, "Checked the gate");
		List<VideoServerStandIn.SessionComment> comments = host.server.getComments(viewer.getViewer().getSession().getSessionId());
		assertEquals("Checked the gate", comments.get(1).text);
		assertEquals("alice", comments.get(1).username);

		// A frame comment, while paused, is shown with the paused frame rather than the server's thumbnail.
		controls(viewer).findViewById(Resources.getSystem().getIdentifier("pause", "id", "android")).performClick();
		addComment(list, 1, "Truck at the gate");
		comments = host.server.getComments(viewer.getViewer().getSession().getSessionId());
		assertEquals(Integer.valueOf(viewer.getViewer().getLastFrameId()), comments.get(2).frameId);
		View row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		assertEquals(320, shown((ImageView)row.findViewById(R.id.icon)).getWidth());

		// A comment that does not reach the server leaves the comments shown.
		host.server.stop();
		list.getExpandableListAdapter().getGroupView(0, true, null, list).findViewById(R.id.plusButton).performClick();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		AppHost.find(dialog.getWindow().getDecorView(), EditText.class).setText("Gate closed");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("failure shown", () -> host.app.getString(R.string.comment_add_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(list.getExpandableListAdapter());
		assertEquals("Checked the gate", firstComment(list, 0));
	}

	/** A viewer that gets a new intent while stopped plays the new recording and loads its session. */
	@Test
	public void newIntentPlaysItsOwnRecordingAndSession() throws Exception
	{
		ServiceContext context = new ServiceContext(main);
		Session first = record(-1), second = record(first.getSessionId());
		// Earlier cases in this JVM may have cached sessions with the same ids; both are loaded here.
		context.getServiceManager().getSessionCache().clear();
		ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class,
				new MotionJpegSource(first, context).createViewIntent(main)).setup();
		try
		{
			ViewerActivity viewer = controller.get();
			waitFor("first session", () -> viewer.getViewer().getSession() != null);
			controller.pause().stop();
			controller.newIntent(new MotionJpegSource(second, context).createViewIntent(main));
			controller.restart().start().resume();
			waitFor("second session", () -> viewer.getViewer().getSession() != null
					&& viewer.getViewer().getSession().getSessionId() == second.getSessionId());
		}
		finally
		{
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void sharedCameraReachesChosenUsersInbox() throws Exception
	{
		bob().execute(new HttpPost(url("/RV/Rest/Configuration/Connect"))).getEntity().consumeContent();
		ViewerActivity viewer = openCamera("Lobby");
		shadowOf(viewer).clickMenuItem(R.id.share);
		host.pump();
		AlertDialog recipients = (AlertDialog)ShadowDialog.getLatestDialog();
		ExpandableListView list = AppHost.find(recipients.getWindow().getDecorView(), ExpandableListView.class);
		ExpandableListAdapter users = list.getExpandableListAdapter();
		waitFor("signed-on users", () -> users.getChild(1, 0) != null);
		assertEquals(1, users.getChildrenCount(1));
		assertEquals("bob", ((User)users.getChild(1, 0)).getUsername());
		assertFalse(recipients.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		recipients.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();

		AlertDialog send = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)send.findViewById(R.id.edit)).setText("Who is at the door?");
		send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("command for bob", () ->
		{
			for (VideoServerStandIn.CommandRecord c : host.server.getCommands())
				if ("bob".equals(c.targetUser) && "VIEW_CAMERA_INFO".equals(c.directive) && "Who is at the door?".equals(c.message))
					return c.parameter.contains("<Caption>Lobby</Caption>")
							&& viewer.getSupportFragmentManager().findFragmentByTag("progress") == null;
			return false;
		});
	}

	/** The shown dialog whose message is the send failure's, or null. */
	private AlertDialog retryDialog()
	{
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && d.findViewById(android.R.id.message) != null
					&& host.app.getString(R.string.send_video_error).equals(((TextView)d.findViewById(android.R.id.message)).getText().toString()))
				return (AlertDialog)d;
		return null;
	}

	/** Runs the held background work of the app's tasks, then their results on the main thread. */
	private void runHeld(List<Runnable> held) throws Exception
	{
		host.pump();
		while (!held.isEmpty())
			held.remove(0).run();
		host.pump();
	}

	@Test
	public void shareDialogsSurviveRecreationAndRetryAFailedSend() throws Exception
	{
		bob().execute(new HttpPost(url("/RV/Rest/Configuration/Connect"))).getEntity().consumeContent();
		CameraInfo lobby = null;
		for (CameraInfo ci : new ServiceContext(main).getCatalogService().getFixedCameras())
			if (ci.getCaption().equals("Lobby"))
				lobby = ci;
		// The viewer in a controller of its own, which recreates it as Android does for a change it does not handle.
		ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class,
				new MotionJpegSource(main, lobby).createViewIntent(main)).setup();
		try
		{
			shadowOf(controller.get()).clickMenuItem(R.id.share);
			host.pump();
			controller.recreate();
			host.pump();
			AlertDialog recipients = (AlertDialog)ShadowDialog.getLatestDialog();
			assertTrue(recipients.isShowing());
			ExpandableListView list = AppHost.find(recipients.getWindow().getDecorView(), ExpandableListView.class);
			ExpandableListAdapter users = list.getExpandableListAdapter();
			waitFor("signed-on users", () -> users.getChild(1, 0) != null);
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
			recipients.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.pump();
			((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("Who is at the door?");
			controller.recreate();
			host.pump();
			AlertDialog send = (AlertDialog)ShadowDialog.getLatestDialog();
			assertTrue(send.isShowing());
			assertEquals("Who is at the door?", ((EditText)send.findViewById(R.id.edit)).getText().toString());

			// The send runs once the viewer is made again, and fails: the server has gone.
			List<Runnable> held = new ArrayList<Runnable>();
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.pump();
			controller.recreate();
			host.server.stop();
			runHeld(held);
			assertNotNull(retryDialog());
			controller.recreate();
			host.pump();
			retryDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			runHeld(held);
			assertNotNull(retryDialog());
		}
		finally
		{
			controller.pause().stop().destroy();
		}
	}
}
