/*
 * Holder for an array of CallEndPoint; the constructor and setter store the array as given,
 * without copying.
 */
package com.brisabex.realityvision.ws.rs.data;

public class ArrayOfCallEndPoint {
 
	protected CallEndPoint[] endpoints;

    public ArrayOfCallEndPoint() {
    }

    public ArrayOfCallEndPoint(CallEndPoint[] endPoints) {
        this.endpoints = endPoints;
    }

    public CallEndPoint[] getCallEndPoint() {
        return endpoints;
    }

    public void setCallEndPoint(CallEndPoint[] endPoints) {
        this.endpoints = endPoints;
    }
}
