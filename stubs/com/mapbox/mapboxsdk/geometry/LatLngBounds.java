// Stand-in for the Mapbox Maps SDK for Android (a renderer with a native core, which can't load on
// the JVM): only what the Pellatro SDK calls.
package com.mapbox.mapboxsdk.geometry;

/**
 * A box of latitudes and longitudes, given by its four edges.
 */
public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        // No check of the edges, unlike Mapbox, which rejects NaN, out-of-range latitudes and a
        // north edge below the south one.
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    @Override
    public String toString() {
        return "N:" + latNorth + "; E:" + lonEast + "; S:" + latSouth + "; W:" + lonWest;
    }

    /**
     * Builds the smallest box that holds every included point; fewer than two included points
     * make no box.
     */
    public static final class Builder {
        private double latNorth = -90;
        private double lonEast = -180;
        private double latSouth = 90;
        private double lonWest = 180;
        private int count;

        public Builder include(LatLng latLng) {
            latNorth = Math.max(latNorth, latLng.getLatitude());
            latSouth = Math.min(latSouth, latLng.getLatitude());
            lonEast = Math.max(lonEast, latLng.getLongitude());
            lonWest = Math.min(lonWest, latLng.getLongitude());
            count++;
            return this;
        }

        public LatLngBounds build() {
            if (count < 2) {
                // Mapbox throws its own InvalidLatLngBoundsException here, not
                // IllegalStateException.
                throw new IllegalStateException("Bounds need at least two included points, got " + count);
            }
            return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
        }
    }
}
