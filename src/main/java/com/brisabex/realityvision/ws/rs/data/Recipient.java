/*
 * Holds a recipient's id, name, device id and type as plain fields; each setter stores its value
 * with no check, so type is null and id is 0 until set, and the fields need not agree with each
 * other.
 */
package com.brisabex.realityvision.ws.rs.data;

/**
 * A user or group that a command is addressed to.
 */
public class Recipient {

    protected int id;

    protected String name;

    protected String deviceId;

    protected RecipientType type;

    public Recipient() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public RecipientType getType() {
        return type;
    }

    public void setType(RecipientType type) {
        this.type = type;
    }
}
