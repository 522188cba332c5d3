package com.brisabex.realityvision.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisabex.realityvision.android.data.ServiceUris;
import com.brisabex.realityvision.android.mjpeg.MotionJpegStream;
import com.lansaria.insight32.android.R;

import standin.VideoServerStandIn;

/**
 * Transmit: camera preview frames (NV21 from Robolectric's camera, through the yuv2rgb JNI
 * library) become this device's live feed on the stand-in. Default (legacy) graphics: the
 * Bitmap keeps the pixels set, compress writes a real JPEG through ImageIO and decode reads it
 * back. All tests here share one sandbox: the JVM lets only one class loader hold the library.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitTest
{
	private static final int WIDTH = 320, HEIGHT = 240;
	/** A plain red NV21 frame: Y 81, V 240, U 90. */
	private static final byte[] FRAME = new byte[WIDTH * HEIGHT * 3 / 2];
	static
	{
		Arrays.fill(FRAME, 0, WIDTH * HEIGHT, (byte)81);
		for (int i = WIDTH * HEIGHT; i < FRAME.length; i += 2)
		{
			FRAME[i] = (byte)240;
			FRAME[i + 1] = (byte)90;
		}
	}
	private AppHost host;
	private TransmitActivity transmit;
	private boolean surface;
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp()
	{
		host = new AppHost();
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Android keeps the connectivity broadcast sticky; onStart's registerReceiver gets it at once.
		host.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@After
	public void tearDown() throws Exception
	{
		host.close();
		Locale.setDefault(locale);
		if (transmit != null)
			surface(); // the closed screen's surface goes, which ends the transmit thread
	}

	/** Logs on and taps a launcher row (0 Transmit, 3 Alert, with a camera). */
	private void openTransmit(int row) throws Exception
	{
		MainActivity main = host.logOn();
		ListView list = ((LauncherListFragment)main.getSupportFragmentManager().findFragmentById(R.id.launcherList)).getListView();
		list.performItemClick(null, row, row);
		transmit = host.follow(TransmitActivity.class);
		stepUntil("frames at the stand-in", framesAtStandIn(1));
	}

	/** One turn of the device: the main looper, the window system and the camera. */
	private void step() throws Exception
	{
		host.pump();
		surface();
		// The camera fills the buffer the app queued and hands it back.
		Camera camera = ReflectionHelpers.getField(transmit, "camera");
		if (camera != null && !shadowOf(camera).getAddedCallbackBuffers().isEmpty())
		{
			byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
			System.arraycopy(FRAME, 0, buffer, 0, Math.min(FRAME.length, buffer.length));
			shadowOf(camera).invokePreviewCallback(buffer);
		}
		Thread.sleep(20);
	}

	/** The window system's part: a SurfaceView shown gets its surface, a hidden one loses it. */
	private void surface()
	{
		SurfaceView view = (SurfaceView)transmit.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		boolean shown = view.getVisibility() == View.VISIBLE;
		if (shown != surface)
		{
			surface = shown;
			for (SurfaceHolder.Callback c : holder.getCallbacks())
				if (shown)
					c.surfaceCreated(holder);
				else
					c.surfaceDestroyed(holder);
		}
	}

	private void stepUntil(String what, Callable<Boolean> condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			step();
		}
	}

	private Callable<Boolean> framesAtStandIn(int count)
	{
		return () -> host.server.getReceivedFrames(host.deviceId()).size() >= count;
	}

	private static void assertRed(Bitmap bitmap)
	{
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
	}

	@Test
	public void previewFramesWithTheGpsFixBecomeTheLiveFeedThatAViewerReceives() throws Exception
	{
		openTransmit(0);
		// A device whose numbers take a decimal comma still sends the fix with points.
		Locale.setDefault(Locale.GERMANY);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.5);
		fix.setLongitude(-121.25);
		fix.setTime(1700000000045L); // 22:13:20.045 GMT
		shadowOf((LocationManager)host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		stepUntil("frames at the stand-in", framesAtStandIn(2));
		// The fix posted to the server keeps its milliseconds.
		stepUntil("the fix at the stand-in", () -> host.server.getGpsPosts(host.deviceId()).stream().anyMatch(p -> p.contains("$GPGGA")));
		for (String post : host.server.getGpsPosts(host.deviceId()))
			if (post.contains("$GPGGA"))
				assertEquals("221320.045", post.split(",")[1]);
		// The frame sent is shown.
		assertRed(((BitmapDrawable)((ImageView)transmit.findViewById(R.id.imageView)).getDrawable()).getBitmap());

		// Another user watches RovingVideoServerURI/<deviceId>; the stand-in writes the GPGGA that
		// came with each frame into the frame's EXIF.
		ServiceUris uris = host.service(ClientService.class).getServiceManager().getServiceUris();
		DefaultHttpClient http = new DefaultHttpClient();
		http.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("bob", "bob-pw"));
		MotionJpegStream viewer = new MotionJpegStream(ServiceUris.combineUris(uris.getVideoStreamingBaseUri(), host.deviceId()), http, null);
		double[] position = new double[2];
		FutureTask<Bitmap> watched = new FutureTask<Bitmap>(() -> {
			viewer.connect();
			viewer.readBitmap();
			Bitmap b = viewer.readBitmap();
			TiffImageMetadata.GPSInfo gps = ((JpegImageMetadata)Sanselan.getMetadata(viewer.getBuffer().array())).getExif().getGPS();
			position[0] = gps.getLatitudeAsDegreesNorth();
			position[1] = gps.getLongitudeAsDegreesEast();
			return b;
		});
		new Thread(watched).start();
		stepUntil("frames at the viewer", watched::isDone);
		viewer.close();
		assertEquals(WIDTH, watched.get().getWidth());
		assertRed(watched.get());
		assertEquals(38.5, position[0], 0.001);
		assertEquals(-121.25, position[1], 0.001);
	}

	@Test
	public void theCommentGivenOnLeavingReachesTheSession() throws Exception
	{
		openTransmit(0);
		transmit.onBackPressed();
		step();
		TransmitCommentDialog dialog = (TransmitCommentDialog)ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.edit)).setText("Smoke on Main St");
		dialog.getButton(TransmitCommentDialog.BUTTON_POSITIVE).performClick();
		// The stand-in numbers sessions from 1; this transmit made the first.
		stepUntil("the comment", () -> host.server.getComments(1).size() == 1);
		assertEquals("Smoke on Main St", host.server.getComments(1).get(0).text);
		assertEquals(AppHost.USER, host.server.getComments(1).get(0).username);
		assertTrue(transmit.isFinishing());
	}

	@Test
	public void alertPostsAlertOnceTheStreamIsOpenAndConnectedOnLeaving() throws Exception
	{
		openTransmit(3);
		stepUntil("ALERT", () -> host.server.getStatuses(host.deviceId()).contains("ALERT"));
		assertEquals(host.app.getString(R.string.transmit_title_alert), transmit.getTitle().toString());
		List<String> statuses = host.server.getStatuses(host.deviceId());
		assertEquals("ALERT", statuses.get(statuses.size() - 1));
		transmit.onBackPressed();
		stepUntil("CONNECTED", () -> host.server.getStatuses(host.deviceId()).size() > statuses.size());
		assertEquals("CONNECTED", host.server.getStatuses(host.deviceId()).get(statuses.size()));
	}

	@Test
	public void turnOnCameraThenCommandsWhileStreaming() throws Exception
	{
		host.logOn();
		host.server.queueCommand(host.deviceId(), "TURN_ON_CAMERA", null, null);
		transmit = host.follow(TransmitActivity.class);
		stepUntil("frames at the stand-in", framesAtStandIn(1));

		// A message asks first; Dismiss answers the server and the stream goes on.
		String message = host.server.queueCommand(host.deviceId(), "TEXT_MESSAGE", null, "Hello");
		stepUntil("the command dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		stepUntil("the dismissal", () -> host.server.getCommands().stream().anyMatch(c -> c.id.equals(message) && "DISMISSED".equals(c.state)));
		stepUntil("more frames", framesAtStandIn(host.server.getReceivedFrames(host.deviceId()).size() + 1));

		// TURN_OFF_CAMERA is carried out at once and closes the screen.
		host.server.queueCommand(host.deviceId(), "TURN_OFF_CAMERA", null, null);
		stepUntil("the screen to close", transmit::isFinishing);
	}

	@Test
	public void settingsFromTheMenu() throws Exception
	{
		openTransmit(0);
		shadowOf(transmit).clickMenuItem(R.id.settings);
		step();
		Dialog settings = ShadowDialog.getLatestDialog();
		((SeekBar)settings.findViewById(R.id.seekbarQuality)).setProgress(0);
		((SeekBar)settings.findViewById(R.id.seekbarBandwidth)).setProgress(2);
		((CheckBox)settings.findViewById(R.id.checkboxStats)).setChecked(true);
		TextView stats = (TextView)transmit.findViewById(R.id.debugView);
		stepUntil("statistics", () -> stats.getText().toString().startsWith("Frame Rate: "));

		// Another resolution while transmitting asks, then saves and leaves through the comment.
		((Spinner)settings.findViewById(R.id.spinner1)).setSelection(1);
		stepUntil("the warning", () -> ShadowDialog.getLatestDialog() != settings);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TransmitCommentDialog);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertEquals("640 x 480", prefs.getString("transmit.resolution", null));
		assertEquals("50", prefs.getString("transmit.quality", null));
		assertEquals("200", prefs.getString("transmit.bandwidth", null));
		assertTrue(prefs.getBoolean("trasmit.debug", false));
	}

	@Test
	public void theResolutionWarningOutlivesTheScreenMadeAgain() throws Exception
	{
		openTransmit(0);
		shadowOf(transmit).clickMenuItem(R.id.settings);
		step();
		Dialog settings = ShadowDialog.getLatestDialog();
		((Spinner)settings.findViewById(R.id.spinner1)).setSelection(1);
		stepUntil("the warning", () -> ShadowDialog.getLatestDialog() != settings);
		// A change the screen does not handle itself (a new locale, say) makes it again, warning and all.
		transmit.recreate();
		host.pump();
		surface(); // the old screen's surface goes
		transmit = (TransmitActivity)host.top();
		surface = false;
		ImageView sent = (ImageView)transmit.findViewById(R.id.imageView);
		stepUntil("a frame sent by the new screen", () -> ((BitmapDrawable)sent.getDrawable()).getBitmap() != null);
		AlertDialog warning = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.transmit_resolution_change), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TransmitCommentDialog);
	}

	@Test
	public void shareTheLiveFeedWithAllUsers() throws Exception
	{
		openTransmit(0);
		shadowOf(transmit).clickMenuItem(R.id.share);
		step();
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0); // live
		step();
		AlertDialog recipients = (AlertDialog)ShadowDialog.getLatestDialog();
		ExpandableListView list = AppHost.find(recipients.getWindow().getDecorView(), ExpandableListView.class);
		stepUntil("the groups", () -> list.getExpandableListAdapter().getChild(0, 0) != null);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0); // All users
		recipients.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Send
		stepUntil("the feed shared with bob", () -> {
			for (VideoServerStandIn.CommandRecord c : host.server.getCommands())
				if ("bob".equals(c.targetUser))
					return c.parameter.contains("<URI>" + host.deviceId() + "</URI>") && c.parameter.contains("Live");
			return false;
		});
	}
}
