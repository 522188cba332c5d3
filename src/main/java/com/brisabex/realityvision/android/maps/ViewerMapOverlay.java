package com.brisabex.realityvision.android.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import com.lansaria.insight32.android.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.brisabex.realityvision.android.data.MotionJpegSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map markers for MotionJpegSource objects. The position of a source in items is its overlay
 * index. createItem, onBalloonTap and showBalloon all rely on that index.
 */
public class ViewerMapOverlay extends BalloonItemizedOverlay<TaggedOverlayItem<MotionJpegSource>> {

    private List<MotionJpegSource> items;
    /**
     * The latest point for each source. A later put for the same source replaces the earlier one.
     */
    private HashMap<MotionJpegSource, GeoPoint> currentPoints;

    private MapView mapView;

    private int mapZoomLevel;

    private OnItemClickListener listener;

    private MyLocationOverlay userOverlay;
    private boolean userLocationEnabled;

    private Drawable staleLocationMarker;

    public ViewerMapOverlay(MapView mapView, Drawable defaultMarker) {

        // boundCenterBottom anchors the marker at its bottom centre, so the marker's tip sits on
        // the GeoPoint.
        super(boundCenterBottom(defaultMarker), mapView);

        // The balloon is offset by the marker's height so that it clears the marker.
        this.setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());

        this.mapView = mapView;

        this.items = new ArrayList<MotionJpegSource>();
        this.currentPoints = new HashMap<MotionJpegSource, GeoPoint>();

        this.userOverlay = new MyLocationOverlay(mapView.getContext(), mapView);
        this.staleLocationMarker = boundCenterBottom(mapView.getContext().getResources()
                .getDrawable(R.drawable.marker_location_lost));

        // The overlay adds itself to the map here, so each constructed instance is one more
        // overlay on the map.
        this.mapView.getOverlays().add(this);

        // ItemizedOverlay needs populate() before it is drawn. This call runs with an empty list.
        populate();

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @SuppressWarnings("unchecked")
            public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
                // Only focus lost on this overlay hides the balloon.
                if (overlay == ViewerMapOverlay.this && newFocus == null)
                    hideBalloon();
            }
        });
    }

    /**
     * Sets whether the current user location should be displayed
     * 
     * @param locationEnabled
     */
    public void setMyLocationEnabled(boolean locationEnabled) {

        if (!locationEnabled) {

            // The overlay is removed only if it was added, so repeated disable calls do nothing.
            if (userLocationEnabled) {

                this.userOverlay.disableMyLocation();
                this.mapView.getOverlays().remove(this.userOverlay);
            }

            userLocationEnabled = false;

        } else {
            
            // enableMyLocation returns false when no provider can be enabled. In that case the
            // overlay is not added and the flag keeps its old value. An overlay already enabled
            // is not added again.
            if (!userLocationEnabled && this.userOverlay.enableMyLocation()) {

                this.mapView.getOverlays().add(this.userOverlay);

                userLocationEnabled = true;
            }
        }
    }

    public boolean isMyLocationEnabled() {

        return this.userLocationEnabled;
    }

    /**
     * Puts a new map marker representing the specified object at the object's own location
     * 
     * @param item The object to create an overlay for
     * @param myLocation Not used; the marker is placed at the item's location
     */
    public void createMapMarker(MotionJpegSource item, Location myLocation) {

        // The marker uses the item's own location, and myLocation is ignored.
        moveMapMarker(item, ViewerMapOverlay.geoPointFromLocation(item.getLocation()), false);
    }

    /**
     * Puts a new map marker representing the specified object at the specified location
     * 
     * @param item the object to create an overlay for
     * @param location the geolocation to mark
     */
    public void createMapMarker(MotionJpegSource item, GeoPoint location) {

        moveMapMarker(item, location, false);
    }

    /**
     * Moves the specified map marker to the specified location
     * 
     * @param item The object to move the overlay for
     * @param location The location the item's currently at
     * @param showPopup Not used
     */
    public void moveMapMarker(MotionJpegSource item, GeoPoint location, boolean showPopup) {

        // Add new item/location overlay
        if (!this.items.contains(item))
            this.items.add(item);

        // An existing item keeps its index, and only its point is replaced. contains relies on
        // MotionJpegSource equality.
        this.currentPoints.put(item, location);

        // Find current balloon; it follows only the marker of the item it shows
        View balloon = getBalloonView();
        if (balloon != null && balloon.getVisibility() == View.VISIBLE && getLastFocusedIndex() == this.items.indexOf(item)) {

            MapView.LayoutParams layoutParams = (MapView.LayoutParams) balloon.getLayoutParams();
            layoutParams.point = location;
        }

        // Refresh everything
        populate();

        // Every create or move pans the map to the new point.
        this.mapView.getController().animateTo(location);
    }

    public void clearItems() {

        this.items.clear();

        hideBalloon();

        // -1 means no focus. restoreState relies on this value to show no balloon.
        this.setLastFocusedIndex(-1);

        populate();
    }

    /**
     * Shows the balloon of the first source with the given name. Nothing happens if no name
     * matches.
     */
    public void showBalloon(String name) {
        
        if (this.size() > 0) {

            int index = -1, counter = 0;
            for (MotionJpegSource item : items) {

                if (item.getName().equals(name)) {

                    index = counter;
                    break;

                } else {

                    counter++;
                }
            }

            if (index != -1)
                this.showBalloon(index, false);
        }
    }

    /**
     * Adjusts the zoom level and displays all overlays
     */
    public void zoomAndCenterToSpan() {

        int minLatitude = 81000000;
        int maxLatitude = -81000000;
        int minLongitude = 181000000;
        int maxLongitude = -181000000;

        for (MotionJpegSource item : this.items) {

            // The span uses each source's own location, not the point stored in currentPoints.
            GeoPoint point = ViewerMapOverlay.geoPointFromLocation(item.getLocation());

            int latitude = point.getLatitudeE6();
            int longitude = point.getLongitudeE6();

            if (latitude < minLatitude)
                minLatitude = latitude;

            if (latitude < minLatitude)
                minLatitude = latitude;

            if (minLatitude > latitude)
                minLatitude = latitude;

            if (maxLatitude < latitude)
                maxLatitude = latitude;

            if (minLongitude > longitude)
                minLongitude = longitude;

            if (maxLongitude < longitude)
                maxLongitude = longitude;
        }

        // Create latitude and longitude range
        int latitudeSpan = maxLatitude - minLatitude;
        // Values are in microdegrees. For latitudes 40.0° and 41.0°, the span is 1000000 and the
        // centre is 40500000.
        int longitudeSpan = maxLongitude - minLongitude;

        // Calculate desired zoom level
        mapView.getController().zoomToSpan(latitudeSpan, longitudeSpan);

        // Center map
        mapView.getController().animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
    }

    public static GeoPoint geoPointFromLocation(Location location) {

        // GeoPoint takes microdegrees. The cast truncates toward zero, so 37.4219999° becomes
        // 37421999.
        int latitude = (int) (location.getLatitude() * 1E6);
        int longitude = (int) (location.getLongitude() * 1E6);

        return new GeoPoint(latitude, longitude);
    }

    @Override
    protected TaggedOverlayItem<MotionJpegSource> createItem(int index) {

        // Create overlay item
        MotionJpegSource source = this.items.get(index);
        
        // populate calls this for each index. A source with a stale location gets the stale
        // marker, and every other source keeps the default marker.
        TaggedOverlayItem<MotionJpegSource> item = new TaggedOverlayItem<MotionJpegSource>(
                this.currentPoints.get(source), source.getName(), source.getDescription(), source);

        if (source.isLocationStale())
            item.setMarker(this.staleLocationMarker);

        return item;
    }

    @Override
    public int size() {

        return this.items.size();
    }

    @Override
    protected boolean onBalloonTap(int index) {

        boolean result = false;

        // Make sure the click listener is present/the item exists
        if (this.listener != null) {

            OverlayItem item = this.getItem(index);
            if (item != null) {

                // The overlay index matches the position in items, so the same index finds the
                // source.
                MotionJpegSource source = this.items.get(index);
                this.listener.onClick(source);

                result = true;
            }
        }

        return result;
    }

    public void showMapLayersDialog() {

        final Context context = this.mapView.getContext();

        final CharSequence[] items = { context.getString(R.string.map_layer_satellite),
                context.getString(R.string.map_layer_traffic) };

        // The checkboxes start from the map's current layer state.
        final boolean[] state = { this.mapView.isSatellite(), this.mapView.isTraffic() };

        AlertDialog.Builder builder = new AlertDialog.Builder(this.mapView.getContext())
                .setTitle(context.getString(R.string.map_layers_title))
                .setMultiChoiceItems(items, state, new DialogInterface.OnMultiChoiceClickListener() {

                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        // which follows the order of the items array: 0 is satellite and 1 is
                        // traffic.
                        switch (which) {

                            case 0:
                                mapView.setSatellite(isChecked);
                                break;

                            case 1:
                                mapView.setTraffic(isChecked);
                                break;
                        }
                    }
                });

        AlertDialog popup = builder.create();
        popup.show();
    }

    /**
     * Saves the current zoom level of the map.
     */
    public void saveState() {

        this.mapZoomLevel = this.mapView.getZoomLevel();
    }

    /**
     * Restores the saved zoom level and the last focused balloon.
     */
    public void restoreState() {

        // mapZoomLevel is 0 if saveState was never called.
        this.mapView.getController().setZoom(mapZoomLevel);

        int lastSelected = this.getLastFocusedIndex();
        // -1 means no item was focused, as clearItems sets.
        if (lastSelected != -1)
            this.showBalloon(lastSelected, false);
    }

    public void setOnClickListener(OnItemClickListener listener) {

        this.listener = listener;
    }

    public OnItemClickListener getOnClickListener() {

        return this.listener;
    }

    public interface OnItemClickListener {

        public void onClick(MotionJpegSource source);
    }
}
