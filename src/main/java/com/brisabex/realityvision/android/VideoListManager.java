/*
 * Holds the state behind one video list: which category a display name selects, what the list may
 * do (search in place, refresh, show in categories, grouped display), the current items, and how
 * each row is drawn. createTaskForCategory picks a background loader, one that pages sessions for
 * history and a catalog loader for the other categories. Each loader fetches in doInBackground
 * and, unless it is loading favorites, copies favorite ids onto the results. It then wraps the
 * items or the failure in a Result and hands it to the activity's onSourcesLoaded. Session loads
 * also fill the service manager's session cache, which getVideoItemView reads when drawing history
 * rows.
 */
package com.brisabex.realityvision.android;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.data.FavoritesManager;
import com.brisabex.realityvision.android.data.MotionJpegSource;
import com.brisabex.realityvision.ws.rs.data.CameraInfo;
import com.brisabex.realityvision.ws.rs.data.Session;
import com.brisabex.realityvision.ws.rs.data.SessionResult;
import com.brisabex.realityvision.ws.rs.data.TransmitterInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

public final class VideoListManager
{
    private static Logger log = Logger.getLogger(VideoListManager.class.getName());
    
    /**
     * Set through setActivity, which rejects null; loaders copy it when they are constructed, so a
     * later setActivity only reaches tasks created afterwards.
     */
    private VideoListActivity context;
    private String categoryString;
    /**
     * Only the history loader uses it, as the search text; it stays null until setQuery is called.
     */
    private String query;
    private boolean canSearchInPlace;
    
    /**
     * Stays null when the name matches none of the six category strings.
     */
    private VideoSourceCategory category;

    /**
     * Starts as an empty list; for favorites it is replaced by the list the favorites manager
     * returns.
     */
    private List<MotionJpegSource> items;
    /**
     * True only for history, where getVideoItemView draws rows from Session objects.
     */
    private boolean isSessionList;
    
    private boolean canShowInCategories;
    private boolean canRefresh;
    private boolean showGrouped;
    
    public VideoListManager(VideoListActivity context, String categoryName)
    {
        this.setActivity(context);
        this.setCategory(categoryName);

        this.items = new ArrayList<MotionJpegSource>();
        
        // Every category allows in-place search except history, which clears it below.
        canSearchInPlace = true;

        // Names are compared with the localized strings that VideoCategoriesListFragment also
        // shows, so a name must come from the same resources to select a category.
        if (context.getString(R.string.browse_favorites).equals(categoryName))
        {
            this.items = context.getServiceContext().getServiceManager().getFavoritesManager().getFavorites();
            // Favorites start grouped and are filled at once from the favorites already in memory.
            showGrouped = true;
            category = VideoSourceCategory.FAVORITE;
        }
        else if (context.getString(R.string.browse_userfeeds).equals(categoryName))
        {
            canRefresh = true;
            category = VideoSourceCategory.USER;
        }
        else if (context.getString(R.string.browse_screencasts).equals(categoryName))
        {
            canRefresh = true;
            canShowInCategories = true;
            category = VideoSourceCategory.SCREENCAST;
        }
        else if (context.getString(R.string.browse_cameras).equals(categoryName))
        {
            canShowInCategories = true;
            category = VideoSourceCategory.CAMERA;
        }
        else if (context.getString(R.string.browse_videofiles).equals(categoryName))
        {
            canShowInCategories = true;
            category = VideoSourceCategory.FILE;
        }
        else if (context.getString(R.string.browse_uservideos).equals(categoryName))
        {
            // History results come from paged server searches driven by the query, so in-place
            // search is off.
            canSearchInPlace = false;
            isSessionList = true;
            category = VideoSourceCategory.HISTORY;
        }
    }

    public void setActivity(VideoListActivity context)
    {
        if (context == null)
            throw new IllegalArgumentException("null activity");
        
        this.context = context;
    }

    private void setCategory(String category)
    {
        if (category == null)
            throw new IllegalArgumentException("null category");
        
        this.categoryString = category;
    }
    
    public String getCategory()
    {
        return this.categoryString;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public boolean canSearchInPlace()
    {
        return canSearchInPlace;
    }

    public boolean canShowInCategories()
    {
        return canShowInCategories;
    }
    
    public boolean canRefresh()
    {
        return canRefresh;
    }
    
    public List<MotionJpegSource> getItems()
    {
        return this.items;
    }

    public boolean shouldShowGrouped()
    {
        return this.showGrouped;
    }

    /**
     * Inactive cameras are dropped, so the list can be shorter than the input; an empty input
     * gives an empty list.
     */
    private static ArrayList<MotionJpegSource> listFromCameraInfo(Context context, List<CameraInfo> results)
    {
        ArrayList<MotionJpegSource> items = new ArrayList<MotionJpegSource>();

        for(CameraInfo ci : results)
        {
            if (!ci.isInactive())
                items.add(new MotionJpegSource(context, ci));
        }
        
        return items;
    }

    
    ////////////////////////////////external control///////////////////////////////
    protected AbstractAsyncLoadSourceTask createTaskForCategory()
    {
        AbstractAsyncLoadSourceTask asyncTask;
        // The session loader starts at the number of items already held, so with 20 sessions
        // loaded the next request begins at offset 20.
        if (category == VideoSourceCategory.HISTORY)
            asyncTask = new AsyncLoadSessionsTask(this, items.size(), query);
        else
            asyncTask = new AsyncLoadCatalogTask(this);
        
        return asyncTask;
    }
    
    
    ///////////////////////////////Looks//////////////////////////////////////////
    public View getVideoItemView(Context context, View convertView, ViewGroup parent, MotionJpegSource item)
    {
        if (convertView == null)
        {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.video_list_item, null);
        }

        // save item tag or reference, to retrieve it in touch events.
        convertView.setTag(item);

        final TextView firstLine = (TextView) convertView.findViewById(R.id.firstLine);
        final TextView secondLine = (TextView) convertView.findViewById(R.id.secondLine);
        final ImageView thumbView = (ImageView) convertView.findViewById(R.id.icon);
        final View inactiveIcon = convertView.findViewById(R.id.inactiveIcon);
        final View controlIcon = convertView.findViewById(R.id.controlIcon);
        final TextView textDuration = (TextView) convertView.findViewById(R.id.textDuration);
        final TextView commentText = (TextView) convertView.findViewById(R.id.textCommentCount);
        final ImageView commentIcon = (ImageView) convertView.findViewById(R.id.commentIcon);
        final View locationIcon = convertView.findViewById(R.id.locationIcon);
        
        // Both checks are needed: only items whose source object is a Session get this layout, and
        // any other item in a history list falls to the general branch.
        if (isSessionList && item.getSourceObject() instanceof Session)
        {
            Session session = (Session) item.getSourceObject();
            
            ServiceManager manager = ServiceManager.getInstance();
            
            // Prefers the copy that AsyncLoadSessionsTask cached by session id over the one held
            // by the item.
            if (manager.getSessionCache().containsKey(session.getSessionId()))
                session = manager.getSessionCache().get(session.getSessionId());
                
            // special cased version of the item, for session based results.
            controlIcon.setVisibility(View.GONE);
            inactiveIcon.setVisibility(View.GONE);
            thumbView.setImageBitmap(item.getThumbnail());
            long ms = session.getStartTime().getTimeInMillis();

            // The first comment's text becomes the second line; without comments the line is
            // cleared, so a recycled row shows no stale text.
            boolean hasComments = session.getComments() != null && session.getComments().size() > 0;
            
            if (hasComments)
                secondLine.setText(session.getComments().get(0).getComments());
            else
                secondLine.setText("");

            firstLine.setText(formatTime(ms, context));

            // add the duration for this session.
            long stopTime = session.getStopTime().getTimeInMillis();
            
            // A negative stop time means no stop was recorded, so the duration is hidden.
            if (stopTime < 0)
            {
                textDuration.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Example: a start of 1,000 ms and a stop of 61,000 ms give 60,000 ms, which is
                // passed on as 60 seconds and shown as one minute of elapsed time.
                int duration = (int)(stopTime - session.getStartTime().getTimeInMillis());
                textDuration.setVisibility(View.VISIBLE);
                textDuration.setText(DateUtils.formatElapsedTime(duration / 1000));
            }

            if (hasComments)
            {
                int commentCount = session.getComments().size();
                commentText.setText(String.valueOf(commentCount));
                commentText.setVisibility(View.VISIBLE);
                commentIcon.setVisibility(View.VISIBLE);
                secondLine.setText(session.getComments().get(0).getComments());
            }
            else
            {
                commentText.setVisibility(View.INVISIBLE);
                commentIcon.setVisibility(View.INVISIBLE);
            }

            locationIcon.setVisibility(session.isHasGps() ? View.VISIBLE : View.INVISIBLE);
        }
        else
        {
            textDuration.setVisibility(View.INVISIBLE);
            commentText.setVisibility(View.INVISIBLE);
            commentIcon.setVisibility(View.INVISIBLE);
            // Clears any bitmap a recycled row left on the comment icon.
            commentIcon.setImageBitmap(null);

            Boolean heartbeat = item.getCameraInfo().getLastHeartbeat();
            // A missing heartbeat counts as active; only an explicit false marks the source
            // inactive.
            boolean active = heartbeat == null ? true : heartbeat;

            // Screencasts and user transmitters are always shown as active, whatever the heartbeat
            // says.
            if (item.isScreencast() || item.getSourceObject() instanceof TransmitterInfo)
                active = true;

            // Inactive sources show no thumbnail, only the inactive icon.
            thumbView.setImageBitmap(active ? item.getThumbnail() : null);
            inactiveIcon.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
            controlIcon.setVisibility(item.isPanTiltZoom() ? View.VISIBLE : View.INVISIBLE);

            firstLine.setText(item.getName());

            // Sources with an archive start time show that time instead of their description.
            if (item.getArchiveStartTime() == null)
            {
                secondLine.setText(item.getDescription());
            }
            else
            {
                long ms = item.getArchiveStartTime().getTimeInMillis();
                String dt = formatTime(ms, context);
                secondLine.setText(dt);
            }

            locationIcon.setVisibility(item.getLocation() != null ? View.VISIBLE : View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Format into a more readable date
     */
    private String formatTime(long ms, Context context)
    {
        // Builds a date with abbreviated month and year, then a space, then a 12-hour time with
        // seconds and an AM/PM marker.
        return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH)
                        + " " 
                        + DateFormat.format("h:mm:ss aa", ms)
                        ;
    }
    
    /**
     * One value for each category string matched in the constructor.
     */
    public enum VideoSourceCategory
    {
        FAVORITE,
        SCREENCAST,
        CAMERA,
        FILE,
        USER,
        HISTORY,
    }
    
    /**
     * On failure the list is null and the exception set; on success the exception is null, though
     * the list can still be null when no category matched.
     */
    protected static class Result
    {
        private List<MotionJpegSource> results;
        private Exception exception;

        public Result(List<MotionJpegSource> results, Exception exception)
        {
            this.results = results;
            this.exception = exception;
        }
        
        public Exception getException()
        {
            return exception;
        }
        
        public List<MotionJpegSource> getResults()
        {
            return results;
        }
    }
    
    protected static abstract class AbstractAsyncLoadSourceTask extends AsyncTask<Void, Void, Result>
    {
        protected VideoListManager manager;
        protected VideoListActivity activity;
        protected ServiceContext serviceContext;
        /**
         * Subclasses clear this when the loaded items are the favorites themselves.
         */
        protected boolean syncFavorites = true;

        public AbstractAsyncLoadSourceTask(VideoListManager manager)
        {
            this.manager = manager;
            // The task later delivers its result to this activity, copied from the manager at
            // construction.
            this.activity = manager.context;
            this.serviceContext = activity.getServiceContext();
        }

        /**
         * Runs on the AsyncTask background thread; every exception from fetching or matching is
         * caught and returned inside the Result instead of being thrown.
         */
        @Override
        protected Result doInBackground(Void... params)
        {
            Result result;
            
            try
            {
                FavoritesManager fm = serviceContext.getServiceManager().getFavoritesManager();
                
                // load the stored favorites so the loaded items can be matched against them.
                if (syncFavorites && !fm.areFavoritesLoaded())
                {
                    try
                    {
                        // A failure to load favorites is only logged; loading continues, and
                        // matching then uses whatever the favorites manager already holds.
                        fm.loadFavorites(serviceContext);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        log.warning(e.toString());
                    }
                }
                
                List<MotionJpegSource> items = getResults();
                
                if (syncFavorites)
                {
                    // copy favorite ids from stored favorites list.
                    for (MotionJpegSource item : items)
                    {
                        // An item takes a stored favorite's id only when the names match and the
                        // source URIs are equal, so two sources sharing a name but differing in
                        // URI stay unmarked.
                        MotionJpegSource existing = fm.existsByName(item.getName());
                        if (existing != null && existing.getSourceUri().equals(item.getSourceUri()))
                            item.setFavoriteId(existing.getFavoriteId());
                    }
                }
                
                result = new Result(items, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                
                log.warning("async execution failed: " + e);
                
                result = new Result(null, e);
            }
                
            return result;
        }
        
        /**
         * Called from doInBackground off the UI thread; it may return null or throw, and the
         * caller turns a thrown exception into a failed Result.
         */
        abstract List<MotionJpegSource> getResults();
    }
    
    /**
     * Orders by name, then by archive start time for equal names.
     */
    private static class SourceComparator implements Comparator<MotionJpegSource>
    {
        @Override
        public int compare(MotionJpegSource object1, MotionJpegSource object2)
        {
            int result = object1.getName().compareTo(object2.getName());
            
            if (result == 0)
            {
                Calendar startTime = object1.getArchiveStartTime();
                // Ties on name are broken by start time only when the first item has one;
                // otherwise equal names compare as equal.
                if (startTime != null)
                    result = object1.getArchiveStartTime().compareTo(object2.getArchiveStartTime());
            }
            
            return result;
        }
    }

    protected static class AsyncLoadCatalogTask extends AbstractAsyncLoadSourceTask
    {
        public AsyncLoadCatalogTask(VideoListManager manager)
        {
            super(manager);
            
            // Favorites need no id matching, because they are the stored favorites themselves.
            this.syncFavorites = manager.category != VideoSourceCategory.FAVORITE;
        }
        
        @Override
        List<MotionJpegSource> getResults()
        {
            List<MotionJpegSource> items;

            VideoSourceCategory type = manager.category;
            if (type == VideoSourceCategory.FAVORITE)
            {
                try
                {
                    // Reloads favorites from storage on every run rather than using the in-memory
                    // list; checked failures are wrapped so that doInBackground reports them in
                    // the Result.
                    this.serviceContext.getServiceManager().getFavoritesManager().loadFavorites(serviceContext);
                    items = this.serviceContext.getServiceManager().getFavoritesManager().getFavorites();
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
            else if (type == VideoSourceCategory.USER)
            {
                List<TransmitterInfo> array = this.serviceContext.getClientTransaction().getTransmitters();
                items = new ArrayList<MotionJpegSource>();
                
                // Each transmitter's stream URI is built from the same streaming base URI.
                Uri streamUri = Uri.parse(this.serviceContext.getServiceUris().getVideoStreamingBaseUri());
                
                for(TransmitterInfo ti : array)
                {
                    items.add(new MotionJpegSource(manager.context, ti, streamUri));
                }
                
                // Only user transmitters are sorted; catalog lists keep the order the service
                // returns.
                Collections.sort(items, new SourceComparator());
            }
            else if (type == VideoSourceCategory.SCREENCAST)
            {
                List<CameraInfo> response = this.serviceContext.getCatalogService().getScreencasts();
                items = listFromCameraInfo(manager.context, response);
            }
            else if (type == VideoSourceCategory.CAMERA)
            {
                List<CameraInfo> response = this.serviceContext.getCatalogService().getFixedCameras();
                items = listFromCameraInfo(manager.context, response);
            }
            else if (type == VideoSourceCategory.FILE)
            {
                List<CameraInfo> response = this.serviceContext.getCatalogService().getVideofiles();
                items = listFromCameraInfo(manager.context, response);
            }
            else
                items = null;

            // An unmatched category yields null items; with syncFavorites still true, the matching
            // loop in doInBackground then fails on it, and that failure is returned in the Result.
            return items;
        }

        @Override
        protected void onPostExecute(Result result)
        {
            // Catalog loads never report further pages.
            activity.onSourcesLoaded(result, this.syncFavorites, false);
        }
    }

    protected static class AsyncLoadSessionsTask extends AbstractAsyncLoadSourceTask
    {
        /**
         * Position of the first session to fetch, taken from the manager's item count.
         */
        private int offset;
        private String query;
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes the
         * background writes visible there.
         */
        private boolean moreResults;

        public AsyncLoadSessionsTask(VideoListManager manager, int offset, String query)
        {
            super(manager);
            this.offset = offset;
            this.query = query;
        }

        @Override
        List<MotionJpegSource> getResults()
        {
            // Fetches at most 20 sessions per request, starting at offset.
            SessionResult result = this.serviceContext.getClientTransaction().searchVideoHistory(query, offset, 20);
            moreResults = result.isMoreResults();
            List<Session> sessions = result.getSessions();
            
            ArrayList<MotionJpegSource> items = new ArrayList<MotionJpegSource>();
            
            // A null or empty session list gives an empty item list rather than null.
            if (sessions != null && sessions.size() > 0)
            {
                // Each session is cached by id, replacing any older copy, so getVideoItemView
                // draws the latest one.
                for (Session s : sessions)
                {
                    // cache the session for lookups by id.
                    this.serviceContext.getServiceManager().getSessionCache().put(s.getSessionId(), s);
                    
                    items.add(new MotionJpegSource(s, serviceContext));
                }
            }
            
            return items;
        }

        @Override
        protected void onPostExecute(Result result)
        {
            // Session loads always pass true for favorite syncing and report whether the server
            // has more results.
            activity.onSourcesLoaded(result, true, moreResults);
        }
    }
}
