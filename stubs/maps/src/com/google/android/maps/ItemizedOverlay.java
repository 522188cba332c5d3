// Stand-in for ItemizedOverlay of Google's Maps v1 add-on (com.google.android.maps), which no
// registry serves. Written from the calls in this project's code; it draws no markers.
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of markers. The subclass gives the items through size() and createItem(int), and
 * populate() reads them. A tap on the map that hits a marker focuses its item and calls
 * onTap(int); a tap that hits none clears the focus.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private Item focus;
    private int lastFocusedIndex = -1;
    private OnFocusChangeListener onFocusChangeListener;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the bounds of the marker so that its bottom centre is the marked point.
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads the items again from createItem(0) to createItem(size() - 1).
     */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++)
            items.add(createItem(i));
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected int getLastFocusedIndex() {
        return lastFocusedIndex;
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        this.lastFocusedIndex = lastFocusedIndex;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    /**
     * Called when the marker of the item at index is tapped. Returns true if handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point point = new Point();
        // The last item is on top, so it is hit first.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
            projection.toPixels(item.getPoint(), point);
            Rect bounds = marker.getBounds();
            if (bounds.contains(tap.x - point.x, tap.y - point.y)) {
                setFocus(item, i);
                return onTap(i);
            }
        }
        setFocus(null, -1);
        return false;
    }

    private void setFocus(Item item, int index) {
        if (item == focus)
            return;
        focus = item;
        if (item != null)
            lastFocusedIndex = index;
        if (onFocusChangeListener != null)
            onFocusChangeListener.onFocusChanged(this, item);
    }

    public static interface OnFocusChangeListener {

        @SuppressWarnings("rawtypes")
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }
}
