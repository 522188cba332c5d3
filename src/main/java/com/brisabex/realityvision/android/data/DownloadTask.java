/*
 * Downloads one URL over HTTP on an AsyncTask worker thread into the directory prepared by a
 * DownloadManager, naming the local file after the last path segment of the URL. Progress is
 * published as a 0 to 100 percentage while bytes are copied. The outcome is returned as a FileInfo
 * holding either the file and content type or the exception that stopped the download. Open
 * streams are kept in fields so that both the finally block and onCancelled can close them.
 */
package com.brisabex.realityvision.android.data;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;

/**
 * HTTP file download implementation.
 */
public class DownloadTask extends AsyncTask<String, Integer, DownloadManager.FileInfo>
{
    private static final Logger log = Logger.getLogger(DownloadTask.class.getName());

    private File                    target;
    private FileOutputStream        fileStream;
    private InputStream             httpStream;
    private HttpClient              httpClient;
    private DownloadManager         manager;

    /**
     * Constructs task with the utility class to use for storing files
     * on external storage.
     *
     * @param   manager     Utility class for storing files on a media device.
     * @param   httpClient  HTTP client used for downloading files.
     */
    public DownloadTask(DownloadManager manager, HttpClient httpClient) {
        super();

        // Both dependencies are checked up front so a bad task fails at construction rather than
        // later on the worker thread.
        if (null == httpClient)
            throw new IllegalArgumentException("null httpClient");

        if (null == manager)
            throw new IllegalArgumentException("null manager");

        this.httpClient = httpClient;
        this.manager = manager;
    }
    
    @Override
    protected DownloadManager.FileInfo doInBackground(String... params) {

        DownloadManager.FileInfo result = new DownloadManager.FileInfo();
        // Only the first parameter is used; execute must be given at least one URL.
        String fileUrl = params[0];

        try {
            if (!manager.isMediaMounted())
                throw new IOException("SD card not mounted");

            // createBaseDirectory also assigns the manager's base directory, so it must run before
            // getBaseDirectory is read below.
            if (!manager.createBaseDirectory())
                throw new IOException("Unable to open: " + manager.getBaseDirectory());

            // If the URL path has no '/', getFileName yields null, File's constructor throws, and
            // the catch below records it in the result.
            target = new File(manager.getBaseDirectory().getAbsoluteFile(), DownloadManager.getFileName(fileUrl));

            // Any earlier file of the same name is removed so the new download starts from an
            // empty file.
            if (target.exists())
                target.delete();

            log.info("downloading: " + fileUrl);

            HttpGet get = new HttpGet(fileUrl);
            HttpResponse resp = httpClient.execute(get);

            int rc = resp.getStatusLine().getStatusCode();
            if (rc != HttpStatus.SC_OK) {
                String message = resp.getStatusLine().getReasonPhrase();
                throw new HttpResponseException(rc, message);
            }

            // A chunked answer has no length (-1) and an unlabelled one no type (null).
            final long length = resp.getEntity().getContentLength();
            result.mimeType = resp.getEntity().getContentType() != null ? resp.getEntity().getContentType().getValue() : null;

            log.info("download content-length: " + length + " mime-type: " + result.mimeType);

            target.createNewFile();
            fileStream = new FileOutputStream(target);
            httpStream = resp.getEntity().getContent();

            byte buffer[] = new byte[1024];
            int total = 0;

            for (;;) {
                int read = httpStream.read(buffer);
                // Cancellation is checked after each read, so a cancelled task stops with whatever
                // has already been written.
                if (-1 == read || isCancelled())
                    break;
                fileStream.write(buffer, 0, read);
                total += read;
                // Example: 512 of 2048 bytes gives 25. With an unknown length of -1 the ratio goes
                // negative and is clamped to 0; with a length of 0 it becomes infinite and is
                // clamped to 100.
                int percent  = (int)((float)total / (float)length * 100.f);
                percent = Math.min(Math.max(0, percent), 100);
                this.publishProgress(percent);
            }
            // Also reached after a cancel break, so file may point at a partial copy.
            result.file = target;
        } catch (Exception e) {
            // Every failure, including non-200 statuses and IO errors, is returned in the result
            // rather than thrown; the warning is skipped when the task was cancelled.
            result.exception = e;

            if (!this.isCancelled())
                log.warning("failure during file download: " + e);

        } finally {
            closeStreams();
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Closes the output file on cancel; closeStreams in the finally block may close it again,
        // which FileOutputStream tolerates.
        if (null != fileStream) {
            try {
                fileStream.close();
            } catch (IOException e) {
                log.warning("file stream close failure: " + e);
            }
        }
    }

    /**
     * Flushes and closes file-handles.
     */
    private void closeStreams() {
        // Each stream is closed in its own try so a failure on the HTTP side still lets the file
        // stream close.
        if (null != httpStream) {
            try {
                httpStream.close();
            } catch (IOException e) {
                log.warning("http stream close failure: " + e);
            }
        }

        if (null != fileStream) {
            try {
                fileStream.close();
            } catch (IOException e) {
                log.warning("file stream close failure: " + e);
            }
        }
        
    }
}
