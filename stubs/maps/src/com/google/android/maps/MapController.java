// Stand-in for MapController of Google's Maps v1 add-on (com.google.android.maps), which no
// registry serves. Written from the calls in this project's code; it moves the map at once, with no
// animation.
package com.google.android.maps;

/**
 * Moves and zooms a MapView.
 */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Sets the zoom level and returns it.
     */
    public int setZoom(int zoomLevel) {
        mapView.setZoom(zoomLevel);
        return zoomLevel;
    }

    /**
     * Centres the map on point.
     */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    /**
     * Sets the highest zoom level at which the spans, in microdegrees, fit in the view. Before the
     * view has its size, the spans are kept and applied once it has.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            mapView.pendingSpan = new int[] { latSpanE6, lonSpanE6 };
            return;
        }
        int zoom = MapView.MAX_ZOOM;
        while (zoom > 1 && (latSpanE6 * MapView.scale(zoom) > mapView.getHeight()
                || lonSpanE6 * MapView.scale(zoom) > mapView.getWidth()))
            zoom--;
        mapView.setZoom(zoom);
    }
}
