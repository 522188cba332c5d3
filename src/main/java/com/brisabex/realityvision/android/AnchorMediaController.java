/*
 * Displays the media controls as a panel window aligned to the bottom edge of a chosen anchor view
 * and sized to the anchor's width. show() reuses the superclass's private decor view, window
 * manager, showing flag and helper methods, reaching them by name through the reflection helpers
 * at the bottom. Those helpers swallow lookup failures, so a missing member yields null or a
 * no-op. Until setAnchor is called, show only refreshes the pause/play state and schedules
 * progress and fade-out without adding a window.
 */
package com.brisabex.realityvision.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// MediaController that positions itself along the bottom edge of an anchor view,
// driving the superclass's private state through reflection.
public class AnchorMediaController extends MediaController {

    /**
     * This is set by setAnchor and is separate from the superclass's own mAnchor field, which
     * getAnchor reads.
     */
    private View anchor;

    /**
     * These codes are sent to the superclass's handler, which decides what they trigger.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    /**
     * Passed as the argument list when invoking no-argument superclass methods reflectively.
     */
    private static final Object[] EMPTY = new Object[0];
    
    public AnchorMediaController(Context context) {
        super(context);
    }

    public void setAnchor(View view) {
        anchor = view;
    }

    @Override
 	public void show(int timeout) {
        // A repeat call while already showing skips window creation and only re-arms the progress
        // update and the timeout.
        if (!isShowing() && anchor != null) {
            setProgress();
            ImageButton pauseButton = getPauseButton();
            if (pauseButton != null) {
            	pauseButton.requestFocus();
            }
            disableUnsupportedButtons();

            // y is measured from the bottom of the screen up to the anchor's bottom edge
            int[] anchorpos = new int[2];
            anchor.getLocationOnScreen(anchorpos);

            WindowManager.LayoutParams p = new WindowManager.LayoutParams();
            p.gravity = Gravity.BOTTOM | Gravity.LEFT;
            p.width = anchor.getWidth();
            p.height = LayoutParams.WRAP_CONTENT;
            p.x = anchorpos[0];
            // Example: screen height 1280, anchor top at 600 and height 400 give y = 1280 - 1000 =
            // 280. The panel's bottom edge then sits on the anchor's bottom edge.
            p.y = getScreenHeight() - (anchorpos[1] + anchor.getHeight());
            p.format = PixelFormat.TRANSLUCENT;
            p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            p.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            p.token = null;
            p.windowAnimations = 0;
            getWindowManager().addView(getDecor(), p);
            // Setting the superclass flag makes isShowing() report true, so a later call does not
            // add the decor window a second time.
            setIsShowing(true);
        }
        updatePausePlay();

        // cause the progress bar to be updated even if mIsShowing
        // was already true.  This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        if (getMessageHandler() == null) {
            // Newer platforms have no mHandler: the superclass posts its mShowProgress and mFadeOut
            // runnables to this view instead.
            post((Runnable)getFieldValue("mShowProgress"));
            Runnable fadeOut = (Runnable)getFieldValue("mFadeOut");
            // A timeout of 0 means no automatic hide; any fade-out already pending is left in
            // place.
            if (timeout != 0) {
                removeCallbacks(fadeOut);
                postDelayed(fadeOut, timeout);
            }
            return;
        }
        // Older platforms route both actions through the superclass's handler using message codes.
        getMessageHandler().sendEmptyMessage(SHOW_PROGRESS);

        Message msg = getMessageHandler().obtainMessage(FADE_OUT);
        if (timeout != 0) {
            getMessageHandler().removeMessages(FADE_OUT);
            getMessageHandler().sendMessageDelayed(msg, timeout);
        }
    }

    private void setIsShowing(boolean value) {
    	setFieldValue("mShowing", value);
    }
    
    private View getAnchor() {
    	return (View)getFieldValue("mAnchor");
    }
    
    private View getDecor() {
    	return (View)getFieldValue("mDecor");
    }
    
    private ImageButton getPauseButton() {
    	return (ImageButton)getFieldValue("mPause");
    }
    
    private WindowManager getWindowManager() {
    	return (WindowManager)getFieldValue("mWindowManager");
    }
    
    private Handler getMessageHandler() {
    	return (Handler)getFieldValue("mHandler");
    }
    
    private void setProgress() {
    	invokeMethod("setProgress");
    }
    
    private void disableUnsupportedButtons() {
    	invokeMethod("disableUnsupportedButtons");
    }
    
    private void updatePausePlay() {
    	invokeMethod("updatePausePlay");
    }
    
    /**
     * The lookup uses the immediate superclass of the runtime class, so in a further subclass of
     * this class it would search AnchorMediaController instead. Any failure returns null.
     */
    private Object getFieldValue(String fieldName) {
    	Object value = null;
        try {
        	Class c = getClass().getSuperclass();
            Field field  = c.getDeclaredField(fieldName);
            field.setAccessible(true);
            value = field.get(this);
        } catch (NoSuchFieldException ex) {
        } catch (IllegalArgumentException ex) {
		} catch (IllegalAccessException ex) {
		}
        return value;
    }
    
    private void setFieldValue(String fieldName, Object value) {
        try {
        	Class c = getClass().getSuperclass();
            Field field  = c.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(this, value);
        } catch (NoSuchFieldException ex) {
        } catch (IllegalArgumentException ex) {
		} catch (IllegalAccessException ex) {
		}
    }
	
    /**
     * Uses the same lookup for a no-argument method. A missing method or an exception thrown
     * inside it is ignored, and only access failures print a trace.
     */
    private void invokeMethod(String methodName) {
    	try {
			Method method = getClass().getSuperclass().getDeclaredMethod(methodName);
			method.setAccessible(true);
			method.invoke(this, EMPTY);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Gives the default display height in pixels, taken through the superclass's window manager,
     * as used for the bottom-based y offset.
     */
    private int getScreenHeight() {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.heightPixels;
	}
}
