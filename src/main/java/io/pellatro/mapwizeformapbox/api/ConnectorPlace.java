/*
 * Immutable value for a floor connector: its position, floor, icon and type, tied to its venue by
 * id. Apps read it through getters, while only this package constructs it.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A connector between floors (lift, stairs and the like) at one point of a venue.
 */
public class ConnectorPlace {

    private String id;
    private String venueId;
    private LatLng latLng;
    private Double floor;
    private String icon;
    private String type;

    ConnectorPlace(String id, String venueId, LatLng latLng, Double floor, String icon, String type) {
        this.id = id;
        this.venueId = venueId;
        this.latLng = latLng;
        this.floor = floor;
        this.icon = icon;
        this.type = type;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getVenueId() {
        return venueId;
    }

    @NonNull
    public LatLng getLatLng() {
        return latLng;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    @Nullable
    public String getIcon() {
        return icon;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    @Override
    public String toString() {
        // Fields print in declaration order, and latLng uses LatLng's own toString.
        return "ConnectorPlace{" +
                "id='" + id + '\'' +
                ", venueId='" + venueId + '\'' +
                ", latLng=" + latLng +
                ", floor=" + floor +
                ", icon='" + icon + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
