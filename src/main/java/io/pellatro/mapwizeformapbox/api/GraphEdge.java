/*
 * One directed, weighted edge from source to target, with its duration as the weight and an
 * accessibility flag. Only this package builds one, and no field changes after construction.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A directed edge of the offline routing graph, weighted by its travel duration. An endpoint is
 * null when the graph names a node it does not hold.
 */
public class GraphEdge {

    private GraphNode source;
    private GraphNode target;
    private double duration;
    private boolean isAccessible;

    GraphEdge(GraphNode source, GraphNode target, double duration, boolean isAccessible) {
        this.source = source;
        this.target = target;
        this.duration = duration;
        this.isAccessible = isAccessible;
    }

    @Nullable
    public GraphNode getSource() {
        return source;
    }

    @Nullable
    public GraphNode getTarget() {
        return target;
    }

    public double getDuration() {
        return duration;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the endpoints' ids rather than whole nodes, which keeps an edge's text
        // short; a missing endpoint prints as null.
        return "GraphEdge{" +
                "source=" + (source != null ? source.getId() : null) +
                ", target=" + (target != null ? target.getId() : null) +
                ", duration=" + duration +
                ", isAccessible=" + isAccessible +
                '}';
    }
}
