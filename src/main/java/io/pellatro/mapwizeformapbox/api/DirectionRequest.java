/*
 * Mutable request holding a start point, destination and waypoint lists, and three flags. It is
 * filled by setters after the no-argument constructor, and no value is checked when it is set.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The body of a direction or distance request, filled through its setters. setAlternatives and
 * setOptimized set what isAccessible and isWaypointOptimize return.
 */
public class DirectionRequest {

    private DirectionPointWrapper from;
    private List<DirectionPointWrapper> to;
    private List<DirectionPointWrapper> waypoints;
    /**
     * Written only by setAlternatives, so isAccessible reflects that call and no other setter.
     */
    private boolean accessible;
    /**
     * Written only by setOptimized.
     */
    private boolean waypointOptimize;
    private boolean matrixMode;

    /**
     * Leaves the points null and the flags false until they are set.
     */
    public DirectionRequest() {
    }

    @Nullable
    public DirectionPointWrapper getFrom() {
        return from;
    }

    public void setFrom(@Nullable DirectionPointWrapper from) {
        this.from = from;
    }

    @Nullable
    public List<DirectionPointWrapper> getTo() {
        return to;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show through getTo;
     * the same holds for setWaypoints.
     */
    public void setTo(@Nullable List<DirectionPointWrapper> to) {
        this.to = to;
    }

    @Nullable
    public List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(@Nullable List<DirectionPointWrapper> waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * The value given to setAlternatives, sent as options.isAccessible.
     */
    public boolean isAccessible() {
        return accessible;
    }

    public void setAlternatives(boolean alternatives) {
        this.accessible = alternatives;
    }

    /**
     * The value given to setOptimized, sent as options.waypointOptimize.
     */
    public boolean isWaypointOptimize() {
        return waypointOptimize;
    }

    public void setOptimized(boolean optimized) {
        this.waypointOptimize = optimized;
    }

    public void setMatrixMode(boolean matrixMode) {
        this.matrixMode = matrixMode;
    }
}
