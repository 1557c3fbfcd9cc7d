/*
 * Holds one direction result: start and end points, distance, travel time, routes, bounds,
 * optional waypoints and nested subdirections. The fields are package-private, so code in this
 * package can fill them after the no-argument constructor or pass them all to the full one; the
 * getters return the stored references unchanged. toJSONString hands the object to
 * ApiJsonConverter and returns "{}" on JSONException.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Direction {
    DirectionPointWrapper from;
    DirectionPointWrapper to;
    Double distance;
    Double traveltime;
    List<Route> routes;
    LatLngBounds bounds;
    List<DirectionPointWrapper> waypoints;
    /**
     * Holds further objects of this same type, so directions can nest, and toString prints them
     * recursively.
     */
    List<Direction> subdirections;

    /**
     * Leaves every field null; the caller must set the fields before the NonNull getters are used.
     */
    Direction() {
    }

    Direction(DirectionPointWrapper from, DirectionPointWrapper to, Double distance, Double traveltime, List<Route> routes, LatLngBounds bounds, List<DirectionPointWrapper> waypoints, List<Direction> subdirections) {
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.traveltime = traveltime;
        this.routes = routes;
        this.bounds = bounds;
        this.waypoints = waypoints;
        this.subdirections = subdirections;
    }

    @NonNull
    public LatLngBounds getBounds() {
        return bounds;
    }

    @NonNull
    public Double getDistance() {
        return distance;
    }

    @NonNull
    public DirectionPointWrapper getFrom() {
        return from;
    }

    @NonNull
    public List<Route> getRoutes() {
        return routes;
    }

    @NonNull
    public List<Direction> getSubdirections() {
        return subdirections;
    }

    @NonNull
    public DirectionPointWrapper getTo() {
        return to;
    }

    @NonNull
    public Double getTraveltime() {
        return traveltime;
    }

    /**
     * The only getter marked Nullable, so waypoints may be absent while the other values are
     * expected.
     */
    @Nullable
    public List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    public String toJSONString() {
        try {
            return ApiJsonConverter.directionToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "Direction{" +
                "from=" + from +
                ", to=" + to +
                ", distance=" + distance +
                ", traveltime=" + traveltime +
                ", routes=" + routes +
                ", bounds=" + bounds +
                ", waypoints=" + waypoints +
                ", subdirections=" + subdirections +
                '}';
    }
}
