/*
 * Covers log-on and what follows it. Most tests begin with host.logOn, which returns the
 * MainActivity. Each then acts on host.server, by queuing commands, disconnecting the device or
 * stopping it, and checks the effect on dialogs, started intents and the ClientService or
 * SipCallService state. The remaining tests exercise parts directly: the credentials cache, the
 * host name verifier, the certificate prompt across recreation, and ServiceQueue's replacement and
 * pause handling. Those queue tests use the held and marking tasks, synchronised through latches
 * and atomics.
 */
package com.brisabex.realityvision.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brisabex.realityvision.android.data.ConnectionProfile;
import com.brisabex.realityvision.android.database.ConnectionDatabase;
import com.brisabex.realityvision.ws.rs.data.Channel;
import com.lansaria.insight32.android.R;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.VideoServerStandIn;

/**
 * Log-on from MainActivity against the stand-in server, the location menu and the Alert item
 * posting to it, the commands it then sends, the server's forced sign-off and its 403, the
 * certificate prompt, and the services once the main screen has closed; the credentials cache,
 * the host check and the service queue that log-on rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class LogonTest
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
	public void logOnEnablesLauncherAndStoresDeviceId() throws Exception
	{
		MainActivity main = host.logOn();
		assertTrue(host.launcherEnabled(main));
		// The server must know exactly one device, the id the app stored.
		assertEquals(Arrays.asList(host.deviceId()), host.server.getDeviceIds());
		// The first dialog shown is the connecting dialog, and it is no longer showing once log-on
		// completes.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ConnectingDialog);
	}

	@Test
	public void wrongPasswordBringsLogonDialogBack() throws Exception
	{
		host.startServer();
		host.addProfile(AppHost.PROFILE);
		final MainActivity main = host.openMain();
		// The first answer, with a wrong password, is given before any rejection, so its password
		// field has no error; the dialog shown again afterwards does.
		LogonDialog first = host.answerLogon(AppHost.USER, "wrong");
		assertNull(((EditText)first.findViewById(R.id.editPassword)).getError());
		LogonDialog second = host.answerLogon(AppHost.USER, AppHost.PASSWORD);
		assertNotNull(((EditText)second.findViewById(R.id.editPassword)).getError());
		host.waitFor("launcher enabled", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return host.launcherEnabled(main);
			}
		});
	}

	@Test
	public void queuedCommandReachesNotificationActivity() throws Exception
	{
		host.logOn();
		// The queued text appears in the message body, and opening it moves the server's record to
		// RECEIVED.
		final String id = host.server.queueCommand(host.deviceId(), "TEXT_MESSAGE", null, "Gate 3 is open");
		NotificationActivity shown = host.follow(NotificationActivity.class);
		assertEquals("Gate 3 is open", ((TextView)shown.findViewById(R.id.bodyText)).getText().toString());
		host.waitFor("command received", 5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				for (VideoServerStandIn.CommandRecord c : host.server.getCommands())
					if (c.id.equals(id))
						return "RECEIVED".equals(c.state);
				return false;
			}
		});
	}

	@Test
	public void locationMenuAndAlertPostToServer() throws Exception
	{
		MainActivity main = host.logOn();
		final String device = host.deviceId();
		// The location menu item turns GPS off, which the server sees as a GPS post containing
		// "false LostLock".
		shadowOf(main).clickMenuItem(R.id.location);
		ListView launcher = AppHost.find(main.findViewById(R.id.launcherList), ListView.class);
		// Alert is the last launcher row.
		int alert = launcher.getAdapter().getCount() - 1;
		launcher.performItemClick(null, alert, alert);
		host.waitFor("GPS off and ALERT posted", 5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return host.server.getGpsPosts(device).toString().contains("false LostLock")
						&& host.server.getStatuses(device).contains("ALERT");
			}
		});
	}

	@Test
	public void goOffDutySignsOff() throws Exception
	{
		final MainActivity main = host.logOn();
		final ClientService service = host.service(ClientService.class);
		// GO_OFF_DUTY brings the same main screen forward with a prompt; confirming it must both
		// destroy the screen and log the service off.
		host.server.queueCommand(host.deviceId(), "GO_OFF_DUTY", null, null);
		assertSame(main, host.follow(MainActivity.class));
		AlertDialog prompt = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("sign-off", 5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return main.isDestroyed() && !service.isLoggedOn();
			}
		});
	}

	@Test
	public void forbiddenPollAsksToLogOnAgain() throws Exception
	{
		final MainActivity main = host.logOn();
		// The device is disconnected behind the app's back, so the next long-poll gets a 403
		HttpURLConnection disconnect = (HttpURLConnection)new URL(host.server.getProfileUrl()
				+ "/Rest/Configuration/Disconnect?deviceId=" + host.deviceId()).openConnection();
		// Basic authentication: "Basic " followed by the Base64 of USER:PASSWORD.
		disconnect.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((AppHost.USER + ":" + AppHost.PASSWORD).getBytes()));
		assertEquals(200, disconnect.getResponseCode());
		assertSame(main, host.follow(MainActivity.class));
		// Each prompt comes a second after its poll, so any other would be here by then
		final long settled = System.currentTimeMillis() + 1500;
		assertFalse(host.launcherEnabled(main));
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.answerLogon(AppHost.USER, AppHost.PASSWORD);
		host.waitFor("logged on again", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return host.launcherEnabled(main) && System.currentTimeMillis() > settled;
			}
		});
		// Drains every started intent; none may be the retry form of the shutdown prompt.
		for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; )
			assertFalse(MainActivity.ACTION_PROMPT_SHUTDOWN_RETRY.equals(started.getAction()));
		assertTrue(host.launcherEnabled(main));
	}

	@Test
	public void connectionFailureAfterMainScreenClosedLeavesItAlone() throws Exception
	{
		// A server that takes the log-on's request and never answers it
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// accept gives up after 10 seconds if the app never connects.
		silent.setSoTimeout(10000);
		// Making this profile active means openMain starts connecting to the listening socket at
		// once.
		ConnectionProfile profile = new ConnectionProfile("Silent", false, Uri.parse("http://127.0.0.1:" + silent.getLocalPort() + "/RV"));
		ConnectionDatabase db = new ConnectionDatabase(host.app);
		db.insert(profile);
		db.makeActive(profile);
		db.close();
		MainActivity main = host.openMain();
		// accept returns once the log-on request has connected; the main screen is finished while
		// that request still waits for an answer.
		Socket request = silent.accept();
		main.finish();
		host.pump();
		// The dialog count before the failure; closing both sockets below makes the pending
		// request fail.
		int dialogs = ShadowDialog.getShownDialogs().size();

		silent.close();
		request.close();
		// Reads ClientService's workerThread by reflection and waits up to 10 seconds for it to
		// end, so the failure has been handled before dialogs are counted again.
		Thread connecting = ReflectionHelpers.getField(host.service(ClientService.class), "workerThread");
		connecting.join(10000);
		assertFalse(connecting.isAlive());
		host.pump();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void callEventsAfterMainScreenClosedShowNoToast() throws Exception
	{
		MainActivity main = host.logOn();
		final SipCallService sip = host.service(SipCallService.class);
		host.waitFor("channels", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return sip.isEnabled();
			}
		});
		main.finish();
		host.pump();

		// The server is gone, so the channel's endpoint is not found: an error for the call listeners
		host.server.stop();
		// A one-element array lets the anonymous listener set a flag that the wait below reads.
		final boolean[] done = new boolean[1];
		sip.addStatusChangedListener(new SipCallService.OnStatusChangedListener()
		{
			public void onEnabledChanged(boolean enabled)
			{
			}

			public void onChannelChanged(Channel ch)
			{
				done[0] = true;
			}
		});
		// Clears earlier toasts, so the check below sees only those shown after the channel
		// change.
		ShadowToast.reset();
		// With the server stopped, choosing channel 1 fails its lookup, and the listener's
		// onChannelChanged marks the lookup done.
		sip.setChannel(1);
		host.waitFor("channel lookup", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return done[0];
			}
		});
		assertFalse(ShadowToast.showedToast(main.getString(R.string.status_call_error)));
	}

	@Test
	public void certificateAnsweredAfterRotationIsAccepted() throws Exception
	{
		FutureResult<Boolean> answer = new FutureResult<Boolean>();
		// The result is set before the activity is built, and it must survive the recreation
		// below.
		CertificateTrustActivity.setFutureResult(answer);
		Intent intent = new Intent(host.app, CertificateTrustActivity.class)
				.putExtra(CertificateTrustActivity.EXTRA_CERTIFICATE_EXCEPTION, new CertificateException("not trusted"));
		ActivityController<CertificateTrustActivity> trust = Robolectric.buildActivity(CertificateTrustActivity.class, intent).setup();
		// Recreated before any answer, so the answer must still be pending and the prompt on the
		// new instance must resolve it.
		trust.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(answer.isDone());
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answer.get());
		assertTrue(trust.get().isFinishing());
	}

	@Test
	public void rejectedCredentialsOfAHostNamedWithCapitalsAreDropped()
	{
		HttpHost target = new HttpHost("Video-Server", 8080);
		// Credentials are stored under the host name as written, capitals included; invalidate
		// must remove that entry so the cached lookup returns null.
		UserCredentialsProvider provider = new UserCredentialsProvider(new ServiceContext(host.app), true);
		ServiceManager.getInstance().setCredentials(target.getHostName(), new UsernamePasswordCredentials(AppHost.USER, "old"));
		assertNotNull(provider.getCachedCredentials(target));
		provider.invalidate(target);
		assertNull(provider.getCachedCredentials(target));
	}

	@Test
	public void hostNamedInSubjectAltNamesOrByWildcardPassesTheHostCheck() throws Exception
	{
		UserHostnameVerifier verifier = new UserHostnameVerifier(new ServiceContext(host.app));
		// verify signals a mismatch by throwing, so the test passes only if neither call throws:
		// the common name Gateway fails, but the subject alt name matches, and the wildcard
		// matches on its own.
		verifier.verify("video.example.com", new String[] {"Gateway"}, new String[] {"video.example.com"});
		verifier.verify("video.example.com", new String[] {"*.example.com"}, null);
	}

	/** A task that signals it started, then waits for release and records its thread. */
	private static Runnable held(final CountDownLatch started, final CountDownLatch release, final AtomicReference<Thread> thread)
	{
		return new Runnable()
		{
			public void run()
			{
				started.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
					throw new RuntimeException(e);
				}
				thread.set(Thread.currentThread());
			}
		};
	}

	private static Runnable marking(final AtomicBoolean ran)
	{
		return new Runnable()
		{
			public void run()
			{
				ran.set(true);
			}
		};
	}

	@Test
	public void serviceQueueRunsAReplacementSubmittedWhileItsTaskRuns() throws Exception
	{
		ServiceQueue queue = new ServiceQueue();
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		final AtomicBoolean replacementRan = new AtomicBoolean();
		try
		{
			// The third argument is 1 for every submission, so the two status tasks differ only in
			// when they are submitted.
			queue.submit("status", held(started, release, new AtomicReference<Thread>()), 1);
			assertTrue(started.await(5, TimeUnit.SECONDS));
			// The second task has the same key and is submitted while the first is still running;
			// it must run after the release and not be dropped.
			queue.submit("status", marking(replacementRan), 1);
			release.countDown();
			host.waitFor("replacement run", 5000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return replacementRan.get();
				}
			});
		}
		finally
		{
			// Runs even when the wait times out, so no queue is left behind between tests.
			queue.shutdown();
		}
	}

	@Test
	public void pausedServiceQueueHoldsQueuedTasksUntilResumed() throws Exception
	{
		ServiceQueue queue = new ServiceQueue();
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		final AtomicReference<Thread> loop = new AtomicReference<Thread>();
		final AtomicBoolean laterRan = new AtomicBoolean();
		try
		{
			queue.submit("first", held(started, release, loop), 1);
			assertTrue(started.await(5, TimeUnit.SECONDS));
			queue.submit("later", marking(laterRan), 1);
			// The pause comes after the later task is queued but while the first still blocks, so
			// the pause must hold back a task that is already queued.
			queue.pause();
			release.countDown();
			// Once the first task is done, the queue's thread either runs the later one or waits
			host.waitFor("queue waiting or later task run", 5000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					// loop is the queue's own thread, recorded by the first task; seeing it
					// WAITING means the queue has finished that task and is idle.
					return laterRan.get() || (loop.get() != null && loop.get().getState() == Thread.State.WAITING);
				}
			});
			// The queue went idle without running the later task, so the pause held it back.
			assertFalse(laterRan.get());
			queue.resume();
			host.waitFor("later task run", 5000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return laterRan.get();
				}
			});
		}
		finally
		{
			queue.shutdown();
		}
	}
}
