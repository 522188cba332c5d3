/*
 * Closed set of attachment purposes, Image and AnnotatedImage, each a shared constant that wraps
 * its string. fromValue and fromString map a string back to its constant. getValue and toString
 * return the string. equals and hashCode compare by that string, so separately built instances
 * with the same value still match.
 */
package com.brisabex.realityvision.ws.rs.data;

public class AttachmentPurposeType {

    public final static String _AnnotatedImageString = "AnnotatedImage";
    public final static String _ImageString = "Image";
    /**
     * new String makes a separate object with the same characters; every comparison here uses
     * equals, so identity does not matter.
     */
    public final static String _Image = new String(_ImageString);
    public final static String _AnnotatedImage = new String(_AnnotatedImageString);

    public final static AttachmentPurposeType Image = new AttachmentPurposeType(_Image);
    public final static AttachmentPurposeType AnnotatedImage = new AttachmentPurposeType(_AnnotatedImage);

    private String value;

    protected AttachmentPurposeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AttachmentPurposeType fromValue(String v) throws java.lang.IllegalStateException {
        AttachmentPurposeType c;
        // Case-sensitive, so a null or unknown value such as "image" ends in
        // IllegalArgumentException.
        if (Image.value.equals(v))
            c = Image;
        else if (AnnotatedImage.value.equals(v))
            c = AnnotatedImage;
        else
            throw new IllegalArgumentException();
        return c;
    }

    public static AttachmentPurposeType fromString(String v) throws java.lang.IllegalStateException {
        AttachmentPurposeType c;
        // Unlike fromValue, this calls equals on v itself, so a null argument raises
        // NullPointerException.
        if (v.equals(_ImageString))
            c = Image;
        else if (v.equals(_AnnotatedImageString))
            c = AnnotatedImage;
        else
            throw new IllegalArgumentException();
        return c;
    }

    public String toString() {
        return value.toString();
    }

    private Object readResolve() {
        // Returns the shared constant whose value matches this instance's value.
        return fromValue(getValue());
    }

    public boolean equals(Object obj) {
        // Null and non-AttachmentPurposeType objects are unequal; otherwise only the strings are
        // compared.
        if (!(obj instanceof AttachmentPurposeType))
            return false;
        AttachmentPurposeType inst = (AttachmentPurposeType) obj;
        return inst.value.equals(this.value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
