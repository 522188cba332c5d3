package com.brisabex.realityvision.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brisabex.android.net.sip.EchoPeer;
import com.brisabex.android.net.sip.NativeCodecRunner;
import com.brisabex.android.net.sip.SipAudioCall;
import com.lansaria.insight32.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The call bar after log-on: a channel chosen in the channel dialog calls the SIP peer (baresip)
 * through the stand-in's GetSipEndpoint, the talk button opens the microphone, and another channel
 * replaces the call, and the Off channel ends it.
 */
@RunWith(NativeCodecRunner.class)
public class CallBarTest
{
	private AppHost host;
	private EchoPeer peer;

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
		peer = EchoPeer.start(0);
		System.setProperty("standin.sip.port", String.valueOf(peer.port));
	}

	@After
	public void tearDown() throws Exception
	{
		host.close();
		System.clearProperty("standin.sip.port");
		peer.stop();
	}

	private void choose(MainActivity main, int channel) throws Exception
	{
		main.findViewById(R.id.channelSettings).performClick();
		host.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = AppHost.find(dialog.getWindow().getDecorView(), ListView.class);
		list.performItemClick(null, channel, channel);
		host.pump();
	}

	@Test
	public void channelCallsPeerSwitchesAndOffEndsCall() throws Exception
	{
		final MainActivity main = host.logOn();
		final SipCallService service = host.service(SipCallService.class);
		final Button talk = (Button)main.findViewById(R.id.speakNowPort);
		host.waitFor("call bar", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return main.findViewById(R.id.callLayout).getVisibility() == View.VISIBLE;
			}
		});
		// A second main screen made again with its channel dialog open, then closed: the dialog
		// comes back closed, and the closed screen's call bar hears no more of the service
		ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
		host.pump();
		other.get().findViewById(R.id.channelSettings).performClick();
		host.pump();
		other.recreate();
		host.pump();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Button closedTalk = (Button)other.get().findViewById(R.id.speakNowPort);
		String closedText = closedTalk.getText().toString();
		other.pause().stop().destroy();

		choose(main, 1);
		host.waitFor("call established", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return talk.isEnabled();
			}
		});
		final SipAudioCall call = service.getActiveCall();
		assertTrue(call.isInCall());
		assertEquals("Dispatch", talk.getText().toString());

		long now = SystemClock.uptimeMillis();
		talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(call.isMuted());
		talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(call.isMuted());
		// A press that the system cancels closes the microphone as a release does
		talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertTrue(call.isMuted());
		// The closed screen's bar was not told of the Dispatch channel
		assertEquals(closedText, closedTalk.getText().toString());

		// Patrol straight after Dispatch: the Dispatch call ends and Patrol's is established
		choose(main, 2);
		host.waitFor("Patrol call", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				SipAudioCall active = service.getActiveCall();
				return active != null && active != call && active.isInCall() && talk.isEnabled();
			}
		});
		assertFalse(call.isInCall());
		assertEquals("Patrol", talk.getText().toString());
		final SipAudioCall patrol = service.getActiveCall();

		choose(main, 0);
		host.waitFor("call ended", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !talk.isEnabled() && !patrol.isInCall();
			}
		});
		assertNull(service.getActiveCall());
		assertEquals(main.getString(R.string.off_channel_label), talk.getText().toString());
	}

	@Test
	public void serviceDestroyedWhileLoadingChannelsHoldsNoWakeLock() throws Exception
	{
		final MainActivity main = host.logOn();
		host.waitFor("call bar", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return main.findViewById(R.id.callLayout).getVisibility() == View.VISIBLE;
			}
		});
		// A second channel load, held back until the service has been stopped and destroyed
		final List<Runnable> loads = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor()
		{
			public void execute(Runnable load)
			{
				loads.add(load);
			}
		});
		host.service(SipCallService.class).onStartCommand(new Intent(Intent.ACTION_RUN), 0, 1);
		host.app.stopService(new Intent(host.app, SipCallService.class));
		host.pump();
		for (Runnable load : loads)
			load.run();
		host.pump();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
