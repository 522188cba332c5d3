package com.brisabex.realityvision.android;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lansaria.insight32.android.R;

/**
 * Lists the video categories, opened from the launcher and the widget. The layout holds a
 * VideoCategoriesListFragment and no details pane, so a tapped category opens VideoListActivity.
 */
public final class VideoCategoriesActivity extends FragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Compatibility.isHoneycombOrLater())
        {
            // The theme is set before setContentView so the layout is inflated with it.
            setTheme(android.R.style.Theme_Holo);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarBackground)));
            }
        }

        setTitle(R.string.browse_title);
        setContentView(R.layout.video_categories);
    }
}
