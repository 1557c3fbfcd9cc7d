/*
 * Holds a venue's routing graph as the node and edge lists it is given; the lists are kept by
 * reference, not copied.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The offline routing graph of a venue: its nodes and the directed edges between them.
 */
public class IndoorGraph {

    private List<GraphNode> nodes;
    private List<GraphEdge> edges;

    IndoorGraph(List<GraphNode> nodes, List<GraphEdge> edges) {
        this.nodes = nodes;
        this.edges = edges;
    }

    @NonNull
    public List<GraphNode> getNodes() {
        return nodes;
    }

    @NonNull
    public List<GraphEdge> getEdges() {
        return edges;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the counts, which keeps the output short for large graphs; it throws
        // NullPointerException if either list is null.
        return "IndoorGraph{" +
                "nodes=" + nodes.size() +
                ", edges=" + edges.size() +
                '}';
    }
}
