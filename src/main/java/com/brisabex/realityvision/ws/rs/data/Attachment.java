package com.brisabex.realityvision.ws.rs.data;

/**
 * Binary data sent with a command, such as an image. The bytes are kept by reference.
 */
public class Attachment {

    protected AttachmentPurposeType purpose;

    protected byte[] data;

    public Attachment() {
    }

    public AttachmentPurposeType getPurpose() {
        return purpose;
    }

    public void setPurpose(AttachmentPurposeType purpose) {
        this.purpose = purpose;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
