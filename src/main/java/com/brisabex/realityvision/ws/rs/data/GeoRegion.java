package com.brisabex.realityvision.ws.rs.data;

/**
 * A region on the map; GeoRegionHandler fills its corner, a latitude and longitude pair.
 */
public class GeoRegion {

    protected double[] minLocation;

    public GeoRegion() {
    }

    public void setMinLocation(double[] minLocation) {
        this.minLocation = minLocation;
    }

}
