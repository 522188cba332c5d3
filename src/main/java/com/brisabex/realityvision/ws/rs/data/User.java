/*
 * Describes a user: a numeric id, username, full name and description, three last-activity times,
 * and the videos the user is viewing as a list of ViewerInfo entries.
 */
package com.brisabex.realityvision.ws.rs.data;

import java.util.Calendar;
import java.util.List;

/**
 * A signed-on user.
 */
public class User {

    protected int userId;

    protected String username;

    protected String fullname;

    protected String description;

    /**
     * Held by reference, so later changes to the passed Calendar show here. The same holds for
     * lastVideoTime and lastGPSTime.
     */
    protected Calendar lastHeardFrom;

    protected Calendar lastVideoTime;

    protected Calendar lastGPSTime;

    /**
     * Each entry describes one video that the user is viewing. The list is stored as passed.
     */
    protected List<ViewerInfo> viewers;

    public User() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLastHeardFrom(Calendar lastHeardFrom) {
        this.lastHeardFrom = lastHeardFrom;
    }

    public void setLastVideoTime(Calendar lastVideoTime) {
        this.lastVideoTime = lastVideoTime;
    }

    public void setLastGPSTime(Calendar lastGPSTime) {
        this.lastGPSTime = lastGPSTime;
    }

    public void setViewers(List<ViewerInfo> viewers) {
        this.viewers = viewers;
    }
}
