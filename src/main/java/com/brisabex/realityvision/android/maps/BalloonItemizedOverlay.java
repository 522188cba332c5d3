package com.brisabex.realityvision.android.maps;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.lansaria.insight32.android.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An ItemizedOverlay that shows an information balloon over one of its markers. The balloon is a
 * single BalloonOverlayView, made on the first show and then reused. It is a child of the MapView,
 * kept at the item's point with MapView.LayoutParams. Tapping its inner layout calls onBalloonTap
 * with the index of the item it shows.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private MapView mapView;
    private BalloonOverlayView balloonView;
    private ViewBinder viewBinder;
    private int balloonBottomOffset;
    private int balloonIndex;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {

        super(defaultMarker);

        this.mapView = mapView;
    }

    /**
     * Sets the distance in pixels between the balloon's bottom and the item's point. It applies
     * to a balloon made after this call.
     */
    public void setBalloonBottomOffset(int pixels) {

        this.balloonBottomOffset = pixels;
    }

    /**
     * Sets the binder that makes the balloon's content, or null for the item's title and snippet.
     * It applies from the next showBalloon.
     */
    public void setViewBinder(ViewBinder viewBinder) {

        this.viewBinder = viewBinder;
    }

    /**
     * Returns the balloon view, or null if no balloon was shown yet.
     */
    public BalloonOverlayView getBalloonView() {

        return this.balloonView;
    }

    /**
     * Called when the balloon of the item at index is tapped. Returns true if handled.
     */
    protected boolean onBalloonTap(int index) {

        return false;
    }

    /**
     * A tap on a marker shows its balloon.
     */
    @Override
    protected boolean onTap(int index) {

        showBalloon(index, false);

        return true;
    }

    /**
     * Shows the balloon over the item at index, and centres the map on it if animate is true.
     * The index becomes the last focused index.
     */
    public void showBalloon(int index, boolean animate) {

        Item item = getItem(index);

        this.balloonIndex = index;
        setLastFocusedIndex(index);

        if (this.balloonView == null) {

            this.balloonView = new BalloonOverlayView(this.mapView.getContext(), this.balloonBottomOffset);

            this.balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBalloonTap(balloonIndex);
                }
            });
        }

        this.balloonView.setData(item, this.viewBinder);
        this.balloonView.setVisibility(View.VISIBLE);

        MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);

        if (this.balloonView.getParent() == null)
            this.mapView.addView(this.balloonView, params);
        else
            this.balloonView.setLayoutParams(params);

        if (animate)
            this.mapView.getController().animateTo(item.getPoint());
    }

    public void hideBalloon() {

        if (this.balloonView != null)
            this.balloonView.setVisibility(View.GONE);
    }

    /**
     * Makes the content view of a balloon for an item. convertView is the view made for the
     * previous item, or null, and may be returned again.
     */
    public interface ViewBinder {

        View createView(OverlayItem item, View convertView);
    }
}
