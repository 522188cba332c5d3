/*
 * Holds one recorded session as plain fields: an id, the user and device that recorded it, a GPS
 * flag, a frame count, start and stop times, a thumbnail and its comments. The setters store their
 * arguments unchanged, with no checks, so null, zero or any other value is kept as given.
 */
package com.brisabex.realityvision.ws.rs.data;

import java.util.Calendar;
import java.util.List;

/**
 * One recorded video session of a device, with its comments.
 */
public class Session {

    protected int sessionId;

    protected String username;

    protected String userFullName;

    protected String deviceDescription;

    protected String deviceId;

    protected boolean hasGps;

    protected int frameCount;

    /**
     * Calendar values are held by reference, so if a caller later changes the Calendar it passed,
     * the session's time changes too. The same holds for stopTime.
     */
    protected Calendar startTime;

    protected Calendar stopTime;

    /**
     * The setter and getter pass the same array, not a copy, so a change to its bytes on either
     * side shows here.
     */
    protected byte[] thumbnail;

    /**
     * Null until setComments is called. The list is kept as passed, so later additions to the
     * caller's list show here.
     */
    protected List<Comment> comments;

    public Session() {
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The name isHasGps lets JavaBeans naming read this boolean as the property hasGps.
     */
    public boolean isHasGps() {
        return hasGps;
    }

    public void setHasGps(boolean hasGps) {
        this.hasGps = hasGps;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }

    public void setStopTime(Calendar stopTime) {
        this.stopTime = stopTime;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }
}
