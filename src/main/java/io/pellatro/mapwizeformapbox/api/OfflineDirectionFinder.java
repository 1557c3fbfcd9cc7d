/*
 * Finds an indoor route without the network. It resolves both ends to a point with a floor, picks
 * a venue and loads its routing graph from the LocalDataStore. It then snaps each end to the
 * closest node on the same floor and runs a duration-weighted Dijkstra between the two nodes. The
 * resulting node sequence is split wherever the floor changes. Each stretch becomes a Route with
 * its own distance, the time and distance left to the end, its bounds and the connector types at
 * its floor changes, and all are wrapped in one Direction. The finder keeps no state besides the
 * store, so calls are independent.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Computes a direction without the server: the fastest path by edge duration over the routing
 * graph stored with an offline venue. Each end is joined to the nearest graph node on its own
 * floor, and the path is cut into one Route per floor stretch. Every case it cannot route throws
 * an unchecked exception with a message.
 */
class OfflineDirectionFinder {

    /**
     * Mean Earth radius in metres, so every haversine result and every route distance here is in
     * metres.
     */
    private static final double EARTH_RADIUS = 6371000;

    /**
     * Source of the offline venues and their graphs; queried on every call and never cached in
     * this class.
     */
    private final LocalDataStore store;

    OfflineDirectionFinder(@NonNull LocalDataStore store) {
        this.store = store;
    }

    /**
     * @param isAccessible when true, only accessible edges are used.
     */
    @NonNull
    Direction find(@NonNull DirectionPoint from, @NonNull DirectionPoint to, boolean isAccessible) {
        // Both ends are resolved first, so an unroutable point type or a missing floor fails
        // before any venue or graph lookup.
        LatLngFloor start = locate(from);
        LatLngFloor end = locate(to);
        String venueId = venueIdOf(from);
        String toVenueId = venueIdOf(to);
        // Mixed venues are refused only when both ends name a venue; when only one end names a
        // venue, that venue serves for both.
        if (venueId != null && toVenueId != null && !venueId.equals(toVenueId)) {
            throw new IllegalArgumentException("Offline directions between two venues are not supported");
        }
        // Venue choice: the venue of from, else that of to, else the offline venue with a node
        // closest to the start on its floor, which throws when none qualifies.
        if (venueId == null) {
            venueId = toVenueId != null ? toVenueId : nearestOfflineVenueId(start);
        }
        IndoorGraph graph = store.getOfflineGraph(venueId);
        if (graph == null) {
            throw new IllegalStateException("No offline routing graph for venue " + venueId);
        }
        // Ends are snapped only to nodes on their own floor; a floor with no nodes yields null and
        // the error below, even when other floors have nodes.
        GraphNode first = nearestNode(graph, start);
        GraphNode last = nearestNode(graph, end);
        if (first == null || last == null) {
            throw new IllegalStateException("No graph node on the floor of " + (first == null ? "from" : "to"));
        }
        // Empty when both ends snap to the same node; nodes then holds one element and a single
        // stretch results.
        List<GraphEdge> edges = shortestPath(graph, first, last, isAccessible);

        // nodes.get(i) is left by edges.get(i); a stretch ends where the next node is on another floor.
        List<GraphNode> nodes = new ArrayList<>();
        nodes.add(first);
        for (GraphEdge edge : edges) {
            nodes.add(edge.getTarget());
        }
        // Each stretch is an inclusive pair of first and last indexes into nodes. Example: node
        // floors 0,0,1,1,1 change at i=2, giving [0,1], and the i == size sentinel closes [2,4].
        List<int[]> stretches = new ArrayList<>();
        int begin = 0;
        for (int i = 1; i <= nodes.size(); i++) {
            if (i == nodes.size() || Double.compare(nodes.get(i).getFloor(), nodes.get(i - 1).getFloor()) != 0) {
                stretches.add(new int[]{begin, i - 1});
                begin = i;
            }
        }

        int count = stretches.size();
        List<List<LatLng>> paths = new ArrayList<>();
        double[] distances = new double[count];
        double[] times = new double[count];
        // For each stretch this builds its polyline, its length, and the summed duration of the
        // edges leaving its nodes.
        for (int s = 0; s < count; s++) {
            List<LatLng> path = new ArrayList<>();
            // The exact start point prefixes only the first stretch and the exact end point closes
            // only the last, so the snaps to the graph add distance but no time.
            if (s == 0) {
                path.add(new LatLng(start.getLatitude(), start.getLongitude()));
            }
            for (int i = stretches.get(s)[0]; i <= stretches.get(s)[1]; i++) {
                path.add(nodes.get(i).getLatLng());
                // Edge i leaves node i, so a stretch's time includes the edge that reaches the
                // next floor; the final node has no outgoing edge, hence the bound. With the
                // floors above, stretch [0,1] sums edges 0 and 1, and stretch [2,4] sums edges 2
                // and 3.
                if (i < edges.size()) {
                    times[s] += edges.get(i).getDuration();
                }
            }
            if (s == count - 1) {
                path.add(new LatLng(end.getLatitude(), end.getLongitude()));
            }
            paths.add(path);
            // Distance follows only this stretch's own points, so the hop between two floors adds
            // no distance.
            for (int i = 1; i < path.size(); i++) {
                distances[s] += haversine(path.get(i - 1), path.get(i));
            }
        }

        List<Route> routes = new ArrayList<>();
        LatLngBounds.Builder allBounds = new LatLngBounds.Builder();
        double timeToEnd = 0;
        double distanceToEnd = 0;
        // Walking the stretches backwards makes timeToEnd and distanceToEnd running sums of what
        // remains, from this stretch to the end. After the loop they hold the totals passed to the
        // Direction. Example: stretch times 30 and 50 give the first route 80 and the last 50.
        for (int s = count - 1; s >= 0; s--) {
            timeToEnd += times[s];
            distanceToEnd += distances[s];
            // A stretch's first node is where it was entered from the previous floor, and its last
            // node is where it leaves for the next one. All nodes of a stretch share one floor, so
            // the last node's floor stands for the stretch.
            GraphNode arrival = nodes.get(stretches.get(s)[0]);
            GraphNode departure = nodes.get(stretches.get(s)[1]);
            // The first point counts twice: a floor passed at one node still makes a box.
            LatLngBounds.Builder bounds = new LatLngBounds.Builder().include(paths.get(s).get(0));
            for (LatLng point : paths.get(s)) {
                bounds.include(point);
                allBounds.include(point);
            }
            // Neighbour floors and connector types are null at the route's ends: the first stretch
            // has no previous floor or arriving connector, and the last has no next floor or
            // leaving connector.
            routes.add(new Route(departure.getFloor(),
                    s > 0 ? nodes.get(stretches.get(s - 1)[1]).getFloor() : null,
                    s < count - 1 ? nodes.get(stretches.get(s + 1)[0]).getFloor() : null,
                    s == 0, s == count - 1, distances[s], timeToEnd, bounds.build(), distanceToEnd,
                    s < count - 1 ? connectorType(departure) : null,
                    s > 0 ? connectorType(arrival) : null,
                    paths.get(s)));
        }
        // Routes were built last to first; reversing restores the walking order.
        Collections.reverse(routes);
        return new Direction(from.toDirectionWrapper(), to.toDirectionWrapper(), distanceToEnd, timeToEnd,
                routes, allBounds.build(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * A Place is located at its entrance, else its marker, on the place's floor (else that point's).
     */
    @NonNull
    private static LatLngFloor locate(@NonNull DirectionPoint point) {
        LatLngFloor located;
        if (point instanceof LatLngFloor) {
            located = (LatLngFloor) point;
        } else if (point instanceof Place) {
            Place place = (Place) point;
            LatLngFloor position = place.getEntrance() != null ? place.getEntrance() : place.getMarker();
            if (position == null) {
                throw new IllegalArgumentException("The place has neither entrance nor marker");
            }
            // The place's own floor wins over the floor of its entrance or marker; a LatLngFloor
            // keeps its own floor unchanged.
            Double floor = place.getFloor() != null ? place.getFloor() : position.getFloor();
            located = new LatLngFloor(position.getLatitude(), position.getLongitude(), floor);
        } else {
            // Any other DirectionPoint, such as a PlaceList, is refused.
            throw new IllegalArgumentException("Cannot route offline with a " + point.getClass().getSimpleName());
        }
        // Applies to both branches: nodes are matched by floor, so a floorless point cannot be
        // snapped.
        if (located.getFloor() == null) {
            throw new IllegalArgumentException("Cannot route offline from or to a point without a floor");
        }
        return located;
    }

    @Nullable
    private static String venueIdOf(@NonNull DirectionPoint point) {
        // A plain LatLngFloor or any other type gives null, which leaves the venue to be inferred.
        if (point instanceof LatLngFloorInVenue) {
            return ((LatLngFloorInVenue) point).getVenueId();
        }
        return point instanceof Place ? ((Place) point).getVenueId() : null;
    }

    /**
     * The offline venue whose graph holds the node nearest to the point on the point's floor.
     */
    @NonNull
    private String nearestOfflineVenueId(@NonNull LatLngFloor point) {
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        // Venues without a stored graph are skipped; the strict comparison keeps the first venue
        // met on a tie.
        for (Venue venue : store.getOfflineVenues()) {
            IndoorGraph graph = store.getOfflineGraph(venue.getId());
            GraphNode node = graph != null ? nearestNode(graph, point) : null;
            if (node != null && haversine(point, node.getLatLng()) < bestDistance) {
                bestDistance = haversine(point, node.getLatLng());
                best = venue.getId();
            }
        }
        if (best == null) {
            throw new IllegalStateException("No offline venue has a graph node on floor " + point.getFloor());
        }
        return best;
    }

    @Nullable
    private static GraphNode nearestNode(@NonNull IndoorGraph graph, @NonNull LatLngFloor point) {
        GraphNode nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Linear scan over every node; strict less-than keeps the first of equally distant nodes.
        // The result is null when no node shares the point's floor.
        for (GraphNode node : graph.getNodes()) {
            if (Double.compare(node.getFloor(), point.getFloor()) == 0 && haversine(point, node.getLatLng()) < nearestDistance) {
                nearest = node;
                nearestDistance = haversine(point, node.getLatLng());
            }
        }
        return nearest;
    }

    /**
     * Dijkstra by edge duration over the directed edges whose both ends are known (nodes compared
     * by identity); returns the edges from first to last in order, empty when they are the same.
     */
    @NonNull
    private static List<GraphEdge> shortestPath(@NonNull IndoorGraph graph, @NonNull GraphNode first, @NonNull GraphNode last, boolean isAccessible) {
        // Adjacency by source node. It keeps edges that have both ends and, in accessible mode,
        // only accessible edges. Edges are one-way, so travel in the other direction needs its own
        // edge.
        Map<GraphNode, List<GraphEdge>> outgoing = new IdentityHashMap<>();
        for (GraphEdge edge : graph.getEdges()) {
            if (edge.getSource() != null && edge.getTarget() != null && (!isAccessible || edge.isAccessible())) {
                if (!outgoing.containsKey(edge.getSource())) {
                    outgoing.put(edge.getSource(), new ArrayList<>());
                }
                outgoing.get(edge.getSource()).add(edge);
            }
        }
        Map<GraphNode, Double> times = new IdentityHashMap<>();
        Map<GraphNode, GraphEdge> previous = new IdentityHashMap<>();
        // 11 is the PriorityQueue default capacity; entries are ordered by the tentative time they
        // carry.
        PriorityQueue<Map.Entry<GraphNode, Double>> queue = new PriorityQueue<>(11, (a, b) -> Double.compare(a.getValue(), b.getValue()));
        times.put(first, 0.0);
        queue.add(new AbstractMap.SimpleEntry<>(first, 0.0));
        while (!queue.isEmpty()) {
            Map.Entry<GraphNode, Double> entry = queue.poll();
            GraphNode node = entry.getKey();
            if (node == last) {
                break;
            } else if (entry.getValue() > times.get(node) || !outgoing.containsKey(node)) {
                continue;
            }
            for (GraphEdge edge : outgoing.get(node)) {
                double time = entry.getValue() + edge.getDuration();
                Double known = times.get(edge.getTarget());
                // A node's time and predecessor edge change only on strict improvement, so among
                // routes of equal time the first one found stays.
                if (known == null || time < known) {
                    times.put(edge.getTarget(), time);
                    previous.put(edge.getTarget(), edge);
                    queue.add(new AbstractMap.SimpleEntry<>(edge.getTarget(), time));
                }
            }
        }
        // last is absent only when no chain of kept edges reaches it from first.
        if (!times.containsKey(last)) {
            throw new IllegalStateException("No offline path between the two points");
        }
        List<GraphEdge> path = new ArrayList<>();
        // Walks predecessor edges back from last, each step moving to the source of the edge just
        // added, until it reaches first; the loop does not run when first and last are the same
        // node.
        for (GraphNode node = last; node != first; node = path.get(path.size() - 1).getSource()) {
            path.add(previous.get(node));
        }
        Collections.reverse(path);
        return path;
    }

    @Nullable
    private static String connectorType(@NonNull GraphNode node) {
        // Null for a node without connector info, and that null is passed into the Route.
        return node.getConnectorInfo() != null ? node.getConnectorInfo().getType() : null;
    }

    /**
     * Great-circle distance between two points. Example: two points 0.001 degree of latitude apart
     * on one meridian give 6371000 × 0.001 × π/180 ≈ 111.2 m.
     */
    private static double haversine(@NonNull LatLng a, @NonNull LatLng b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        // Clamping to 1 keeps rounding from pushing asin out of its domain, which would give NaN.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
