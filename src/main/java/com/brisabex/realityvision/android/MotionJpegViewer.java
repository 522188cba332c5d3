package com.brisabex.realityvision.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaria.insight32.android.R;
import com.brisabex.realityvision.android.http.WebHttpClient;
import com.brisabex.realityvision.android.mjpeg.MotionJpegStream;
import com.brisabex.realityvision.android.mjpeg.PanTiltZoom;
import com.brisabex.realityvision.android.mjpeg.PanTiltZoomControl;
import com.brisabex.realityvision.android.ws.DataSerializer;
import com.brisabex.realityvision.ws.rs.data.Session;

import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.common.byteSources.ByteSourceArray;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageParser;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;

/**
 * A Motion JPEG viewer that renders frames coming from an MJPEG stream.
 * 
 * <br>
 * <br>
 * 
 * Use the {@link com.brisabex.realityvision.android.MotionJpegViewer} to open an MJPEG stream. Decoded frames will be 
 * rendered to an {@link android.widget.ImageView}, which it references within a layout resource.
 *
 */
public class MotionJpegViewer implements MediaController.MediaPlayerControl, View.OnClickListener {

	private static Logger log = Logger.getLogger(MotionJpegViewer.class.getName());
	
    private ProgressBar progressBar;
	private ImageButton replayButton;
	private ImageView imageView;
	private LinearLayout infoGroup;
	private TextView infoTextView, infoTextSecondLine;
	private TextView infoTextTime;
	
	private SimpleDateFormat exifFormat;
    private JpegImageParser jpegImageParser;
    private JpegImageMetadata metadata;
    private MotionJpegStream mjpegStream;
    private StreamLoop streamLoop;
    private boolean hasLocation;
    private View view;
    private long lastFrameTime, stopTime, startTime, maxFrameTime;
    private boolean sessionIdChecked;
    private int lastFrameId;
    private PanTiltZoomTask panTiltZoomTask;
    private ServiceContext serviceContext;
    private WebHttpClient httpClient;
    private OnStreamEventListener listener;
    private Executor executor;
    private PanTiltZoomControl control;
    private Bitmap lastBitmap;
    private boolean retryOnTimeout = true;
    private Uri viewerUri, originalUri, seekUri; // the original viewer uri, typically used for
    											 // live playback, and the current viewer uri
    private boolean controllerEnabled;	// true if mediaController is going to be used, false for live views
    private MediaController controller;
    private ServiceContext ptzContext;
    private boolean playing, seekNeeded, paused;
	private long seekTime;
	private boolean seeking;
    private Session session;
	private View ptzOverlay;
	private Button liveButton;

	private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

			// The previous frame is recycled only after a newer one exists, so lastBitmap is
			// always the bitmap currently set on imageView.
			if (lastBitmap != null)
				lastBitmap.recycle();
			
        	Bitmap image = (Bitmap) msg.obj;
        	imageView.setImageBitmap(image);

        	lastBitmap = image;
        	
        	// The time label is shown only once a frame time is known and a session is set.
        	if (lastFrameTime != 0 && session != null) {
    			infoTextTime.setVisibility(TextView.VISIBLE);
    			infoTextTime.setText(DateFormat.format("h:mm:ss aa", lastFrameTime));
        	}

    		// The info group is still visible only for the first frame after play or a seek. That
    		// frame reveals the image and the PTZ overlay, and ends the seeking state.
    		if (infoGroup.getVisibility() == LinearLayout.VISIBLE) {
    			imageView.setVisibility(ImageView.VISIBLE);
    			infoGroup.setVisibility(LinearLayout.GONE);
    			
    			if (control != null && control.isPanTiltZoom()) {
    				ptzOverlay.setVisibility(View.VISIBLE);
    			}
    			
    			if (controllerEnabled) {
    				controller.show(5000);
    			}
    			
    			seeking = false;
    		}
    		
	        if (!playing) {
	        	
	        	// onStreamPlay fires once per play, on its first frame. stop() and pause() clear
	        	// playing.
	        	playing = true;
	        	if (listener != null)
	        		listener.onStreamPlay();
	        }
        }
    };
    
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1 marks a critical error, as sent by StreamLoop.handleException.
            boolean critical = msg.what==1;
            Exception exception = (Exception) msg.obj;

            
            if(exception != null) {
            	
            	// These end the stream quietly, with no error text: EOF, or any IOException when
            	// retries are off.
            	if (exception instanceof EOFException || 
            			(exception instanceof IOException && !retryOnTimeout)) {
            		handleEndOfStream();
            	}
            	else {
            		exception.printStackTrace();

            		log.warning("error in jpeg stream: " + exception);
            		
                    // A non-critical error keeps the spinner because the loop reconnects after its
                    // pause.
                    progressBar.setVisibility(critical ? ProgressBar.GONE : ProgressBar.VISIBLE);
                    imageView.setVisibility(ImageView.GONE);

                    infoGroup.setVisibility(LinearLayout.VISIBLE);
                    infoTextView.setText(view.getContext().getString(R.string.viewer_error));
                    infoTextView.setVisibility(TextView.VISIBLE);

        			if (exception != null && exception.getLocalizedMessage() != null) {
        				infoTextSecondLine.setText(exception.getLocalizedMessage());
        				infoTextSecondLine.setVisibility(TextView.VISIBLE);
        			} else  {
        				infoTextSecondLine.setVisibility(TextView.GONE);
        			}
            	}
            }
        }
    };
    

    /**
     * An interface that receives important events of the Mjpeg Video stream
     *
     */
    public interface OnStreamEventListener {
    	/**
    	 * The video was clicked. 
    	 */
        void onVideoClicked();

        /**
         * Media Playback has just begun, or has resumed playing.
         */
        void onStreamPlay();
        
        /**
         * Media Playback has just been paused.
         */
        void onStreamPause();
        
        /**
         * A location has been found in the stream. This method is frequently called with the
         * same latitude and longitude values.
         * 
         * @param latitudeE6 The latitude of the location
         * @param longitudeE6 The longitude of the location
         */        
        void onLocationChange(int latitudeE6, int longitudeE6);
        
        /**
         * The method called when location information no longer exists in the stream
         */
        void onLocationLost();
        
        /**
         * A session id has been found in the stream. The method is only called once per stream.
         * @param sessionId
         */
        void onSessionIdFound(int sessionId);
        
        /**
         * Playback of the stream has finished. This may happen when the stop time of a playback
         * stream has been reached.
         */
        void onStreamEnded();
    }

    /**
     * Creates a new instance of {@link com.brisabex.realityvision.android.MotionJpegViewer} 
     * 
     * @param context The {@link ServiceContext} that contains authentication and endpoint information about the cloud services
     * 
     * @param view 	The {@link View} that contains the viewer layout
     *  
     * @param controller The {@link MediaController} that will be be used for stream controls 
     * 
     * @param viewControl The {@link PanTiltZoomControl} that will be added to the Motion Jpeg Viewer, if the pan-tilt-zoom properties 
     * have been set.
     * 
     * @param listener A callback that will receive important stream messages.
     */
    public MotionJpegViewer(ServiceContext context, View view, MediaController controller, PanTiltZoomControl viewControl, OnStreamEventListener listener) {
    	// EXIF dates carry no zone and are read as GMT. For example, "2011:03:05 14:20:00" parses
    	// to that instant in UTC milliseconds.
    	exifFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    	exifFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    	imageView = (ImageView) view.findViewById(R.id.imageView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        replayButton = (ImageButton) view.findViewById(R.id.replayButton);
        infoTextView = (TextView) view.findViewById(R.id.textView);
        infoTextSecondLine = (TextView) view.findViewById(R.id.textViewSecondLine);
        infoTextTime = (TextView) view.findViewById(R.id.textTime);
        infoGroup = (LinearLayout) view.findViewById(R.id.infoLayout);
        ptzOverlay = view.findViewById(R.id.ptzLayout);
        // The overlay stays hidden until the first frame arrives in imageHandler.
        ptzOverlay.setVisibility(View.INVISIBLE);
         
        jpegImageParser = new JpegImageParser();
        // -1 means the frame id is not yet known.
        lastFrameId = -1;
        this.listener = listener;
        this.control = viewControl;
        this.view = view;
        
        imageView.setOnClickListener(this);
        replayButton.setOnClickListener(this);

        serviceContext = context;
        httpClient = context.getHttpClient();
        // Two threads let a new StreamLoop start while the previous one is still finishing
        // close(). If more loops are alive than that, the new one waits in the queue until a
        // thread is free.
        executor = Executors.newFixedThreadPool(2);

        if (viewControl != null && viewControl.isPanTiltZoom()) {
        	setupOverlay();
        } else {
        	ptzOverlay.setVisibility(View.GONE);
        }
        this.controller = controller;
        controller.setAnchorView(imageView.getRootView());
    }

    /**
     * Starts playback of the stream at the specified {@link Uri}. If the stream is currently playing, it is playback is immediately stopped, and 
     * the new playback instance is started. (Note that the old playback instance is stopped asynchronously.)
     * @param uri The Uri where images can be taken 
     */
    public void play(Uri uri) {

    	if (uri == null) 
    		throw new IllegalArgumentException("null uri");

    	// Only the first URI is kept as originalUri. Later seeks do not replace it, so the live
    	// button and seeks past the end return to it.
    	if (originalUri == null)
    		originalUri = uri;
    	
    	Uri lastUri = viewerUri;
    	viewerUri = uri;

    	// stop() only signals the old loop, which may still deliver a frame briefly.
    	if (lastUri != null)
    		stop();
    	
    	paused = false;

    	replayButton.setVisibility(ImageButton.GONE);

    	progressBar.setVisibility(ProgressBar.VISIBLE);
        infoGroup.setVisibility(LinearLayout.VISIBLE);
        infoTextView.setVisibility(TextView.GONE);
        infoTextSecondLine.setVisibility(TextView.GONE);
        ptzOverlay.setVisibility(View.INVISIBLE);

    	// The new stream gets a buffer of its own, since the stopped loop may still be reading a
    	// frame into the previous stream's buffer.
    	mjpegStream = new MotionJpegStream(viewerUri.toString(), httpClient, null);
    	
    	streamLoop = new StreamLoop(mjpegStream);
    	executor.execute(streamLoop);
    }
    
    /**
     * Stops playback of the current stream. (Note that the streaming buffer will still recevie buffer data for a short time.)
     */
    public void stop() {

    	if (ptzContext != null)
    		ptzContext.abort();
    	
    	if (panTiltZoomTask != null)
    		panTiltZoomTask.cancel(true);
    	
        if (streamLoop != null)
        	streamLoop.close();
        
        playing = false;
    }
    
    /**
     * Turns the pan-tilt-zoom overlay on or off.
     */
	public void togglePanTiltZoomOverlay() {
		
    	// Any state other than INVISIBLE, including GONE, becomes INVISIBLE.
    	ptzOverlay.setVisibility(ptzOverlay.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
    	
	}
		
	/**
	 * Returns the View that contains the pan-titl-zoom controls
	 * @return 
	 */
	public View getPanTiltZoomOverlay() {
		return ptzOverlay;
	}
	
    
    private void setupOverlay() {
    	
		enablePanTiltZoomView(PanTiltZoom.PAN_DOWN, ptzOverlay.findViewById(R.id.imageBottom));
		enablePanTiltZoomView(PanTiltZoom.PAN_UP, ptzOverlay.findViewById(R.id.imageTop));
		enablePanTiltZoomView(PanTiltZoom.PAN_LEFT, ptzOverlay.findViewById(R.id.imageLeft));
		enablePanTiltZoomView(PanTiltZoom.PAN_RIGHT, ptzOverlay.findViewById(R.id.imageRight));
		enablePanTiltZoomView(PanTiltZoom.HOME, ptzOverlay.findViewById(R.id.imageCenter));

		enablePanTiltZoomView(PanTiltZoom.ZOOM_IN, ptzOverlay.findViewById(R.id.imageZoomIn));
		enablePanTiltZoomView(PanTiltZoom.ZOOM_OUT, ptzOverlay.findViewById(R.id.imageZoomOut));
		enablePanTiltZoomView(PanTiltZoom.PAN, ptzOverlay.findViewById(R.id.imageLeftRight));
		
		ptzOverlay.invalidate();
    }
    
    
    private void enablePanTiltZoomView(PanTiltZoom ptz, View view) {
    	
    	// A control with no URI for this action stays hidden and gets no click listener.
    	if (this.control.getPanTiltZoomUri(ptz, serviceContext.getServiceUris()) == null) {
    		view.setVisibility(View.INVISIBLE);
    	}
    	else {
    		view.setOnClickListener(this);
    	}
    }
    
	/**
	 * handle onClick() events for the streaming controls.
	 */
    public void onClick(View view) {

    	if (view == imageView) {
    		
    		if (controllerEnabled) {
    			if (controller.isShowing()) {
    				controller.hide();
    			} else {
    				controller.show(5000);
    			}
    		}
    		
    		if (listener != null)
    			listener.onVideoClicked();
    	}
    	else if (view == replayButton) {
    		
    		seekTime = startTime;
    		seekNeeded = false;
    		// A session with start and stop times plays again from its start; a stream without
    		// one, such as a proxied video file, plays its own URI again.
    		play(controllerEnabled ? getSeekUri(startTime) : viewerUri);
    		
    		if (listener != null)
    			listener.onVideoClicked();
    	}
    	else {

    		PanTiltZoom ptz = null;

	    	switch (view.getId()) {
	    	case R.id.imageLeft:
	    		ptz = PanTiltZoom.PAN_LEFT;
	    		break;
	    	case R.id.imageTop:
	    		ptz = PanTiltZoom.PAN_UP;
	    		break;
	    	case R.id.imageBottom:
	    		ptz = PanTiltZoom.PAN_DOWN;
	    		break;
	    	case R.id.imageRight:
	    		ptz = PanTiltZoom.PAN_RIGHT;
	    		break;
	    	case R.id.imageZoomIn:
	    		ptz = PanTiltZoom.ZOOM_IN;
	    		break;
	    	case R.id.imageZoomOut:
	    		ptz = PanTiltZoom.ZOOM_OUT;
	    		break;
	    	case R.id.imageCenter:
	    		ptz = PanTiltZoom.HOME;
	    		break;
	    	case R.id.imageLeftRight:
	    		ptz = PanTiltZoom.PAN;
	    		break;
	    	}
	    	if (ptz != null)
	    		executePanTiltZoom(ptz);
    	}
    }
    
    private void readJpegExif(ByteBuffer jpegImage) throws ImageReadException, IOException {
        // The parser receives the whole backing array, whatever the buffer's position and limit.
        ByteSourceArray source = new ByteSourceArray(jpegImage.array());
        
        // The metadata is kept so pause() can read the frame id of the last frame.
        metadata = (JpegImageMetadata) jpegImageParser.getMetadata(source, null);
        if (metadata != null && metadata.getExif() != null) {

            TiffImageMetadata.GPSInfo gpsInfo = metadata.getExif().getGPS();
            
            if (gpsInfo != null) {
                double latitude = gpsInfo.getLatitudeAsDegreesNorth();
                double longitude = gpsInfo.getLongitudeAsDegreesEast();

                // Degrees are scaled to millionths and truncated toward zero. For example, 37.7749
                // becomes 37774900 and -122.4194 becomes -122419400.
                int latitudeE6 = (int)(latitude * 1E6);
                int longitudeE6 = (int)(longitude * 1E6);

                if(listener != null)
                	listener.onLocationChange(latitudeE6, longitudeE6);
                
                hasLocation = true;
            } else if (hasLocation && listener != null) {
            	// hasLocation is never cleared in this class. Once a location has been seen, every
            	// later frame without GPS calls onLocationLost again.
            	listener.onLocationLost();
            }

            TiffField datefield = metadata.getExif().findField(ExifTagConstants.EXIF_TAG_MODIFY_DATE);
            if(datefield != null) {
            	try {
            		lastFrameTime = exifFormat.parse(datefield.getStringValue()).getTime();
            		
            		// A frame stamped exactly at the session stop time ends playback. The
            		// EOFException is caught by StreamLoop, which treats it as critical and closes
            		// the loop, and errorHandler then shows the end-of-stream state. A frame past
            		// the stop time does not trigger this; only an equal time does.
            		if (lastFrameTime == stopTime) {
	        			throw new EOFException("Triggering end of stream");
	        		}
            		
            	} catch (ParseException e) {
            		e.printStackTrace();
            		log.warning(e.toString());
            	}
            }

        	// The description is parsed once, then skipped until the live button resets the flag.
        	// play() alone does not reset it.
        	if(!sessionIdChecked){

                TiffField description = metadata.getExif().findField(ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION);
                if (description != null && description.getStringValue() != null){
                    String[] parts = description.getStringValue().split(",");
                    if(parts.length > 0){
                        // The first comma field is the session id. A non-numeric value throws
                        // NumberFormatException, which StreamLoop treats as critical.
                        int sessionId = Integer.parseInt(parts[0]);
                        
                        boolean changedSessionId = false;
                        if (session != null) {
                        	changedSessionId = session.getSessionId() != sessionId;
                        }
                        
                        // A frame from a different session than the one set through setSession
                        // ends playback.
                        if (changedSessionId) {
                			throw new EOFException("Session ID changed triggering end of stream");
                        }
                        
                        // -1 means the frame carries no session id, so the listener is not told.
                        if (listener != null && sessionId != -1)
                            listener.onSessionIdFound(sessionId);
                    }
                }
                sessionIdChecked = true;
            }
        }
    }
    
    /**
     * Indicates whether playback for this stream should be retried when an
     * {@link IOException} occurs.
     * 
     * @return true, if when an exception occurs, the playback should be retried.
     */
    public boolean getRetryOnTimeout() {
        return retryOnTimeout;
    }
    
    /**
     * Sets whether playback should be retried when an {@link IOException}
     * occurs, such as when there is no new data from a Wi-Fi or other network
     * connection for an extended period of time.
     * 
     * @param retryOnTimeout
     *            specify true to retry playback, or false if playback should be
     *            stopped.
     */
    public void setRetryOnTimeout(boolean retryOnTimeout) {
        this.retryOnTimeout = retryOnTimeout;
    }

    /*
     * Handles the end of the stream.
     */
    private void handleEndOfStream() {

		replayButton.setVisibility(ImageButton.VISIBLE);
		infoGroup.setVisibility(LinearLayout.VISIBLE);
    	infoTextView.setVisibility(TextView.VISIBLE);
    	infoTextView.setText(R.string.viewer_end_of_stream);
    	infoTextSecondLine.setVisibility(TextView.GONE);
    	infoTextTime.setVisibility(TextView.GONE);
    	progressBar.setVisibility(ProgressBar.GONE);
    	
    	if (listener != null)
    		listener.onStreamEnded(); 
    }
    

    private class StreamLoop implements Runnable {

    	private MotionJpegStream mjpegStream;
    	private volatile boolean stopped;
    	
    	public StreamLoop(MotionJpegStream mjpegStream) {
    		this.mjpegStream = mjpegStream;
    	}
    	
		public void run() {

	        Bitmap image;
	        // The outer loop reconnects after non-critical failures. The inner loop reads frames
	        // while connected.
	        while (!stopped) {

	        	boolean connected = false;
	        	try {
	        		mjpegStream.connect();
	        		connected = true;
	        	} catch (Exception e) {
	        		handleException(e);
	        	}
	        	while (!stopped && connected) {
	        		try {
	        			image = mjpegStream.readBitmap();
	        			readJpegExif(mjpegStream.getBuffer());
	        			// A frame decoded after close() is discarded rather than posted over the
	        			// next stream's frames.
	        			if (stopped)
	        				break;
	        			imageHandler.sendMessage(imageHandler.obtainMessage(0, image));
	        		} 
	        		catch (BufferOverflowException boe) {
	        			// handleException classifies this as critical and closes the loop, so the
	        			// inner loop exits after multipart is turned off.
	        			handleException(boe);
	        			// Disable multipart. Buffer overflow indicates missing chunk/boundary.
	        			// (This check is disabled when multipart is enabled)
	        			mjpegStream.setMultipart(false);
	        		}
	        		catch (Exception e) {
	        			// Closing the stream makes the blocked read fail. After stop, that
	        			// exception is expected and dropped.
	        			if (stopped) {
	        				break; 
	        			}
	        			else {
	        				handleException(e);
	        				// Leaves the frame loop so the outer loop reconnects, unless
	        				// handleException has already stopped it.
	        				break;
	        			}
	        		}
	        	}
	        }
    		// The stream is closed on the executor thread once the loop has stopped.
    		mjpegStream.close();
    	}
    	
		/**
		 * 401 and 403 responses, certificate errors, EOF, IOExceptions when retry is off, and all
		 * non-IO exceptions are critical and stop the loop. Other HTTP statuses and IOExceptions
		 * are retried. The 10 second sleep runs on the stream thread before the outer loop
		 * reconnects.
		 */
		private void handleException(Exception e) {
			
			boolean critical = false;
			if (e instanceof HttpResponseException) {

				HttpResponseException hre = (HttpResponseException) e;
				int statusCode = hre.getStatusCode();
				if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_UNAUTHORIZED) {
					critical = true;
				}
			}
			else if (e instanceof java.security.cert.CertificateException || 
					e instanceof java.io.EOFException ||
					(e instanceof IOException && !retryOnTimeout)) {
				critical = true;
			}
			else if (e instanceof IOException) {

				// retry network issues
			}
			else {
				critical = true;
			}

			errorHandler.sendMessage(errorHandler.obtainMessage(
					critical ? 1 : 0, e));

			if (!critical)
				try {
					Thread.sleep(10000);
				} catch (InterruptedException i) {
					// ignore
				}
			else
				close();
		}
		
    	void close() {
    		this.stopped = true;
    	} 
    }
    
    private class PanTiltZoomTask extends AsyncTask<String, Void, Void> {

		/**
		 * Fire-and-forget: a non-200 status is only logged, and the body is consumed so the
		 * connection can be reused.
		 */
		protected Void doInBackground(String... params) {

			try {
				HttpGet request = new HttpGet(params[0]);
		        HttpResponse response = httpClient.execute(request);
		        int statusCode = response.getStatusLine().getStatusCode();
		        if (statusCode != HttpStatus.SC_OK)
		        	log.warning(String.format("ptz http error: %d %s", statusCode, response.getStatusLine().getReasonPhrase()));
		        
		        HttpEntity entity = response.getEntity();
		        if (entity != null) {
		        	entity.consumeContent();
		        }
			} catch (Exception e) {
				log.warning("pan/tilt/zoom failure: " + e.toString());
			}
			return null;
		}
    }
    
    private void executePanTiltZoom(PanTiltZoom ptz) {

    	Uri uri = ptz == null ? null : control.getPanTiltZoomUri(ptz, serviceContext.getServiceUris());
    	
    	// Only one PTZ request runs at a time. Clicks while one is running are ignored, with no
    	// toast.
    	if (control != null && ptz != null && uri != null && (
    			panTiltZoomTask == null || 
    			panTiltZoomTask.getStatus() != AsyncTask.Status.RUNNING)) {

	    	panTiltZoomTask = new PanTiltZoomTask();
	    	panTiltZoomTask.execute(uri.toString());
	    	
	    	Toast t = Toast.makeText(view.getContext(),
	    			ptz.toString().replace('_', ' '), 
	    			Toast.LENGTH_SHORT);
	    	switch(ptz) {
	    	case PAN_LEFT: t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0); break;
	    	case PAN_RIGHT: t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0); break;
	    	case PAN_UP: t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); break;
	    	case PAN_DOWN: t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); break;
	    	case HOME: case PAN: case TILT: case ZOOM_OUT: case ZOOM_IN: t.setGravity(Gravity.CENTER, 0, 0); break;
	    	default: break;
	    	}
	    	t.show();
    	}
    }

    
    /**
     * Used internally by {@link MediaController}
     */
	public boolean canPause() {
    	return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	// The stream has no audio, so there is no audio session.
	public int getAudioSessionId() {
		return 0;
	}
	
	/**
	 * Sets the session that this MotionJpegViewer is streaming
	 * 
	 * @param session
	 */
	public void setSession(Session session) {
		
		this.session = session;
		
		if (session != null && session.getStartTime() != null && session.getStopTime() != null) {
			startTime = session.getStartTime().getTimeInMillis();
			stopTime = session.getStopTime().getTimeInMillis();
		    controllerEnabled = true;
	    	controller.setMediaPlayer(this);
    		if (isImageViewVisible())
    			controller.show(5000);

    		// The live button is offered only when the original view was itself a timed playback.
    		if (originalUri.getQueryParameter("starttime") != null)
    			enableLiveButton();
		}
	}
	
	private void enableLiveButton() {
		
		// Only add the button when the session has no stop time yet, and only once.
		if (controllerEnabled && stopTime == -1 && liveButton == null) {
			liveButton = new Button(controller.getContext());
			liveButton.setText(R.string.play_live);
			liveButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					sessionIdChecked = false;
					// Clearing the query drops starttime, returning to the live feed.
					play(originalUri.buildUpon().query("").build());
					controller.removeView(liveButton);
					liveButton = null;
				}
			});
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		            FrameLayout.LayoutParams.WRAP_CONTENT, 
		            FrameLayout.LayoutParams.WRAP_CONTENT);
		    params.gravity = Gravity.RIGHT;
			controller.addView(liveButton, params);
		}
	}
	
	/**
	 * Gets the session that this MotionJpegViewer is streaming
	 * 
	 * @return 
	 */
	public Session getSession() {
		return session;
	}

    /**
     * 
     * Indicates whether the Motion Jpeg Stream is visible 
     */
	public boolean isImageViewVisible() {
		return imageView.getVisibility() == ImageView.VISIBLE;
	}

	/**
	 * Returns the last bitmap shown by the viewer
	 */
	protected Bitmap getBitmap() {
		return lastBitmap;
	}

	/**
	 * Returns the frame ID of the last frame read before the stream was paused.
	 * @return The last frame ID, or -1 if this is not known
	 */
	public int getLastFrameId() { 
		return lastFrameId;
	}

    /**
     * Used internally by {@link MediaController}
     */
	public int getBufferPercentage() {
		return 0;
	}

    /**
     * Used internally by {@link MediaController}
     */
	public int getCurrentPosition() {
		// Returns milliseconds from the session start, reporting the target while a seek is
		// pending. For example, a start of 10:00:00 and a frame at 10:01:30 give 90000.
		return seekNeeded || seeking ? (int) (seekTime - startTime) : (int) 
				((lastFrameTime > 0 ? lastFrameTime: startTime) - startTime);
	}

    /**
     * Used internally by {@link MediaController}
     */
	public int getDuration() {

		// For an open session, the duration grows with the furthest frame seen. maxFrameTime keeps
		// that furthest point after seeking backwards. The int cast limits spans to about 24.8
		// days.
		long endTime = stopTime;
		if (stopTime == -1)
			endTime = lastFrameTime == 0 ? startTime : Math.max(lastFrameTime, maxFrameTime);
		return (int) (endTime - startTime);
	}

    /**
     * Used internally by {@link MediaController}
     */
	public boolean isPlaying() {

		// MediaController polls this method, so seeks are applied here rather than in seekTo.
		// While paused, the seek URI is built but playback waits for start(), which clears paused
		// so the next poll plays it.
		if (seekNeeded) {
			
			// Seeking exactly to the stop time shows the end-of-stream state instead of requesting
			// the server.
			if (seekTime == stopTime) {
				stop();
				handleEndOfStream();
			}
			else {

		    	seekUri = getSeekUri(seekTime);
		    	if (!paused) {
		    		seekNeeded = false;
					play(seekUri);
					enableLiveButton();
		    	}
			}
		}
		
		return !paused;
	}
	
	/*
	 * builds a viewer uri that starts playback at the specified time
	 */
	private Uri getSeekUri(long seekTime) {
		
		Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		startTime.setTimeInMillis(seekTime);
    	
		// All existing query parameters are replaced by a single GMT starttime.
		return viewerUri.buildUpon().query("").appendQueryParameter("starttime", new DataSerializer().formatDate(startTime)).build();
	}
	
    /**
     * Used internally by {@link MediaController}
     */
	public void pause() {

		paused = true;
		playing = false;
		// The position of the last shown frame becomes the resume point for start().
		seekTime = lastFrameTime;
		
		if (metadata != null) {
			try {
				TiffField description = metadata.getExif().findField(ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION);
        		if (description != null && description.getStringValue() != null){
        			String[] parts = description.getStringValue().split(",");
        			if(parts.length > 0){
        				// The second comma field is the frame id. A description without it throws
        				// into the catch below and leaves lastFrameId unchanged.
        				lastFrameId = Integer.parseInt(parts[1].trim());
        			}
        		}
			} 
			catch (Exception e) {
				e.printStackTrace();
				log.warning("failed to get last frame id " + e.toString());
			}
		}
		
		stop();
		
    	if (listener != null)
    		listener.onStreamPause();
	}

    /**
     * Used internally by {@link MediaController}.  For controlling playback,
     * use {@link #play(Uri) play} and {@link #stop() stop()} instead.
     */
	public void seekTo(int offset) {
		// The offset is in milliseconds from the session start. Negative offsets clamp to the
		// start.
		seekToTime(startTime + Math.max(0, offset));
	}
	
	private void seekToTime(long time) {
		
		seekTime = time;
		// For a closed session, seeks past the end land on the stop time.
		if (time > stopTime && stopTime > 0) {
			seekTime = stopTime;
		}
		
		// Seeks within the known span are deferred to isPlaying. Beyond it, an open session jumps
		// back to live.
		if (time - startTime < getDuration()) {
			
			maxFrameTime = Math.max(lastFrameTime, maxFrameTime);
			seekNeeded = true;
			seeking = true;
		}
		else if (stopTime < 0) {
			play(originalUri.buildUpon().query("").build());
		}
	}

    /**
     * Used internally by {@link MediaController}
     */
	public void start() {
		
		if (paused) {
			
			paused = false;
			if (seekTime != -1)
				seekToTime(seekTime);
		}
	}

}
