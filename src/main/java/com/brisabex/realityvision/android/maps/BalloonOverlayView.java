/*
 * Builds the information balloon shown above a map marker: a FrameLayout that wraps a LinearLayout
 * holding an inflated layout with a title and a snippet text view. setData fills the texts from an
 * OverlayItem and hides any text that is null. When a ViewBinder is given, setData instead asks it
 * for a custom view, swaps that view into the inner layout and hides both texts. removeCustomView
 * detaches the current custom view and returns it, so the next setData adds a new one.
 */
package com.brisabex.realityvision.android.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.google.android.maps.OverlayItem;

/**
 * A view representing a MapView marker information balloon.
 */
public class BalloonOverlayView extends FrameLayout {

    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
    private View customView;

    /**
     * Create a new BalloonOverlayView.
     * 
     * balloonBottomOffset - This is the distance in pixels between the bottom balloon's bitmap
     * pixels and the bottom of the view area that's responsible of showing the balloon.
     */
    public BalloonOverlayView(Context context, int balloonBottomOffset) {

        super(context);

        // The bottom padding equals the given offset, which lifts the balloon content clear of the
        // marker bitmap; the sides get 10 px each.
        setPadding(10, 0, 10, balloonBottomOffset);

        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with layout as the root attaches the inflated views to layout, so the lookups
        // below find the text views inside it.
        View v = inflater.inflate(R.layout.balloon_overlay, layout);
        title = (TextView) v.findViewById(R.id.balloon_item_title);
        snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;

        addView(layout, params);

    }

    /**
     * Sets the view data from a given overlay item.
     * 
     * @param item
     */
    protected void setData(OverlayItem item, BalloonItemizedOverlay.ViewBinder viewBinder) {

        layout.setVisibility(VISIBLE);

        if (item.getTitle() != null) {

            title.setVisibility(View.VISIBLE);
            title.setText(item.getTitle());

        } else {

            title.setVisibility(View.GONE);
        }

        if (item.getSnippet() != null) {

            snippet.setVisibility(View.VISIBLE);
            snippet.setText(item.getSnippet());

        } else {

            snippet.setVisibility(View.GONE);
        }

        if (viewBinder != null) {

            ViewGroup nested = (ViewGroup) layout.findViewById(R.id.balloon_inner_layout);

            // The existing custom view is passed so the binder can reuse it; when the same
            // instance comes back nothing is removed or re-added.
            View newCustom = viewBinder.createView(item, this.customView);
            if (this.customView == null) {

                nested.addView(newCustom);

            } else if (!(this.customView == newCustom)) {

                nested.removeView(this.customView);
                nested.addView(newCustom);
            }
            
            this.customView = newCustom;
            
            // A bound custom view takes the place of the texts, so both are hidden even if they
            // were just filled above.
            title.setVisibility(View.GONE);
            snippet.setVisibility(View.GONE);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;

        layout.setLayoutParams(params);
    }

    public CharSequence getTitle() {
        return this.title.getText();
    }

    public View removeCustomView() {

        ViewGroup nested = (ViewGroup) layout.findViewById(R.id.balloon_inner_layout);

        // With no custom view nothing is removed, and null is returned.
        if (this.customView != null)
            nested.removeView(this.customView);

        View ret = this.customView;
        this.customView = null;
        
        return ret;
    }

}
