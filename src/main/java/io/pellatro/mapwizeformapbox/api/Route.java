/*
 * Holds one leg of a direction: floor data, start and end flags, distances, bounds and a path of
 * points. Instances are created in this package through the package-private constructor and read
 * through getters. toJSONString turns a route back into JSON through ApiJsonConverter.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stretch of a direction. A stretch on one floor has a floor; a stretch through a connector
 * has fromFloor and toFloor instead.
 */
public class Route {

    /**
     * Set for a stretch on one floor; null when the stretch goes through a connector and fromFloor
     * and toFloor are used instead.
     */
    private Double floor;
    private Double fromFloor;
    private Double toFloor;
    /**
     * Fields are not final, but no method here changes them after the constructor, so a Route
     * keeps the values it was built with.
     */
    private Boolean isStart;
    private Boolean isEnd;
    private Double distance;
    private Double timeToEnd;
    private LatLngBounds bounds;
    private Double distanceToEnd;
    private String connectorTypeTo;
    private String connectorTypeFrom;
    /**
     * getPath returns this same list object, not a copy, so changes made through it show in the
     * route and in its JSON.
     */
    private List<LatLng> path;

    /**
     * Takes the values as given with no checks, so the NonNull promises of the getters hold only
     * if the caller passes non-null values for those fields.
     */
    Route(Double floor, Double fromFloor, Double toFloor, Boolean isStart, Boolean isEnd, Double distance,
          Double timeToEnd, LatLngBounds bounds, Double distanceToEnd, String connectorTypeTo,
          String connectorTypeFrom, List<LatLng> path) {
        this.floor = floor;
        this.fromFloor = fromFloor;
        this.toFloor = toFloor;
        this.isStart = isStart;
        this.isEnd = isEnd;
        this.distance = distance;
        this.timeToEnd = timeToEnd;
        this.bounds = bounds;
        this.distanceToEnd = distanceToEnd;
        this.connectorTypeTo = connectorTypeTo;
        this.connectorTypeFrom = connectorTypeFrom;
        this.path = path;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    @Nullable
    public Double getFromFloor() {
        return fromFloor;
    }

    @Nullable
    public Double getToFloor() {
        return toFloor;
    }

    @NonNull
    public Boolean getStart() {
        return isStart;
    }

    @NonNull
    public Boolean getEnd() {
        return isEnd;
    }

    @NonNull
    public Double getDistance() {
        return distance;
    }

    @NonNull
    public Double getTimeToEnd() {
        return timeToEnd;
    }

    @NonNull
    public LatLngBounds getBounds() {
        return bounds;
    }

    @NonNull
    public Double getDistanceToEnd() {
        return distanceToEnd;
    }

    @Nullable
    public String getConnectorTypeTo() {
        return connectorTypeTo;
    }

    @Nullable
    public String getConnectorTypeFrom() {
        return connectorTypeFrom;
    }

    @NonNull
    public List<LatLng> getPath() {
        return path;
    }

    /**
     * Returns "{}" if conversion throws.
     */
    public String toJSONString() {
        try {
            // ApiJsonConverter.routeToJson builds the object; a JSONException from it is printed
            // to standard error and replaced by an empty object, so this method never throws it.
            return ApiJsonConverter.routeToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Connector types are quoted, so a missing one prints as 'null' while a missing floor
        // prints as plain null.
        return "Route{" +
                "floor=" + floor +
                ", fromFloor=" + fromFloor +
                ", toFloor=" + toFloor +
                ", isStart=" + isStart +
                ", isEnd=" + isEnd +
                ", distance=" + distance +
                ", timeToEnd=" + timeToEnd +
                ", bounds=" + bounds +
                ", distanceToEnd=" + distanceToEnd +
                ", connectorTypeTo='" + connectorTypeTo + '\'' +
                ", connectorTypeFrom='" + connectorTypeFrom + '\'' +
                ", path=" + path +
                '}';
    }
}
