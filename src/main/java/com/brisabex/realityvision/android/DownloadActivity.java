package com.brisabex.realityvision.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.data.DownloadManager;
import com.brisabex.realityvision.android.data.DownloadTask;

import java.io.File;
import java.util.logging.Logger;

/**
 * This activity is responsible for downloading content and potentially launching other activities based on a download intent.
 * A progress indicator will be shown until the download is complete, whether it ended successfully or not. When the download
 * has completed this activity will call finish() on itself.
 */
public final class DownloadActivity extends Activity {

    //-----------------------------------------------------------------------------------
    // Variables and properties

    private static Logger log = Logger.getLogger(DownloadActivity.class.getName());
    /**
     * downloadTask and serviceContext outlive a configuration change through the retained
     * instance; the dialog is recreated each time.
     */
    private DownloadManager downloadManager;
    private DownloadUITask downloadTask;
    private ProgressDialog progress;
    private ServiceContext serviceContext;


    //-----------------------------------------------------------------------------------
    // Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadManager = new DownloadManager(getApplicationContext());
        // The intent data is the URL to download.
        Uri target = getIntent().getData();

        // setup UI
        progress = new ProgressDialog(this);
        String filename = DownloadManager.getFileName(target.toString());
        String message = getString(R.string.download_message, filename);

        progress.setTitle(R.string.download_title);
        progress.setMessage(message);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progress.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.dialog_button_cancel),
                new DialogInterface.OnClickListener() {
                    // cancel() triggers the OnCancelListener below, which stops the task and
                    // finishes.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // stop the download and finish this activity
                        progress.cancel();
                    }
                }
        );

        // cancel the download if the progress dialog is closed
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) allows the running download thread to be interrupted.
                downloadTask.cancel(true);
                finish();
            }
        });

        // The dialog exists before a reattached task can post progress to it.
        progress.show();

        //restore state from previous instance
        DownloadActivity lastInstance = (DownloadActivity) getLastNonConfigurationInstance();

        if (lastInstance != null) {
            // reattach download task and reconnect to UI
            downloadTask = lastInstance.downloadTask;
            // The task is pointed at this instance so its callbacks reach the live activity.
            downloadTask.activity = this;
            serviceContext = lastInstance.serviceContext;
            // The service context is rebound to the new activity.
            serviceContext.setContext(this);
            // The new progress bar starts from the last value the task reported.
            progress.setProgress(downloadTask.progress);
        }
        else {
            // first launch
            serviceContext = new ServiceContext(this);
            // serviceContext must exist first; the task constructor takes its HTTP client.
            downloadTask = new DownloadUITask(this);
            downloadTask.execute(target.toString());
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return this;
    }

    @Override
    @SuppressWarnings("javadoc")
    protected void onDestroy() {
        // The dialog is dismissed on every destroy; requests are aborted only when finishing, so a
        // rotation does not stop the download.
        super.onDestroy();

        progress.dismiss();
        if (isFinishing()) {
            // activity is finishing for good: abort pending service requests
            serviceContext.abort();
        }
    }

    /**
     * Callback for the download task.
     * On success an activity is launched to open the downloaded file. If the download fails a message will be
     * displayed to user.
     *
     * @param file the destination where the downloaded file have been written
     * @param conType the content-type of the downloaded data
     * @param exception an exception that occurred during download, or null if the download was successful
     */
    public void downloadFinished(File file, String conType, Exception exception) {
        // The activity always finishes, whether the download succeeded or failed.
        progress.dismiss();

        if (exception != null) {
            Toast.makeText(this, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        else {
            launchActivityForFile(file, conType);
        }

        finish();
    }

    private void launchActivityForFile(File file, String conType) {
        Intent in = new Intent(Intent.ACTION_VIEW);

        in.setDataAndType(Uri.fromFile(file), conType);
        // The viewer is started in its own task.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        log.info("start activity for file with intent : " + in.toString());

        try {
            // When no app handles the content type, the user gets a message instead.
            startActivity(in);
        } catch (ActivityNotFoundException e) {
            log.info("file " + file.toString() +" was unopenable");
            String message = getString(R.string.download_no_activity, file.getName());

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    //inner types
    private static class DownloadUITask extends DownloadTask {

        private DownloadActivity activity;
        /**
         * The last reported value, kept for reattaching after a configuration change.
         */
        private int progress;

        public DownloadUITask(DownloadActivity activity) {
            super(activity.downloadManager, activity.serviceContext.getHttpClient());
            this.activity = activity;
        }

        @Override
        protected void onPostExecute(DownloadManager.FileInfo result) {
            super.onPostExecute(result);
            // On success exception is null and file holds the download.
            activity.downloadFinished(result.file, result.mimeType, result.exception);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value is used, as a percentage for the bar.
            progress = values[0];
            activity.progress.setProgress(values[0]);
        }
    }
}
