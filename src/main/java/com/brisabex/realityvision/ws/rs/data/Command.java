/*
 * Holds one command as plain fields with a getter and setter each; nothing is checked or derived,
 * so each value reads back as it was set. Reference fields start null, senderId starts at 0 and
 * retrieved starts false. The setters do not tie fields together, so retrieved can be true while
 * retrievedDate is still null.
 */
package com.brisabex.realityvision.ws.rs.data;

import java.util.Calendar;
import java.util.List;

/**
 * A command sent to or from a device. The lists are kept by reference and are null after the
 * no-argument constructor.
 */
public class Command {

    protected String id;

    /**
     * Lists are stored and returned as given, so adding to the list from getAttachments changes
     * this command, and a null list stays distinct from an empty one.
     */
    protected List<Attachment> attachments;

    protected List<Recipient> recipients;

    /**
     * 0 is also the value before setSenderId runs, so it cannot tell an unset sender from one
     * whose id is 0.
     */
    protected int senderId;

    protected String senderUsername;

    protected String senderFullName;

    protected DirectiveType directive;

    protected String parameter;

    protected String message;

    protected boolean retrieved;

    /**
     * The Calendar fields are mutable and kept by reference, so a caller that changes one after
     * setting it changes this command's time too.
     */
    protected Calendar eventTime;

    protected Calendar retrievedDate;

    protected Calendar responseDate;

    protected String response;

    /**
     * Null until set; nothing here checks that it agrees with the response text.
     */
    protected CommandResponseType responseType;

    public Command() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<Recipient> recipients) {
        this.recipients = recipients;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getSenderUsername() {
        return senderUsername;
    }

    public void setSenderUsername(String senderUsername) {
        this.senderUsername = senderUsername;
    }

    public String getSenderFullName() {
        return senderFullName;
    }

    public void setSenderFullName(String senderFullName) {
        this.senderFullName = senderFullName;
    }

    public DirectiveType getDirective() {
        return directive;
    }

    /**
     * Null until set; the parameter is kept as separate text and is not checked against the
     * directive.
     */
    public void setDirective(DirectiveType directive) {
        this.directive = directive;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRetrieved() {
        return retrieved;
    }

    public void setRetrieved(boolean retrieved) {
        this.retrieved = retrieved;
    }

    public Calendar getEventTime() {
        return eventTime;
    }

    public void setEventTime(Calendar eventTime) {
        this.eventTime = eventTime;
    }

    public Calendar getRetrievedDate() {
        return retrievedDate;
    }

    public void setRetrievedDate(Calendar retrievedDate) {
        this.retrievedDate = retrievedDate;
    }

    public Calendar getResponseDate() {
        return responseDate;
    }

    public void setResponseDate(Calendar responseDate) {
        this.responseDate = responseDate;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public CommandResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(CommandResponseType responseType) {
        this.responseType = responseType;
    }
}
