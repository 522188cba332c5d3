// Stand-in for OverlayItem of Google's Maps v1 add-on (com.google.android.maps), which no registry
// serves. Written from the calls in this project's code.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * A marked point with a title and a snippet. Without its own marker, the overlay's default marker
 * is used.
 */
public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    Drawable getMarker() {
        return marker;
    }
}
