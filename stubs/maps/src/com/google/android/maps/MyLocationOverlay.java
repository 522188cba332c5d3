// Stand-in for MyLocationOverlay of Google's Maps v1 add-on (com.google.android.maps), which no
// registry serves. Written from the calls in this project's code; it neither tracks nor draws the
// user's location.
package com.google.android.maps;

import android.content.Context;

/**
 * The user's own location on the map.
 */
public class MyLocationOverlay extends Overlay {

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    /**
     * Returns true if location updates could be enabled; this stand-in always can.
     */
    public boolean enableMyLocation() {
        return true;
    }

    public void disableMyLocation() {
    }
}
