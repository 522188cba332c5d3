/*
 * Keeps an in-memory list of favorite MotionJpegSource entries built from the service's favorite
 * entries, and keeps it in step with server-side add, update and delete calls. loadFavorites
 * fetches entries through the ServiceContext's client transaction and swaps them into the list.
 * The two nested AsyncTasks change the server and this list together, reaching the shared manager
 * through the service manager. Most list access is synchronized on the manager instance, and the
 * add task takes the same lock when it edits the list directly.
 */
package com.brisabex.realityvision.android.data;

import android.os.AsyncTask;

import com.brisabex.realityvision.android.ServiceContext;
import com.brisabex.realityvision.ws.rs.data.Command;
import com.brisabex.realityvision.ws.rs.data.FavoriteEntry;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * Local store for currently configured favorites.
 */
public class FavoritesManager
{
    /** The logger for this class.
     */
    private static Logger log = Logger.getLogger(FavoritesManager.class.getName());

    /** The list of favorites
     */
    private List<MotionJpegSource> favorites;

    /** Whether or not the favorites has been loaded
     */
    private boolean              favoritesLoaded;

    public FavoritesManager() {
        this.favorites      = new ArrayList<MotionJpegSource>();
    }

    /**
     * Refills the existing list in place rather than replacing it, so a list previously returned
     * by getFavorites shows the new contents; the loaded flag is set even when the service
     * returned no entries.
     */
    private synchronized void setFavorites(List<MotionJpegSource> favorites)
    {
        this.favorites.clear();
        this.favorites.addAll(favorites);

        favoritesLoaded = true;
    }


    /** Serves our favorites in sorted order
     */
    public synchronized List<MotionJpegSource> getFavorites() {
        // Sorts in place using MotionJpegSource's natural ordering and returns the live list, not
        // a copy, so callers see later changes.
        Collections.sort(this.favorites);
        return this.favorites;
    }


    /** Returns a favorite with the given name. If there are duplicates,
     *  the first one found is returned
     */
    public synchronized MotionJpegSource existsByName(String name)
    {
        // Linear scan in current list order, which is the last sort order plus any items appended
        // since.
        for (MotionJpegSource s : this.favorites)
        {
            if (s.getName().equals(name))
                return s;
        }
        return null;
    }


    /* Removes a favorite by id
     */
    public synchronized void removeById(int id)
    {
        MotionJpegSource s = null;
        for (MotionJpegSource foundSource : this.favorites)
        {
            if (foundSource.getFavoriteId() == id)
            {
                s = foundSource;
                break;
            }
        }
        // When no favorite has the id, s stays null and remove(null) leaves the list unchanged.
        this.favorites.remove(s);
    }

    /** Loads the favorites from the service and stores them. If any
     *  error occurs, an exception is thrown
     */
    public void loadFavorites(ServiceContext serviceContext) throws SAXException, IOException
    {
        // The network call runs outside the lock; only the final swap in setFavorites is
        // synchronized.
        List<FavoriteEntry> favoriteEntries = serviceContext.getClientTransaction().getFavorites();

        ArrayList<MotionJpegSource> newList = new ArrayList<MotionJpegSource>();
        // A null response is treated as an empty list, which still marks favorites as loaded.
        if (favoriteEntries != null)
        {
            for (FavoriteEntry entry : favoriteEntries)
            {
                MotionJpegSource mjpeg = new MotionJpegSource(serviceContext.getContext(), entry);
                newList.add(mjpeg);
            }
        }
        this.setFavorites(newList);
    }

    /** Returns true if the favorites have been loaded
     */
    public boolean areFavoritesLoaded()
    {
        return this.favoritesLoaded;
    }

    /** An AsyncTask for deleting a favorite locally and on the server.
     */
    public static class FavoriteDeleteTask extends AsyncTask<MotionJpegSource, Void, Exception>
    {
        private ServiceContext serviceContext;

        public FavoriteDeleteTask(ServiceContext context)
        {
            this.serviceContext = context;
        }

        @Override
        protected Exception doInBackground(MotionJpegSource... params)
        {
            Exception result = null;
            try
            {
                MotionJpegSource source = params[0];
                int id = source.getFavoriteId();
                // The local entry is removed and the source's id reset to -1 before the server
                // call, so if deleteFavorite throws, the favorite is already gone locally.
                serviceContext.getServiceManager().getFavoritesManager().removeById(id);
                source.setFavoriteId(-1);
                serviceContext.getClientTransaction().deleteFavorite(id);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = e;
                log.warning("remove favorite failed: " + result.toString());
            }

            // null means success; otherwise the caught exception is handed to onPostExecute.
            return result;
        }

    }

    /** An AsyncTask for adding a favorite to the local store and to the server.
     *  If a favorite entry exists in the local store previously, it will get
     *  updated.
     */
    public static class FavoriteAddTask extends AsyncTask<MotionJpegSource, Void, Exception>
    {
        private MotionJpegSource source;
        private ServiceContext serviceContext;

        public FavoriteAddTask(ServiceContext context)
        {
            this.serviceContext = context;
        }

        @Override
        protected Exception doInBackground(MotionJpegSource... params)
        {
            Exception result = null;
            try
            {
                this.source = params[0];
                int existingId = -1;
                FavoritesManager fm = serviceContext.getServiceManager().getFavoritesManager();
                // An empty list triggers a load from the server first, so the name lookup below
                // can find entries that so far exist only on the server.
                if (fm.getFavorites().isEmpty())
                    fm.loadFavorites(serviceContext);

                MotionJpegSource existingItem = fm.existsByName(source.getName());
                // The id is taken from the stored FavoriteEntry, and only when the item was built
                // from one; otherwise existingId stays -1 and the add path runs.
                if (existingItem != null && existingItem.getSourceObject() instanceof FavoriteEntry)
                {
                    FavoriteEntry fe = (FavoriteEntry) existingItem.getSourceObject();
                    existingId = fe.getFavoriteId();
                }

                ClientTransaction clientTransaction = this.serviceContext.getClientTransaction();
                Command viewCommand = this.source.toViewCommand();
                // -1 marks no existing favorite. Example: a stored "Lobby" entry with id 7 leads
                // to updateFavorite(7, "Lobby", command) and the new source taking id 7 in place
                // of the old item.
                if (existingId != -1)
                {
                    clientTransaction.updateFavorite(
                            existingId,
                            this.source.getName(),
                            viewCommand);
                    this.source.setFavoriteId(existingId);
                    // Locks the same monitor as the synchronized methods, since the list is edited
                    // directly rather than through them.
                    synchronized (fm)
                    {
                        fm.favorites.remove(existingItem);
                        fm.favorites.add(this.source);
                    }
                }
                else
                {
                    // The server assigns the id for a new favorite; it is set on the source before
                    // the source joins the local list.
                    int id = clientTransaction.addFavorite(
                            this.source.getName(),
                            viewCommand);
                    this.source.setFavoriteId(id);
                    synchronized (fm)
                    {
                        fm.favorites.add(this.source);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = e;
                log.warning("add favorite failed: " + result.toString());
            }

            return result;
        }

    }

}
