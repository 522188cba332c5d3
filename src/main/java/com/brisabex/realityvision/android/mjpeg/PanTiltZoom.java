/*
 * Pan, tilt and zoom commands that a control turns into request URIs.
 */
package com.brisabex.realityvision.android.mjpeg;

public enum PanTiltZoom {

	PAN_LEFT, PAN_RIGHT, PAN_UP, PAN_DOWN, ZOOM_IN, ZOOM_OUT, HOME, PAN, TILT
}
