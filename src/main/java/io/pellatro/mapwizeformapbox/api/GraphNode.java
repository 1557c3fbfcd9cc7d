/*
 * A routing graph node with an id, a position, a numeric floor and an optional connector. Only
 * this package builds one, and the visited flag has no setter, so it keeps the value given at
 * construction.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A node of the offline routing graph: a point on a floor, possibly at a connector.
 */
public class GraphNode {

    private String id;
    private ConnectorInfo connectorInfo;
    private LatLng latLng;
    /**
     * A primitive double, unlike ConnectorPlace's nullable Double, so every node has a floor
     * value.
     */
    private double floor;
    private boolean visited;

    GraphNode(String id, ConnectorInfo connectorInfo, LatLng latLng, double floor, boolean visited) {
        this.id = id;
        this.connectorInfo = connectorInfo;
        this.latLng = latLng;
        this.floor = floor;
        this.visited = visited;
    }

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Null when the node is not at a connector.
     */
    @Nullable
    public ConnectorInfo getConnectorInfo() {
        return connectorInfo;
    }

    @NonNull
    public LatLng getLatLng() {
        return latLng;
    }

    public double getFloor() {
        return floor;
    }

    public boolean isVisited() {
        return visited;
    }

    @NonNull
    @Override
    public String toString() {
        // Unlike GraphEdge, this prints the nested connector in full through
        // ConnectorInfo.toString.
        return "GraphNode{" +
                "id='" + id + '\'' +
                ", connectorInfo=" + connectorInfo +
                ", latLng=" + latLng +
                ", floor=" + floor +
                ", visited=" + visited +
                '}';
    }
}
