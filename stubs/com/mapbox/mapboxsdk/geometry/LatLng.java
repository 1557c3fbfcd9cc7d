// Stand-in for the Mapbox Maps SDK for Android (a renderer with a native core, which can't load on
// the JVM): only what the Pellatro SDK calls.
package com.mapbox.mapboxsdk.geometry;

/**
 * A latitude and longitude in degrees.
 */
public class LatLng {
    private double latitude;
    private double longitude;

    public LatLng() {
    }

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        // Accepts any value, unlike Mapbox, which throws for NaN or latitude beyond ±90.
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
