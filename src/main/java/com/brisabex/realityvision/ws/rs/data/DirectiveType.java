/*
 * Fixed set of fourteen directive kinds, from NONE and Error to camera, phone call, message,
 * download, view, kill-pill and off-duty commands, each a shared constant wrapping its string.
 * fromValue and fromString turn a received string into the matching constant, and getValue and
 * toString give the string back. equals and hashCode go by that string, so any two instances with
 * the same value count as equal. Matching is exact and case-sensitive, and any string outside the
 * set raises IllegalArgumentException.
 */
package com.brisabex.realityvision.ws.rs.data;

public class DirectiveType {

    /**
     * These literals are the exact spellings matched on input; all are upper case with underscores
     * except Error, which is mixed case.
     */
    public final static String _DOWNLOAD_FILEString = "DOWNLOAD_FILE";

    public final static String _DOWNLOAD_IMAGEString = "DOWNLOAD_IMAGE";

    public final static String _ErrorString = "Error";

    public final static String _GO_OFF_DUTYString = "GO_OFF_DUTY";

    public final static String _KILL_PILLString = "KILL_PILL";

    public final static String _NONEString = "NONE";

    public final static String _PLACE_PHONE_CALLString = "PLACE_PHONE_CALL";

    public final static String _TEXT_MESSAGEString = "TEXT_MESSAGE";

    public final static String _TURN_OFF_CAMERAString = "TURN_OFF_CAMERA";

    public final static String _TURN_ON_CAMERAString = "TURN_ON_CAMERA";

    public final static String _VIEW_CAMERA_INFOString = "VIEW_CAMERA_INFO";

    public final static String _VIEW_CAMERA_URIString = "VIEW_CAMERA_URI";

    public final static String _VIEW_URLString = "VIEW_URL";

    public final static String _VIEW_VIDEOString = "VIEW_VIDEO";

    /**
     * new String makes a separate object with the same characters; every comparison below uses
     * equals, so identity never matters.
     */
    public final static String _Error = new String(_ErrorString);

    public final static String _NONE = new String(_NONEString);

    public final static String _TEXT_MESSAGE = new String(_TEXT_MESSAGEString);

    public final static String _TURN_ON_CAMERA = new String(_TURN_ON_CAMERAString);

    public final static String _PLACE_PHONE_CALL = new String(_PLACE_PHONE_CALLString);

    public final static String _VIEW_VIDEO = new String(_VIEW_VIDEOString);

    public final static String _DOWNLOAD_FILE = new String(_DOWNLOAD_FILEString);

    public final static String _DOWNLOAD_IMAGE = new String(_DOWNLOAD_IMAGEString);

    public final static String _TURN_OFF_CAMERA = new String(_TURN_OFF_CAMERAString);

    public final static String _KILL_PILL = new String(_KILL_PILLString);

    public final static String _VIEW_CAMERA_URI = new String(_VIEW_CAMERA_URIString);

    public final static String _VIEW_CAMERA_INFO = new String(_VIEW_CAMERA_INFOString);

    public final static String _VIEW_URL = new String(_VIEW_URLString);

    public final static String _GO_OFF_DUTY = new String(_GO_OFF_DUTYString);

    /**
     * fromValue and fromString return these exact objects, so their results can also be compared
     * with ==.
     */
    public final static DirectiveType Error = new DirectiveType(_Error);

    public final static DirectiveType NONE = new DirectiveType(_NONE);

    public final static DirectiveType TEXT_MESSAGE = new DirectiveType(_TEXT_MESSAGE);

    public final static DirectiveType TURN_ON_CAMERA = new DirectiveType(_TURN_ON_CAMERA);

    public final static DirectiveType PLACE_PHONE_CALL = new DirectiveType(_PLACE_PHONE_CALL);

    public final static DirectiveType VIEW_VIDEO = new DirectiveType(_VIEW_VIDEO);

    public final static DirectiveType DOWNLOAD_FILE = new DirectiveType(_DOWNLOAD_FILE);

    public final static DirectiveType DOWNLOAD_IMAGE = new DirectiveType(_DOWNLOAD_IMAGE);

    public final static DirectiveType TURN_OFF_CAMERA = new DirectiveType(_TURN_OFF_CAMERA);

    public final static DirectiveType KILL_PILL = new DirectiveType(_KILL_PILL);

    public final static DirectiveType VIEW_CAMERA_URI = new DirectiveType(_VIEW_CAMERA_URI);

    public final static DirectiveType VIEW_CAMERA_INFO = new DirectiveType(_VIEW_CAMERA_INFO);

    public final static DirectiveType VIEW_URL = new DirectiveType(_VIEW_URL);

    public final static DirectiveType GO_OFF_DUTY = new DirectiveType(_GO_OFF_DUTY);

    /**
     * Set once by the constructor and never reassigned; equals, hashCode and toString all read it.
     */
    private String value;

    protected DirectiveType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Tests the fourteen constants in declaration order and stops at the first match:
     * fromValue("KILL_PILL") fails nine checks and returns KILL_PILL on the tenth. Null matches
     * nothing, because equals on a constant's value is false for null, so it ends in
     * IllegalArgumentException; "error" does too, since matching is case-sensitive.
     */
    public static DirectiveType fromValue(String v) throws java.lang.IllegalStateException {
        DirectiveType c;
        if (Error.value.equals(v))
            c = Error;
        else if (NONE.value.equals(v))
            c = NONE;
        else if (TEXT_MESSAGE.value.equals(v))
            c = TEXT_MESSAGE;
        else if (TURN_ON_CAMERA.value.equals(v))
            c = TURN_ON_CAMERA;
        else if (PLACE_PHONE_CALL.value.equals(v))
            c = PLACE_PHONE_CALL;
        else if (VIEW_VIDEO.value.equals(v))
            c = VIEW_VIDEO;
        else if (DOWNLOAD_FILE.value.equals(v))
            c = DOWNLOAD_FILE;
        else if (DOWNLOAD_IMAGE.value.equals(v))
            c = DOWNLOAD_IMAGE;
        else if (TURN_OFF_CAMERA.value.equals(v))
            c = TURN_OFF_CAMERA;
        else if (KILL_PILL.value.equals(v))
            c = KILL_PILL;
        else if (VIEW_CAMERA_URI.value.equals(v))
            c = VIEW_CAMERA_URI;
        else if (VIEW_CAMERA_INFO.value.equals(v))
            c = VIEW_CAMERA_INFO;
        else if (VIEW_URL.value.equals(v))
            c = VIEW_URL;
        else if (GO_OFF_DUTY.value.equals(v))
            c = GO_OFF_DUTY;
        else
            throw new IllegalArgumentException();
        return c;
    }

    /**
     * Same mapping as fromValue, but it compares against the literal strings and calls equals on v
     * itself, so a null argument raises NullPointerException instead of IllegalArgumentException.
     */
    public static DirectiveType fromString(String v) throws java.lang.IllegalStateException {
        DirectiveType c;
        if (v.equals(_ErrorString))
            c = Error;
        else if (v.equals(_NONEString))
            c = NONE;
        else if (v.equals(_TEXT_MESSAGEString))
            c = TEXT_MESSAGE;
        else if (v.equals(_TURN_ON_CAMERAString))
            c = TURN_ON_CAMERA;
        else if (v.equals(_PLACE_PHONE_CALLString))
            c = PLACE_PHONE_CALL;
        else if (v.equals(_VIEW_VIDEOString))
            c = VIEW_VIDEO;
        else if (v.equals(_DOWNLOAD_FILEString))
            c = DOWNLOAD_FILE;
        else if (v.equals(_DOWNLOAD_IMAGEString))
            c = DOWNLOAD_IMAGE;
        else if (v.equals(_TURN_OFF_CAMERAString))
            c = TURN_OFF_CAMERA;
        else if (v.equals(_KILL_PILLString))
            c = KILL_PILL;
        else if (v.equals(_VIEW_CAMERA_URIString))
            c = VIEW_CAMERA_URI;
        else if (v.equals(_VIEW_CAMERA_INFOString))
            c = VIEW_CAMERA_INFO;
        else if (v.equals(_VIEW_URLString))
            c = VIEW_URL;
        else if (v.equals(_GO_OFF_DUTYString))
            c = GO_OFF_DUTY;
        else
            throw new IllegalArgumentException();
        return c;
    }

    public String toString() {
        // Gives the string, for example "VIEW_URL" for VIEW_URL, so passing it to fromString
        // returns the same constant.
        return value.toString();
    }

    /**
     * Maps this instance to the shared constant with the same value through fromValue; a value
     * outside the set throws IllegalArgumentException.
     */
    private Object readResolve() {
        return fromValue(getValue());
    }

    /**
     * Null and any object that is not a DirectiveType are unequal; two DirectiveTypes are equal
     * when their strings match.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof DirectiveType))
            return false;
        DirectiveType inst = (DirectiveType) obj;
        return inst.value.equals(this.value);
    }

    public int hashCode() {
        // Matches equals, because equal strings give equal hashes, so the constants work as hash
        // keys.
        return value.hashCode();
    }
}
