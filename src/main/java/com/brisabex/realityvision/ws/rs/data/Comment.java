/*
 * Data holder for one comment: its id, the user name, the entry time, an optional thumbnail as
 * bytes, an optional reference frame given by id and time, and the comment text. All values are
 * stored and returned as given, and the byte array and Calendar objects are not copied.
 */
package com.brisabex.realityvision.ws.rs.data;

import java.util.Calendar;

public class Comment {
    
    /**
     * A primitive long, so it is 0 on an object built with the no-argument constructor.
     */
    protected long commentId;

    protected String userName;

    protected Calendar entryTime;

    /**
     * Returned by reference, so changing the array obtained from the getter changes this object.
     */
    protected byte[] thumbnail;

    /**
     * Boxed Integer, so it can be null to mean no reference frame, unlike the primitive commentId.
     */
    protected Integer referenceFrameId;

    /**
     * Kept apart from referenceFrameId; each has its own setter.
     */
    protected Calendar referenceFrameTime;

    protected String comments;

    public Comment() {
    }

    /**
     * Stores every argument directly; null is accepted for each reference argument.
     */
    public Comment(long commentId, String userName, Calendar entryTime,
            byte[] thumbnail, Integer referenceFrameId,
            Calendar referenceFrameTime, String comments) {
        this.commentId = commentId;
        this.userName = userName;
        this.entryTime = entryTime;
        this.thumbnail = thumbnail;
        this.referenceFrameId = referenceFrameId;
        this.referenceFrameTime = referenceFrameTime;
        this.comments = comments;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Calendar getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(Calendar entryTime) {
        this.entryTime = entryTime;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Integer getReferenceFrameId() {
        return referenceFrameId;
    }

    public void setReferenceFrameId(Integer value) {
        this.referenceFrameId = value;
    }

    public Calendar getReferenceFrameTime() {
        return referenceFrameTime;
    }

    public void setReferenceFrameTime(Calendar value) {
        this.referenceFrameTime = value;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
