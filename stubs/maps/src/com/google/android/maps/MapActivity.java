// Stand-in for MapActivity of Google's Maps v1 add-on (com.google.android.maps), which no registry
// serves. Written from the calls in this project's code; it draws no map.
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {

    /**
     * Whether the activity shows route information.
     */
    protected abstract boolean isRouteDisplayed();
}
