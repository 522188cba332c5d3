package com.brisabex.realityvision.ws.rs.data;

/**
 * A rectangle on the map given by two corners, each a latitude and longitude pair.
 */
public class GeoRegion {

    protected double[] minLocation;

    protected double[] maxLocation;

    public GeoRegion() {
    }

    public double[] getMinLocation() {
        return minLocation;
    }

    public void setMinLocation(double[] minLocation) {
        this.minLocation = minLocation;
    }

    public double[] getMaxLocation() {
        return maxLocation;
    }

    public void setMaxLocation(double[] maxLocation) {
        this.maxLocation = maxLocation;
    }
}
