/*
 * Holds one camera or source record as plain fields with a getter and setter each; nothing is
 * checked, parsed or derived, so every value reads back exactly as it was set. Reference fields
 * start null, int fields start at 0 and inactive starts false until a setter runs. The thumbnail
 * array and the startTime Calendar are stored and returned by reference, so a change made through
 * one holder shows in every other.
 */
package com.brisabex.realityvision.ws.rs.data;

import java.util.Calendar;

/**
 * A camera, screencast, video file or feed that the viewer can open. cameraType is a bit mask of the
 * source kinds; coordinates, heading, tilt and range are kept as text. lastHeartbeat is null when
 * the server did not report one.
 */
public class CameraInfo {

    /**
     * 0 means no kind bits are set, which is also the value before setCameraType is called.
     */
    protected int cameraType;

    protected String caption;

    protected String description;

    protected String country;

    protected String province;

    protected String city;

    protected String server;

    /**
     * Stays 0 when no port was set; nothing here ties it to server or uri.
     */
    protected int port;

    protected String uri;

    /**
     * The control strings are stored apart from server, port and uri, and nothing in this class
     * joins them into a request.
     */
    protected String controlStub;

    protected String controlLeft;

    protected String controlRight;

    protected String controlUp;

    protected String controlDown;

    protected String controlZoomIn;

    protected String controlZoomOut;

    protected String controlHome;

    protected String controlPan;

    protected String controlTilt;

    /**
     * Being text, an empty or malformed coordinate is stored as it is, so a caller that needs a
     * number parses it and handles the failure.
     */
    protected String latitude;

    protected String longitude;

    protected String heading;

    protected String tilt;

    protected String range;

    /**
     * Boxed so that null stands apart from true and false; unboxing it into a boolean without a
     * null check throws NullPointerException.
     */
    protected Boolean lastHeartbeat;

    protected boolean inactive;

    /**
     * Null when no thumbnail was set, and its length is not limited here.
     */
    protected byte[] thumbnail;

    protected Calendar startTime;

    public CameraInfo() {
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The accessors are spelled getURI and setURI, so a JavaBeans-style lookup sees a property
     * named URI, not uri.
     */
    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public String getControlStub() {
        return controlStub;
    }

    public void setControlStub(String controlStub) {
        this.controlStub = controlStub;
    }

    public String getControlLeft() {
        return controlLeft;
    }

    public void setControlLeft(String controlLeft) {
        this.controlLeft = controlLeft;
    }

    public String getControlRight() {
        return controlRight;
    }

    public void setControlRight(String controlRight) {
        this.controlRight = controlRight;
    }

    public String getControlUp() {
        return controlUp;
    }

    public void setControlUp(String controlUp) {
        this.controlUp = controlUp;
    }

    public String getControlDown() {
        return controlDown;
    }

    public void setControlDown(String controlDown) {
        this.controlDown = controlDown;
    }

    public String getControlZoomIn() {
        return controlZoomIn;
    }

    public void setControlZoomIn(String controlZoomIn) {
        this.controlZoomIn = controlZoomIn;
    }

    public String getControlZoomOut() {
        return controlZoomOut;
    }

    public void setControlZoomOut(String controlZoomOut) {
        this.controlZoomOut = controlZoomOut;
    }

    public String getControlHome() {
        return controlHome;
    }

    public void setControlHome(String controlHome) {
        this.controlHome = controlHome;
    }

    public String getControlPan() {
        return controlPan;
    }

    public void setControlPan(String controlPan) {
        this.controlPan = controlPan;
    }

    public String getControlTilt() {
        return controlTilt;
    }

    public void setControlTilt(String controlTilt) {
        this.controlTilt = controlTilt;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getTilt() {
        return tilt;
    }

    public void setTilt(String tilt) {
        this.tilt = tilt;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    /**
     * May return null, since the field is boxed.
     */
    public Boolean getLastHeartbeat() {
        return lastHeartbeat;
    }

    public void setLastHeartbeat(Boolean lastHeartbeat) {
        this.lastHeartbeat = lastHeartbeat;
    }

    public boolean isInactive() {
        return inactive;
    }

    /**
     * The flag is only stored; nothing in this class acts on it.
     */
    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    /**
     * The array is kept, not copied, so writing into it afterwards changes this record's
     * thumbnail.
     */
    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    /**
     * The Calendar itself is kept, so calling set or add on it later moves this record's start
     * time.
     */
    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }
}
