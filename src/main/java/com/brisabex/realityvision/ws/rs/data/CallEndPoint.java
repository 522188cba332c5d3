package com.brisabex.realityvision.ws.rs.data;

/**
 * Element type of ArrayOfCallEndPoint, which nothing reads; it carries no fields.
 */
public class CallEndPoint {

    public CallEndPoint() {
    }
}
