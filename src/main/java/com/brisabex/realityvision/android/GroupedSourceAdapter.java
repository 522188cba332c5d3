/*
 * Sorts video sources from a VideoListManager into up to four categories for an expandable list:
 * archived user feeds, cameras, screencasts and video files. createGroups puts each item into
 * exactly one category and drops empty ones; the constructor and notifyDataSetChanged rebuild the
 * groups from the manager's current items. Child rows are drawn by the manager.
 */
package com.brisabex.realityvision.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.data.MotionJpegSource;

import java.util.ArrayList;
import java.util.List;

public class GroupedSourceAdapter extends BaseExpandableListAdapter
{
    private Context context;
    private VideoListManager manager;
    /**
     * Holds only non-empty groups, in the fixed order user feeds, cameras, screencasts, video
     * files.
     */
    private ArrayList<Group> groups;

    public GroupedSourceAdapter(Context context, VideoListManager manager)
    {
        this.context = context;
        this.manager = manager;
        this.groups = createGroups(manager.getItems());
    }

    private static ArrayList<Group> createGroups(List<MotionJpegSource> items)
    {
        ArrayList<Group> groupList = new ArrayList<GroupedSourceAdapter.Group>();
        Group[] groups = new Group[] {
                new Group(R.string.browse_userfeeds, R.drawable.category_user),
                new Group(R.string.browse_cameras, R.drawable.category_cameras),
                new Group(R.string.browse_screencasts, R.drawable.category_screencasts),
                new Group(R.string.browse_videofiles, R.drawable.category_files)
        };

        // The first matching test wins: an item that is both a screencast and a video file goes to
        // screencasts, and one with an archive start time becomes a user feed only if it is
        // neither. Anything else is a camera.
        for (MotionJpegSource item : items)
        {
            if (item.isScreencast())
                groups[2].list.add(item);
            else if (item.isVideoFile())
                groups[3].list.add(item);
            else if (item.getArchiveStartTime() != null)
                groups[0].list.add(item);
            else
                groups[1].list.add(item);
        }

        // Skipping empty groups shifts positions: with no screencasts, video files sit at position
        // 2.
        for (int i = 0; i < groups.length; i++)
            if (groups[i].list.size() > 0)
                groupList.add(groups[i]);

        return groupList;
    }

    public int getGroupCount()
    {
        return groups.size();
    }

    public int getChildrenCount(int groupPosition)
    {
        return groups.get(groupPosition).list.size();
    }

    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        return groups.get(groupPosition).list.get(childPosition);
    }

    public long getGroupId(int groupPosition)
    {
        // Each group's title resource is its id, so the id stays with the group when createGroups
        // drops an empty group.
        return groups.get(groupPosition).resTitle;
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    public boolean hasStableIds()
    {
        return true;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        // A fresh header is inflated per call, ignoring convertView; its add button is hidden
        // below.
        View view = ((LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comment_header, null);

        ImageView icon = (ImageView)view.findViewById(R.id.icon1);
        Group group = (Group)getGroup(groupPosition);
        icon.setImageResource(group.resDrawable);

        ImageButton imageButton = (ImageButton)view.findViewById(R.id.plusButton);
        imageButton.setVisibility(View.GONE);

        TextView first = (TextView)view.findViewById(R.id.firstLine);
        first.setText(((Group)getGroup(groupPosition)).resTitle);

        return view;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        MotionJpegSource item = (MotionJpegSource)getChild(groupPosition, childPosition);
        // The manager builds or recycles the row; tagging it with the source lets click handlers
        // read the item from the view.
        View view = manager.getVideoItemView(context, convertView, parent, item);
        view.setTag(item);
        return view;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Regrouping before notifying keeps counts and positions in step with the manager's list;
        // changes to the manager's items appear only after this call.
        groups = createGroups(manager.getItems());
        super.notifyDataSetChanged();
    }

    /**
     * One category: its title and icon resources plus the sources sorted into it.
     */
    private static class Group
    {
        private ArrayList<MotionJpegSource> list = new ArrayList<MotionJpegSource>();

        private int resTitle;
        private int resDrawable;

        public Group(int resTitle, int resDrawable)
        {
            this.resTitle = resTitle;
            this.resDrawable = resDrawable;
        }
    }
}
