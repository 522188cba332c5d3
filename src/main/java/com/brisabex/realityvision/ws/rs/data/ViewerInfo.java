/*
 * Describes one video that a user is viewing: a camera type code, a stream source given as uri,
 * server and port, a caption, the source device, an archive time window and the viewer's names.
 * Every member besides the constructor is a setter that stores its argument unchanged.
 */
package com.brisabex.realityvision.ws.rs.data;

import java.util.Calendar;

/**
 * A video that a user is viewing.
 */
public class ViewerInfo {

    protected int cameraType;

    protected String uri;

    protected String server;

    /**
     * Held as a long. No port range is enforced.
     */
    protected long port;

    protected String caption;

    protected String deviceId;

    protected String deviceName;

    /**
     * Both archive bounds default to null and are separate fields. The code does not compare them,
     * so the start is not checked against the end.
     */
    protected Calendar archiveStartTime;

    protected Calendar archiveEndTime;

    protected String username;

    protected String fullName;

    public ViewerInfo() {
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setArchiveStartTime(Calendar archiveStartTime) {
        this.archiveStartTime = archiveStartTime;
    }

    public void setArchiveEndTime(Calendar archiveEndTime) {
        this.archiveEndTime = archiveEndTime;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
