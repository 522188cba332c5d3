/*
 * Carries one device's name, its position as two doubles, three role flags, and the username and
 * full name of its user.
 */
package com.brisabex.realityvision.ws.rs.data;

/**
 * Details of one device and its user. The latitude is spelled lattitude, as on the wire.
 */
public class UserInfo {

    protected String deviceName;

    /**
     * A primitive double, so it reads 0.0 rather than null until it is set. The same holds for
     * longitude.
     */
    protected double lattitude;

    protected double longitude;

    /**
     * These fields keep the is prefix, so their setters are named setIsCamera, setIsViewer and
     * setIsPanic.
     */
    protected boolean isCamera;

    protected boolean isViewer;

    protected boolean isPanic;

    protected String username;

    protected String fullName;

    public UserInfo() {
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLattitude(double lattitude) {
        this.lattitude = lattitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setIsCamera(boolean isCamera) {
        this.isCamera = isCamera;
    }

    public void setIsViewer(boolean isViewer) {
        this.isViewer = isViewer;
    }

    public void setIsPanic(boolean isPanic) {
        this.isPanic = isPanic;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
