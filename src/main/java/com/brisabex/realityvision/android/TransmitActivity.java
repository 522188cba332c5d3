/*
 * Captures camera preview frames, compresses each to JPEG and streams them, with an optional NMEA
 * location string, to a video-streaming address built from the bound ClientService, while showing
 * the last sent frame on screen. Making the SurfaceView visible creates its surface, and
 * surfaceCreated then opens the camera, sizes one shared preview buffer and starts a Transmit
 * worker thread. onPreviewFrame hands frames to that worker through a monitor handshake; the
 * worker converts, compresses and writes each one, then posts the bitmap to imageHandler. Errors
 * from any thread go through sendExceptionMessage to errorHandler on the main thread, which swaps
 * the preview for a message and may schedule a retry. Commands that arrive while the comment
 * dialog is showing are held and replayed when it is dismissed, and leaving after frames were sent
 * goes through that dialog first.
 */
package com.brisabex.realityvision.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.data.CommandWrapper;
import com.brisabex.realityvision.android.data.ServiceUris;
import com.brisabex.realityvision.android.http.WebHttpClient;
import com.brisabex.realityvision.android.mjpeg.MotionJpegTransmitClient;
import com.brisabex.realityvision.ws.rs.data.DirectiveType;
import com.brisabex.realityvision.ws.rs.service.ClientTransaction;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.params.HttpConnectionParams;

/**
 * Serves as its own service connection, surface-holder callback and camera preview callback, so
 * binding, surface lifecycle and frame delivery all arrive on this one instance.
 */
public class TransmitActivity extends FragmentActivity implements ServiceConnection, SurfaceHolder.Callback, Camera.PreviewCallback
{
    /**
     * Error codes carried in Message.arg1 to errorHandler: buffer and camera errors hide the
     * progress bar, a write error schedules delayRestart, and a disconnect cancels it.
     */
    private static final int ERROR_BUFFER_OVERFLOW = 1;

    private static final int ERROR_CAMERA = 2;

    private static final int ERROR_NETWORK_DISCONNECT = 3;

    private static final int ERROR_NETWORK_WRITE = 4;

    private static Logger log = Logger.getLogger(TransmitActivity.class.getName());

    /**
     * Read from the "alert" intent extra; it picks the title, makes Transmit.run broadcast an
     * ALERT client status, and makes clearAlert broadcast CONNECTED.
     */
    private boolean alerted;

    private Camera camera;

    private SurfaceView cameraSurface;

    private ImageView imageView;

    private LinearLayout infoGroup;

    private TextView infoView;

    private TextView debugView;

    private ProgressBar progressBar;

    private Transmit transmit;

    /**
     * Written only by connectivityReceiver and starts false, so the first broadcast that reports a
     * connected network counts as newly acquired connectivity.
     */
    private boolean networkAvailable;

    /**
     * Compared with its previous value on each connectivity broadcast to detect a network switch;
     * it keeps its last value while no network is active.
     */
    private int networkType;

    /**
     * The single buffer used for preview callbacks; the worker hands it back to the camera at the
     * start of each loop pass, so at most one frame is pending at a time.
     */
    private byte[] previewBuffer;

    /**
     * Bytes in one preview frame, for example 320 x 240 NV21 at 12 bits per pixel gives 320 * 240
     * * 12 / 8 = 115200; a delivered frame shorter than this stops the worker.
     */
    private int previewBufferSize;

    private TransmitCommentDialog commentDialog;

    /**
     * Set in surfaceDestroyed when frames were sent, so that onStart can show the comment dialog
     * after the activity comes back.
     */
    private boolean needCommentDialog;

    private ClientService clientService;

    private List<Camera.Size> supportedPreviewSizes;

    /**
     * Holds a command received while the comment dialog is showing; a later command overwrites an
     * earlier one, and the dismiss listener starts it and clears the field.
     */
    private CommandWrapper pendingCommand;

    private boolean fullscreen;

    /**
     * Created fresh in onStartTransmit and read by surfaceCreated, the worker, toggleDebugView and
     * showSettings, so those depend on onStartTransmit having run first.
     */
    private TransmitSettings settings;

    private static final int STAT_DISPLAY_INTERVAL_MS = 2000;

    private static final int STAT_RESET_INTERVAL_MS = 30000;

    /**
     * Reposts itself every 2 s while a transmit client exists; once transmit or its client is null
     * it stops rescheduling itself.
     */
    private Runnable debugViewUpdate = new Runnable()
    {
        @Override
        public void run()
        {
            if (transmit != null && transmit.client != null)
            {
                debugView.setText(String.format("Frame Rate: %.3f\nBit Rate (kbps): %.3f", transmit.client.getFrameRate(), transmit.client.getBitRate()));
                debugView.postDelayed(debugViewUpdate, STAT_DISPLAY_INTERVAL_MS);
            }
        }
    };

    /**
     * Every 30 s resets the client's bandwidth interval; it is posted on imageView, not debugView,
     * and also stops once there is no client.
     */
    private Runnable intervalRestartTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (transmit != null && transmit.client != null)
            {
                transmit.client.resetBandwidthInterval();
                imageView.postDelayed(intervalRestartTask, STAT_RESET_INTERVAL_MS);
            }
        }
    };

    /**
     * Handles commands broadcast by ClientService while the activity is started: it holds them
     * during the comment dialog, asks the user about notifying ones, and otherwise executes them
     * at once and finishes.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final CommandWrapper command = intent.getParcelableExtra(ClientService.EXTRA_COMMAND);

            // The dialog's timer is restarted and the command kept for the dismiss listener
            // instead of interrupting the user's comment.
            if (commentDialog != null && commentDialog.isShowing())
            {
                commentDialog.startTimer();

                pendingCommand = command;
            }
            else
            {
                if (command.shouldNotify())
                {
                    showCommandDialog(command);
                }
                else
                {
                    // A command that needs no notification and is TURN_ON_CAMERA is ignored here;
                    // any other is executed with this activity as context.
                    if (!command.getCommand().getDirective().equals(DirectiveType.TURN_ON_CAMERA))
                    {
                        try
                        {
                            command.execute(TransmitActivity.this);
                        }
                        catch (Exception e)
                        {
                            log.severe("Failed to execute command: " + e);
                        }
                        // Reached even when execute throws, so a silent command always ends this
                        // screen.
                        finish();
                    }
                }
            }
        }
    };

    /**
     * Created on the main thread by the field initializer, so every error message, whichever
     * thread sent it, updates views on the main thread.
     */
    private Handler errorHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            // Both the live preview and the last frame are hidden so that only the message in
            // infoGroup shows.
            imageView.setVisibility(View.GONE);

            cameraSurface.setVisibility(View.GONE);

            switch (message.arg1)
            {
                case ERROR_BUFFER_OVERFLOW:
                    infoView.setText(R.string.transmit_buffer_error);
                    progressBar.setVisibility(View.GONE);
                    break;

                case ERROR_CAMERA:
                    infoView.setText(R.string.transmit_camera_error);
                    progressBar.setVisibility(View.GONE);
                    break;

                case ERROR_NETWORK_DISCONNECT:
                {
                    // remove the delayed restart since we lost the connectivity
                    // altogether
                    infoView.removeCallbacks(delayRestart);

                    infoView.setText(R.string.transmit_generic_error);
                    break;
                }

                case ERROR_NETWORK_WRITE:
                {
                    infoView.setText(R.string.transmit_generic_error);
                    // delayed restart to attempt a reconnect with the server
                    infoView.postDelayed(delayRestart, 30000);
                    break;
                }
            }

            // Runs for every error code, including codes with no case, so the info text is always
            // revealed.
            infoView.setVisibility(View.VISIBLE);
            infoGroup.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runnable task scheduled by connectivity changes to {@code restart}
     */
    private Runnable restart = new Runnable()
    {
        @Override
        public void run()
        {
            // Checked because a posted task can still run after finish() has been called.
            if (!isFinishing())
            {
                restart();
            }
        }

    };

    /**
     * Runnable task scheduled by network error to
     * try again for reconnection later
     */
    private Runnable delayRestart = new Runnable() {
        @Override
        public void run() {
            // Also requires connectivity, so a write error during an outage waits for
            // connectivityReceiver to post restart instead.
            if (!isFinishing() && networkAvailable) {
                restart();
            }
        }
    };

    /**
     * Runs on the main thread and receives the worker's bitmap in Message.obj after each
     * successful write.
     */
    private Handler imageHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message message)
        {
            // Hides the progress and info group once the first frame has been sent.
            infoGroup.setVisibility(View.GONE);
            imageView.setImageBitmap((Bitmap) message.obj);
        }

    };

    static
    {
        // Loads the native library that provides convertYUV420toRGB32; it runs once when the class
        // loads, before any frame can be converted.
        System.loadLibrary("yuv2rgb");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initialize to invalid
        this.networkType = -1;

        // The alert flag must be known before the title and window features are set below.
        this.alerted = getIntent().getBooleanExtra("alert", false);

        // Window features must be requested before setContentView, so both branches do it here.
        if (Compatibility.isHoneycombOrLater())
        {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            setTheme(android.R.style.Theme_Holo);

            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                actionBar.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.screen_background_dark_transparent));
            }
        }
        else
        {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        setContentView(R.layout.transmit);

        if (Compatibility.isHoneycombOrLater())
        {
            setTitle(alerted ? R.string.transmit_title_alert : R.string.transmit_title);
        }
        else
        {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_transmit);
            TextView tv = (TextView) findViewById(R.id.title);
            tv.setText(alerted ? R.string.transmit_title_alert : R.string.transmit_title);
        }

        cameraSurface = (SurfaceView) findViewById(R.id.surfaceView);

        imageView = (ImageView) findViewById(R.id.imageView);

        if (Compatibility.isHoneycombOrLater())
        {
            // The image view is drawn with a software layer on Honeycomb and later.
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        infoView = (TextView) findViewById(R.id.textView);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        infoGroup = (LinearLayout) findViewById(R.id.infoLayout);
        
        debugView = (TextView)findViewById(R.id.debugView);

        SurfaceHolder holder = cameraSurface.getHolder();

        holder.addCallback(this);

        // Push-buffer surfaces are what camera previews need on older Android releases.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // With flags 0 this bind does not create the service; onServiceConnected fires only once
        // ClientService is running.
        bindService(new Intent(this, ClientService.class), this, 0);

        // Applies the rotation-dependent layout at once, because no configuration change is
        // delivered for the starting orientation.
        onConfigurationChanged(getResources().getConfiguration());

        // The volume keys adjust the voice-call stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Restores the comment prompt after a stop that ended a stream in which frames were sent.
        if (commentDialog == null && needCommentDialog)
        {
            showCommentDialog(null, true);
        }

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(commandReceiver, new IntentFilter(ClientService.ACTION_COMMAND));
    }

    /**
     * Starts a transmission by resetting the views and making the camera surface visible, which
     * leads to surfaceCreated; it does nothing while a comment dialog exists.
     */
    private void onStartTransmit()
    {
        if (commentDialog == null)
        {
            // Locks landscape before the camera opens.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Settings are reread at each start, so changes take effect on the next transmission.
            settings = new TransmitSettings(this);

            infoView.setVisibility(View.GONE);

            infoGroup.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.VISIBLE);

            imageView.setImageBitmap(null);

            cameraSurface.setVisibility(View.VISIBLE);

            imageView.setVisibility(View.VISIBLE);

            toggleDebugView();
        }
    }
    
    /**
     * Shows the statistics overlay and schedules its two periodic tasks when settings.debug is
     * set; otherwise it only hides the overlay.
     */
    protected void toggleDebugView()
    {
    	if(settings.debug)
    	{
    	    debugView.setVisibility(View.VISIBLE);

            debugView.postDelayed(debugViewUpdate, STAT_DISPLAY_INTERVAL_MS);

            imageView.postDelayed(intervalRestartTask, STAT_RESET_INTERVAL_MS);
    	}
    	else
    	{
    		debugView.setVisibility(View.GONE);
    	}
    }

    @Override
    public void onStop()
    {
        // Hiding the camera surface lets surfaceDestroyed stop the worker and release the camera
        // while the activity is not visible.
        debugView.setVisibility(View.GONE);

        cameraSurface.setVisibility(View.GONE);

        // Pairs with the registrations in onStart.
        unregisterReceiver(connectivityReceiver);

        unregisterReceiver(commandReceiver);

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Undoes onServiceConnected: command activities are turned back on and location updates
        // are switched off.
        if (clientService != null)
        {
            clientService.setCommandActivitiesEnabled(true);

            if (clientService.isLocationAware())
            {
                clientService.getLocationListener().requestUpdates(false);
            }
        }

        unbindService(this);

        // A CONNECTED status is sent if this screen raised an alert, even if the comment dialog
        // already sent one.
        clearAlert();

        super.onDestroy();
    }

    private void clearAlert()
    {
        // Broadcasts CONNECTED as the counterpart to the ALERT status broadcast in Transmit.run.
        if (alerted)
        {
            Intent intent = new Intent(ClientService.ACTION_CLIENT_STATUS);
            intent.putExtra(ClientService.EXTRA_CLIENT_STATUS, ClientTransaction.ClientStatus.CONNECTED.toString());
            sendBroadcast(intent);
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
        // The cast only works for a binder from the in-process ClientService.
        clientService = ((ClientService.LocalBinder) binder).getService();

        // Turns off the service's command activities while this screen is bound; onDestroy turns
        // them back on.
        clientService.setCommandActivitiesEnabled(false);

        if (alerted)
        {
            clientService.setLocationListenerEnabled(true);
        }

        if (clientService.isLocationAware())
        {
            // Asks for the fastest location updates so frames carry fresh NMEA data; onDestroy
            // cancels this.
            clientService.getLocationListener().requestUpdatesAtFastestInterval();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
    }

    @Override
    public void onBackPressed()
    {
        // Once a frame has gone out, back opens the comment dialog, which finishes the activity
        // when dismissed.
        if (transmit != null && transmit.framesSent > 0)
        {
            showCommentDialog(null, true);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Click handler for views with the share id; it does the same as the share menu item.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.share:
                shareVideo();
                break;
        }

    }

    /**
     * Docks the control fragment on the left at 270 degrees rotation and on the right otherwise,
     * with the main area beside it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        View control = findViewById(R.id.callFragment);

        View main = findViewById(R.id.main_transmit);

        RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) control.getLayoutParams();

        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) main.getLayoutParams();

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = window.getDefaultDisplay();

        if (display.getRotation() == Surface.ROTATION_270)
        {
            // Rules set to 0 are cleared, so each branch removes the rules the other branch may
            // have added before setting its own.
            controlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

            controlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            controlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

            controlParams.height = ActionBar.LayoutParams.MATCH_PARENT;

            controlParams.width = ActionBar.LayoutParams.WRAP_CONTENT;

            mainParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

            mainParams.addRule(RelativeLayout.ABOVE, 0);

            mainParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

            mainParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            mainParams.addRule(RelativeLayout.LEFT_OF, 0);

            mainParams.addRule(RelativeLayout.RIGHT_OF, R.id.callFragment);

            control.setLayoutParams(controlParams);

            main.setLayoutParams(mainParams);
        }
        else
        {
            controlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

            controlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            controlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

            controlParams.height = ActionBar.LayoutParams.MATCH_PARENT;

            controlParams.width = ActionBar.LayoutParams.WRAP_CONTENT;

            mainParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

            mainParams.addRule(RelativeLayout.ABOVE, 0);

            mainParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

            mainParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            mainParams.addRule(RelativeLayout.LEFT_OF, R.id.callFragment);

            mainParams.addRule(RelativeLayout.RIGHT_OF, 0);

            control.setLayoutParams(controlParams);

            main.setLayoutParams(mainParams);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the send-video dialog for a live stream of this device; it reads the device id through
     * clientService, so the service must be connected.
     */
    private void shareVideo()
    {
        SendVideoMessageDialogFragment.State state = new SendVideoMessageDialogFragment.State();

        String deviceId = clientService.getServiceManager().getDeviceId();

        state.setDeviceId(deviceId);

        state.setLive(true);

        SendVideoFromDialogFragment sendVideoFragment = new SendVideoFromDialogFragment();

        sendVideoFragment.setState(state);

        sendVideoFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Hides the preview, which ends the current stream, and shows the comment dialog. On dismissal
     * it launches the given command, then either finishes or clears the dialog state and restarts
     * transmission, and finally replays any held command.
     */
    private void showCommentDialog(final CommandWrapper command, final boolean finish)
    {
        // Clears the alert status before the comment prompt appears.
        clearAlert();
        imageView.setVisibility(View.GONE);

        cameraSurface.setVisibility(View.GONE);

        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (command != null)
                {
                    clientService.startActivityForCommand(TransmitActivity.this, command);
                }

                if (finish)
                {
                    finish();
                }
                else
                {
                    // Must be cleared before onStartTransmit, which does nothing while
                    // commentDialog is non-null.
                    commentDialog = null;

                    needCommentDialog = false;

                    onStartTransmit();
                }

                if (pendingCommand != null)
                {
                    clientService.startActivityForCommand(TransmitActivity.this, pendingCommand);

                    pendingCommand = null;
                }
            }
        };

        commentDialog = new TransmitCommentDialog(this, clientService);

        commentDialog.setOnDismissListener(dismissListener);

        commentDialog.show();
    }
    
    /**
     * Asks whether to open a notifying command: Open goes through the comment dialog, then runs
     * the command and finishes; Dismiss reports the dismissal to the server.
     */
    private void showCommandDialog(final CommandWrapper command)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(R.string.transmit_command_received).setIcon(command.getIcon(this)).setTitle(R.string.transmit_command_received_title).setPositiveButton(R.string.dialog_button_open,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showCommentDialog(command, true);
                    }
                }).setNegativeButton(R.string.dialog_button_dismiss, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dismissCommand(command);
            }
        });
        
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Tells the server the command was dismissed; the call is queued on the service's task runner
     * because Android does not allow network calls on the main thread.
     */
    private void dismissCommand(final CommandWrapper command)
    {
        // The service manager is captured on the main thread before the task is queued.
        final ServiceManager sm = clientService.getServiceManager();

        clientService.queueTask(null, new Runnable()
        {
            @Override
            public void run()
            {
                clientService.getServiceContext().getClientTransaction().dismissCommand(command.getCommand().getId(), sm.getDeviceId());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transmit_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.share:

                shareVideo();

                break;

            case R.id.settings:

                showSettings();

                break;
        }

        // Returns false even for handled items.
        return false;
    }

    /**
     * Hands the live settings object and the camera's size list to the dialog; the list is null
     * until a surface has opened the camera.
     */
    private void showSettings()
    {
        TransmitSettingsDialogFragment settingsFragment = new TransmitSettingsDialogFragment();

        settingsFragment.setSettings(settings);
        settingsFragment.setSupportedPreviewSizes(supportedPreviewSizes);

        settingsFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    /**
     * Opens the camera for a new surface, applies the preview size from settings, sizes the shared
     * buffer and starts the worker; any failure is reported as a camera error and the camera is
     * released.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // Camera.open() with no argument opens the first back-facing camera and throws if it
            // cannot.
            camera = Camera.open();

            Camera.Parameters params = camera.getParameters();

            supportedPreviewSizes = params.getSupportedPreviewSizes();

            boolean paramsHasSize = false;

            for (Camera.Size s : supportedPreviewSizes)
            {
                if (s.width == 320 && s.height == 240)
                {
                    paramsHasSize = true;

                    break;
                }
            }

            // Adding 320x240 to the list ensures the settings dialog can offer it even when the
            // camera does not list it.
            if (!paramsHasSize)
            {
                // put the preferred 320x240 default preview size into supported
                // previews
                supportedPreviewSizes.add(0, camera.new Size(320, 240));
            }

            List<Integer> previewFormats = params.getSupportedPreviewFormats();

            params.setPreviewSize(settings.width, settings.height);

            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

            for (Integer p : previewFormats)
            {
                log.fine("Preview format supported: " + p);
            }

            // Throws if the camera rejects the preview size from settings; that lands in the catch
            // block as a camera error.
            camera.setParameters(params);

            // Reads the size back from the camera so the buffer and the worker match what the
            // camera actually uses.
            Camera.Size size = camera.getParameters().getPreviewSize();

            previewBufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;

            previewBuffer = new byte[previewBufferSize];

            // In buffer mode frames are delivered only into buffers added with addCallbackBuffer,
            // which the worker does on each loop pass.
            camera.setPreviewCallbackWithBuffer(this);

            camera.startPreview();

            camera.setPreviewDisplay(holder);

            log.info("transmit create start");

            // The worker gets the camera's real format and size, which pick the conversion branch
            // and the bitmap dimensions.
            transmit = new Transmit(params.getPreviewFormat(), size.width, size.height);

            new Thread(transmit).start();
        }
        catch (Exception e)
        {
            sendExceptionMessage(e, ERROR_CAMERA);

            if (camera != null)
            {
                camera.setPreviewCallback(null);

                camera.release();

                camera = null;
            }
        }
    }

    /**
     * Records whether frames were sent, so onStart can ask for a comment, then stops the worker
     * and releases the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (transmit != null)
        {
            needCommentDialog = transmit.framesSent > 0;

            transmit.stop();
        }

        if (camera != null)
        {
            camera.setPreviewCallback(null);

            camera.stopPreview();

            camera.release();

            camera = null;
        }
    }

    /**
     * Runs on the thread that opened the camera. No frame arrives before the worker adds
     * previewBuffer, which happens after transmit is assigned.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // Frames that come while the worker is busy are not handed over.
        if (transmit.ready)
        {
            transmit.deliver(data);
        }
    }

    // --- ConnectivityReceiver

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                // Get details of the network state
                ConnectivityManager connManager = (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // This is null when no network is active.
                NetworkInfo network = connManager.getActiveNetworkInfo();

                int prevNetworkType = networkType;

                if (network != null)
                {
                    networkType = network.getType();
                }

                boolean wasAvailable = networkAvailable;
                networkAvailable = network != null && network.isAvailable() && network.isConnected();
                // A switch is a change of type while connected, for example from Wi-Fi (type 1) to
                // mobile (type 0); since networkType starts at -1, the first connected broadcast
                // also counts as one.
                boolean isNetworkSwitch = networkAvailable && networkType != prevNetworkType;

                if (!networkAvailable && wasAvailable)
                {
                    // network is no longer available
                    sendExceptionMessage(null, ERROR_NETWORK_DISCONNECT);
                }

                // condition 1: acquired new connectivity
                // condition 2: switched network type
                else if ((!wasAvailable && networkAvailable) || isNetworkSwitch)
                {
                    // defer the restart using the handler
                    infoView.post(restart);
                }
            }
        }

    };

    // --- Transmit

    private class Transmit implements Runnable
    {
        /**
         * Only inPreferredConfig is used: RGB_565 for RGB_565 frames, otherwise the Options
         * default of ARGB_8888.
         */
        private BitmapFactory.Options decodeOptions;

        /**
         * Guards the handoff of data between deliver, stop and the waiting loop in run.
         */
        private Object monitor;

        private MotionJpegTransmitClient client;

        private NoCopyByteArrayOutputStream outputStream;

        /**
         * The frame handed over by deliver; it is the shared previewBuffer, not a copy.
         */
        private byte[] data;

        private int[] rgbBuffer;

        private Bitmap bitmap;

        private volatile boolean stopped;

        /**
         * Read by onPreviewFrame on the camera's thread to decide whether to deliver; volatile so
         * it sees the worker's writes.
         */
        private volatile boolean ready;

        /**
         * Counted by the worker after each successful write and read on the main thread to decide
         * whether to ask for a comment.
         */
        private int framesSent;

        private int imageFormat;

        private int width = -1, height = -1;

        private ServiceContext serviceContext;

        public Transmit(int imageFormat, int width, int height)
        {
            this.imageFormat = imageFormat;

            this.width = width;

            this.height = height;

            decodeOptions = new BitmapFactory.Options();

            if (imageFormat == ImageFormat.RGB_565)
            {
                decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            // must be preallocated for the correct size,
            // a shorter buffer makes setPixels throw
            rgbBuffer = new int[width * height];

            // RGB_565 frames are raw pixels copied straight in, so the bitmap takes their config.
            bitmap = Bitmap.createBitmap(width, height, decodeOptions.inPreferredConfig);

            // Pixel-writing calls need a mutable bitmap, so an immutable one is replaced by a
            // mutable copy and the original recycled.
            if (!bitmap.isMutable())
            {
                Bitmap old = bitmap;

                bitmap = old.copy(decodeOptions.inPreferredConfig, true);

                old.recycle();
            }

            stopped = false;

            ready = false;

            outputStream = new NoCopyByteArrayOutputStream();

            monitor = new Object();
        }

        /**
         * Opens the streaming connection and then loops: wait for a frame, convert it to the
         * bitmap, JPEG-compress it, write it with NMEA data and post it for display, until stopped
         * or an error.
         */
        @Override
        public void run()
        {
            boolean writeError = false;

            try
            {
                ServiceManager sm = clientService.getServiceManager();

                String deviceId = sm.getDeviceId();

                ServiceUris uris = sm.getServiceUris();

                Uri uri = Uri.parse(uris.getVideoStreamingBaseUri());

                // A context left from an earlier run of this Transmit is aborted before a new one
                // is made.
                if (serviceContext != null)
                {
                    serviceContext.abort();
                }

                // create context
                serviceContext = sm.createContext(TransmitActivity.this);

                WebHttpClient httpClient = serviceContext.getHttpClient();

                // 30 s connect and read timeouts, zero linger and no connection reuse, so each
                // Transmit starts on a fresh connection.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
                HttpConnectionParams.setLinger(httpClient.getParams(), 0);
                httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

                // The stream address is the video-streaming base URI combined with the device id.
                String uriString = ServiceUris.combineUris(uri.toString(), deviceId);
                
                client = new MotionJpegTransmitClient(uriString, httpClient);

                client.open();

                client.setTargetBitRate(settings.bitRate);

                // The ALERT status is broadcast only after the stream has opened.
                if (alerted)
                {
                    Intent intent = new Intent(ClientService.ACTION_CLIENT_STATUS);
                    intent.putExtra(ClientService.EXTRA_CLIENT_STATUS, ClientTransaction.ClientStatus.ALERT.toString());
                    sendBroadcast(intent);
                }
            }
            catch (Exception e)
            {
                // Setup failures are reported as write errors, so errorHandler schedules a retry
                // in 30 s.
                sendExceptionMessage(e, ERROR_NETWORK_WRITE);

                return;
            }

            // Handshake with onPreviewFrame. Each pass raises ready, hands the single preview
            // buffer back to the camera, then waits on the monitor until a frame or stop() comes.
            // Preview frames that arrive while ready is false are not delivered, so at most one
            // frame is processed at a time.
            while (!stopped)
            {
                // Cleared before ready is raised, so that a frame delivered from then on is kept
                // and a wake-up from stop(), which brings no data, is told apart by the null check
                // below.
                data = null;

                ready = true;

                // This runs after ready is raised, so the frame this buffer produces passes the
                // ready check in onPreviewFrame.
                camera.addCallbackBuffer(previewBuffer);

                try
                {
                    synchronized (monitor)
                    {
                        // A frame or stop() that came before this wait has already set its field.
                        while (data == null && !stopped)
                        {
                            monitor.wait();
                        }

                        // Lowered inside the lock, so no further frame is delivered until the next
                        // pass.
                        ready = false;
                    }
                }
                catch (InterruptedException ie)
                {
                    break;
                }

                // Checked outside the lock because the wait can end through stop() with no data.
                if (stopped || data == null)
                {
                    break;
                }

                // A shorter frame means the camera's size or format no longer matches what this
                // Transmit was built for.
                if (data.length < previewBufferSize)
                {
                    sendExceptionMessage(new RuntimeException("Buffer overflow"), ERROR_BUFFER_OVERFLOW);

                    break;
                }

                // RGB_565 frames are copied straight in and NV21 frames go through the native
                // converter; any other format leaves the bitmap unchanged, so its earlier pixels
                // are compressed and sent.
                switch (imageFormat)
                {
                    case ImageFormat.RGB_565:
                        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
                        break;

                    case ImageFormat.NV21:

                        convertYUV420toRGB32(data, rgbBuffer, width, height);

                        bitmap.setPixels(rgbBuffer, 0, width, 0, 0, width, height);

                        break;

                    default:
                        break;
                }

                // Without a bitmap this frame is skipped. The loop then re-queues the buffer and
                // waits for the next one.
                if (bitmap == null)
                {
                    log.info("failed to create bitmap");

                    continue;
                }

                try
                {
                    // Rewinds the count but keeps the internal array, so its memory is reused
                    // frame after frame.
                    outputStream.reset();

                    // The JPEG quality setting ranges from 0 to 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, settings.quality, outputStream);

                    // The NMEA string is null when the service is not bound.
                    String nmeaString = clientService != null ? clientService.getLocationListener().getLastNmeaString() : null;

                    // toByteArray returns the whole internal buffer, which can be longer than the
                    // data, so the length comes from size().
                    client.write(outputStream.toByteArray(), 0, outputStream.size(), nmeaString);

                    framesSent++;

                    imageHandler.sendMessage(imageHandler.obtainMessage(0, bitmap));
                }
                catch (Exception e)
                {
                    writeError = true;

                    // Errors seen while stopping or offline are not shown, because stop() and
                    // connectivityReceiver already handle those cases.
                    if (!stopped && networkAvailable)
                    {
                        sendExceptionMessage(e, ERROR_NETWORK_WRITE);
                    }

                    break;
                }
            }

            // The client is closed on a normal exit but not after a write error.
            if (!writeError)
            {
                client.close();
            }
        }

        /**
         * The flag is set before the notify, so the woken loop sees it and exits even if no frame
         * arrived.
         */
        public void stop()
        {
            stopped = true;

            synchronized (monitor)
            {
                monitor.notify();
            }
        }

        /**
         * Called on the camera callback thread; it stores the frame and wakes the worker under the
         * monitor.
         */
        public void deliver(byte[] data)
        {
            synchronized (monitor)
            {
                this.data = data;

                monitor.notify();
            }
        }
    }

    /**
     * Lets the JPEG bytes be written without a copy per frame.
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

        /**
         * The array returned is as long as the buffer's capacity and changes with the next reset
         * or write, so callers must pair it with size().
         */
        @Override
        public byte[] toByteArray()
        {
            // avoid copying
            return this.buf;
        }
    }

    /**
     * Fills outPixels, which must hold width * height ints, from an NV21 frame of the same size.
     */
    private native void convertYUV420toRGB32(byte[] yuv, int[] outPixels, int width, int height);

    /**
     * Can be called from any thread; the handler moves the work to the main thread. A null
     * exception, as sent for a disconnect, is not logged.
     */
    private void sendExceptionMessage(Exception e, int errorType)
    {
        if (e != null)
        {
            e.printStackTrace();

            log.warning("handle transmit error: " + errorType + " : " + e.toString());
        }

        Message m = errorHandler.obtainMessage();
        m.obj = e;
        m.arg1 = errorType;
        errorHandler.sendMessage(m);
    }

    /**
     * Hides the preview and image before onStartTransmit shows them again.
     */
    protected void restart()
    {
        imageView.setVisibility(View.GONE);
        cameraSurface.setVisibility(View.GONE);
        onStartTransmit();
    }

    /**
     * Opens the comment dialog without finishing; its dismissal clears the dialog state and calls
     * onStartTransmit.
     */
    protected void restartWithComment()
    {
        imageView.setVisibility(View.GONE);
        cameraSurface.setVisibility(View.GONE);
        showCommentDialog(null, false);
    }

    /**
     * Like the back key: it asks for a comment if frames were sent, and otherwise finishes at
     * once.
     */
    protected void stopWithComment()
    {
        if(transmit != null && transmit.framesSent > 0)
        {
            showCommentDialog(null, true);
        }
        else
        {
            finish();
        }
    }

    /**
     * Changes only the running client's target; settings.bitRate is not updated, so the next
     * transmission uses the stored value, and the call is ignored when no client exists.
     */
    protected void setBitrate(int bitrate)
    {
        if(transmit != null && transmit.client != null)
        {
            transmit.client.setTargetBitRate(bitrate);
        }
    }
}
