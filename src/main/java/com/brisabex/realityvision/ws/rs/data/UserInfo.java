package com.brisabex.realityvision.ws.rs.data;

/**
 * Details of one device and its user. The latitude is spelled lattitude, as on the wire.
 */
public class UserInfo {

    protected String deviceName;

    protected double lattitude;

    protected double longitude;

    protected boolean isCamera;

    protected boolean isViewer;

    protected boolean isPanic;

    protected String username;

    protected String fullName;

    public UserInfo() {
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public double getLattitude() {
        return lattitude;
    }

    public void setLattitude(double lattitude) {
        this.lattitude = lattitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isCamera() {
        return isCamera;
    }

    public void setIsCamera(boolean isCamera) {
        this.isCamera = isCamera;
    }

    public boolean isViewer() {
        return isViewer;
    }

    public void setIsViewer(boolean isViewer) {
        this.isViewer = isViewer;
    }

    public boolean isPanic() {
        return isPanic;
    }

    public void setIsPanic(boolean isPanic) {
        this.isPanic = isPanic;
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
