/*
 * Shows the video sources of one browse category as a flat list, a grouped expandable list, a
 * drill-down category tree or map markers, and lets the user filter, open and favorite them.
 * onCreate builds the views and the map overlay, then passes the launching intent to onNewIntent,
 * which creates the VideoListManager and the list adapter; load outcomes come back through
 * onSourcesLoaded. Each change to the shown item set ends in onResultSetChanged, which rebuilds
 * the map markers from listView's current adapter and updates the buttons and the empty view.
 * While search results are shown, the listView tag holds the unfiltered adapter, and adapterStack
 * holds the adapters of the category levels above the one shown, so filtering and back navigation
 * can restore them.
 */
package com.brisabex.realityvision.android;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.brisabex.realityvision.android.data.BrowseTreeNode;
import com.brisabex.realityvision.android.data.FavoritesManager;
import com.brisabex.realityvision.android.data.MotionJpegSource;
import com.brisabex.realityvision.android.maps.BalloonItemizedOverlay;
import com.brisabex.realityvision.android.maps.TaggedOverlayItem;
import com.brisabex.realityvision.android.maps.ViewerMapOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class VideoListActivity extends MapActivity implements AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Flat adapter over listManager.getItems(). onNewIntent and refreshList replace it.
	 * onResultSetChanged and onSourcesLoaded act on it even while listView shows a tree or
	 * search-result adapter.
	 */
	private AsyncSourceAdapter adapter;
	/**
	 * Top level of the category tree that toggleCategories builds from the flat adapter's items.
	 */
	private NodeAdapter categoryAdapter;

	/**
	 * True while category-tree mode is active. Only toggleCategories flips it; onBackPressed,
	 * showMapView and onPrepareOptionsMenu read it to choose navigation and icons.
	 */
	private boolean shownInCategories;
	private ViewerMapOverlay mapOverlay;
	/**
	 * Set by showMapView and cleared by hideMapView; onResume uses it to show the map again after
	 * a pause.
	 */
	private boolean mapShown;
	/**
	 * Whether more items may still be loaded. It starts true when the manager has no items yet.
	 * While it is true the empty view stays hidden and the grouped view is not shown.
	 */
	private boolean moreResults;
	/**
	 * Current filter text, or null when none. It comes from an ACTION_SEARCH intent or from
	 * searchInPlace.
	 */
	private String query;
	private VideoListManager listManager;
	/**
	 * Latest load task; AsyncSourceAdapter.isLoading reports whether it is still running.
	 */
	private VideoListManager.AbstractAsyncLoadSourceTask asyncTask;

	private ImageButton mapButton;
	private ImageButton layerButton;
	private ImageButton listButton;
	private ImageButton categoryButton;

	private TextView emptyView;
	private MapView mapView;
	private Animation slideInLeft, slideInRight, fadeIn;
	private ExpandableListView expandableListView;
	private ServiceContext serviceContext;

	/**
	 * Wraps either the title-bar edit field and button or the action bar SearchView made in
	 * onCreateOptionsMenu. It is null until one of them exists.
	 */
	private SearchViewAdapter searchView;
	/**
	 * Adapters to return to, most recent on top. Drilling into a node pushes one, leaving category
	 * mode pushes the tree level, and popAdapterView restores them.
	 */
	private Stack<ListAdapter> adapterStack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Use a custom title bar before Honeycomb
		if (!Compatibility.isHoneycombOrLater()) {
			// Window features must be requested before setContentView, so this check precedes the
			// layout.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		else {
			setTheme(android.R.style.Theme_Holo);
		}

		setContentView(R.layout.video_list_map);

		// After this customize the title view (Android 2.x only)
		if (!Compatibility.isHoneycombOrLater()) {
			// The custom title layout can only be installed after setContentView. That is why the
			// Honeycomb check is repeated here.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_video_list);
			View actionBar = findViewById(R.id.actionBar);

			// Remove padding from the parent view
			View parent = (View) actionBar.getParent();
			parent.setPadding(0, 0, 0, 0);
		}

		adapterStack = new Stack<ListAdapter>();
		// slideInRight plays when drilling into a category, slideInLeft when returning a level,
		// and fadeIn when switching between map and list.
		slideInLeft = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

		emptyView = (TextView) findViewById(android.R.id.empty);
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

		mapButton = (ImageButton) findViewById(R.id.mapButton);
		listButton = (ImageButton) findViewById(R.id.listButton);
		layerButton = (ImageButton) findViewById(R.id.layerButton);
		categoryButton = (ImageButton) findViewById(R.id.categoriesButton);
		listView = (ListView) findViewById(R.id.listView);
		mapView = (MapView) findViewById(R.id.mapView);

		// Would only be null if we're on Android 3.0+
		Button searchButton = (Button) findViewById(R.id.buttonSearch);
		EditText filterText = (EditText) findViewById(R.id.findEdit);
		if (filterText != null) {
			// If the edit field is absent, searchView stays null here. onCreateOptionsMenu wraps
			// the action bar SearchView instead on Honeycomb and later.
			searchView = new SearchViewAdapter(filterText, searchButton);
		}

		// Add the itemized overlay to the map
		mapOverlay = new ViewerMapOverlay(mapView, getResources().getDrawable(R.drawable.marker_default));
		mapView.getOverlays().add(mapOverlay);
		mapView.setBuiltInZoomControls(true);
		mapOverlay.setViewBinder(mapViewBinder);

		// Create the service context before we attempt to handle the intent
		serviceContext = new ServiceContext(this);

		// Handle the launching intent
		onNewIntent(getIntent());

		// If this activity can't do in-place searching (Search activity), then
		// set the query separately
		if (!listManager.canSearchInPlace()) {
			listManager.setQuery(query);
		}

		// Acts only if searchView already exists. On the action bar path onCreateOptionsMenu calls
		// it again once the SearchView is made.
		enableSearchButton();

		listView.setOnItemClickListener(this);
		Compatibility.setOverscrollFooter(listView, null);
		Compatibility.setOverscrollFooter(expandableListView, null);

		mapOverlay.setOnClickListener(new ViewerMapOverlay.OnItemClickListener() {
			@Override
			public void onClick(MotionJpegSource item) {
				viewSource(item);
			}
		});

		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// Children exist only after showGroupedAdapter has given groupedAdapter to this
				// list, so the clicked source is read from that adapter.
				viewSource((MotionJpegSource) groupedAdapter.getChild(groupPosition, childPosition));
				return true;
			}
		});
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consume the click so groups stay expanded
				return true;
			}
		});

		// While this activity is in front, the hardware volume keys adjust the voice call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	public void onBackPressed() {
		// Back is handled in priority order: leave the search field, then close the map, then step
		// through category levels, and only then leave. Example: drill into node A, then toggle
		// out of categories. The stack holds two adapters and shownInCategories is false, so Back
		// calls toggleCategories, which pops back to A's children.
		if (searchView.getView().hasFocus()) {
			clearSearch();
		}
		else if (mapView.getVisibility() == View.VISIBLE) {
			hideMapView();
		}
		else if (adapterStack.size() > 0) {
			if (!shownInCategories) {
				toggleCategories();
			}
			else {
				popAdapterView();
			}
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Abort pending service work when the activity is finishing
		if (isFinishing()) {
			// isFinishing is false when the activity is destroyed only to be recreated, for
			// example on rotation. Service work is therefore aborted only when the activity really
			// closes.
			serviceContext.abort();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The category name travels in EXTRA_TEXT. It chooses the empty-list text, the search hint
		// and whether camera rows get a context menu.
		String category = intent.getStringExtra(Intent.EXTRA_TEXT);
		boolean isUserVideoCategory = category.equals(getString(R.string.browse_uservideos));

		emptyView.setText(isUserVideoCategory ? getString(R.string.browse_no_videos) : String.format(
				getString(R.string.video_list_empty_prefix), category));
		if (listManager == null) {
			// The manager is created only once, so a later intent to the same instance keeps its
			// items. moreResults starts true only when nothing has been loaded yet.
			listManager = new VideoListManager(this, category);
			moreResults = listManager.getItems().size() == 0;
		}

		// We have to do this before we set up the adapter / grouped adapter
		if (category.equals(getString(R.string.browse_cameras))) {
			// The flat list offers favorite actions only for the cameras category; the expandable
			// list always does.
			registerForContextMenu(listView);
		}
		registerForContextMenu(expandableListView);

		// We got this from the Search activity
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}

		// A fresh adapter over the manager's shared item list. The has-more flag tells it whether
		// loading is still pending.
		adapter = new AsyncSourceAdapter(listManager.getItems());
		adapter.setHasMoreItems(moreResults);
		listView.setAdapter(adapter);

		// The grouped view replaces the flat list only once nothing more is to be loaded.
		// Otherwise onSourcesLoaded switches to it after a load.
		if (!moreResults && listManager.shouldShowGrouped()) {
			showGroupedAdapter();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-show our map markers
		if (mapShown) {
			mapView.setVisibility(View.VISIBLE);
			mapOverlay.restoreState();
		}

		// Refreshable categories reload on every resume. The others only recompute markers and
		// buttons from the items already shown.
		if (listManager.canRefresh()) {
			refreshList();
		}
		else {
			onResultSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the overlay state so that restoreState in onResume or showMapView can reapply it.
		mapOverlay.saveState();
	}

	/**
	 * Filters the shown sources by query, or restores the unfiltered view when query is null or
	 * blank. On the first filter the unfiltered adapter is parked in the listView tag. Each later
	 * keystroke then filters the full set again, not the previous results. Example: after "ca",
	 * typing "cam" finds a SearchResultAdapter, reads the tagged adapter and filters all items
	 * again.
	 */
	private void searchInPlace(CharSequence query) {
		this.query = query == null ? null : query.toString();

		// A query of only spaces counts as empty, like null.
		boolean isEmpty = (query == null || "".equals(this.query.trim()));
		if (isEmpty) {
			mapOverlay.hideBalloon();
			if (listView.getTag() != null) {
				// The tag is not cleared, so it remains the source for the next filter.
				listView.setAdapter((ListAdapter) listView.getTag());
			}

			// We don't know if we're reverting to category adapter or list
			// adapter
			if (listManager.shouldShowGrouped()) {
				showGroupedAdapter();
			}
		}
		else {
			ArrayList<MotionJpegSource> list = new ArrayList<MotionJpegSource>();

			// Get the values from the original source of adapter, which is
			// tagged on the list while search results are shown
			ListAdapter adapter = listView.getAdapter();
			// A null adapter means the previous filter matched nothing, so the tagged source is
			// used as well.
			if (adapter instanceof SearchResultAdapter || adapter == null) {
				adapter = (ListAdapter) listView.getTag();
			}

			// getCurrentItems flattens tree nodes, so filtering in category mode searches every
			// level below the one shown.
			for (MotionJpegSource item : getCurrentItems((ArrayAdapter<?>) adapter)) {
				if (item.matchesQuery(this.query)) {
					list.add(item);
				}
			}

			// Save the "source" state if this is the first FILTER being done on
			// the list (switched from new search)
			ListAdapter old = listView.getAdapter();
			if (!(old instanceof SearchResultAdapter) && old != null) {
				listView.setTag(listView.getAdapter());
			}

			if (list.size() > 0) {
				listView.setAdapter(new SearchResultAdapter(list));
			}
			else {
				// With no adapter the list stays blank and the empty view shows the no-match text.
				// The next filter falls back to the tag.
				listView.setAdapter(null);
				emptyView.setText(R.string.video_list_empty_search);
			}

			// Show the flat result list instead of the grouped view
			if (listManager.shouldShowGrouped()) {
				expandableListView.setVisibility(View.GONE);
				listView.setVisibility(mapShown ? View.GONE : View.VISIBLE);
			}
		}
		// Rebuilds the markers from the filtered items, so the map shows only matches.
		onResultSetChanged();

		// Show the balloon of the first match after search
		if (!isEmpty) {
			if (mapOverlay.size() > 0) {
				mapOverlay.showBalloon(((TaggedOverlayItem) mapOverlay.getItem(0)).getTitle());
			}

			// Don't show categories on a filtered list
			if (categoryButton != null) {
				categoryButton.setVisibility(View.GONE);
				listButton.setVisibility(mapShown ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void searchInNewActivity(CharSequence query) {
		// Used when the manager cannot filter locally. A new instance receives the query and the
		// same category, so its onCreate and onNewIntent set up the search.
		Intent intent = new Intent(this, VideoListActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query.toString());
		intent.putExtra(Intent.EXTRA_TEXT, listManager.getCategory());
		startActivity(intent);

		// Replace a previous search activity instead of stacking them
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			finish();
		}
	}

	private void enableSearchButton() {
		if (searchView != null) {
			// This may run twice, from onCreate and from onCreateOptionsMenu; each call wires the
			// current searchView.
			searchView.setOnQueryTextListener(new SearchViewAdapter.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {
					// Only in-place categories filter while typing; the others wait for submit,
					// which opens a new activity.
					if (listManager.canSearchInPlace()) {
						searchInPlace(newText);
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					if (listManager.canSearchInPlace()) {
						searchInPlace(query);
					}
					else {

						// Create a new activity with search set up
						searchInNewActivity(query);
					}
					return true;
				}

			});
			searchView.setOnCloseListener(new SearchViewAdapter.OnCloseListener() {
				@Override
				public boolean onClose() {
					if (listManager.canSearchInPlace()) {
						clearSearch();
					}
					else {

						// Pop the search entry off the back stack
						getFragmentManager().popBackStack("search", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
					// Returning false leaves the search view's own close handling in place.
					return false;
				}
			});

			String category = listManager.getCategory();
			boolean isUserVideoCategory = category.equals(getString(R.string.browse_uservideos));

			// The hint names the category, or uses the comments text for user videos. Only user
			// videos get a submit button.
			searchView.setQueryHint(String.format(getString(R.string.video_list_search_hint), isUserVideoCategory ? getString(R.string.menu_comments) : category));
			searchView.setSubmitButtonEnabled(isUserVideoCategory);
			searchView.setIconifiedByDefault(false);

			// Replace the "query" in the search box with the one from our
			// intent
			if (query != null) {
				// Shows the intent's query in the box without submitting it again.
				searchView.setQuery(query, false);
				if (!listManager.canSearchInPlace()) {
					listManager.setQuery(query);
				}
			}
		}
	}

	/**
	 * Central refresh after any change to the shown items. Items come from listView's current
	 * adapter, which is not always this.adapter. Example: three loaded items with no location hide
	 * the map button, and an empty filter result with moreResults false shows the empty view.
	 */
	private void onResultSetChanged() {
		boolean hasMappableItem = false;
		List<MotionJpegSource> items = getCurrentItems();
		for (MotionJpegSource item : items) {
			if (item.getLocation() != null) {
				hasMappableItem = true;
			}
		}
		populateMap(items);

		if (mapButton != null) {
			mapButton.setVisibility(hasMappableItem && !mapShown ? View.VISIBLE : View.GONE);
		}
		// While more results may arrive, the empty view stays hidden even with zero items.
		emptyView.setVisibility(items.size() == 0 && !moreResults ? View.VISIBLE : View.GONE);

		if (listManager.canShowInCategories() && !mapShown) {
			if (categoryButton != null) {
				categoryButton.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
			}
		}

		if (mapShown && listButton != null) {
			listButton.setVisibility(View.VISIBLE);
		}
		// Both adapters are notified, so rows repaint, for example the favorite state after an add
		// or delete task.
		adapter.notifyDataSetChanged();
		if (groupedAdapter != null) {
			groupedAdapter.notifyDataSetChanged();
		}
	}

	private void clearSearch() {
		// Clearing the text can also reach the query listeners. The direct searchInPlace(null)
		// restores the unfiltered adapter whatever they did, and the map is then fitted to all
		// markers again.
		searchView.setQuery("", true);
		searchView.clearFocus();
		searchInPlace(null);
		mapOverlay.zoomAndCenterToSpan();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Row views carry their data in the view tag. Only rows tagged with a MotionJpegSource get
		// a menu here.
		View target = getContextTargetView(menuInfo);

		if (target != null) {
			Object tag = target.getTag();

			if (tag instanceof MotionJpegSource) {
				MotionJpegSource source = (MotionJpegSource) tag;
				menu.setHeaderTitle(source.getName());

				if (source.isFavorite()) {
					menu.add(R.string.favorites_menu_delete);
				}
				else {
					// A non-null lookup by name means a favorite with that name exists, so Update
					// is offered instead of Add.
					boolean exists = serviceContext.getServiceManager().getFavoritesManager()
							.existsByName(source.getName()) != null;
					menu.add(exists ? R.string.favorites_update_title : R.string.favorites_menu_add);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		View target = getContextTargetView(item.getMenuInfo());

		if (target != null) {
			Object object = target.getTag();

			MotionJpegSource source = null;
			// Tree rows are tagged with their BrowseTreeNode, and flat rows with the source
			// itself.
			if (object instanceof BrowseTreeNode) {
				BrowseTreeNode node = (BrowseTreeNode) object;
				source = (MotionJpegSource) node.getObject();
			}
			else if (object instanceof MotionJpegSource) {
				source = (MotionJpegSource) object;
			}

			if (source != null) {
				if (source.isFavorite()) {
					deleteFavorite(source);
				}
				else {
					// The items were added without ids, so Update is told from Add by comparing
					// the chosen title with the update string.
					boolean exists = item.getTitle().toString().startsWith(getString(R.string.favorites_update_title));
					addFavorite(source, exists);
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	private View getContextTargetView(ContextMenu.ContextMenuInfo menuInfo) {
		View targetView = null;

		// Flat lists report AdapterContextMenuInfo and the expandable list reports
		// ExpandableListContextMenuInfo. Any other info yields null, so no menu is built.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			targetView = info.targetView;
		}
		else
			if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
				ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
				targetView = info.targetView;
			}
		return targetView;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		ProgressDialog dialog = null;
		// Only the favorite add and delete ids get a progress dialog; any other id returns null.
		// The message comes from the bundle passed to showDialog.
		switch (id) {
		case R.id.add:
		case R.id.delete:
			dialog = new ProgressDialog(this);
			dialog.setMessage(args.getString("message"));
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Managed dialogs are reused, so the message must be set again on every show.
		switch (id) {
		case R.id.add:
		case R.id.delete:
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(args.getString("message"));
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.watch_menu, menu);

		if (Compatibility.isHoneycombOrLater()) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarBackground)));
			}

			// Set up searching in the action bar
			SearchView actionView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			// Not focusable, so building the menu does not move focus into the search field.
			actionView.setFocusable(false);
			searchView = new SearchViewAdapter(actionView);
			// Wires the listeners, hint and query to the new action bar view.
			enableSearchButton();
		}
		else {
			// Search lives in the custom title bar before Honeycomb
			menu.removeItem(R.id.menu_search);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// loading is never set to true here, so only listManager and mapShown decide visibility.
		boolean loading = false;

		MenuItem refreshItem = menu.findItem(R.id.refresh);
		MenuItem categoryItem = menu.findItem(R.id.categorize);
		MenuItem mapItem = menu.findItem(R.id.map);
		MenuItem mapLayersItem = menu.findItem(R.id.layers);

		// Set visibility and text for menu items
		refreshItem.setVisible(!loading && listManager.canRefresh());
		categoryItem.setVisible(!loading && (listManager.canShowInCategories() || mapShown));

		// Since we call categories from popstack and show-map (return to list),
		// check
		// our current state and set the text accordingly
		if (listManager.canShowInCategories()) {
			// The title names the mode the item leads to. With the map shown, the item closes the
			// map and returns to the current mode. In the list it switches modes, so the opposite
			// mode is named.
			if (mapShown) {
				categoryItem.setTitle(shownInCategories ? R.string.menu_categories : R.string.menu_list);
				categoryItem.setIcon(shownInCategories ? R.drawable.ic_menu_categories : R.drawable.ic_menu_list);
			}
			else {
				categoryItem.setTitle(!shownInCategories ? R.string.menu_categories : R.string.menu_list);
				categoryItem.setIcon(!shownInCategories ? R.drawable.ic_menu_categories : R.drawable.ic_menu_list);
			}
		}
		else {
			categoryItem.setTitle(R.string.menu_list);
			categoryItem.setIcon(R.drawable.ic_menu_list);
		}
		mapLayersItem.setVisible(mapShown);
		// The map item appears only when at least one marker exists.
		mapItem.setVisible(mapOverlay.size() > 0 && !mapShown);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.categorize:
			// While the map is visible the categorize item returns to the list instead of toggling
			// modes.
			if (mapView.getVisibility() == View.VISIBLE) {
				hideMapView();
			}
			else {
				toggleCategories();
			}
			// Makes onPrepareOptionsMenu recompute titles and icons for the new state.
			Compatibility.invalidateOptionsMenu(this);
			break;
		case R.id.map:
			showMapView();
			Compatibility.invalidateOptionsMenu(this);
			break;
		case R.id.layers:
			mapOverlay.showMapLayersDialog();
			break;
		case R.id.refresh:
			refreshList();
			break;
		}
		return false;
	}

	@Override
	public boolean onSearchRequested() {
		// The search key moves focus into the search view; the return value says whether focus was
		// taken.
		return searchView.getView().requestFocus();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView target = (ListView) parent;
		Object item = target.getItemAtPosition(position);

		if (item instanceof BrowseTreeNode) {
			BrowseTreeNode n = (BrowseTreeNode) item;
			// A node with children drills down. The current adapter is pushed, the children are
			// shown, and markers are rebuilt and fitted for that level. A leaf holding a source
			// opens it.
			if (n.getChildren().isEmpty() == false) {
				listView.startAnimation(slideInRight);

				ListAdapter old = listView.getAdapter();
				NodeAdapter adapter = new NodeAdapter(n.getChildren());
				listView.setAdapter(adapter);
				adapterStack.push(old);
				onResultSetChanged();
				mapOverlay.zoomAndCenterToSpan();
			}
			else
				if (n.getObject() instanceof MotionJpegSource) {
					viewSource((MotionJpegSource) n.getObject());
				}
		}
		else
			if (item instanceof MotionJpegSource) {
				viewSource((MotionJpegSource) item);
			}
	}

	private void viewSource(MotionJpegSource source) {
		// The favorites category forces archive viewing. A negative request code means no result
		// comes back to this activity.
		boolean forceArchive = listManager.getCategory().equals(getString(R.string.browse_favorites));
		startActivityForResult(source.createViewIntent(this, forceArchive), -1);
	}

	protected ServiceContext getServiceContext() {
		return this.serviceContext;
	}

	private void addFavorite(MotionJpegSource item, boolean exists) {
		// A new request is ignored while the previous task is still running. The message says
		// updating or adding, and the task shows it in a progress dialog.
		if (favoriteAddTask == null || favoriteAddTask.getStatus() != AsyncTask.Status.RUNNING) {
			String s = exists ? getString(R.string.favorites_updating, item.getName()) : getString(
					R.string.favorites_adding, item.getName());
			favoriteAddTask = new FavoriteAddWithProgressTask(this, s);
			favoriteAddTask.execute(item);
		}
	}

	private void deleteFavorite(MotionJpegSource item) {
		if (favoriteDeleteTask == null || favoriteDeleteTask.getStatus() != AsyncTask.Status.RUNNING) {
			favoriteDeleteTask = new FavoriteDeleteWithProgressTask(this, getString(R.string.favorites_deleting,
					item.getName()));
			favoriteDeleteTask.execute(item);
		}
	}

	/**
	 * MapActivity asks this; returning false reports that no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void populateMap(List<MotionJpegSource> list) {
		// Old markers are cleared first, then one is added per source with a location. Example: a
		// single-item list also opens that item's balloon by name.
		mapOverlay.clearItems();
		if (list != null) {
			for (MotionJpegSource source : list) {
				Location location = source.getLocation();
				if (location != null) {
					mapOverlay.createMapMarker(source, location);
				}
			}
			if (list.size() == 1) {
				mapOverlay.showBalloon(list.get(0).getName());
			}
		}
	}

	private void popAdapterView() {
		// Does nothing on an empty stack. The search text is cleared without submitting, so a
		// filter from one level does not carry over to the parent.
		if (adapterStack.size() > 0) {
			ListAdapter adapter = adapterStack.pop();

			// Clear searches between category views
			searchView.setQuery("", false);
			searchView.clearFocus();

			listView.startAnimation(slideInLeft);
			listView.setAdapter(adapter);
			onResultSetChanged();
		}
	}

	public void onClick(View view) {
		// Handles the title-bar buttons. The list button acts only while the map is visible, and
		// every click refreshes the options menu.
		if (view == mapButton) {
			showMapView();
		}
		else
			if (view == listButton) {
				if (mapView.getVisibility() == View.VISIBLE) {
					hideMapView();
				}
			}
			else
				if (view == categoryButton) {
					toggleCategories();
				}
				else
					if (view == layerButton) {
						mapOverlay.showMapLayersDialog();
					}
		Compatibility.invalidateOptionsMenu(this);
	}

	private void refreshList() {
		// Clears the shared catalog cache and the manager's items, so the reload starts from
		// nothing. The new adapter starts its load task before it is attached.
		serviceContext.getServiceManager().getCatalogItems().clear();
		listManager.getItems().clear();
		mapOverlay.clearItems();
		adapter = new AsyncSourceAdapter(listManager.getItems());
		adapter.asyncLoadMoreItems();
		listView.setAdapter(adapter);
	}

	private void toggleCategories() {
		// Leaving category mode pushes the shown tree level and lists every source under it flat,
		// tagging that list as the filter source. Entering pops back to a saved level, or builds
		// the tree from the loaded sources. Example: enter, drill into A (stack: top level),
		// toggle out (stack: top level, A), and Back pops back to A.
		if (shownInCategories) {
			if (listView.getAdapter() instanceof NodeAdapter) {
				NodeAdapter nodeAdapter = (NodeAdapter) listView.getAdapter();
				if (!nodeAdapter.isEmpty()) {
					adapterStack.push(nodeAdapter);
					// The first row's parent is the node whose children are shown, so its sources
					// become the flat list.
					BrowseTreeNode node = nodeAdapter.getItem(0).getParent();
					if (!node.getChildren().isEmpty()) {
						SearchResultAdapter adapter = new SearchResultAdapter(getCurrentItems());
						listView.setAdapter(adapter);
						listView.setTag(listView.getAdapter());
						onResultSetChanged();
					}
				}
			}

			if (categoryButton != null) {
				categoryButton.setImageResource(R.drawable.action_categorize);
			}
			shownInCategories = false;
		}
		else {

			// Return to the previous category level if there is one
			if (adapterStack.size() > 0) {
				popAdapterView();
			}
			else {

				// Build a category tree from the flat list
				List<MotionJpegSource> items = new ArrayList<MotionJpegSource>();
				for (int i = 0; i < adapter.getCount(); i++) {
					items.add(adapter.getItem(i));
				}

				// The tree is built from all loaded sources in the flat adapter, not from a
				// filtered subset.
				categoryAdapter = new NodeAdapter(BrowseTreeNode.createTree(items));
				listView.setAdapter(categoryAdapter);
				listView.setTag(listView.getAdapter());
			}

			if (categoryButton != null) {
				categoryButton.setImageResource(R.drawable.action_list);
			}
			shownInCategories = true;
		}
		onResultSetChanged();
	}

	private void showMapView() {
		// Both lists are hidden. On Android 2.x the title-bar buttons are swapped, and the list
		// button's icon shows the mode it returns to.
		mapView.startAnimation(fadeIn);
		mapView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		expandableListView.setVisibility(View.GONE);

		// Android 2.x special
		if (!Compatibility.isHoneycombOrLater()) {
			mapButton.setVisibility(View.GONE);
			layerButton.setVisibility(View.VISIBLE);
			listButton.setVisibility(View.VISIBLE);
			listButton.setImageResource(shownInCategories ? R.drawable.action_categorize : R.drawable.action_list);
			categoryButton.setVisibility(View.GONE);
		}
		// Restores the saved overlay state, then fits the view to the markers.
		mapOverlay.restoreState();
		mapOverlay.zoomAndCenterToSpan();
		mapShown = true;
	}

	private void hideMapView() {
		mapView.setVisibility(View.GONE);

		// The grouped view comes back only without a filter; with a query the flat filtered list
		// is shown.
		View shownList = listManager.shouldShowGrouped() && query == null ? expandableListView
				: listView;
		shownList.setVisibility(View.VISIBLE);
		shownList.startAnimation(fadeIn);

		// Android 2.x special
		if (!Compatibility.isHoneycombOrLater()) {
			layerButton.setVisibility(View.GONE);
			listButton.setVisibility(View.GONE);
			if (mapOverlay.size() > 0) {
				mapButton.setVisibility(View.VISIBLE);
			}
			// The category button is shown only when the main flat adapter is in the list, and it
			// stays hidden while loading or empty.
			if (listManager.canShowInCategories() && listView.getAdapter() == adapter) {
				categoryButton.setVisibility(adapter.isLoading() ? View.GONE : (adapter.isEmpty() ? View.GONE
						: View.VISIBLE));
			}
		}
		mapShown = false;
		mapOverlay.saveState();
		Compatibility.invalidateOptionsMenu(this);
	}

	private List<MotionJpegSource> getCurrentItems() {
		return getCurrentItems((ArrayAdapter<?>) listView.getAdapter());
	}

	/**
	 * Flattens an adapter depth-first, each node's own source before its subtree. A null adapter
	 * gives an empty list. Example: node X with child Y holding a source and child Z whose child W
	 * holds one gives [X's source, if any, Y's, W's].
	 */
	private List<MotionJpegSource> getCurrentItems(ArrayAdapter<?> adapter) {
		List<MotionJpegSource> items = new ArrayList<MotionJpegSource>();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				if (item instanceof BrowseTreeNode) {
					BrowseTreeNode node = (BrowseTreeNode) item;
					if (node.getObject() instanceof MotionJpegSource) {
						items.add((MotionJpegSource) node.getObject());
					}
					if (node.getChildren().size() > 0) {
						addSubTree(node, items);
					}
				}
				else
					if (item instanceof MotionJpegSource) {
						items.add((MotionJpegSource) item);
					}
			}
		}
		return items;
	}

	private void addSubTree(BrowseTreeNode root, List<MotionJpegSource> items) {
		for (BrowseTreeNode node : root.getChildren()) {
			if (node.getObject() instanceof MotionJpegSource) {
				items.add((MotionJpegSource) node.getObject());
			}
			if (node.getChildren().size() > 0) {
				addSubTree(node, items);
			}
		}
	}

	protected void onSourcesLoaded(VideoListManager.Result result, boolean addToAdapter, boolean moreResults) {
		// Handles a load outcome. On failure the empty view is shown and the has-more flag is
		// kept, so loading can be tried again. On success the results are appended only when
		// addToAdapter is set, and the view is then refreshed.
		Exception exception = result.getException();

		if (exception != null) {
			emptyView.setVisibility(View.VISIBLE);

			// Show the "Load More"
			this.moreResults = moreResults;
			adapter.setHasMoreItems(moreResults);
		}
		else {
			List<MotionJpegSource> results = result.getResults();

			if (listManager.shouldShowGrouped()) {
				showGroupedAdapter();
			}

			// Add all the discovered sources to the adapter
			if (results != null && addToAdapter) {
				for (MotionJpegSource source : results) {
					adapter.add(source);
				}
			}
			this.moreResults = moreResults;
			adapter.setHasMoreItems(moreResults);

			// Re-apply the current filter to the loaded results
			if (listManager.canSearchInPlace()) {
				// The current filter is applied again, so new items that match appear. An empty
				// query restores the unfiltered state. Before the menu is made there is no search
				// view yet, so the activity's own query is used.
				searchInPlace(searchView == null ? query : searchView.getQuery());
			}
			else {
				// The empty view appears only when the load returned an empty list and nothing
				// more is expected.
				emptyView.setVisibility(results == null || results.size() != 0 || moreResults ? View.GONE
						: View.VISIBLE);
			}
		}
		Compatibility.invalidateOptionsMenu(this);
	}

	/**
	 * The loading text includes the category name. Rows come from the manager, and isLoading
	 * checks the activity's latest task, so every instance reports the same state.
	 */
	private class AsyncSourceAdapter extends AsyncListAdapter<MotionJpegSource> {
		public AsyncSourceAdapter(List<MotionJpegSource> objects) {
			super(VideoListActivity.this, R.layout.video_list_item, String.format(
					VideoListActivity.this.getString(R.string.status_loading_format),
					VideoListActivity.this.listManager.getCategory()), objects);
		}

		@Override
		public View getView(int position, MotionJpegSource item, View convertView, ViewGroup parent) {
			return listManager.getVideoItemView(VideoListActivity.this, convertView, parent, item);
		}

		@Override
		public void asyncLoadMoreItems() {
			asyncTask = listManager.createTaskForCategory();
			asyncTask.execute();
		}

		@Override
		public boolean isLoading() {
			return asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING;
		}
	}

	private void showGroupedAdapter() {
		// A fresh adapter is built from the manager each time, and every group is expanded.
		// Together with the consuming group-click listener, the groups stay open.
		expandableListView.setVisibility(View.VISIBLE);
		groupedAdapter = new GroupedSourceAdapter(this, listManager);
		expandableListView.setAdapter(groupedAdapter);
		for (int i = 0; i < groupedAdapter.getGroupCount(); i++) {
			expandableListView.expandGroup(i);
		}
		listView.setVisibility(View.GONE);
	}

	private class NodeAdapter extends ArrayAdapter<BrowseTreeNode> {
		public NodeAdapter(List<BrowseTreeNode> items) {
			// Resource 0 works because getView is overridden and never uses it.
			super(VideoListActivity.this, 0, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View videoItemView;
			BrowseTreeNode n = getItem(position);

			// Nodes holding a source use the video row. Other nodes inflate a category row each
			// time, ignoring convertView because the two row types differ. icon2 is INVISIBLE
			// rather than GONE for childless nodes, so it still takes up its space.
			if (n.getObject() instanceof MotionJpegSource) {
				videoItemView = listManager.getVideoItemView(VideoListActivity.this, null, parent,
						(MotionJpegSource) n.getObject());
			}
			else {
				videoItemView = getLayoutInflater().inflate(R.layout.video_list_category_item, null);
				TextView first = ((TextView) videoItemView.findViewById(R.id.firstLine));
				first.setText(n.toString());
				boolean hasChildren = n.getChildren().size() > 0;
				videoItemView.findViewById(R.id.icon2).setVisibility(hasChildren ? View.VISIBLE
						: View.INVISIBLE);
			}
			return videoItemView;
		}
	}

	private class SearchResultAdapter extends ArrayAdapter<MotionJpegSource> {
		public SearchResultAdapter(List<MotionJpegSource> objects) {
			super(VideoListActivity.this, 0, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return listManager.getVideoItemView(VideoListActivity.this, convertView, parent,
					getItem(position));
		}
	}

	/**
	 * A static class holding an explicit activity reference. It shows the delete progress dialog
	 * before the task runs, then dismisses it and refreshes the rows afterwards.
	 */
	private static class FavoriteDeleteWithProgressTask extends FavoritesManager.FavoriteDeleteTask {
		private VideoListActivity activity;
		private String message;

		public FavoriteDeleteWithProgressTask(VideoListActivity activity, String message) {
			super(activity.getServiceContext());
			this.activity = activity;
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Bundle b = new Bundle();
			b.putString("message", message);
			activity.showDialog(R.id.delete, b);
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			activity.dismissDialog(R.id.delete);
			activity.onResultSetChanged();
		}
	}

	/**
	 * The add and update counterpart of the delete task, using the add dialog id.
	 */
	private static class FavoriteAddWithProgressTask extends FavoritesManager.FavoriteAddTask {
		private VideoListActivity activity;
		private String message;

		public FavoriteAddWithProgressTask(VideoListActivity activity, String message) {
			super(activity.getServiceContext());
			this.activity = activity;
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Bundle b = new Bundle();
			b.putString("message", message);
			activity.showDialog(R.id.add, b);
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			activity.dismissDialog(R.id.add);
			activity.onResultSetChanged();
		}
	}

	private FavoriteAddWithProgressTask favoriteAddTask;
	private FavoriteDeleteWithProgressTask favoriteDeleteTask;
	private BaseExpandableListAdapter groupedAdapter;

	/**
	 * Builds map balloons from the list row layout, shrinking the thumbnail frame to 76 by 57 dip.
	 * At a display density of 2.0 that is 152 by 114 pixels. The location icon is hidden, and if
	 * the item is not tagged, a null source is passed to the manager.
	 */
	private BalloonItemizedOverlay.ViewBinder mapViewBinder = new BalloonItemizedOverlay.ViewBinder() {

		@Override
		public View createView(OverlayItem item, View convertView) {

			// Create a new view or use the one available
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.video_list_item, null);
			}

			// Shrink the list item layout to fit inside the map balloon
			TextView firstLine = (TextView) convertView.findViewById(R.id.firstLine);
			ImageView thumbView = (ImageView) convertView.findViewById(R.id.icon);
			ImageView locationIcon = (ImageView) convertView.findViewById(R.id.locationIcon);
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76,
					getResources().getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57,
					getResources().getDisplayMetrics());
			firstLine.setTextSize(15);
			FrameLayout parent = (FrameLayout) thumbView.getParent();
			parent.getLayoutParams().width = width;
			parent.getLayoutParams().height = height;

			// If the overlay is tagged
			MotionJpegSource s = null;
			if (item instanceof TaggedOverlayItem<?>) {
				TaggedOverlayItem<?> ti = (TaggedOverlayItem<?>) item;
				s = (MotionJpegSource) ti.getTag();
			}

			// Update the view with the given item
			View view = listManager.getVideoItemView(VideoListActivity.this, convertView, null, s);
			locationIcon.setVisibility(View.INVISIBLE);
			locationIcon.setImageDrawable(null);
			return view;
		}
	};
}
