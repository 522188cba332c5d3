package com.brisabex.realityvision.android.data;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lansaria.insight32.android.R;

import java.io.File;
import java.util.logging.Logger;

/**
 * Utility class for downloading files over HTTP.
 * The manager relies on an instance of a <code>DownloadTask</code> for carrying out the download.
 * This class assists with creating the target directory.
 */
public final class DownloadManager
{
    private static final Logger log = Logger.getLogger(DownloadManager.class.getName());
    private String      appDirectoryName;
    private File        directory;

    public DownloadManager(final Context context)
    {
        appDirectoryName = context.getString(R.string.app_name);
    }

    /**
     * Utility class with metadata about a file download status.
     */
    public static class FileInfo
    {
        public File      file;
        public String    mimeType;
        public Exception exception;
    }

    /**
     * Creates the target download directory. Can be overloaded to provide a different
     * download directory relative to system external storage root.
     * May fail if: 1) external storage card is not mounted, 2) system encounters an IO exception.
     *
     * @return true if directory was written to the file system.
     */
    protected boolean createBaseDirectory() {
        boolean result = false;

        if (isMediaMounted()) {

            this.directory = new File(Environment.getExternalStorageDirectory(), String.format("/%s/downloads", appDirectoryName));

            if (!this.directory.exists())
                result = this.directory.mkdirs();
            else
                result = true;
        }
        return result;
    }

    /**
     * Checks whether external media has been mounted.
     *
     * @return true if media is present, accessible, and writable.
     */
    protected boolean isMediaMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Retrieves base directory.
     *
     * @return location where downloads are stored.
     */
    protected File getBaseDirectory() {
        return this.directory;
    }

    /**
     * Retrieves file name from URL
     *
     * @param url Location for the representation to be downloaded.
     * @return File name for local target.
     */
    public static String getFileName(String url) {
        String result = null;

        Uri uri = Uri.parse(url);
        String path = Uri.decode(uri.getPath());

        int idx = path.lastIndexOf('/');
        if (idx != -1)
            result = path.substring(idx + 1);
        return result;
    }

    /**
     * Deletes all files in the downloads folder.
     */
    public void deleteFiles() {
        if (createBaseDirectory()) {
            String[] files = this.directory.list();
            if (null != files) {
               for (int nIdx = 0; nIdx < files.length; nIdx++) {
                    File f = new File(directory.getAbsolutePath(), files[nIdx]);
                    try {
                        if (!f.delete())
                            log.warning("failed to delete file: " + f.getAbsolutePath());
                    } catch (Exception e) {
                        log.warning("failed to delete file: " + e);
                    }
                }
            }
        }
    }
}
