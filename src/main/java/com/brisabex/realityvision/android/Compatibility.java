/*
 * Static helpers that gate version-dependent platform calls on the running SDK level. Newer
 * methods are invoked by name through reflection, so the code does not refer to them directly.
 * Reflection failures print a stack trace and are otherwise ignored.
 */
package com.brisabex.realityvision.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ListView;

import java.lang.reflect.Method;

final class Compatibility {
	
	private Compatibility() {}
	
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;		
	}
	
	public static boolean isLargeScreenLayout(Configuration config) {
		// Only the extra-large size class counts, so a plain large screen returns false.
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	public static void invalidateOptionsMenu(Activity activity) {
		if (Compatibility.isHoneycombOrLater()) {
			try {
				// Looks up the public method on the activity's runtime class, which includes
				// inherited platform methods.
				Method m = activity.getClass().getMethod("invalidateOptionsMenu");
				m.invoke(activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static void setOverscrollFooter(ListView listView, Drawable drawable) {
		// The check is strictly greater than Froyo, so the call starts with the release after it.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			try {
				Method m = listView.getClass().getMethod("setOverscrollFooter", Drawable.class);
				m.invoke(listView, drawable);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}	
}
