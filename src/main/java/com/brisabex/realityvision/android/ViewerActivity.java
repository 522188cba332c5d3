/*
 * Plays a Motion JPEG stream in a viewer screen, with a side or bottom panel that shows either a
 * comment list for the stream's session or a map with the stream's location. onNewIntent builds
 * the source and a fresh MotionJpegViewer from intent extras, and onStart starts or resumes
 * playback and broadcasts the WATCHING status. The viewer's callbacks then load the session
 * through AsyncLoadSessionTask and drive the map marker through a repeating timer.
 * Display-settings buttons and menu items switch among video, comments and map, and a full-screen
 * map moves the video into a map balloon through MapViewBinder. onConfigurationChanged rearranges
 * the layout and then notifies registered listeners.
 */
package com.brisabex.realityvision.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaria.insight32.android.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.brisabex.realityvision.android.data.FavoritesManager;
import com.brisabex.realityvision.android.data.MotionJpegSource;
import com.brisabex.realityvision.android.maps.BalloonItemizedOverlay;
import com.brisabex.realityvision.android.maps.ViewerMapOverlay;
import com.brisabex.realityvision.ws.rs.data.Session;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Acts as the click listener for action and display-settings buttons, and as the event listener of
 * each MotionJpegViewer it creates.
 */
public class ViewerActivity extends FragmentActivity implements View.OnClickListener, MotionJpegViewer.OnStreamEventListener {
	private static Logger log = Logger.getLogger(ViewerActivity.class.getName());

	/**
	 * Fetches a Session by id on a background thread and applies it on the UI thread; any
	 * exception in the fetch yields null, which is only logged.
	 */
	private class AsyncLoadSessionTask extends AsyncTask<Integer, Void, Session> {
		@Override
		protected void onPreExecute() {
			// Detaching the adapter empties the list while the fetch runs.
			commentsList.setAdapter((ExpandableListAdapter) null);
		}

		@Override
		protected Session doInBackground(Integer... params) {
			Session session = null;
			try {
				// params[0] is the single id passed by reloadSessionAsync.
				session = serviceContext.getClientTransaction().getSession(params[0]);
			}
			catch (Exception e) {
				log.warning("load session failed: " + e);
			}

			return session;
		}

		@Override
		protected void onPostExecute(Session session) {
			// The load is over, so a later session id can start another.
			asyncLoadSessionTask = null;
			// Skips applying the result once the activity is finishing, so views and the viewer
			// are not touched after teardown.
			if (!isFinishing()) {
				if (session != null)
					setSession(session);
				else
					log.info("Failed to load session data");
			}
		}
	}

	/**
	 * Supplies the map balloon's content by detaching the activity's own video view and returning
	 * it; the view is cached, so later calls return it without detaching it again.
	 */
	private class MapViewBinder implements BalloonItemizedOverlay.ViewBinder {
		private View	videoView;

		@Override
		public View createView(OverlayItem item, View convertView) {
			if (videoView != null)
				return videoView;

			// A view can have only one parent, so it is removed from the layout before the balloon
			// adds it; the 240 by 220 size is set in raw layout units, and videoShownInBalloon
			// tells toggleView that the view must be put back later.
			videoView = findViewById(R.id.viewer);

			if (videoView != null) {
				videoView.getLayoutParams().width = 240;
				videoView.getLayoutParams().height = 220;

				ViewGroup parent = (ViewGroup) videoView.getParent();
				parent.removeView(videoView);
				videoView.setVisibility(View.VISIBLE);

				videoShownInBalloon = true;
			}

			return videoView;
		}
	}

	/**
	 * Lets other components react after the activity has rearranged its layout for a new
	 * configuration; register with addConfigChangedListener.
	 */
	public interface ConfigurationChangedListener {
		void onConfigurationChanged(Configuration config);
	}

	/**
	 * Iterated at the end of onConfigurationChanged; adding or removing a listener during that
	 * loop would throw ConcurrentModificationException.
	 */
	private ArrayList<ConfigurationChangedListener>	configChangedListeners	= new ArrayList<ConfigurationChangedListener>();

	private ServiceContext							serviceContext;
	private MotionJpegViewer						viewer;
	/**
	 * Parcelable from the "control" extra, replaced on every new intent; this class writes its
	 * favorite id, session id, archive start time and location staleness.
	 */
	private MotionJpegSource						source;
	/**
	 * Non-null while a session load is pending; onSessionIdFound uses this to avoid starting a
	 * second load.
	 */
	private AsyncLoadSessionTask					asyncLoadSessionTask;
	private ExpandableListView						commentsList;
	private FavoritesManager.FavoriteAddTask		addFavoriteTask;
	private FavoritesManager.FavoriteDeleteTask		favoriteDeleteTask;
	private View									progressViewSmall;
	private GroupedCommentAdapter					commentAdapter;
	private MapView									mapView;
	private View									frameLayout;
	private AnchorMediaController					controller;
	private ViewerMapOverlay						mapOverlay;

	private Animation								slideInRight;
	private Animation								slideOutRight;
	private Animation								slideInBottom;
	private Animation								slideOutBottom;
	private Animation								slideInTop;
	private Animation								slideOutTop;

	/**
	 * True when the panel fills the screen and the video is hidden; toggleView sets it on a second
	 * tap of the panel already shown and clears it on the third.
	 */
	private boolean									splitFullscreen;
	private boolean									videoShownInBalloon;
	/**
	 * Pan-tilt-zoom overlay visibility saved before it is hidden for the balloon, so it can be
	 * restored when the video returns.
	 */
	private boolean									overlayWasVisible;
	/**
	 * Most recent stream location; while it is null, updateMapMarker does nothing.
	 */
	private GeoPoint								lastPoint;
	/**
	 * Reused pixel buffer for projecting lastPoint in updateMapMarker.
	 */
	private Point									videoBalloonPoint;
	/**
	 * My-location state saved in onStop and reapplied in onStart; each new intent resets it to
	 * true.
	 */
	private boolean									mapOverlayLocationEnabled;
	/**
	 * Whether the session was playing when the activity stopped; onStart resumes only in that
	 * case.
	 */
	private boolean									videoSessionWasPlaying;
	/**
	 * At most one timer exists; it is created by the first location event and cancelled in onStop.
	 */
	private Timer									mapUpdateTimer;
	private boolean									favorited;

	private ImageView								displaySettingsButton;
	/**
	 * These two flags choose which display-settings panel setupDisplaySettings inflates; each is
	 * set only once.
	 */
	private boolean									mapButtonShown;
	private boolean									commentsButtonShown;

	private OrientationEventListener				orientationListener;

	Display											display;
	/**
	 * -1 means no rotation seen yet, so the first orientation callback can never match a 90/270
	 * flip.
	 */
	int												lastRotation	= -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		controller = new AnchorMediaController(this);
		controller.getRootView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The event's y is relative to the controller's root, so the root's screen y is
				// added and the visible frame's top subtracted to get window coordinates; for
				// example, y 20 with the root at 300 and the frame top at 50 gives 270. The x
				// coordinate is used unchanged.
				Rect hitRect = new Rect();
				Rect frameRect = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frameRect);

				int[] loc = new int[2];
				controller.getRootView().getLocationOnScreen(loc);

				int rootx = (int) event.getX();
				int rooty = (int) event.getY() + loc[1] - frameRect.top;

				// Forward touches that fall on the action bar to it, otherwise hide the controller
				ViewGroup actionBar = (ViewGroup) findViewById(R.id.actionBar);
				// When the layout has no action bar view, the whole decor view becomes the target,
				// so every touch is forwarded to it.
				if (actionBar == null)
					actionBar = (ViewGroup) getWindow().getDecorView();
				if (actionBar != null) {
					actionBar.getHitRect(hitRect);
					if (hitRect.contains(rootx, rooty)) {
						// A new event is built at the translated coordinates because the original
						// carries coordinates relative to the controller.
						MotionEvent nevent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), rootx, rooty, event.getMetaState());
						return actionBar.dispatchTouchEvent(nevent);
					}
					else {
						// Touches outside the target hide the controller and return false, leaving
						// them unconsumed.
						controller.hide();
					}
				}

				return false;
			}
		});

		// Window features must be requested before setContentView, and the custom title layout can
		// only be set after it, which is why the same check is split around the content view.
		if (!Compatibility.isHoneycombOrLater())
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		else
			this.setTheme(android.R.style.Theme_Holo);
		this.setContentView(R.layout.split_viewer);
		if (!Compatibility.isHoneycombOrLater())
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_viewer);

		// Starts full screen in landscape; onConfigurationChanged applies the same rule when the
		// orientation changes later.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		controller.setAnchor(findViewById(R.id.viewer));

		serviceContext = new ServiceContext(this);

		frameLayout = findViewById(R.id.frameLayout);

		commentsList = (ExpandableListView) findViewById(R.id.listView);

		Compatibility.setOverscrollFooter(commentsList, null);

		mapView = (MapView) findViewById(R.id.mapView);

		progressViewSmall = findViewById(R.id.progressBarSmall);

		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);

		displaySettingsButton = (ImageView) findViewById(R.id.viewer_display_settings_btn);
		displaySettingsButton.setOnClickListener(this);

		// The overlay draws the stream marker on the map, which starts at zoom level 17.
		mapOverlay = new ViewerMapOverlay(mapView, getResources().getDrawable(R.drawable.marker_default));
		mapView.setBuiltInZoomControls(true);
		mapView.getController().setZoom(17);
		videoBalloonPoint = new Point();

		// The launching intent is processed through the same path as later intents; this must
		// follow the view lookups and the map overlay creation, since onNewIntent uses them. The
		// layout is then arranged for the current orientation.
		onNewIntent(getIntent());
		onConfigurationChanged(getResources().getConfiguration());

		// Listen for orientation changes to find if the device was
		// inverted and resizes the viewer
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Turning the device straight from 90 to 270 degrees stays in landscape, so the system
		// reports no configuration change; the layout is redone here so the menu bar moves to the
		// other side.
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				int rotation = display.getRotation();
				if ((rotation == Surface.ROTATION_270 && lastRotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_90 && lastRotation == Surface.ROTATION_270)) {
					onConfigurationChanged(getResources().getConfiguration());
				}
				lastRotation = rotation;
			}
		};
		orientationListener.enable();

		// Hardware volume keys adjust the voice-call stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		orientationListener.disable();

		// The service context is aborted only when the activity is really finishing.
		if (this.isFinishing())
			serviceContext.abort();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onStart reads the stream URI and session id from the activity's intent.
		setIntent(intent);

		String title = intent.getStringExtra(Intent.EXTRA_TITLE);
		if (title == null)
			title = getString(R.string.viewer_title_unknown);
		if (Compatibility.isHoneycombOrLater())
			setTitle(title);
		else {
			TextView titleView = (TextView) findViewById(R.id.title);
			titleView.setText(title);
		}

		// The "control" extra is required; the source is used below without a null check.
		source = intent.getParcelableExtra("control");

		// A favorite id of -1 means the source is not marked as a favorite.
		boolean favorite = (source.getFavoriteId() != -1);

		if (!favorite) {
			// check the favorite list and if the name and source match we copy
			// the favorite id locally so we can delete it.
			MotionJpegSource fav = serviceContext.getServiceManager().getFavoritesManager().existsByName(title);
			// A favorite counts as the same source only when both its name (matched against the
			// title) and its source URI agree.
			if (fav != null && fav.getSourceUri().equals(source.getSourceUri())) {
				favorite = true;
				source.setFavoriteId(fav.getFavoriteId());
			}
		}

		updateFavoriteState(favorite);

		Location initialLocation = intent.getParcelableExtra("location");
		// A marker is placed only for sources that are not video-server feeds; the first such
		// location also adds the map option to the display settings.
		if (initialLocation != null && !source.isVideoServerFeed()) {
			lastPoint = ViewerMapOverlay.geoPointFromLocation(initialLocation);
			mapOverlay.createMapMarker(source, lastPoint);
			if (!mapButtonShown) {
				mapButtonShown = true;
				setupDisplaySettings();
			}
		}

		// Each intent gets a new viewer and comment adapter, so the previous viewer is stopped
		// first.
		if (viewer != null)
			viewer.stop();

		viewer = new MotionJpegViewer(serviceContext, findViewById(R.id.viewer), controller, source, this);
		// Only sources that are not video-server feeds retry after a timeout.
		viewer.setRetryOnTimeout(!source.isVideoServerFeed());

		commentAdapter = new GroupedCommentAdapter(commentsList, serviceContext, viewer);

		mapOverlayLocationEnabled = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		final Uri uri = this.getIntent().getData();
		// Without a data URI there is nothing to play, so the activity closes.
		if (uri == null) {
			Toast.makeText(this, "No Target URI specified", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			log.fine("mjpeg view: " + uri.toString());

			try {
				// A viewer that already has a session is returning from onStop and is restarted
				// only if it was playing then; otherwise the stream is played from the URI.
				if (viewer.getSession() != null) {
					if (videoSessionWasPlaying) {
						viewer.start();
						viewer.isPlaying();
					}
				}
				else
					viewer.play(uri);

				// Announces that the client is watching; onStop announces CONNECTED again.
				Intent notifyStatus = new Intent(ClientService.ACTION_CLIENT_STATUS);
				notifyStatus.putExtra(ClientService.EXTRA_CLIENT_STATUS, ClientTransaction.ClientStatus.WATCHING.toString());
				sendBroadcast(notifyStatus);

				if (mapOverlayLocationEnabled)
					mapOverlay.setMyLocationEnabled(true);

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Could not create stream", Toast.LENGTH_SHORT).show();
				finish();
			}

			// -1 means the intent names no session; a cached session is applied at once, otherwise
			// onSessionIdFound loads it in the background.
			int sessionId = getIntent().getIntExtra("sessionId", -1);
			if (sessionId != -1) {
				Session session = serviceContext.getServiceManager().getSessionCache().get(sessionId);
				if (session != null)
					setSession(session);
				else
					onSessionIdFound(sessionId);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// save the session playing state before stopping, so that we can
		// resume it later if it was playing.
		if (viewer.getSession() != null) {
			// The playing state is read before pause so the value saved is the one the user left.
			videoSessionWasPlaying = viewer.isPlaying();
			viewer.pause();
		}

		viewer.stop();

		// The current my-location state is saved before it is switched off, so onStart can restore
		// it.
		mapOverlayLocationEnabled = mapOverlay.isMyLocationEnabled();
		mapOverlay.setMyLocationEnabled(false);

		// Cancelling stops marker updates while stopped; the next location event schedules a new
		// timer.
		if (mapUpdateTimer != null) {
			mapUpdateTimer.cancel();
			mapUpdateTimer = null;
		}

		Intent notifyStatus = new Intent(ClientService.ACTION_CLIENT_STATUS);
		notifyStatus.putExtra(ClientService.EXTRA_CLIENT_STATUS, ClientTransaction.ClientStatus.CONNECTED.toString());
		sendBroadcast(notifyStatus);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.viewer_menu, menu);

		if (Compatibility.isHoneycombOrLater()) {

			ActionBar bar = getActionBar();
			if (bar != null)
				bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarBackground)));
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu item's title and icon follow the favorited flag set by updateFavoriteState.
		menu.findItem(R.id.favorite).setTitle(favorited ? R.string.favorites_menu_delete : R.string.favorites_menu_add)
				.setIcon(favorited ? R.drawable.btn_star_on_pressed_holo_dark : R.drawable.ic_menu_star);

		// Make sure that the favorite button is not displayed for sources
		// other than cameras.
		if (!source.isCamera())
			menu.findItem(R.id.favorite).setVisible(false);

		return true;
	}

	/**
	 * Ignored while an add or delete task is running. An existing favorite with the same name is
	 * updated only after the user confirms in a dialog; a new favorite is added at once with the
	 * small progress view shown. Either way the favorite state is set to true before the task
	 * completes.
	 */
	private void addFavorite() {
		if (source != null && !isFavoriteTaskRunning()) {
			boolean isUpdate = (serviceContext.getServiceManager().getFavoritesManager().existsByName(source.getName()) != null);
			String message = String.format(isUpdate ? getString(R.string.favorites_update_message) : getString(R.string.favorites_add_message), source.getName());
			if (isUpdate) {
				int titleId = isUpdate ? R.string.favorites_update_title : R.string.favorites_menu_add;
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setTitle(titleId).setPositiveButton(titleId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						addFavoriteTask = new FavoritesManager.FavoriteAddTask(serviceContext);
						addFavoriteTask.execute(source);
						updateFavoriteState(true);
					}
				}).setNegativeButton(R.string.dialog_button_cancel, null);
				dlg.create().show();
			}
			else {
				// Hides the progress view when the add finishes, unless the activity is finishing.
				addFavoriteTask = new FavoritesManager.FavoriteAddTask(serviceContext) {
					@Override
					protected void onPostExecute(Exception result) {
						super.onPostExecute(result);

						if (!isFinishing() && progressViewSmall != null)
							progressViewSmall.setVisibility(View.GONE);
					}
				};

				addFavoriteTask.execute(source);
				if (progressViewSmall != null)
					progressViewSmall.setVisibility(View.VISIBLE);
				updateFavoriteState(true);
			}
		}
	}

	/**
	 * Starts the delete task with the progress view shown and clears the favorite state at once,
	 * without waiting for the result.
	 */
	private void deleteFavorite() {
		if (source != null && !isFavoriteTaskRunning()) {
			favoriteDeleteTask = new FavoritesManager.FavoriteDeleteTask(serviceContext) {
				@Override
				protected void onPostExecute(Exception result) {
					super.onPostExecute(result);

					if (!isFinishing() && progressViewSmall != null)
						progressViewSmall.setVisibility(View.GONE);
				}
			};

			if (progressViewSmall != null)
				progressViewSmall.setVisibility(View.VISIBLE);
			favoriteDeleteTask.execute(source);

			updateFavoriteState(false);
		}
	}

	private boolean isFavoriteTaskRunning() {
		// Only RUNNING counts; a task still PENDING does not block a new one.
		return (addFavoriteTask != null && addFavoriteTask.getStatus() == AsyncTask.Status.RUNNING) || (favoriteDeleteTask != null && favoriteDeleteTask.getStatus() == AsyncTask.Status.RUNNING);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Comments and map toggle against each other, so showing one hides the other; the method
		// always returns false.
		switch (item.getItemId()) {
		case R.id.share:
			shareVideo();
			break;
		case R.id.comments:
			toggleView(commentsList, mapView);
			break;
		case R.id.favorite:
			if (favorited)
				deleteFavorite();
			else
				addFavorite();
			break;
		case R.id.map:
			toggleView(mapView, commentsList);
			break;
		case R.id.layers:
			mapOverlay.showMapLayersDialog();
			break;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			shareVideo();
			break;
		case R.id.mapButton:
			toggleView(mapView, commentsList);
			break;
		case R.id.comments:
			toggleView(commentsList, mapView);
			break;
		case R.id.favorite:
			if (favorited)
				deleteFavorite();
			else
				addFavorite();
			break;

		case R.id.viewer_display_settings_btn:
			toggleDisplaySettings();
			break;
		case R.id.viewer_display_video_only:
			showVideoOnly();
			break;
		case R.id.viewer_display_map_only:
			showMapOnly();
			break;
		case R.id.viewer_display_comments_only:
			showCommentsOnly();
			break;
		case R.id.viewer_display_map_video:
			showMapSplit();
			break;
		case R.id.viewer_display_comments_video:
			showCommentsSplit();
			break;
		}
	}

	/**
	 * The device id, the last path segment of the source URI, is set only for archive sources. A
	 * paused archive opens a dialog for choosing the send time; everything else goes straight to
	 * choosing recipients.
	 */
	private void shareVideo() {
		SendVideoMessageDialogFragment.State state = new SendVideoMessageDialogFragment.State();
		String deviceId = null;
		if (source.getArchiveStartTime() != null) {
			deviceId = source.getSourceUri().getLastPathSegment();
		}

		state.setDeviceId(deviceId);
		state.setStartTime(source.getArchiveStartTime());
		state.setSource(source);
		// A session stop time of -1 ms marks the session as still live.
		state.setLive(viewer.getSession() != null && viewer.getSession().getStopTime().getTimeInMillis() == -1);
		if (!viewer.isPlaying() && source.getArchiveStartTime() != null) {
			SendVideoFromDialogFragment fragment = new SendVideoFromDialogFragment();
			fragment.setState(state);
			fragment.show(getSupportFragmentManager(), null);
		}
		else {
			GroupUserSelectionDialogFragment fragment = new GroupUserSelectionDialogFragment();
			fragment.setState(state);
			fragment.show(getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Position the video relative to the menu bar
		View menu = findViewById(R.id.callFragment);
		View container = findViewById(R.id.main_viewer);

		RelativeLayout.LayoutParams argsMenu = (RelativeLayout.LayoutParams) menu.getLayoutParams();
		RelativeLayout.LayoutParams argsContainer = (RelativeLayout.LayoutParams) container.getLayoutParams();

		// Each branch sets its own rules and clears the others' (a value of 0 removes a rule), so
		// rules left from an earlier orientation cannot conflict with the new ones.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			// At 270 degrees the menu bar goes on the left and the video to its right; at any
			// other landscape rotation the sides are swapped.
			if (display.getRotation() == Surface.ROTATION_270) {
				// Put the menu bar to the left and the video to the right side
				// of the screen
				argsMenu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				argsMenu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				argsMenu.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				argsMenu.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				argsMenu.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

				argsContainer.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				argsContainer.addRule(RelativeLayout.ABOVE, 0);
				argsContainer.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				argsContainer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				argsContainer.addRule(RelativeLayout.LEFT_OF, 0);
				argsContainer.addRule(RelativeLayout.RIGHT_OF, R.id.callFragment);

				menu.setLayoutParams(argsMenu);
				container.setLayoutParams(argsContainer);
			}
			else {
				// Place the video to the left and the menu bar to the right of
				// the screen
				argsMenu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				argsMenu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				argsMenu.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				argsMenu.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				argsMenu.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

				argsContainer.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				argsContainer.addRule(RelativeLayout.ABOVE, 0);
				argsContainer.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				argsContainer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				argsContainer.addRule(RelativeLayout.LEFT_OF, R.id.callFragment);
				argsContainer.addRule(RelativeLayout.RIGHT_OF, 0);

				menu.setLayoutParams(argsMenu);
				container.setLayoutParams(argsContainer);
			}
		}
		else {
			// Display the menu bar below the video
			argsMenu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			argsMenu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			argsMenu.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			argsMenu.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			argsMenu.width = RelativeLayout.LayoutParams.MATCH_PARENT;

			argsContainer.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			argsContainer.addRule(RelativeLayout.ABOVE, R.id.callFragment);
			argsContainer.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			argsContainer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			argsContainer.addRule(RelativeLayout.LEFT_OF, 0);
			argsContainer.addRule(RelativeLayout.RIGHT_OF, 0);

			menu.setLayoutParams(argsMenu);
			container.setLayoutParams(argsContainer);

		}

		super.onConfigurationChanged(newConfig);

		// The panel's parent stacks video and panel vertically in portrait and side by side in
		// landscape, which matches the bottom and right slide animations chosen elsewhere.
		LinearLayout primaryLayout = ((LinearLayout) frameLayout.getParent());
		boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		primaryLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		if (controller != null)
			controller.hide();

		// Full screen is used only in landscape.
		if (isPortrait)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Listeners run last, after the layout and window flags are updated.
		for (ConfigurationChangedListener action : configChangedListeners) {
			action.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Reports that no route is drawn on the map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Shows or hides the settings panel with a slide from the top and swaps the button icon to
	 * match.
	 */
	private void toggleDisplaySettings() {
		View panel = findViewById(R.id.viewer_display_settings_panel);
		if (panel.getVisibility() == View.GONE) {
			panel.setVisibility(View.VISIBLE);
			panel.startAnimation(slideInTop);

			displaySettingsButton.setImageResource(R.drawable.viewer_display_settings_less);
		}
		else {
			panel.setVisibility(View.GONE);
			panel.startAnimation(slideOutTop);

			displaySettingsButton.setImageResource(R.drawable.viewer_display_settings_more);
		}
	}

	/**
	 * Inflates the panel variant that matches the available content: all options when a map
	 * location and a session exist, map-only or comments-only options when just one does, and
	 * hides the container when neither does.
	 */
	private void setupDisplaySettings() {
		View panel = null;
		ViewGroup container = (ViewGroup) findViewById(R.id.viewer_display_settings);
		if (mapButtonShown && viewer != null && viewer.getSession() != null)
			panel = getLayoutInflater().inflate(R.layout.viewer_display_settings_panel_all, container, false);
		else if (mapButtonShown)
			panel = getLayoutInflater().inflate(R.layout.viewer_display_settings_panel_map, container, false);
		else if (viewer != null && viewer.getSession() != null)
			panel = getLayoutInflater().inflate(R.layout.viewer_display_settings_panel_comments, container, false);

		if (panel == null)
			container.setVisibility(View.GONE);
		else {
			// The previously inserted panel sits at index 0; it is removed only when the container
			// holds more than one child, so a lone child is kept.
			if (container.getChildCount() > 1)
				container.removeViewAt(0);

			container.addView(panel, 0);

			View video = findViewById(R.id.viewer);
			// Marks the button that matches what is on screen now: video with no panel, video with
			// comments or map, or the panel alone.
			if (video.getVisibility() == View.VISIBLE)
				if (frameLayout.getVisibility() != View.VISIBLE)
					setSettingSelected(R.id.viewer_display_video_only);
				else if (commentsList.getVisibility() == View.VISIBLE)
					setSettingSelected(R.id.viewer_display_comments_video);
				else
					setSettingSelected(R.id.viewer_display_map_video);
			else if (commentsList.getVisibility() == View.VISIBLE)
				setSettingSelected(R.id.viewer_display_comments_only);
			else
				setSettingSelected(R.id.viewer_display_map_only);

			container.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps the video and slides the panel out, bottom in portrait and right in landscape.
	 */
	private void showVideoOnly() {
		boolean vertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		View video = findViewById(R.id.viewer);
		if (video != null && video.getVisibility() != View.VISIBLE)
			video.setVisibility(View.VISIBLE);

		if (frameLayout.getVisibility() == View.VISIBLE) {
			frameLayout.startAnimation(vertical ? slideOutBottom : slideOutRight);
			frameLayout.setVisibility(View.GONE);
		}

		setSettingSelected(R.id.viewer_display_video_only);
	}

	/**
	 * Hides the video and shows the panel with comments; sliding the panel in reloads the session
	 * so the comments are current.
	 */
	private void showCommentsOnly() {
		boolean vertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		View video = findViewById(R.id.viewer);
		if (video != null && video.getVisibility() == View.VISIBLE)
			video.setVisibility(View.GONE);

		if (frameLayout.getVisibility() == View.GONE) {
			if (viewer.getSession() != null)
				reloadSessionAsync(viewer.getSession().getSessionId());
			frameLayout.startAnimation(vertical ? slideInBottom : slideInRight);
			frameLayout.setVisibility(View.VISIBLE);
		}

		commentsList.setVisibility(View.VISIBLE);
		mapView.setVisibility(View.GONE);
		controller.hide();

		setSettingSelected(R.id.viewer_display_comments_only);
	}

	/**
	 * Same as showCommentsOnly but keeps the video visible beside the panel.
	 */
	private void showCommentsSplit() {
		boolean vertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		View video = findViewById(R.id.viewer);
		if (video != null && video.getVisibility() != View.VISIBLE)
			video.setVisibility(View.VISIBLE);

		if (frameLayout.getVisibility() == View.GONE) {
			if (viewer.getSession() != null)
				reloadSessionAsync(viewer.getSession().getSessionId());
			frameLayout.startAnimation(vertical ? slideInBottom : slideInRight);
			frameLayout.setVisibility(View.VISIBLE);
		}

		commentsList.setVisibility(View.VISIBLE);
		mapView.setVisibility(View.GONE);
		controller.hide();

		setSettingSelected(R.id.viewer_display_comments_video);
	}

	/**
	 * Hides the video and shows the map in the panel; unlike the comment modes, no session reload
	 * happens.
	 */
	private void showMapOnly() {
		boolean vertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		View video = findViewById(R.id.viewer);
		if (video != null && video.getVisibility() == View.VISIBLE)
			video.setVisibility(View.GONE);

		if (frameLayout.getVisibility() == View.GONE) {
			frameLayout.startAnimation(vertical ? slideInBottom : slideInRight);
			frameLayout.setVisibility(View.VISIBLE);
		}

		commentsList.setVisibility(View.GONE);
		mapView.setVisibility(View.VISIBLE);

		setSettingSelected(R.id.viewer_display_map_only);
	}

	private void showMapSplit() {
		boolean vertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		View video = findViewById(R.id.viewer);
		if (video != null && video.getVisibility() != View.VISIBLE)
			video.setVisibility(View.VISIBLE);

		if (frameLayout.getVisibility() == View.GONE) {
			if (viewer.getSession() != null)
				reloadSessionAsync(viewer.getSession().getSessionId());
			frameLayout.startAnimation(vertical ? slideInBottom : slideInRight);
			frameLayout.setVisibility(View.VISIBLE);
		}

		commentsList.setVisibility(View.GONE);
		mapView.setVisibility(View.VISIBLE);

		setSettingSelected(R.id.viewer_display_map_video);
	}

	/**
	 * Deselects every layout button except the chosen one, then selects it; buttons absent from
	 * the inflated panel variant are skipped.
	 */
	private void setSettingSelected(int id) {
		final int[] layoutButtonIds = { R.id.viewer_display_video_only, R.id.viewer_display_comments_only, R.id.viewer_display_map_only, R.id.viewer_display_map_video, R.id.viewer_display_comments_video };
		for (int i = 0; i < layoutButtonIds.length; i++)
			if (id != layoutButtonIds[i]) {
				ImageButton btn = (ImageButton) findViewById(layoutButtonIds[i]);
				if (btn != null)
					btn.setSelected(false);
			}

		ImageButton btn = (ImageButton) findViewById(id);
		if (btn != null)
			btn.setSelected(true);
	}

	/**
	 * Cycles the panel for one view. If the panel is hidden it slides in; if the view is already
	 * shown, the first repeat hides the video and the next restores the video and slides the panel
	 * out. Tapping the map three times thus goes panel, full screen, closed.
	 */
	private void toggleView(View view, View other) {
		boolean vertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean showing = view.getVisibility() == View.VISIBLE;

		if (frameLayout.getVisibility() == View.GONE) {
			if (view == commentsList && viewer.getSession() != null)
				reloadSessionAsync(viewer.getSession().getSessionId());
			frameLayout.startAnimation(vertical ? slideInBottom : slideInRight);
			frameLayout.setVisibility(View.VISIBLE);
		}
		else if (showing) {
			View video = findViewById(R.id.viewer);
			if (frameLayout.getVisibility() == View.VISIBLE && !splitFullscreen) {
				if (video != null)
					video.setVisibility(View.GONE);
				splitFullscreen = true;
			}
			else if (splitFullscreen) {
				if (video != null)
					video.setVisibility(View.VISIBLE);
				frameLayout.startAnimation(vertical ? slideOutBottom : slideOutRight);
				frameLayout.setVisibility(View.GONE);

				splitFullscreen = false;
			}
		}

		// In fullscreen split mode the video moves into the map balloon
		if (splitFullscreen && !videoShownInBalloon) {
			mapOverlay.setViewBinder(new MapViewBinder());
			mapOverlay.showBalloon(source.getName());
			overlayWasVisible = viewer.getPanTiltZoomOverlay().getVisibility() == View.VISIBLE;
			viewer.getPanTiltZoomOverlay().setVisibility(View.INVISIBLE);
			updateMapMarker();
		}
		else if (!splitFullscreen && videoShownInBalloon) {
			View viewerView = mapOverlay.getBalloonView().removeCustomView();
			viewerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			viewerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			mapOverlay.setViewBinder(null);
			ViewGroup parent = (ViewGroup) frameLayout.getParent();
			viewerView.setVisibility(splitFullscreen ? View.GONE : View.VISIBLE);
			parent.addView(viewerView, 0);
			mapOverlay.hideBalloon();
			if (overlayWasVisible)
				viewer.getPanTiltZoomOverlay().setVisibility(View.VISIBLE);
			mapOverlay.setViewBinder(null);

			videoShownInBalloon = false;
		}

		if (view == commentsList && controller != null)
			controller.hide();

		// The other view is hidden before this one is shown, so the panel never shows both.
		other.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);

		updateMapMarker();

		// Pad the top of the comments list so that it is not hidden by the
		// action bar.
		if (Compatibility.isHoneycombOrLater()) {
			ActionBar bar = getActionBar();
			if (bar != null)
				commentsList.setPadding(0, bar.getHeight(), 0, 0);
		}

		// Refreshes the options menu after the view change.
		Compatibility.invalidateOptionsMenu(this);
	}

	@Override
	public void onSessionIdFound(final int sessionId) {
		// A session is loaded only if none is set and no load is running.
		// AsyncTask.execute must be called on the main thread, so the call is posted there.
		if ((viewer == null || viewer.getSession() == null) && asyncLoadSessionTask == null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reloadSessionAsync(sessionId);
				}
			});
	}

	/**
	 * Any pending load is cancelled before a new one starts. A cancelled AsyncTask does not run
	 * onPostExecute, so the field is simply replaced here.
	 */
	private void reloadSessionAsync(int sessionId) {
		if (asyncLoadSessionTask != null)
			asyncLoadSessionTask.cancel(true);
		asyncLoadSessionTask = new AsyncLoadSessionTask();
		asyncLoadSessionTask.execute(sessionId);
	}

	/**
	 * The first location adds the map option; the panel rebuild is posted through the map view so
	 * it runs on the UI thread. The coordinates go straight into a GeoPoint, which takes
	 * microdegrees.
	 */
	@Override
	public void onLocationChange(int lat, int lon) {
		if (!mapButtonShown) {
			mapButtonShown = true;
			mapView.post(new Runnable() {
				@Override
				public void run() {
					setupDisplaySettings();
				}
			});
		}

		lastPoint = new GeoPoint(lat, lon);
		// Marks the location as current and makes sure the marker timer is running.
		source.setLocationStale(false);
		scheduleMapUpdateTimer();
	}

	@Override
	public void onLocationLost() {
		// Keeps the last point but flags the source as stale, so the marker keeps updating.
		source.setLocationStale(true);
		scheduleMapUpdateTimer();
	}

	private void scheduleMapUpdateTimer() {
		if (mapUpdateTimer == null) {
			mapUpdateTimer = new Timer();
			// The marker is refreshed immediately and then every 500 ms, each time on the UI thread
			// since it changes the map's views. Only one timer exists at a time, until onStop
			// cancels it.
			mapUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateMapMarker();
						}
					});
				}
			}, 0, 500);
		}
	}

	@Override
	public void onVideoClicked() {
	}

	@Override
	public void onStreamPause() {
		// Pause and play are passed on to the comment adapter; play also refreshes the menu.
		commentAdapter.setPaused(true);
	}

	@Override
	public void onStreamPlay() {
		commentAdapter.setPaused(false);
		Compatibility.invalidateOptionsMenu(this);
	}

	@Override
	public void onStreamEnded() {
		log.fine("stream ended");
	}

	/**
	 * With the video in a visible balloon, the marker moves without the true flag passed in the
	 * other case, and the map is panned to a point 140 px above it, leaving room for the balloon.
	 * A marker at pixel (200, 500) centres the map on (200, 360). Failures are logged, not thrown.
	 */
	private void updateMapMarker() {
		if (lastPoint != null)
			try {
				if (videoShownInBalloon && mapOverlay.getBalloonView().getVisibility() == View.VISIBLE) {
					mapOverlay.moveMapMarker(source, lastPoint, false);
					Projection proj = mapView.getProjection();
					proj.toPixels(lastPoint, videoBalloonPoint);
					mapView.getController().animateTo(proj.fromPixels(videoBalloonPoint.x, videoBalloonPoint.y - 140));
				}
				else
					mapOverlay.moveMapMarker(source, lastPoint, true);
			}
			catch (Exception e) {
				e.printStackTrace();
				log.warning("Failed to move map marker: " + e);
			}
	}

	/**
	 * Stores the flag, updates the action-bar star image and refreshes the menu so
	 * onPrepareOptionsMenu shows the same state.
	 */
	private void updateFavoriteState(boolean favorited) {
		this.favorited = favorited;

		View favoriteView = findViewById(R.id.favorite);
		if (favoriteView instanceof ImageButton) {
			ImageButton favoriteButton = (ImageButton) favoriteView;

			// Make sure that the favorite button is not displayed for sources
			// other than cameras.
			if (!source.isCamera())
				favoriteButton.setVisibility(View.GONE);

			favoriteButton.setImageResource(favorited ? R.drawable.action_star_on : R.drawable.action_star_off);
		}

		Compatibility.invalidateOptionsMenu(this);
	}

	/**
	 * Hands the session to the viewer and copies its id and start time into the source, which
	 * shareVideo uses for archive sends. The comments option is added once, and the session is
	 * cached by id so a later onStart can apply it without a fetch.
	 */
	private void setSession(Session session) {
		viewer.setSession(session);

		source.setSessionId(session.getSessionId());
		source.setArchiveStartTime(session.getStartTime());

		if (!commentsButtonShown) {
			commentsButtonShown = true;
			setupDisplaySettings();
		}

		commentAdapter.onSessionLoaded(session);

		serviceContext.getServiceManager().getSessionCache().put(session.getSessionId(), session);
	}

	protected MotionJpegViewer getViewer() {
		return viewer;
	}

	/**
	 * Listeners are called in order of registration at the end of each onConfigurationChanged.
	 */
	public void addConfigChangedListener(ConfigurationChangedListener action) {
		configChangedListeners.add(action);
	}

	public void removeConfigChangedListener(ConfigurationChangedListener action) {
		configChangedListeners.remove(action);
	}
}
