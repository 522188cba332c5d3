/*
 * Holds one push-to-talk endpoint's settings as plain fields: an address, an audio codec, disabled
 * and duplex flags, a colorization number and a pin. Every value is stored as given, with no
 * validation.
 */
package com.brisabex.realityvision.ws.rs.data;

/**
 * The SIP address, codec and options of one push-to-talk channel.
 */
public class SipEndPoint {

    protected String endPoint;

    protected String audioCodec;

    protected boolean disabled;

    protected boolean duplex;

    /**
     * A plain int. This class checks no range.
     */
    protected int colorization;

    /**
     * Null until set. The setter keeps whatever string it is given, including an empty one.
     */
    protected String pin;

    public SipEndPoint() {
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean getDuplex() {
        return duplex;
    }

    public void setDuplex(boolean duplex) {
        this.duplex = duplex;
    }

    public void setColorization(int colorization) {
        this.colorization = colorization;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
