package com.brisabex.realityvision.ws.rs.data;

import java.util.Calendar;

/**
 * A video that a user is viewing.
 */
public class ViewerInfo {

    protected int cameraType;

    protected String uri;

    protected String server;

    protected long port;

    protected String caption;

    protected String deviceId;

    protected String deviceName;

    protected Calendar archiveStartTime;

    protected Calendar archiveEndTime;

    protected String username;

    protected String fullName;

    public ViewerInfo() {
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public long getPort() {
        return port;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Calendar getArchiveStartTime() {
        return archiveStartTime;
    }

    public void setArchiveStartTime(Calendar archiveStartTime) {
        this.archiveStartTime = archiveStartTime;
    }

    public Calendar getArchiveEndTime() {
        return archiveEndTime;
    }

    public void setArchiveEndTime(Calendar archiveEndTime) {
        this.archiveEndTime = archiveEndTime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
