/*
 * A parcelable camera control that reports pan-tilt-zoom support and builds the request URI for
 * each command.
 */
package com.brisabex.realityvision.android.mjpeg;

import android.net.Uri;
import android.os.Parcelable;

import com.brisabex.realityvision.android.data.ServiceUris;

public interface PanTiltZoomControl extends Parcelable {

	boolean isPanTiltZoom();

	Uri getPanTiltZoomUri(PanTiltZoom panTiltZoom, ServiceUris serviceUris);
}
