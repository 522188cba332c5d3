package com.brisabex.realityvision.ws.rs.data;

/**
 * A rectangle on the map given by two corners, each a latitude and longitude pair.
 */
public class GeoRegion {

    protected double[] minLocation;

    public GeoRegion() {
    }

    public void setMinLocation(double[] minLocation) {
        this.minLocation = minLocation;
    }

}
