/*
 * Shows a fixed list of six video categories, each with an icon, and opens VideoListActivity for
 * the tapped category when the activity has no details pane. getCategoryItems supplies the labels
 * and CategoryAdapter's getView picks the icon by position, so both must keep the same order.
 * Whether the activity holds a view with id details decides between launching an activity on a
 * click and dual-pane single-choice highlighting.
 */
package com.brisabex.realityvision.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansaria.insight32.android.R;

import java.util.ArrayList;
import java.util.List;

public final class VideoCategoriesListFragment extends ListFragment
{
    /**
     * Restored from saved state and written back on save; it defaults to 0, the first category.
     */
    private int selectedIndex;
    /**
     * Non-null only in dual-pane layouts; it decides whether a click launches a new activity.
     */
    private View detailList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        List<String> items = getCategoryItems(getActivity());
        this.setListAdapter(new CategoryAdapter(getActivity(), items));

        if (savedInstanceState != null)
        {
            // The key "selected" must match the one written in onSaveInstanceState.
            selectedIndex = savedInstanceState.getInt("selected");
        }

        detailList = getActivity().findViewById(R.id.details);
        // With a details pane present, the onListItemClick call below starts no activity, because
        // onListItemClick launches only when detailList is null.
        if (detailList != null)
        {
            // In dual-pane mode, list view highlights selected item.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Make sure our UI is in the correct state.
            onListItemClick(getListView(), null, selectedIndex, 0);
        }
        // remove the overscroll footer
        Compatibility.setOverscrollFooter(getListView(), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("selected", selectedIndex);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The item is the category's display string, as added by getCategoryItems.
        final Object item = l.getItemAtPosition(position);

        if (detailList == null)
        {
            Intent intent = new Intent(getActivity(), VideoListActivity.class);
            // The label is passed as plain text, for example the browse_cameras string;
            // VideoListManager chooses its category by comparing a name against these same string
            // resources.
            intent.putExtra(Intent.EXTRA_TEXT, item.toString());
            startActivity(intent);
        }
    }
    
    private static List<String> getCategoryItems(Context context)
    {
        List<String> items = new ArrayList<String>();
        // Order matters: positions 0 to 5 here match the icon cases in CategoryAdapter.getView, so
        // position 2 is cameras and gets category_cameras.
        items.add(context.getString(R.string.browse_favorites));
        items.add(context.getString(R.string.browse_userfeeds));
        items.add(context.getString(R.string.browse_cameras));
        items.add(context.getString(R.string.browse_screencasts));
        items.add(context.getString(R.string.browse_videofiles));
        items.add(context.getString(R.string.browse_uservideos));

        return items;
    }

    private class CategoryAdapter extends ArrayAdapter<String>
    {
        public CategoryAdapter(Context context, List<String> objects)
        {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the adapter's default one.
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A row is inflated only when no recycled view is given; recycled rows are
                // refilled below.
                convertView = inflater.inflate(R.layout.video_list_category_item, null);
            }

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.icon1);
            // Fallback icon for any position past 5.
            int resource = R.drawable.icon;

            switch (position)
            {
            case 0:
                resource = R.drawable.category_favorites;
                break;
            case 1:
                resource = R.drawable.category_live;
                break;
            case 2:
                resource = R.drawable.category_cameras;
                break;
            case 3:
                resource = R.drawable.category_screencasts;
                break;
            case 4:
                resource = R.drawable.category_files;
                break;
            case 5:
                resource = R.drawable.category_user;
                break;
            default:
                break;
            }

            imageView.setImageResource(resource);

            TextView textView = (TextView) convertView.findViewById(R.id.firstLine);
            textView.setText(getItem(position));
            
            final ImageView disclosureIcon = (ImageView) convertView.findViewById(R.id.icon2);
            // The disclosure icon from the row layout is always hidden in this list.
            disclosureIcon.setVisibility(View.GONE);

            // Mirrors the list's checked state, which tracks an item only in the dual-pane
            // single-choice mode.
            boolean isChecked = getListView().isItemChecked(position);
            convertView.setSelected(isChecked);
            return convertView;
        }
    }
}
