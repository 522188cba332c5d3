/*
 * Shows a session's comments in an expandable list with two fixed groups, session comments at
 * position 0 and frame comments at position 1, and lets the user post new ones. onSessionLoaded
 * splits a loaded Session into the two lists, attaches this adapter and refreshes the list.
 * AsyncAddCommentTask posts a comment, reloads the session and passes the result back to
 * onSessionLoaded. A frame snapshot taken while adding a frame comment is kept in userFrameComment
 * and shown in place of the server thumbnail. Tapping a frame comment that has a thumbnail offers
 * to restart the viewer's stream at that comment's frame time.
 */
package com.brisabex.realityvision.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.ws.DataSerializer;
import com.brisabex.realityvision.ws.rs.data.Comment;
import com.brisabex.realityvision.ws.rs.data.Session;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

final class GroupedCommentAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener
{
    private static Logger log = Logger.getLogger(GroupedCommentAdapter.class.getName());

    private ServiceContext serviceContext;

    /**
     * Comments that carry a reference frame id; shown as group 1.
     */
    private LinkedList<Comment> frameComments = new LinkedList<Comment>();

    /**
     * Comments without a reference frame id; shown as group 0.
     */
    private LinkedList<Comment> sessionComments = new LinkedList<Comment>();

    /**
     * Stays -1 until onSessionLoaded runs; every post and reload in AsyncAddCommentTask uses this
     * id.
     */
    private int sessionId;

    private LayoutInflater inflater;

    private ExpandableListView commentsList;
    private MotionJpegViewer viewer;
    /**
     * Set through setPaused; decides whether the frame group's add button is visible.
     */
    private boolean paused;
    /**
     * Stays false until the first non-null session arrives, so getGroupCount reports no groups and
     * the list shows its empty view.
     */
    private boolean commentsLoaded;
    /**
     * Snapshots from the add dialog, keyed by the reloaded Comment objects that onSessionLoaded
     * then puts into the lists, so bindCommentToView looks them up with those same objects.
     */
    private HashMap<Comment, Bitmap> userFrameComment = new HashMap<Comment, Bitmap>();

    public GroupedCommentAdapter(ExpandableListView commentsList, ServiceContext serviceContext,
            MotionJpegViewer viewer)
    {
        this.serviceContext = serviceContext;
        this.commentsList = commentsList;
        this.sessionId = -1;
        this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewer = viewer;

        commentsList.setOnChildClickListener(this);
        // Consuming every group click keeps groups from collapsing; handleDataSetChange expands
        // them after each refresh.
        commentsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                return true;
            }
        });

        // The empty view is looked up by the platform empty id in the list's parent, so the list
        // must already sit inside a layout that contains one.
        commentsList.setEmptyView(((View)commentsList.getParent()).findViewById(android.R.id.empty));
    }

    private Context getContext()
    {
        return commentsList.getContext();
    }

    /**
     * Fills a comment item layout with icon, text and a "user - date time" line; used by list rows
     * and by the detail dialog in onChildClick. The icon comes from a stored snapshot first, then
     * from the decoded server thumbnail, otherwise it is hidden.
     */
    private void bindCommentToView(Comment item, View convertView)
    {
        ImageView imageView = (ImageView)convertView.findViewById(R.id.icon);

        if (userFrameComment.get(item) != null) {
            imageView.setImageBitmap(userFrameComment.get(item));
            imageView.setVisibility(View.VISIBLE);
        } else if (item.getThumbnail() != null) {
            // Bind thumbnail icon
            byte[] buffer = item.getThumbnail();
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));
            imageView.setVisibility(View.VISIBLE);
        } else
            imageView.setVisibility(View.GONE);

        // Bind primary line
        TextView first = (TextView)convertView.findViewById(R.id.firstLine);
        first.setText(item.getComments());

        // Bind secondary line
        long ms = item.getEntryTime().getTimeInMillis();
        // Date with abbreviated month and time of day are formatted separately from the entry
        // time's milliseconds and joined by a space.
        String sent = DateUtils.formatDateTime(getContext(), ms,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH) + " "
                + DateUtils.formatDateTime(getContext(), ms, DateUtils.FORMAT_SHOW_TIME);
        String from = item.getUserName();
        TextView second = (TextView)convertView.findViewById(R.id.secondLine);
        second.setText(String.format("%s - %s", from, sent));
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        // The position must be 0 or 1 and the child must exist in the real list, so the
        // placeholder row of an empty group must not reach here.
        LinkedList<Comment> list = (LinkedList<Comment>)getGroup(groupPosition);
        return list.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        // A recycled row is reused as is; every field is rebound below, including clearing the
        // second line for the placeholder.
        if (convertView == null)
            // We need a new view
            convertView = ((LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comment_list_item, null);

        LinkedList<Comment> list = (LinkedList<Comment>)getGroup(groupPosition);

        // An empty group has the single placeholder row from getChildrenCount, with a message
        // chosen by group.
        if (list.size() == 0)
        {
            // Show "No entries"
            convertView.findViewById(R.id.icon).setVisibility(View.GONE);

            TextView first = (TextView)convertView.findViewById(R.id.firstLine);
            first.setText(getContext().getString(
                    groupPosition == 0 ? R.string.comment_group_session_empty
                            : R.string.comment_group_frame_empty));

            TextView second = (TextView)convertView.findViewById(R.id.secondLine);
            second.setText(null);
        }
        else
        {
            // Show comment
            Comment item = (Comment)getChild(groupPosition, childPosition);
            bindCommentToView(item, convertView);
        }

        return convertView;
    }

    public int getChildrenCount(int groupPosition)
    {
        LinkedList<Comment> list = (LinkedList<Comment>)getGroup(groupPosition);
        int size = list.size();
        // An empty group still reports one child so a placeholder row appears: 0 comments give 1
        // row, 3 comments give 3 rows. getChildView and onChildClick check the list size to tell
        // the placeholder apart.
        if (size == 0)
            return 1; // show "No entries"
        return size;
    }

    public Object getGroup(int groupPosition)
    {
        LinkedList<Comment> list = null;
        // Only positions 0 and 1 map to lists; any other position returns null.
        switch (groupPosition)
        {
        case 0:
            list = sessionComments;
            break;
        case 1:
            list = frameComments;
            break;
        }
        return list;
    }

    public int getGroupCount()
    {
        return commentsLoaded ? 2 : 0;
    }

    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        // A new header is inflated on every call; convertView is not reused.
        View view = inflater.inflate(R.layout.comment_header, null);

        ImageButton imageButton = (ImageButton)view.findViewById(R.id.plusButton);

        // The frame group's button shows only while paused and adds a comment at
        // viewer.getLastFrameId(); the session group's button posts with -1, which marks a session
        // comment.
        if (groupPosition == 1)
        {
            imageButton.setVisibility(paused ? View.VISIBLE : View.GONE);
            imageButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showAddCommentDialog(viewer.getLastFrameId());
                }
            });
        }
        else
        {
            imageButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showAddCommentDialog(-1);
                }
            });
        }

        String title = "";
        switch (groupPosition)
        {
        case 0:
            title = getContext().getString(R.string.comment_group_session);
            break;
        case 1:
            title = getContext().getString(R.string.comment_group_frame);
            break;
        }

        TextView first = (TextView)view.findViewById(R.id.firstLine);
        first.setText(title);

        return view;
    }

    public boolean hasStableIds()
    {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return groupPosition == 1; // only frame comments are selectable
    }

    /**
     * A null session leaves the lists, state and list attachment unchanged, so a failed reload in
     * AsyncAddCommentTask falls back to its own reattach.
     */
    protected void onSessionLoaded(Session session)
    {
        if (session != null)
        {
            frameComments.clear();
            sessionComments.clear();

            if (session.getComments() != null)
            {
                List<Comment> comments = session.getComments();
                // addFirst reverses the server order within each group: session comments a, b, c
                // end up listed as c, b, a.
                for (Comment c : comments)
                {
                    if (c.getReferenceFrameId() != null)
                        frameComments.addFirst(c);
                    else
                        sessionComments.addFirst(c);
                }
            }

            sessionId = session.getSessionId();
            commentsLoaded = true;
            // Reattaches after AsyncAddCommentTask detached the adapter; handleDataSetChange only
            // refreshes and expands while an adapter is attached.
            commentsList.setAdapter(this);

            // update cache
            serviceContext.getServiceManager().getSessionCache()
                    .put(session.getSessionId(), session);

            handleDataSetChange();
        }
    }

    /**
     * onPreExecute detaches the adapter, doInBackground posts and reloads, and onPostExecute maps
     * the snapshot and hands the reload to onSessionLoaded. As an AsyncTask it must be started on
     * the UI thread, since its pre and post steps touch views.
     */
    private class AsyncAddCommentTask extends AsyncTask<String, Void, Exception>
    {
        public AsyncAddCommentTask(int frameId, Bitmap bitmap) {
            lastFrameId = frameId;
            this.bitmap = bitmap;
        }

        /**
         * -1 sends a session comment; any other value is the frame the comment refers to.
         */
        private int lastFrameId;
        private Session session;
        private Comment comment;
        private Bitmap bitmap;

        @Override
        protected Exception doInBackground(String... params)
        {
            try
            {
                String comments = params[0];

                // This Comment is never sent; only its text goes to the server, and onPostExecute
                // uses it to find the matching reloaded comment.
                comment = new Comment();
                comment.setComments(comments);
                comment.setEntryTime(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
                comment.setUserName(serviceContext.getServiceManager().getDefaultCredentials()
                        .getUserPrincipal().getName());

                if (lastFrameId == -1)
                    serviceContext.getClientTransaction().addSessionComment(sessionId, comments);
                else
                    serviceContext.getClientTransaction().addSessionFrameComment(sessionId,
                            lastFrameId, comments);
            }
            catch (Exception e)
            {
                log.warning("add comment failed: " + e);
                // A failed post returns its exception and skips the reload, so session stays null.
                return e;
            }

            try
            {
                // A reload failure is only logged: the task then returns null, so no toast
                // appears, and session stays null.
                session = serviceContext.getClientTransaction().getSession(sessionId);
            }
            catch (Exception e)
            {
                log.warning("load session failed: " + e);
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // The list is detached while the request runs, and the empty view takes its place.
            // onPostExecute attaches it again.
            commentsList.setAdapter((ExpandableListAdapter)null);
        }

        @Override
        protected void onPostExecute(Exception result)
        {
            if (result != null)
                Toast.makeText(getContext(), R.string.comment_add_failed, Toast.LENGTH_SHORT).show();
            // The frame shown in the dialog goes to the reloaded comment that matches the new one.
            if (bitmap != null && session != null && session.getComments() != null)
                for (Comment c : session.getComments())
                    if (Integer.valueOf(lastFrameId).equals(c.getReferenceFrameId()) && comment.getComments().equals(c.getComments()))
                        userFrameComment.put(c, bitmap);
            // When the post or the reload failed, session is null and onSessionLoaded changes
            // nothing, so the list is attached again with the comments it had.
            if (session == null)
            {
                // Reattached here because onSessionLoaded ignores a null session.
                commentsList.setAdapter(GroupedCommentAdapter.this);
                handleDataSetChange();
            }
            // For a non-null session this reattaches and refreshes through onSessionLoaded.
            onSessionLoaded(session);
        }
    }

    /**
     * Builds a dialog with an optional frame snapshot and a text field; OK with trimmed non-empty
     * text starts AsyncAddCommentTask, while blank input does nothing.
     */
    private void showAddCommentDialog(final int frameId) {
        // A form with an image and a comment field
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText editText = new EditText(getContext());

        // For a frame comment an immutable copy of the viewer's current bitmap is shown and kept
        // as the scroll view's tag; for -1 the tag stays unset and the task gets a null bitmap.
        if (frameId != -1) {
            ImageView imageView = new ImageView(getContext());
            Bitmap b = viewer.getBitmap();
            b = b.copy(b.getConfig(), false);
            imageView.setImageBitmap(b);
            layout.addView(imageView);

            scrollView.setTag(b);
        }

        layout.addView(editText);
        scrollView.addView(layout);
        scrollView.setFillViewport(true);

        // Assemble and show alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.viewer_add_comment)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(scrollView)
                .setPositiveButton(R.string.dialog_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String comment = editText.getText().toString().trim();
                                if (comment.length() > 0) {
                                    new AsyncAddCommentTask(frameId, (Bitmap)scrollView.getTag()).execute(new String[] {
                                        comment
                                    });
                                }
                            }
                        });

        builder.create().show();
    }

    /**
     * toByteArray returns the internal buffer itself instead of a copy, so the array can be longer
     * than the number of bytes written.
     */
    static class NoCopyByteArrayOutputStream extends ByteArrayOutputStream
    {
        public NoCopyByteArrayOutputStream()
        {
            super();
        }

        public NoCopyByteArrayOutputStream(int size)
        {
            super(size);
        }

        public byte[] toByteArray()
        {
            return buf;
        }
    }

    /**
     * Only a real row of a loaded group whose comment has a thumbnail opens a dialog and consumes
     * the click; the placeholder row or a comment without thumbnail returns false.
     */
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id)
    {
        LinkedList<Comment> list = (LinkedList<Comment>)getGroup(groupPosition);
        if (commentsLoaded && list.size() > 0)
        {
            final Comment c = (Comment)getChild(groupPosition, childPosition);
            byte[] image = c.getThumbnail();
            if (image != null)
            {
                View convertView = inflater.inflate(R.layout.comment_view, null);
                bindCommentToView(c, convertView);

                ImageView imageView = ((ImageView)convertView.findViewById(R.id.icon));
                imageView.setAdjustViewBounds(false);

                // Assemble and show play-menu
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setPositiveButton(R.string.viewer_play_from,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Context context = getContext();
                                        // Playback needs the hosting activity's intent data, so a
                                        // context that is not an Activity does nothing.
                                        if (context instanceof Activity) {
                                            Activity activity = (Activity)context;
                                            Calendar startTime = c.getReferenceFrameTime();

                                            Uri streamUri = activity
                                                    .getIntent().getData();
                                            // query("") drops the current query before starttime
                                            // is appended, so the new stream URI carries only the
                                            // comment's reference frame time as formatted by
                                            // DataSerializer.
                                            streamUri = streamUri.buildUpon()
                                                    .query("")
                                                    .appendQueryParameter("starttime",
                                                            new DataSerializer().formatDate(startTime))
                                                    .build();

                                            log.info("play " + streamUri.toString());

                                            viewer.play(streamUri);
                                        }
                                    }
                                })
                        .setView(convertView);

                builder.create().show();

                return true;
            }
        }

        return false;
    }

    /**
     * Refreshing redraws the headers so the frame group's add button follows the new state.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        handleDataSetChange();
    }

    /**
     * Does nothing while the adapter is detached, as during AsyncAddCommentTask; otherwise redraws
     * and expands each group.
     */
    private void handleDataSetChange() {
        // Trigger UI update
        if (commentsList.getExpandableListAdapter() != null) {
            notifyDataSetChanged();
            // Always show expanded list groups
            for (int i = 0; i < commentsList.getExpandableListAdapter().getGroupCount(); i++)
                commentsList.expandGroup(i);
        }
    }
}
