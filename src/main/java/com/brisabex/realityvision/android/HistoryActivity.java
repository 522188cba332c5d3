/*
 * Shows a history screen with a folder list, inbox and outbox, and the messages of the chosen
 * folder. The activity puts FolderListFragment into the list container; tapping a folder shows a
 * MessageListFragment either in that same container on the back stack, or in a details container
 * when the layout has one. onBackPressed also restores a list that was hidden by a slide-in.
 */
package com.brisabex.realityvision.android;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lansaria.insight32.android.R;

import java.util.ArrayList;
import java.util.List;

public final class HistoryActivity extends FragmentActivity
{
    /**
     * Keeps the selected folder across recreation and the unread inbox count shown in the inbox
     * label.
     */
    private static class FolderListFragment extends ListFragment
    {
        private View detailList;
        private int inboxMessageCount;
        private int selectedIndex;

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            // A retained fragment keeps its fields across configuration changes instead of being
            // recreated.
            setRetainInstance(true);

            inboxMessageCount = ServiceManager.getInstance().getInboxMessageCount();
            resetAdapter();

            if (savedInstanceState != null)
            {
                selectedIndex = savedInstanceState.getInt("selected");
            }

            // See if we are running in two-pane layout
            detailList = getActivity().findViewById(R.id.details);
            // A details container means two-pane mode; calling onListItemClick with a null view
            // opens the selected folder at once, which for the default index 0 is the inbox and
            // also clears its count.
            if (detailList != null)
            {
                // In two-pane mode, list items can be highlighted
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Display details of selected item
                onListItemClick(getListView(), null, selectedIndex, 0);
            }

            Compatibility.setOverscrollFooter(getListView(), null);
        }

        /**
         * Rebuilds the two-item list, inbox first and outbox second; with 3 unread messages the
         * inbox label gets " (3)" appended, with 0 nothing. onListItemClick relies on this order.
         */
        private void resetAdapter()
        {
            List<String> items = new ArrayList<String>();
            String inbox = getActivity().getString(R.string.folder_inbox);
            if (inboxMessageCount > 0)
                inbox += String.format(" (%d)", inboxMessageCount);
            items.add(inbox);
            items.add(getActivity().getString(R.string.folder_outbox));

            int layoutId = android.R.layout.simple_list_item_1;
            // The activated layout lets the checked folder stay highlighted in two-pane mode.
            if (Compatibility.isHoneycombOrLater())
                layoutId = android.R.layout.simple_list_item_activated_1;

            setListAdapter(new ArrayAdapter<String>(getActivity(), layoutId, items)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = super.getView(position, convertView, parent);
                    view.setPadding(15, 0, 0, 0);
                    return view;
                }
            });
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
            int viewId = R.id.list;
            selectedIndex = position;
            MessageListFragment fragment = MessageListFragment
                    .newInstance(position == 0 ? MessageListFragment.Type.INBOX : MessageListFragment.Type.OUTBOX);
            // Opening the inbox clears its count both here and in ServiceManager, then rebuilds
            // the list so the count suffix disappears.
            if (position == 0)
            {
                inboxMessageCount = 0;
                ServiceManager.getInstance().setInboxMessageCount(0);
                resetAdapter();
            }

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Single pane: the message list replaces the folders in the same container, can be
            // undone with back, and the activity title becomes the folder name. Two pane: it goes
            // into the details container.
            if (detailList == null)
            {
                ft.addToBackStack(null);
                getActivity().setTitle((String)l.getItemAtPosition(position));
            }
            else
            {
                viewId = R.id.details;
            }
            ft.replace(viewId, fragment, MessageListFragment.class.getName());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();

            getListView().setItemChecked(position, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the layout is inflated with it.
        if (Compatibility.isHoneycombOrLater())
        {
            setTheme(android.R.style.Theme_Holo_Light);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarBackgroundLight)));
            }
        }

        setTitle(R.string.history_title);
        setContentView(R.layout.history_list);

        // A recreated activity gets its fragments back from the saved state, with the folder
        // selected before.
        if (savedInstanceState == null)
        {
            Fragment fragment = new FolderListFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.list, fragment);
            ft.commit();
        }

        // Volume keys on this screen adjust the voice call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void onBackPressed()
    {
        View list = findViewById(R.id.list);
        // Handle single-pane pseudo-drilldown: the list is hidden while
        // details are shown
        if (list != null && list.getVisibility() == View.GONE)
        {
            list.setVisibility(View.VISIBLE);
            list.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));

            View details = findViewById(R.id.details);
            details.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));

            View details2 = findViewById(R.id.details2);
            details2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));

            details2.setVisibility(View.GONE);
        }
        else
        {
            // The single-pane folder click changed the title, so it is reset before the default
            // back handling pops the back stack.
            setTitle(R.string.history_title);
            super.onBackPressed();
        }
    }
}
