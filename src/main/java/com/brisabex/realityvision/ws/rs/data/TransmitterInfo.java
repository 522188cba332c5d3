/*
 * Describes a device that is sending video: its id, name, owner and description, a thumbnail, the
 * transmission start time and its GPS state. The GPS state is split into an on/off flag, a lock
 * status taken from ClientTransaction and a last GPS time. The accessors store and return values
 * unchanged and do no parsing or checking.
 */
package com.brisabex.realityvision.ws.rs.data;

import com.brisabex.realityvision.ws.rs.service.ClientTransaction.GpsLockStatus;

import java.util.Calendar;

/**
 * A device that is transmitting video, with its last known position as text.
 */
public class TransmitterInfo {

    protected String deviceId;

    protected String deviceName;

    protected String userName;

    protected String description;

    protected String fullName;

    /**
     * Held as text rather than a double, so any string passes through, including an empty one. A
     * caller that needs a number must parse it and handle blank or malformed text itself. The same
     * holds for longitude.
     */
    protected String latitude;

    protected String longitude;

    /**
     * The setter and getter share one array, which is not copied.
     */
    protected byte[] thumbnail;

    protected Calendar startTime;

    protected boolean gpsActive;

    /**
     * Uses the lock-status type nested in ClientTransaction, so this data class depends on the
     * service package.
     */
    protected GpsLockStatus gpsLockStatus;

    /**
     * Held by reference, like startTime, so later changes to the passed Calendar show here.
     */
    protected Calendar lastGpsTime;

    public TransmitterInfo() {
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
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

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public boolean isGpsActive() {
        return gpsActive;
    }

    public void setGpsActive(boolean gpsActive) {
        this.gpsActive = gpsActive;
    }

    public GpsLockStatus getGpsLockStatus() {
        return gpsLockStatus;
    }

    public void setGpsLockStatus(GpsLockStatus gpsLockStatus) {
        this.gpsLockStatus = gpsLockStatus;
    }

    public void setLastGpsTime(Calendar lastGpsTime) {
        this.lastGpsTime = lastGpsTime;
    }
}
