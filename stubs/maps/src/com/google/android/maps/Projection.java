// Stand-in for Projection of Google's Maps v1 add-on (com.google.android.maps), which no registry
// serves. Written from the calls in this project's code.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and pixels of the MapView.
 */
public interface Projection {

    /**
     * Pixel position of in; written to out, or to a new Point if out is null.
     */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
