// Stand-in for Overlay of Google's Maps v1 add-on (com.google.android.maps), which no registry
// serves. Written from the calls in this project's code; it draws nothing.
package com.google.android.maps;

/**
 * Something shown over the map. MapView passes taps on the map to its overlays.
 */
public abstract class Overlay {

    /**
     * Called for a tap on the map at p. Returns true if the overlay handled it.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
