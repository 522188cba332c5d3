/*
 * Robolectric tests walk the app's Watch flow against the test server held by an AppHost, which is
 * made fresh before each test and closed after it. The helpers drive the UI by row name:
 * openCategory taps from the launcher through the categories screen to a video list and waits for
 * its rows, rows reads that list's non-null items, and tap and longPress act on a named row.
 * favorites reads the server's saved favorites for AppHost.USER, so tests can check what the app
 * sent. Each test logs on itself before opening any screen.
 */
package com.brisabex.realityvision.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brisabex.realityvision.android.data.MotionJpegSource;
import com.brisabex.realityvision.android.maps.ViewerMapOverlay;
import com.brisabex.realityvision.ws.rs.data.CameraInfo;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.lansaria.insight32.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.VideoServerStandIn;

/**
 * Watch: from the launcher's Watch item to a category's sources from the stand-in, sources that
 * arrive before the menu, the filter, the viewer intent, favorites from the long-press menu, the
 * category tree and the map.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest
{
	/**
	 * Replaced for each test by setUp, so no server state or activity carries over between tests.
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
		// JUnit runs this even when a test fails, so the host is shut down in every case.
		host.close();
	}

	/** Taps Watch in the launcher of the logged-on main screen, then the category, and waits for its rows. */
	private VideoListActivity openCategory(MainActivity main, int category) throws Exception
	{
		// The Watch entry is found by its icon, not its text; the loop does not stop at a match,
		// so every row with that icon is clicked.
		LauncherListFragment launcher = (LauncherListFragment)main.getSupportFragmentManager().findFragmentById(R.id.launcherList);
		ListView list = launcher.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (((LauncherList.ListItem)list.getItemAtPosition(i)).imageResourceId == R.drawable.launcher_view)
				list.performItemClick(null, i, i);
		VideoCategoriesActivity categories = host.follow(VideoCategoriesActivity.class);
		ListView categoryList = AppHost.find(categories.getWindow().getDecorView(), ListView.class);
		// category is a string resource id, and each row item is compared to the resolved text
		// with equals.
		String name = categories.getString(category);
		for (int i = 0; i < categoryList.getCount(); i++)
			if (name.equals(categoryList.getItemAtPosition(i)))
				categoryList.performItemClick(null, i, i);
		final VideoListActivity videos = host.follow(VideoListActivity.class);
		// Waits up to 10000 ms for at least one named row; the loading row's item is null, so it
		// alone does not end the wait.
		host.waitFor("sources", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !rows(videos).isEmpty();
			}
		});
		return videos;
	}

	/**
	 * The list is found by id on each call, so the helpers always read the list currently shown.
	 */
	private static ListView listView(VideoListActivity videos)
	{
		return (ListView)videos.findViewById(R.id.listView);
	}

	/** The names of the rows of the list, without the loading row. */
	private static List<String> rows(VideoListActivity videos)
	{
		List<String> names = new ArrayList<String>();
		ListView list = listView(videos);
		// Null items, such as the loading row, are skipped; every other row is named by its
		// toString.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) != null)
				names.add(list.getItemAtPosition(i).toString());
		return names;
	}

	private static Menu menu(VideoListActivity videos)
	{
		// The menu exists only once the window, and with it the action bar, has been made.
		return AppHost.find(videos.getWindow().getDecorView(), ActionMenuView.class).getMenu();
	}

	/** Taps the row with the given name and pumps. */
	private void tap(VideoListActivity videos, String name) throws Exception
	{
		// indexOf gives -1 when no row has that name.
		int position = rows(videos).indexOf(name);
		listView(videos).performItemClick(null, position, position);
		host.pump();
	}

	/**
	 * Long-presses the row with the given name, chooses the one item of its menu and waits until
	 * the progress dialog closes; returns the item's title.
	 */
	private String longPress(VideoListActivity videos, String name) throws Exception
	{
		ListView list = listView(videos);
		int position = rows(videos).indexOf(name);
		// ListView children are only the visible rows, so the child index is the position minus
		// the first visible position.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		host.pump();
		// The context menu shows as an AlertDialog; only its first item is chosen, and its title
		// is returned for the caller to check.
		ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		String title = items.getItemAtPosition(0).toString();
		items.performItemClick(null, 0, 0);
		// Read right after the choice, so the wait ends only if this latest dialog is a
		// ProgressDialog that has closed; anything else runs the wait out at 10 s.
		final Dialog progress = ShadowDialog.getLatestDialog();
		host.waitFor(title, 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return progress instanceof ProgressDialog && !progress.isShowing();
			}
		});
		return title;
	}

	private List<String> favorites(String caption)
	{
		List<String> found = new ArrayList<String>();
		// Each match becomes "id parameter", for example id 7 gives "7 " followed by the
		// parameter, so callers can split off the id.
		for (VideoServerStandIn.Favorite f : host.server.getFavorites(AppHost.USER))
			if (f.caption.equals(caption))
				found.add(f.id + " " + f.parameter);
		return found;
	}

	@Test
	public void screencastsLoadedBeforeTheMenuShowAndFilterOnceItIsMade() throws Exception
	{
		host.logOn();
		// The category is passed by its title in EXTRA_TEXT, as the categories screen would pass
		// it.
		Intent intent = new Intent(host.app, VideoListActivity.class)
				.putExtra(Intent.EXTRA_TEXT, host.app.getString(R.string.browse_screencasts));
		// Resumed, so loading, but its window, and with it the action bar's menu, not yet made.
		ActivityController<VideoListActivity> controller = Robolectric.buildActivity(VideoListActivity.class, intent).create().start().resume();
		VideoListActivity videos = controller.get();
		host.waitFor("sources", 10000, () -> !rows(videos).isEmpty());
		assertEquals(Arrays.asList("Operations desk"), rows(videos));

		// visible() makes the window, so the menu and its search view exist only from here on.
		controller.visible();
		host.pump();
		((SearchView)menu(videos).findItem(R.id.menu_search).getActionView()).setQuery("nowhere", false);
		host.pump();
		assertEquals(Arrays.asList(), rows(videos));
		// The activity is torn down inline, so a failed assertion above leaves it undestroyed.
		controller.pause().stop().destroy();
	}

	@Test
	public void camerasFilterAndViewerIntent() throws Exception
	{
		VideoListActivity videos = openCategory(host.logOn(), R.string.browse_cameras);
		// The inactive camera "Old yard" is left out.
		assertEquals(Arrays.asList("Harbour gate", "Lobby", "Plaza"), rows(videos));

		// The search item is expanded before its SearchView is used.
		menu(videos).findItem(R.id.menu_search).expandActionView();
		SearchView search = (SearchView)menu(videos).findItem(R.id.menu_search).getActionView();
		search.setQuery("nowhere", false);
		host.pump();
		assertEquals(Arrays.asList(), rows(videos));
		assertEquals(videos.getString(R.string.video_list_empty_search), ((TextView)videos.findViewById(android.R.id.empty)).getText());
		// An empty query brings back the full list.
		search.setQuery("", false);
		host.pump();
		assertEquals(Arrays.asList("Harbour gate", "Lobby", "Plaza"), rows(videos));
		// The filter matches the city too.
		search.setQuery("amsterdam", false);
		host.pump();
		assertEquals(Arrays.asList("Lobby"), rows(videos));

		tap(videos, "Lobby");
		// The tap only starts an activity, so its intent is read from the application's record of
		// started activities.
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Lobby", intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Lobby", ((MotionJpegSource)intent.getParcelableExtra(MotionJpegSource.EXTRA_CONTROL)).getName());
		// Lobby goes through the stand-in's proxy.
		assertEquals("/proxy/stream", intent.getData().getPath());
		// The camera's own address, on the same port as the proxy path, travels in the uri query
		// parameter.
		assertEquals("http://127.0.0.1:" + intent.getData().getPort() + "/cameras/lobby/video.mjpg",
				intent.getData().getQueryParameter("uri"));
	}

	@Test
	public void favoriteAddedUpdatedAndDeletedReachesServer() throws Exception
	{
		MainActivity main = host.logOn();
		// Another client of the same user saved "Harbour gate" at an older address.
		CameraInfo old = new CameraInfo();
		old.setCaption("Harbour gate");
		old.setServer("127.0.0.1");
		// Port 1 makes the stored command differ from the camera the catalog lists now.
		old.setPort(1);
		old.setURI("/old/harbour.mjpg");
		new ServiceContext(main).getClientTransaction().addFavorite("Harbour gate", new MotionJpegSource(main, old).toViewCommand());
		VideoListActivity videos = openCategory(main, R.string.browse_cameras);

		// The menu item flips with the server's state: first Add, then Delete once a favorite for
		// Lobby exists.
		assertEquals(videos.getString(R.string.favorites_menu_add), longPress(videos, "Lobby"));
		assertEquals(1, favorites("Lobby").size());
		assertEquals(videos.getString(R.string.favorites_menu_delete), longPress(videos, "Lobby"));
		assertEquals(0, favorites("Lobby").size());

		String before = favorites("Harbour gate").get(0);
		// Because the stored favorite's parameter differs from the current camera, the menu offers
		// an update instead of add or delete.
		assertEquals(videos.getString(R.string.favorites_update_title), longPress(videos, "Harbour gate"));
		String after = favorites("Harbour gate").get(0);
		// The part before the first space is the favorite's id, which must not change on update.
		assertEquals(before.split(" ")[0], after.split(" ")[0]);
		assertTrue(after, after.contains("/cameras/harbour/video.mjpg"));
		// The updated favorite keeps its id, so it is deleted by that id.
		assertEquals(videos.getString(R.string.favorites_menu_delete), longPress(videos, "Harbour gate"));
		assertEquals(0, favorites("Harbour gate").size());
	}

	@Test
	public void treeDrillsDownToCity() throws Exception
	{
		VideoListActivity videos = openCategory(host.logOn(), R.string.browse_cameras);
		// Switches the list to the category tree, whose first level is countries.
		menu(videos).performIdentifierAction(R.id.categorize, 0);
		host.pump();
		assertEquals(Arrays.asList("Belgium", "Netherlands"), rows(videos));
		tap(videos, "Netherlands");
		assertEquals(Arrays.asList("North Holland", "South Holland"), rows(videos));
		tap(videos, "South Holland");
		assertEquals(Arrays.asList("Rotterdam"), rows(videos));
		tap(videos, "Rotterdam");
		assertEquals(Arrays.asList("Harbour gate"), rows(videos));
		tap(videos, "Harbour gate");
		assertEquals("Harbour gate", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));
		// Back climbs one level.
		videos.onBackPressed();
		// Pumping lets the list redraw one level up, at the city.
		host.pump();
		assertEquals(Arrays.asList("Rotterdam"), rows(videos));
	}

	@Test
	public void mapHoldsMarkerForEachSourceWithPosition() throws Exception
	{
		VideoListActivity videos = openCategory(host.logOn(), R.string.browse_cameras);
		menu(videos).performIdentifierAction(R.id.map, 0);
		host.pump();
		MapView map = (MapView)videos.findViewById(R.id.mapView);
		assertEquals(View.VISIBLE, map.getVisibility());
		ViewerMapOverlay overlay = null;
		// The last ViewerMapOverlay among the map's overlays is the one checked.
		for (Overlay o : map.getOverlays())
			if (o instanceof ViewerMapOverlay)
				overlay = (ViewerMapOverlay)o;
		// Plaza has no position.
		List<String> markers = new ArrayList<String>();
		// Coordinates are in millionths of a degree, so 51903600 is latitude 51.9036.
		for (int i = 0; i < overlay.size(); i++)
			markers.add(overlay.getItem(i).getTitle() + " " + overlay.getItem(i).getPoint().getLatitudeE6() + ","
					+ overlay.getItem(i).getPoint().getLongitudeE6());
		assertEquals(Arrays.asList("Harbour gate 51903600,4498000", "Lobby 52373100,4892200"), markers);

		// A tap on Harbour gate's marker, below Lobby's, shows its balloon, and a tap on the balloon opens the viewer.
		Point p = map.getProjection().toPixels(overlay.getItem(0).getPoint(), null);
		// Down and up share one time and place, so the map sees a tap and not a drag; touching 5
		// pixels above the point still lands on the marker.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		host.pump();
		assertEquals(View.VISIBLE, overlay.getBalloonView().getVisibility());
		// The balloon's inner layout takes the click that opens the viewer.
		overlay.getBalloonView().findViewById(R.id.balloon_inner_layout).performClick();
		host.pump();
		assertEquals("Harbour gate", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));
	}
}
