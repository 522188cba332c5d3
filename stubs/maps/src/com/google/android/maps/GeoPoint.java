// Stand-in for GeoPoint of Google's Maps v1 add-on (com.google.android.maps), which no registry
// serves. Written from the calls in this project's code.
package com.google.android.maps;

/**
 * A latitude and longitude in microdegrees.
 */
public class GeoPoint {

    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
