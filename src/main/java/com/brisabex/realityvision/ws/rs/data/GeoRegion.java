package com.brisabex.realityvision.ws.rs.data;

/**
 * A rectangle on the map given by two corners, each a latitude and longitude pair.
 */
public class GeoRegion {

    protected double[] minLocation;

    protected double[] maxLocation;

    public GeoRegion() {
    }

    public void setMinLocation(double[] minLocation) {
        this.minLocation = minLocation;
    }

    public void setMaxLocation(double[] maxLocation) {
        this.maxLocation = maxLocation;
    }

}
