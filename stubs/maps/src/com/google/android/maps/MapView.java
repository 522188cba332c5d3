// Stand-in for MapView of Google's Maps v1 add-on (com.google.android.maps), which no registry
// serves. Written from the calls in this project's code. It draws no map: it keeps a centre and a
// zoom level, lays out its child views at their map points and passes taps to its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view. Positions are mapped linearly around the map centre, with the same scale for
 * latitude and longitude: 256 * 2^zoom pixels for 360 degrees.
 */
public class MapView extends ViewGroup {

    static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean satellite;
    private boolean traffic;
    private boolean builtInZoomControls;
    // Latitude and longitude spans asked for before the view had its size, or null.
    int[] pendingSpan;

    // The controller may be called from any thread, so the new layout is posted.
    private final Runnable relayout = new Runnable() {
        public void run() {
            requestLayout();
        }
    };

    private final Projection projection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null)
                out = new Point();
            double scale = scale(zoomLevel);
            out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
            out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double scale = scale(zoomLevel);
            return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale),
                    center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale));
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pixels per microdegree at the zoom level.
     */
    static double scale(int zoomLevel) {
        return 256.0 * Math.pow(2, zoomLevel) / 360e6;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    void setCenter(GeoPoint center) {
        this.center = center;
        post(relayout);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setZoom(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        pendingSpan = null;
        post(relayout);
    }

    public void setBuiltInZoomControls(boolean on) {
        this.builtInZoomControls = on;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        this.satellite = on;
    }

    public boolean isTraffic() {
        return traffic;
    }

    public void setTraffic(boolean on) {
        this.traffic = on;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (pendingSpan != null && w > 0 && h > 0)
            controller.zoomToSpan(pendingSpan[0], pendingSpan[1]);
    }

    /**
     * A child with MapView.LayoutParams is put at the pixel of its point, aligned by its
     * alignment; any other child goes to the top left corner.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point anchor = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            anchor.set(0, 0);
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                if (params.point != null)
                    projection.toPixels(params.point, anchor);
                int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
                if (horizontal == Gravity.CENTER_HORIZONTAL)
                    anchor.x -= width / 2;
                else if (horizontal == Gravity.RIGHT)
                    anchor.x -= width;
                if (vertical == Gravity.CENTER_VERTICAL)
                    anchor.y -= height / 2;
                else if (vertical == Gravity.BOTTOM)
                    anchor.y -= height;
            }
            child.layout(anchor.x, anchor.y, anchor.x + width, anchor.y + height);
        }
    }

    /**
     * A tap on the map goes to the overlays, the last added first, until one handles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--)
                if (overlays.get(i).onTap(p, this))
                    break;
        }
        return true;
    }

    /**
     * Layout of a child view kept at a map point.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /** The child's point is a map point. */
        public static final int MODE_MAP = 0;

        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public int mode;
        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.mode = MODE_MAP;
            this.point = point;
            this.alignment = alignment;
        }
    }
}
