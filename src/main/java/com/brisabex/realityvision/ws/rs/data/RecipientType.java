package com.brisabex.realityvision.ws.rs.data;

/**
 * Whether a recipient is a single user or a group. Each value is its name, as for DirectiveType.
 */
public class RecipientType {

    public final static String _USERString = "USER";
    public final static String _GROUPString = "GROUP";
    public final static String _USER = new String(_USERString);
    public final static String _GROUP = new String(_GROUPString);

    public final static RecipientType USER = new RecipientType(_USER);
    public final static RecipientType GROUP = new RecipientType(_GROUP);

    private String value;

    protected RecipientType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or unknown input throws IllegalArgumentException.
     */
    public static RecipientType fromValue(String v) throws java.lang.IllegalStateException {
        RecipientType c;
        if (USER.value.equals(v))
            c = USER;
        else if (GROUP.value.equals(v))
            c = GROUP;
        else
            throw new IllegalArgumentException();
        return c;
    }

    /**
     * Same mapping as fromValue, except that null throws NullPointerException. The shared constants
     * are returned, so == against USER or GROUP holds.
     */
    public static RecipientType fromString(String v) throws java.lang.IllegalStateException {
        RecipientType c;
        if (v.equals(_USERString))
            c = USER;
        else if (v.equals(_GROUPString))
            c = GROUP;
        else
            throw new IllegalArgumentException();
        return c;
    }

    public String toString() {
        return value.toString();
    }

    private Object readResolve() {
        return fromValue(getValue());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof RecipientType))
            return false;
        RecipientType inst = (RecipientType) obj;
        return inst.value.equals(this.value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
