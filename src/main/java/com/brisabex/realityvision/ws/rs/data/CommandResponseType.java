/*
 * Closed set of command response kinds, None and YesNo, each a shared constant that wraps its
 * string. fromValue and fromString map a received string back to its constant. equals and hashCode
 * go by that string, so instances with equal values match even when they are different objects.
 */
package com.brisabex.realityvision.ws.rs.data;

public class CommandResponseType {

    public final static String _NoneString = "None";
    public final static String _YesNoString = "YesNo";
    /**
     * The new String copies are what the constants wrap; all comparisons use equals, so this
     * copying changes no result.
     */
    public final static String _None = new String(_NoneString);
    public final static String _YesNo = new String(_YesNoString);

    public final static CommandResponseType None = new CommandResponseType(_None);
    public final static CommandResponseType YesNo = new CommandResponseType(_YesNo);

    private String value;

    protected CommandResponseType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static CommandResponseType fromValue(String v) throws java.lang.IllegalStateException {
        CommandResponseType c;
        // Exact, case-sensitive match; null, "none" or any other string raises
        // IllegalArgumentException.
        if (None.value.equals(v))
            c = None;
        else if (YesNo.value.equals(v))
            c = YesNo;
        else
            throw new IllegalArgumentException();
        return c;
    }

    public static CommandResponseType fromString(String v) throws java.lang.IllegalStateException {
        CommandResponseType c;
        // Compares against the literal strings by calling equals on v, so a null argument raises
        // NullPointerException rather than IllegalArgumentException.
        if (v.equals(_NoneString))
            c = None;
        else if (v.equals(_YesNoString))
            c = YesNo;
        else
            throw new IllegalArgumentException();
        return c;
    }
    
    public String toString() {
        return value.toString();
    }

    private Object readResolve() {
        // Returns the shared constant for this instance's value, so the result can be compared
        // with ==.
        return fromValue(getValue());
    }

    public boolean equals(Object obj) {
        // Returns false for null and for any other type; otherwise it compares the wrapped
        // strings.
        if (!(obj instanceof CommandResponseType))
            return false;
        CommandResponseType inst = (CommandResponseType) obj;
        return inst.value.equals(this.value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
