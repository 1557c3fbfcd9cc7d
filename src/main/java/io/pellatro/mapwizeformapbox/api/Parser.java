/*
 * Converts API JSON, given as raw strings or org.json objects, into the SDK's model objects:
 * venues, places, place lists, layers, universes, style sheets, directions, distances, search
 * data, URL payloads and the indoor routing graph. Every method is static and keeps no state
 * between calls. String overloads wrap the text in a JSONObject or JSONArray and delegate to the
 * object overload. List parsers loop over an array and call the single-item parser, and composite
 * parsers such as parseVenueContent, parseDirection, parseUrlObject and parseGraph build their
 * result from smaller parsers. Required keys are read with get* calls, which throw JSONException.
 * Optional keys fall back to defaults, null, or a Double.MAX_VALUE sentinel that is then turned
 * into null.
 */
package io.pellatro.mapwizeformapbox.api;

import android.annotation.SuppressLint;
import android.location.Location;

import androidx.annotation.NonNull;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.indoorlocation.core.IndoorLocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse json string to java objects
 */
@SuppressLint({"SimpleDateFormat", "WeakerAccess"})
public class Parser {

    // Builds a VenueContent from a single response object plus a separately supplied places array.
    // The venue, layers, connectorPlaces, universe and stylesheets keys are all required, and any
    // JSONException from a sub-parser aborts the whole call, so no partial content is returned.
    static VenueContent parseVenueContent(JSONObject jsonObject, JSONArray jsonPlaces) throws JSONException {
        JSONObject jsonVenue = jsonObject.getJSONObject("venue");
        JSONArray jsonLayers = jsonObject.getJSONArray("layers");
        JSONArray jsonConnectorPlaces = jsonObject.getJSONArray("connectorPlaces");
        JSONObject jsonUniverse = jsonObject.getJSONObject("universe");
        JSONArray jsonStylesheets = jsonObject.getJSONArray("stylesheets");

        // The sub-parsers run in this order, but none depends on another's output. Reordering them
        // only changes which malformed section is reported first.
        Venue venue = parseVenue(jsonVenue);
        List<Layer> layers = parseLayers(jsonLayers);
        List<ConnectorPlace> connectorPlaces = parseConnectorPlaces(jsonConnectorPlaces);
        Universe universe = parseUniverse(jsonUniverse);
        List<StyleSheet> styleSheets = parseStyleSheets(jsonStylesheets);
        List<Place> places = parsePlaces(jsonPlaces);

        return new VenueContent(
                venue,
                universe,
                places,
                layers,
                connectorPlaces,
                styleSheets);
    }

    // Edge endpoints come from "v" and "w" and are resolved against the map built by parseGraph.
    // An id missing from the map makes Map.get return null, so the edge is built with a null node
    // rather than failing.
    static GraphEdge parseGraphEdge(JSONObject jsonObject, Map<String, GraphNode> nodes) throws JSONException {

        String source = jsonObject.getString("v");
        String target = jsonObject.getString("w");

        JSONObject valueObject = jsonObject.getJSONObject("value");
        boolean isAccessible = valueObject.getBoolean("isAccessible");
        double duration = valueObject.getDouble("duration");

        GraphNode sourceNode = nodes.get(source);
        GraphNode targetNode = nodes.get(target);

        return new GraphEdge(sourceNode, targetNode, duration, isAccessible);
    }

    // Reads the node id from "v" and its position from the nested "value" object. Coordinates use
    // the keys "lat" and "lon", and the floor is a double.
    static GraphNode parseGraphNode(JSONObject jsonObject) throws JSONException {
        String id;
        JSONObject value;

        id = jsonObject.getString("v");

        value = jsonObject.getJSONObject("value");
        double lat = value.getDouble("lat");
        double lng = value.getDouble("lon");
        double floor = value.getDouble("floor");
        // The connector is optional. optJSONObject yields null when it is absent, and
        // parseConnectorInfo then returns null for a node that is not a connector.
        JSONObject jsonConnectorInfo = value.optJSONObject("connector");
        ConnectorInfo connectorInfo = parseConnectorInfo(jsonConnectorInfo);

        return new GraphNode(id, connectorInfo, new LatLng(lat, lng), floor, false);
    }

    // Returns null for a null input so graph nodes without a connector pass straight through. When
    // the object is present, isAccessible, type and direction are all required.
    static ConnectorInfo parseConnectorInfo(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return null;

        boolean isAccessible = jsonObject.getBoolean("isAccessible");
        String type = jsonObject.getString("type");
        String direction = jsonObject.getString("direction");
        return new ConnectorInfo(isAccessible, type, direction);
    }

    // optString gives "" for a missing alias, venueId, name or organizationId, so the builder
    // always receives a non-null string for these four fields.
    public static ApiFilter parseApiFilter(String raw) throws JSONException {
        JSONObject object = new JSONObject(raw);
        ApiFilter.Builder builder = new ApiFilter.Builder()
                .alias(object.optString("alias"))
                .venueId(object.optString("venueId"))
                .name(object.optString("name"))
                .organizationId(object.optString("organizationId"));

        // floor and isVisible are set only when their key exists, which leaves the builder's own
        // defaults in place otherwise. A key that is present with a non-numeric or non-boolean
        // value throws.
        if (object.has("floor")) {
            builder.floor(object.getDouble("floor"));
        }
        if (object.has("isVisible")) {
            builder.isVisible(object.getBoolean("isVisible"));
        }
        return builder.build();
    }

    // Expects a four-number array read as [south lat, west lng, north lat, east lng]. Each side is
    // pushed outward by 0.001 degrees. For example, [48.0, 2.0, 48.1, 2.1] gives a south-west
    // corner of (47.999, 1.999) and a north-east corner of (48.101, 2.101).
    public static LatLngBounds parseBounds(JSONArray jsonArray) throws JSONException {
        LatLng sw = new LatLng(jsonArray.getDouble(0) - 0.001, jsonArray.getDouble(1) - 0.001);
        LatLng ne = new LatLng(jsonArray.getDouble(2) + 0.001, jsonArray.getDouble(3) + 0.001);
        // Including both corners in the builder yields the smallest box that contains them.
        return new LatLngBounds.Builder().include(sw).include(ne).build();
    }

    @NonNull
    public static ConnectorPlace parseConnectorPlace(@NonNull String raw) throws JSONException {
        return parseConnectorPlace(new JSONObject(raw));
    }

    public static ConnectorPlace parseConnectorPlace(JSONObject object) throws JSONException {
        String id = object.getString("_id");
        String venueId = object.getString("venueId");
        // Passing null as the fallback means a missing icon stays null instead of becoming an
        // empty string.
        String icon = object.optString("icon", null);
        Double latitude = object.getDouble("latitude");
        Double longitude = object.getDouble("longitude");
        // Double.MAX_VALUE is the "no floor" sentinel. A missing or unreadable floor maps to it
        // and is then replaced by null. A stored value that really equals Double.MAX_VALUE would
        // be treated as missing as well.
        Double floor = object.optDouble("floor", Double.MAX_VALUE);
        // The boxed Double is unboxed for this == comparison, so values are compared rather than
        // object identities.
        if (floor == Double.MAX_VALUE) {
            floor = null;
        }
        String type = object.getString("type");
        LatLng latLng = new LatLng(latitude, longitude);
        return new ConnectorPlace(id, venueId, latLng, floor, icon, type);
    }

    @NonNull
    public static List<ConnectorPlace> parseConnectorPlaces(@NonNull String raw) throws JSONException {
        List<ConnectorPlace> res = new ArrayList<>();
        JSONArray objects = new JSONArray(raw);
        for (int i = 0; i < objects.length(); i++) {
            res.add(parseConnectorPlace(objects.getJSONObject(i)));
        }
        return res;
    }

    @NonNull
    public static List<ConnectorPlace> parseConnectorPlaces(@NonNull JSONArray array) throws JSONException {
        List<ConnectorPlace> res = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            res.add(parseConnectorPlace(array.getJSONObject(i)));
        }
        return res;
    }

    @NonNull
    public static Direction parseDirection(@NonNull String raw) throws JSONException {
        return parseDirection(new JSONObject(raw));
    }

    // Parses a route response. from, to, distance, traveltime, route and bounds are required. The
    // bounds pass through parseBounds, so they gain the same 0.001 degree margin on each side.
    public static Direction parseDirection(JSONObject object) throws JSONException {
        DirectionPointWrapper from = parseDirectionPointWrapper(object.getJSONObject("from"));
        DirectionPointWrapper to = parseDirectionPointWrapper(object.getJSONObject("to"));
        Double distance = object.getDouble("distance");
        Double traveltime = object.getDouble("traveltime");

        List<Route> route = new ArrayList<>();
        JSONArray routeJSONArray = object.getJSONArray("route");
        for (int i = 0; i < routeJSONArray.length(); i++) {
            route.add(parseRoute(routeJSONArray.getJSONObject(i)));
        }
        LatLngBounds bounds = parseBounds(object.getJSONArray("bounds"));

        List<DirectionPointWrapper> waypoints = new ArrayList<>();
        // Waypoints and subdirections are optional. Without them the lists stay empty rather than
        // null.
        JSONArray waypointsJsonArray = object.optJSONArray("waypoints");
        if (waypointsJsonArray != null) {
            for (int i = 0; i < waypointsJsonArray.length(); i++) {
                waypoints.add(parseDirectionPointWrapper(waypointsJsonArray.getJSONObject(i)));
            }
        }

        List<Direction> subdirections = new ArrayList<>();
        JSONArray subdirectionsJsonArray = object.optJSONArray("subdirections");
        if (subdirectionsJsonArray != null) {
            for (int i = 0; i < subdirectionsJsonArray.length(); i++) {
                // Each subdirection is parsed recursively with this same method, so nested
                // subdirections of any depth are read the same way.
                subdirections.add(parseDirection(subdirectionsJsonArray.getJSONObject(i)));
            }
        }

        return new Direction(from, to, distance, traveltime, route, bounds, waypoints, subdirections);
    }

    public static DirectionPoint parseDirectionPoint(String raw) throws JSONException {
        return parseDirectionPoint(new JSONObject(raw));
    }

    // Dispatches on the "objectClass" string, which is case-sensitive. For example, "Place"
    // reaches parsePlace but "place" matches no case. Any unmatched class makes the method return
    // null rather than throw.
    public static DirectionPoint parseDirectionPoint(JSONObject jsonObject) throws JSONException {
        String objectClass = jsonObject.getString("objectClass");
        switch (objectClass) {
            case "LatLngFloor":
                // A "LatLngFloor" object goes through parseLatLng, so missing coordinates come
                // back as NaN instead of causing an error.
                return parseLatLng(jsonObject);
            case "LatLngFloorInVenue":
                return parseLatLngFloorInVenue(jsonObject);
            case "Place":
                return parsePlace(jsonObject);
            case "PlaceList":
                return parsePlaceList(jsonObject);
        }
        return null;
    }

    // Coordinates and floor are null when their key is absent. When a key is present its value
    // must be numeric, or getDouble throws. The venue, place and place-list ids become "" when
    // missing.
    public static DirectionPointWrapper parseDirectionPointWrapper(JSONObject jsonObject) throws JSONException {
        Double latitude = (jsonObject.has("latitude") ? jsonObject.getDouble("latitude") : null);
        Double longitude = (jsonObject.has("longitude") ? jsonObject.getDouble("longitude") : null);
        Double floor = (jsonObject.has("floor") ? jsonObject.getDouble("floor") : null);
        String venueId = jsonObject.optString("venueId");
        String placeId = jsonObject.optString("placeId");
        String placeListId = jsonObject.optString("placeListId");

        return new DirectionPointWrapper(latitude, longitude, floor,
                venueId, placeId, placeListId);
    }

    public static List<DirectionPoint> parseDirectionPoints(String raw) throws JSONException {
        JSONArray jsonArray = new JSONArray(raw);
        List<DirectionPoint> res = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // An entry whose objectClass is unknown adds a null element, because
            // parseDirectionPoint returns null for it.
            res.add(parseDirectionPoint(jsonArray.getJSONObject(i)));
        }
        return res;
    }

    @NonNull
    public static DistanceResponse parseDistanceResponse(@NonNull String raw) throws JSONException {
        return parseDistanceResponse(new JSONObject(raw));
    }

    // Each entry of the required "distances" array must hold a "to" object plus numeric distance
    // and traveltime. Its "to" fields are read with the same null-or-empty rules as
    // parseDirectionPointWrapper, and all of them are flattened into one
    // DirectionPointWrapperAndDistance.
    public static DistanceResponse parseDistanceResponse(JSONObject object) throws JSONException {
        DirectionPointWrapper from = parseDirectionPointWrapper(object.getJSONObject("from"));
        List<DirectionPointWrapperAndDistance> directions = new ArrayList<>();
        JSONArray distances = object.getJSONArray("distances");
        for (int i = 0; i < distances.length(); i++) {
            JSONObject rawDistance = distances.getJSONObject(i);
            JSONObject to = rawDistance.getJSONObject("to");

            Double latitude = (to.has("latitude") ? to.getDouble("latitude") : null);
            Double longitude = (to.has("longitude") ? to.getDouble("longitude") : null);
            Double floor = (to.has("floor") ? to.getDouble("floor") : null);
            String venueId = to.optString("venueId");
            String placeId = to.optString("placeId");
            String placeListId = to.optString("placeListId");

            Double distance = rawDistance.getDouble("distance");
            Double traveltime = rawDistance.getDouble("traveltime");
            DirectionPointWrapperAndDistance directionPointAndDistance = new DirectionPointWrapperAndDistance(latitude, longitude, floor, venueId, placeId, placeListId, distance, traveltime);

            directions.add(directionPointAndDistance);
        }
        return new DistanceResponse(from, directions);
    }

    @NonNull
    public static Geometry parseGeometry(@NonNull String raw) throws JSONException {
        return parseGeometry(new JSONObject(raw));
    }

    // Only the "Polygon" and "Point" types are handled. Any other type returns null, while a
    // missing "type" key throws. The object is turned back into a string so the GeoJSON library
    // can parse it.
    public static Geometry parseGeometry(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        Geometry geometry = null;
        if (object.getString("type").equals("Polygon")) {
            geometry = parseGeometryPolygon(object);
        }
        if (object.getString("type").equals("Point")) {
            geometry = parseGeometryPoint(object);
        }
        return geometry;
    }

    public static Geometry parseGeometryPoint(JSONObject object) {
        if (object == null) {
            return null;
        }
        return Point.fromJson(object.toString());
    }

    public static Geometry parseGeometryPolygon(JSONObject object) {
        if (object == null) {
            return null;
        }
        return Polygon.fromJson(object.toString());
    }

    // Expects the routing graph under data.nodes and data.edges. Every node is parsed and indexed
    // by id before any edge, because parseGraphEdge looks its endpoints up in that index.
    public static IndoorGraph parseGraph(String graphString) throws JSONException {
        List<GraphNode> nodes = new ArrayList<>();
        List<GraphEdge> edges = new ArrayList<>();
        Map<String, GraphNode> nodeById = new HashMap<>();
        JSONObject jsonObject = new JSONObject(graphString);

        JSONObject graphDataObject = jsonObject.getJSONObject("data");
        JSONArray rawNodes = graphDataObject.getJSONArray("nodes");
        JSONArray rawEdges = graphDataObject.getJSONArray("edges");

        for (int i = 0; i < rawNodes.length(); ++i) {
            GraphNode current = parseGraphNode(rawNodes.getJSONObject(i));
            nodes.add(current);
            // With duplicate node ids, the list keeps both nodes but the map keeps only the later
            // one, so edges resolve to that one.
            nodeById.put(current.getId(), current);
        }
        for (int i = 0; i < rawEdges.length(); ++i) {
            edges.add(parseGraphEdge(rawEdges.getJSONObject(i), nodeById));
        }

        return new IndoorGraph(nodes, edges);
    }

    @NonNull
    public static JSONArray parseJSONArray(@NonNull String raw) throws JSONException {
        return new JSONArray(raw);
    }

    @NonNull
    public static JSONObject parseJSONObject(@NonNull String raw) throws JSONException {
        return new JSONObject(raw);
    }

    // Missing coordinates become NaN through optDouble. The floor is null when the JSON has none.
    public static LatLngFloor parseLatLng(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        double latitude = jsonObject.optDouble("latitude");
        double longitude = jsonObject.optDouble("longitude");
        return new LatLngFloor(latitude, longitude, jsonObject.isNull("floor") ? null : jsonObject.optDouble("floor"));
    }

    // A missing floor becomes null, and a missing venueId becomes "".
    public static LatLngFloor parseLatLngFloorInVenue(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        double latitude = jsonObject.optDouble("latitude");
        double longitude = jsonObject.optDouble("longitude");
        Double floor = jsonObject.isNull("floor") ? null : jsonObject.optDouble("floor");
        String venueId = jsonObject.optString("venueId");
        return new LatLngFloorInVenue(latitude, longitude, floor, venueId);
    }

    @NonNull
    public static Layer parseLayer(@NonNull String raw) throws JSONException {
        return parseLayer(new JSONObject(raw));
    }

    // Reads a map layer. _id, name, type, venueId and geometry are required. Missing optional
    // strings become "", missing tilesMaxZoom and order become 0 through optInt, and the floor
    // uses the same MAX_VALUE-to-null sentinel as connector places.
    public static Layer parseLayer(JSONObject object) throws JSONException {
        String id = object.getString("_id");
        String name = object.getString("name");
        Double floor = object.optDouble("floor", Double.MAX_VALUE);
        if (floor.equals(Double.MAX_VALUE)) {
            floor = null;
        }
        String type = object.getString("type");
        String tilesUrlTemplate = object.optString("tilesUrlTemplate");
        String tilesZipUrl = object.optString("tilesZipUrl");
        String venueId = object.getString("venueId");
        Integer tilesMaxZoom = object.optInt("tilesMaxZoom");
        String featureCollection = object.optString("featureCollection");
        String styleSheet = object.optString("styleSheet");
        JSONArray universesArray = object.optJSONArray("universes");
        // parseUniverses on an array turns each element into a Universe built from that string as
        // its id with an empty name, and it returns null when the array is absent.
        List<Universe> universes = parseUniverses(universesArray);
        Integer order = object.optInt("order");
        JSONObject geometryJsonObject = object.getJSONObject("geometry");
        // The geometry is read as a GeoJSON polygon and serialized again with toJson before it is
        // stored, so the Layer receives the library's own text form.
        Geometry geometry = Polygon.fromJson(geometryJsonObject.toString());
        // The four bounding values share the MAX_VALUE sentinel. Bounds are built only when all
        // four are present, and if any one is missing the layer gets null bounds.
        Double latitudeMin = object.optDouble("latitudeMin", Double.MAX_VALUE);
        Double latitudeMax = object.optDouble("latitudeMax", Double.MAX_VALUE);
        Double longitudeMin = object.optDouble("longitudeMin", Double.MAX_VALUE);
        Double longitudeMax = object.optDouble("longitudeMax", Double.MAX_VALUE);
        LatLngBounds latLngBounds = null;
        if (!latitudeMin.equals(Double.MAX_VALUE) && !latitudeMax.equals(Double.MAX_VALUE) && !longitudeMin.equals(Double.MAX_VALUE) && !longitudeMax.equals(Double.MAX_VALUE)) {
            LatLng southWest = new LatLng(latitudeMin, longitudeMin);
            LatLng northEast = new LatLng(latitudeMax, longitudeMax);
            latLngBounds = new LatLngBounds.Builder().include(southWest).include(northEast).build();
        }

        return new Layer(id, name, floor, type, tilesUrlTemplate, tilesZipUrl, venueId, tilesMaxZoom, universes, featureCollection, styleSheet, order, geometry.toJson(), latLngBounds);
    }

    @NonNull
    public static List<Layer> parseLayers(@NonNull String raw) throws JSONException {
        List<Layer> res = new ArrayList<>();
        JSONArray objects = new JSONArray(raw);
        for (int i = 0; i < objects.length(); i++) {
            res.add(parseLayer(objects.getJSONObject(i)));
        }
        return res;
    }

    @NonNull
    public static List<Layer> parseLayers(@NonNull JSONArray jsonArray) throws JSONException {
        List<Layer> res = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            res.add(parseLayer(jsonArray.getJSONObject(i)));
        }
        return res;
    }

    @NonNull
    public static List<PellatroObject> parsePellatroObject(@NonNull String raw) throws JSONException {
        JSONArray objects = new JSONArray(raw);
        List<PellatroObject> pellatroObjects = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            if (object.getString("objectClass").equals("place")) {
                pellatroObjects.add(parsePlace(object));
            }
            if (object.getString("objectClass").equals("placeList")) {
                pellatroObjects.add(parsePlaceList(object));
            }
        }
        return pellatroObjects;
    }

    @NonNull
    public static Place parsePlace(@NonNull String raw) throws JSONException {
        return parsePlace(new JSONObject(raw));
    }

    // _id, venueId, name and alias are required. The style starts from fixed defaults, then the
    // place type's style overrides them, then the place's own style overrides those. For example,
    // a place type with fillColor "#00FF00" and a place style with fillColor "#0000FF" gives
    // "#0000ff".
    public static Place parsePlace(JSONObject object) throws JSONException {
        String id = object.getString("_id");
        String venueId = object.getString("venueId");
        String name = object.getString("name");
        String alias = object.getString("alias");
        String cache = null;
        // The cache value is read only when a cache object exists. In that case its entry under
        // the "30" key is required, and getString throws if it is missing.
        JSONObject cacheJsonObject = object.optJSONObject("cache");
        if (cacheJsonObject != null) {
            cache = cacheJsonObject.getString("30");
        }

        String markerUrl = "";
        String fillColor = "#FF0000";
        String strokeColor = "#FF0000";
        Boolean markerDisplay = false;
        Integer strokeWidth = 0;
        Double fillOpacity = 0.0;
        Double strokeOpacity = 0.0;

        JSONObject placeTypeObject = object.optJSONObject("placeType");
        if (placeTypeObject != null) {
            JSONObject placeTypeStyleJsonObject = placeTypeObject.optJSONObject("style");
            if (placeTypeStyleJsonObject != null) {
                // null values and empty strings are skipped so they never replace an earlier
                // value. Colors are lowercased, which means the default "#FF0000" stays uppercase
                // only when no style supplies a color.
                if (!placeTypeStyleJsonObject.isNull("markerUrl") && !placeTypeStyleJsonObject.getString("markerUrl").equals("")) {
                    markerUrl = placeTypeStyleJsonObject.getString("markerUrl");
                }
                if (!placeTypeStyleJsonObject.isNull("fillColor") && !placeTypeStyleJsonObject.getString("fillColor").equals("")) {
                    fillColor = placeTypeStyleJsonObject.getString("fillColor").toLowerCase();
                }
                if (!placeTypeStyleJsonObject.isNull("strokeColor") && !placeTypeStyleJsonObject.getString("strokeColor").equals("")) {
                    strokeColor = placeTypeStyleJsonObject.getString("strokeColor").toLowerCase();
                }
                if (!placeTypeStyleJsonObject.isNull("markerDisplay")) {
                    markerDisplay = placeTypeStyleJsonObject.getBoolean("markerDisplay");
                }
                if (!placeTypeStyleJsonObject.isNull("strokeWidth")) {
                    strokeWidth = placeTypeStyleJsonObject.getInt("strokeWidth");
                }
                if (!placeTypeStyleJsonObject.isNull("fillOpacity")) {
                    fillOpacity = placeTypeStyleJsonObject.getDouble("fillOpacity");
                }
                if (!placeTypeStyleJsonObject.isNull("strokeOpacity")) {
                    strokeOpacity = placeTypeStyleJsonObject.getDouble("strokeOpacity");
                }

            }
        }

        // The place's own style is applied after the place type's style, so any non-null value
        // here wins over the type-level value.
        JSONObject styleJsonObject = object.optJSONObject("style");
        if (styleJsonObject != null) {

            if (!styleJsonObject.isNull("markerUrl") && !styleJsonObject.getString("markerUrl").equals("")) {
                markerUrl = styleJsonObject.getString("markerUrl");
            }
            if (!styleJsonObject.isNull("fillColor") && !styleJsonObject.getString("fillColor").equals("")) {
                fillColor = styleJsonObject.getString("fillColor").toLowerCase();
            }
            if (!styleJsonObject.isNull("strokeColor") && !styleJsonObject.getString("strokeColor").equals("")) {
                strokeColor = styleJsonObject.getString("strokeColor").toLowerCase();
            }
            if (!styleJsonObject.isNull("markerDisplay")) {
                markerDisplay = styleJsonObject.getBoolean("markerDisplay");
            }
            if (!styleJsonObject.isNull("strokeWidth")) {
                strokeWidth = styleJsonObject.getInt("strokeWidth");
            }
            if (!styleJsonObject.isNull("fillOpacity")) {
                fillOpacity = styleJsonObject.getDouble("fillOpacity");
            }
            if (!styleJsonObject.isNull("strokeOpacity")) {
                strokeOpacity = styleJsonObject.getDouble("strokeOpacity");
            }

        }
        List<Universe> universes = parseUniverses(object.optJSONArray("universes"));
        List<Translation> translations = parseTranslations(object.optJSONArray("translations"));
        // optBoolean yields false for a missing flag, so a place without isSearchable, isVisible
        // or isClickable is treated as false for each.
        Boolean isSearchable = object.optBoolean("isSearchable");
        Boolean isVisible = object.optBoolean("isVisible");
        Boolean isClickable = object.optBoolean("isClickable");
        JSONArray jsonArray = object.optJSONArray("tags");
        List<String> tags = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                tags.add(jsonArray.getString(i));
            }
        }
        Integer order = object.optInt("order");
        Double floor = object.optDouble("floor", Double.MAX_VALUE);
        if (floor.equals(Double.MAX_VALUE)) {
            floor = null;
        }

        // marker and entrance are optional. A missing object leads to null through parseLatLng's
        // null check.
        LatLngFloor marker = parseLatLng(object.optJSONObject("marker"));
        LatLngFloor entrance = parseLatLng(object.optJSONObject("entrance"));

        String geometry = object.optJSONObject("geometry").toString();
        JSONObject data = object.optJSONObject("data");

        return new Place(id, venueId, name, alias, markerUrl, cache, fillColor,
                strokeColor, fillOpacity, strokeOpacity, strokeWidth,
                order, floor, isSearchable, isVisible, isClickable, marker,
                entrance, geometry, universes, translations, markerDisplay, data);
    }

    @NonNull
    public static PlaceList parsePlaceList(@NonNull String raw) throws JSONException {
        return parsePlaceList(new JSONObject(raw));
    }

    // Unlike parsePlace, this requires the translations and placeIds arrays and the isSearchable
    // boolean, so a missing key throws instead of taking a default.
    public static PlaceList parsePlaceList(JSONObject object) throws JSONException {
        String id = object.getString("_id");
        String name = object.getString("name");
        String alias = object.getString("alias");
        String venueId = object.getString("venueId");
        List<Translation> translations = parseTranslations(object.getJSONArray("translations"));
        List<String> placeIds = new ArrayList<>();
        JSONArray placeIdsJsonArray = object.getJSONArray("placeIds");
        for (int i = 0; i < placeIdsJsonArray.length(); i++) {
            placeIds.add(placeIdsJsonArray.getString(i));
        }
        String icon = object.optString("icon");
        boolean isSearchable = object.getBoolean("isSearchable");
        JSONObject data = object.optJSONObject("data");
        return new PlaceList(id, name, alias, translations, placeIds, icon, isSearchable, venueId, data);
    }

    @NonNull
    public static List<PlaceList> parsePlaceLists(@NonNull String raw) throws JSONException {
        List<PlaceList> placeLists = new ArrayList<>();
        JSONArray objects = new JSONArray(raw);
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            placeLists.add(parsePlaceList(object));
        }
        return placeLists;
    }

    @NonNull
    public static List<Place> parsePlaces(@NonNull String raw) throws JSONException {
        List<Place> places = new ArrayList<>();
        JSONArray objects = new JSONArray(raw);
        for (int i = 0; i < objects.length(); i++) {
            places.add(parsePlace(objects.getJSONObject(i)));
        }
        return places;
    }

    public static List<Place> parsePlaces(@NonNull JSONArray jsonArray) throws JSONException {
        List<Place> res = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            res.add(parsePlace(jsonArray.getJSONObject(i)));
        }
        return res;
    }

    // A floor key that is absent or JSON null becomes null. isStart and isEnd default to false,
    // and distance, timeToEnd, bounds and path are required.
    public static Route parseRoute(JSONObject object) throws JSONException {
        Double floor = (!object.isNull("floor") ? object.getDouble("floor") : null);
        Double fromFloor = (!object.isNull("fromFloor") ? object.getDouble("fromFloor") : null);
        Double toFloor = (!object.isNull("toFloor") ? object.getDouble("toFloor") : null);
        Boolean isStart = object.optBoolean("isStart", false);
        Boolean isEnd = object.optBoolean("isEnd", false);
        Double distance = object.getDouble("distance");
        Double timeToEnd = object.getDouble("timeToEnd");
        LatLngBounds bounds = parseBounds(object.getJSONArray("bounds"));
        String connectorTypeTo = object.optString("connectorTypeTo");
        String connectorTypeFrom = object.optString("connectorTypeFrom");

        List<LatLng> path = new ArrayList<>();
        JSONArray pathDirections = object.getJSONArray("path");
        for (int i = 0; i < pathDirections.length(); i++) {
            // Each path point is a two-number array passed as (first, second) into LatLng, that is
            // latitude then longitude. For example, [48.85, 2.35] becomes LatLng(48.85, 2.35).
            LatLng latLng = new LatLng(pathDirections.getJSONArray(i).getDouble(0), pathDirections.getJSONArray(i).getDouble(1));
            path.add(latLng);
        }

        return new Route(floor, fromFloor, toFloor, isStart, isEnd, distance, timeToEnd, bounds, distance, connectorTypeTo, connectorTypeFrom, path);
    }

    // The four id and query fields become "" when missing. An objectClass filter is set only when
    // the key holds an array, whose strings are copied into a String[].
    public static SearchParams parseSearchParams(String raw) throws JSONException {
        JSONObject object = new JSONObject(raw);
        SearchParams.Builder builder = new SearchParams.Builder()
                .setVenueId(object.optString("venueId"))
                .setOrganizationId(object.optString("organizationId"))
                .setQuery(object.optString("query"))
                .setUniverseId(object.optString("universeId"));

        JSONArray objectClasses = object.optJSONArray("objectClass");
        if (objectClasses != null) {
            String[] objectClassesArray = new String[objectClasses.length()];
            for (int i = 0; i < objectClasses.length(); ++i) {
                objectClassesArray[i] = objectClasses.getString(i);
            }
            builder.setObjectClass(objectClassesArray);
        }
        return builder.build();
    }

    @NonNull
    public static List<PellatroObject> parseSearchResponse(@NonNull String raw) throws JSONException {
        List<PellatroObject> res = new ArrayList<>();
        JSONObject responseObject = new JSONObject(raw);
        JSONArray objects = responseObject.getJSONArray("hits");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            String objectClass = object.getString("objectClass");
            PellatroObject resObject = null;
            if ("place".equals(objectClass)) {
                resObject = parsePlace(object);
            } else if ("venue".equals(objectClass)) {
                resObject = parseVenue(object);
            } else if ("placeList".equals(objectClass)) {
                resObject = parsePlaceList(object);
            }
            if (resObject != null) {
                res.add(resObject);
            }
        }
        return res;
    }

    // Missing keys are not rejected. optString gives "", optDouble gives NaN for the opacities,
    // optInt gives 0 and optBoolean gives false, and every value, defaults included, is passed to
    // the builder.
    public static Style parseStyle(String raw) throws JSONException {
        JSONObject object = new JSONObject(raw);
        String fillColor = object.optString("fillColor");
        Double fillOpacity = object.optDouble("fillOpacity");
        String strokeColor = object.optString("strokeColor");
        Double strokeOpacity = object.optDouble("strokeOpacity");
        Integer strokeWidth = object.optInt("strokeWidth");
        Boolean markerDisplay = object.optBoolean("markerDisplay");
        Boolean shapeDisplay = object.optBoolean("shapeDisplay");
        String markerUrl = object.optString("markerUrl");

        return new Style.Builder()
                .markerDisplay(markerDisplay)
                .setFillColor(fillColor)
                .setFillOpacity(fillOpacity)
                .setMarkerUrl(markerUrl)
                .setStrokeColor(strokeColor)
                .setStrokeOpacity(strokeOpacity)
                .setStrokeWidth(strokeWidth)
                .shapeDisplay(shapeDisplay)
                .build();
    }

    // The id joins the sheet id and class key with no separator. For example, sheet "s1" and class
    // "room" give "s1room". Opacities and stroke width default to 1.0 and are narrowed to float.
    public static StyleClass parseStyleClass(String styleSheetId, String styleClassId, JSONObject object) {
        String id = styleSheetId + styleClassId;
        String className = styleClassId;
        String fillColor = object.optString("fillColor");
        String strokeColor = object.optString("strokeColor");
        Double fillOpacity = object.optDouble("fillOpacity", 1.0);
        Double strokeOpacity = object.optDouble("strokeOpacity", 1.0);
        Double strokeWidth = object.optDouble("strokeWidth", 1.0);
        return new StyleClass(
                id,
                className,
                fillOpacity.floatValue(),
                fillColor,
                strokeOpacity.floatValue(),
                strokeWidth.floatValue(),
                strokeColor
        );
    }

    public static List<StyleClass> parseStyleClasses(String styleSheetId, JSONObject styleClassesJsonObject) throws JSONException {
        List<StyleClass> styleClasses = new ArrayList<>();

        // Each key of the "style" object names one style class, and its value must be an object,
        // or getJSONObject throws.
        Iterator<String> keys = styleClassesJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            styleClasses.add(parseStyleClass(styleSheetId, key, styleClassesJsonObject.getJSONObject(key)));
        }
        return styleClasses;
    }

    @NonNull
    public static StyleSheet parseStyleSheet(@NonNull String raw) throws JSONException {
        return parseStyleSheet(new JSONObject(raw));
    }

    // The sheet's _id is passed down so every class id it contains is prefixed with it.
    public static StyleSheet parseStyleSheet(JSONObject object) throws JSONException {
        String id = object.getString("_id");
        String name = object.getString("name");
        List<StyleClass> styleClasses = parseStyleClasses(id, object.getJSONObject("style"));
        return new StyleSheet(id, name, styleClasses);
    }

    public static List<StyleSheet> parseStyleSheets(JSONArray jsonArray) throws JSONException {
        List<StyleSheet> res = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            res.add(parseStyleSheet(jsonArray.getJSONObject(i)));
        }
        return res;
    }

    public static Translation parseTranslation(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        String id = jsonObject.getString("_id");
        String title = jsonObject.optString("title");
        String subTitle = jsonObject.optString("subTitle");
        String details = jsonObject.optString("details");
        String language = jsonObject.optString("language");
        return new Translation(id, title, subTitle, details, language);
    }

    // Returns null rather than an empty list for a missing array. An element that is not an object
    // gives null from optJSONObject, so it adds a null entry to the list.
    public static List<Translation> parseTranslations(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        List<Translation> res = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            res.add(parseTranslation(jsonArray.optJSONObject(i)));
        }
        return res;
    }

    @NonNull
    public static Universe parseUniverse(@NonNull String raw) throws JSONException {
        return parseUniverse(new JSONObject(raw));
    }

    // Expects a full universe object with _id and name. This differs from
    // parseUniverses(JSONArray), which receives only id strings.
    public static Universe parseUniverse(JSONObject object) throws JSONException {
        String id = object.getString("_id");
        String name = object.getString("name");
        return new Universe(id, name);
    }

    @NonNull
    public static List<Universe> parseUniverses(@NonNull String raw) throws JSONException {
        List<Universe> universes = new ArrayList<>();
        JSONArray objects = new JSONArray(raw);
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            universes.add(parseUniverse(object));
        }
        return universes;
    }

    public static List<Universe> parseUniverses(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        List<Universe> universes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            universes.add(new Universe(jsonArray.getString(i), ""));
        }
        return universes;
    }

    @NonNull
    public static ParsedUrlObject parseUrlObject(@NonNull String raw) throws JSONException {
        // Every field starts as null and is filled only when its key is present, so the result
        // carries exactly the parts the payload contains.
        JSONObject object = new JSONObject(raw);
        Venue venue = null;
        Place place = null;
        String accessKey = null;
        IndoorLocation indoorLocation = null;
        Double zoom = null;
        Double floor = null;
        String type = null;
        LatLngBounds latLngBounds = null;
        Direction direction = null;
        Universe universe = null;
        Boolean accessibility = null;
        DirectionPoint from = null;
        DirectionPoint to = null;
        String language = null;

        if (object.has("venue")) {
            venue = parseVenue(object.getJSONObject("venue"));
        }
        if (object.has("place")) {
            place = parsePlace(object.getJSONObject("place"));
        }
        if (object.has("accessKey")) {
            accessKey = object.getString("accessKey");
        }
        if (object.has("indoorLocation")) {
            JSONObject rawIndoorLocation = object.getJSONObject("indoorLocation");

            // The location is tagged with the "url" provider. latitude, longitude, timestamp and
            // accuracy are all required when indoorLocation is present, and the floor is nullable.
            Location location = new Location("url");
            location.setLatitude(rawIndoorLocation.getDouble("latitude"));
            location.setLongitude(rawIndoorLocation.getDouble("longitude"));
            location.setTime(rawIndoorLocation.getLong("timestamp"));
            location.setAccuracy((float) rawIndoorLocation.getDouble("accuracy"));
            Double indoorLocationFloor = (!rawIndoorLocation.isNull("floor") ? rawIndoorLocation.getDouble("floor") : null);
            indoorLocation = new IndoorLocation(location, indoorLocationFloor);
        }
        if (object.has("type")) {
            type = object.getString("type");
        }
        if (object.has("floor")) {
            // A floor present but not readable as a number falls back to the sentinel and becomes
            // null. Floor is then null both when the key is absent and when it cannot be read.
            floor = object.optDouble("floor", Double.MAX_VALUE);
            if (floor == Double.MAX_VALUE) floor = null;
        }

        if (object.has("universe")) {
            universe = parseUniverse(object.getJSONObject("universe"));
        }
        if (object.has("bounds")) {
            JSONArray rawBounds = object.getJSONArray("bounds");
            JSONArray sw = rawBounds.getJSONArray(0);
            JSONArray ne = rawBounds.getJSONArray(1);
            // bounds is a pair [sw, ne] of [lat, lng] arrays. They are passed to LatLngBounds.from
            // in the order north, east, south, west.
            latLngBounds = LatLngBounds.from(ne.getDouble(0), ne.getDouble(1), sw.getDouble(0), sw.getDouble(1));
        }
        if (object.has("direction")) {
            direction = parseDirection(object.getJSONObject("direction"));
        }
        if (object.has("from")) {
            JSONObject rawFrom = object.getJSONObject("from");
            String objectClassFrom = rawFrom.getString("objectClass");

            // For "beacon" the position comes from the nested location object's lat and lon, with
            // the floor on the outer object. Any objectClass other than beacon, place or location
            // leaves from as null.
            LatLngFloor beacon = null;
            if (objectClassFrom.equals("beacon")) {
                JSONObject beaconLocation = rawFrom.getJSONObject("location");
                beacon = new LatLngFloor(beaconLocation.getDouble("lat"), beaconLocation.getDouble("lon"), rawFrom.getDouble("floor"));
            }
            from = beacon;

            // These class names are lowercase and differ from those used by parseDirectionPoint.
            // Both the "place" and "location" forms require a floor, and getDouble throws if it is
            // missing.
            if (objectClassFrom.equals("place")) {
                from = parsePlace(rawFrom);
            }
            if (objectClassFrom.equals("location")) {
                from = new LatLngFloor(rawFrom.getDouble("lat"), rawFrom.getDouble("lon"), rawFrom.getDouble("floor"));
            }
        }
        if (object.has("to")) {
            JSONObject rawTo = object.getJSONObject("to");
            String objectClassTo = rawTo.getString("objectClass");

            // Same decoding as for "from": the beacon position is taken from its nested location,
            // and any unknown objectClass leaves to as null.
            LatLngFloor beacon = null;
            if (objectClassTo.equals("beacon")) {
                JSONObject beaconLocation = rawTo.getJSONObject("location");
                beacon = new LatLngFloor(beaconLocation.getDouble("lat"), beaconLocation.getDouble("lon"), rawTo.getDouble("floor"));
            }
            to = beacon;

            if (objectClassTo.equals("place")) {
                to = parsePlace(rawTo);
            }
            if (objectClassTo.equals("location")) {
                to = new LatLngFloor(rawTo.getDouble("lat"), rawTo.getDouble("lon"), rawTo.getDouble("floor"));
            }
        }
        if (object.has("accessibility")) {
            accessibility = object.getBoolean("accessibility");
        }
        if (object.has("language")) {
            language = object.getString("language");
        }
        if (object.has("zoom")) {
            zoom = object.getDouble("zoom");
        }

        return new ParsedUrlObject(venue, accessKey, indoorLocation, floor, type, latLngBounds, place, from, to, direction, accessibility, universe, language, zoom);
    }

    // Missing displayName or email become "" through optString.
    public static UserInfo parseUser(String raw) throws JSONException {
        JSONObject object = new JSONObject(raw);
        String displayName = object.optString("displayName");
        String email = object.optString("email");
        return new UserInfo(displayName, email);
    }

    @NonNull
    public static Venue parseVenue(@NonNull String raw) throws JSONException {
        return parseVenue(new JSONObject(raw));
    }

    // Venue parsing requires _id, name, alias, defaultLanguage, the supportedLanguages array and
    // the geometry object. Universes and translations become null when absent, and the qrcode and
    // ibeacon flags default to false.
    public static Venue parseVenue(JSONObject object) throws JSONException {
        String id = object.getString("_id");
        String name = object.getString("name");
        String alias = object.getString("alias");
        String defaultLanguage = object.getString("defaultLanguage");
        JSONArray rawSupportedLanguages = object.getJSONArray("supportedLanguages");
        List<String> supportedLanguages = new ArrayList<>();
        for (int i = 0; i < rawSupportedLanguages.length(); i++) {
            supportedLanguages.add(rawSupportedLanguages.getString(i));
        }
        String icon = object.optString("icon", "https://cdn.example/sdk/js/images/venue-50.png");
        // A default icon is used when the key is missing, holds an empty string, or holds the
        // literal text "null".
        if ("null".equals(icon) || "".equals(icon)) {
            icon = "https://cdn.example/sdk/js/images/venue-50.png";
        }

        String cache = null;
        JSONObject cacheJsonObject = object.optJSONObject("cache");
        if (cacheJsonObject != null) {
            cache = cacheJsonObject.getString("30");
        }

        LatLngFloor marker = parseLatLng(object.optJSONObject("marker"));
        LatLngFloor defaultCenter = parseLatLng(object.optJSONObject("defaultCenter"));
        // defaultZoom is null when the key is absent or JSON null. Otherwise it must be numeric.
        Double defaultZoom = (!object.isNull("defaultZoom") ? object.getDouble("defaultZoom") : null);
        String geometry = object.optJSONObject("geometry").toString();
        List<Universe> universes = parseUniverses(object.optJSONArray("universes"));
        List<Translation> translations = parseTranslations(object.optJSONArray("translations"));
        Boolean areQrcodesDeployed = object.optBoolean("areQrcodesDeployed");
        Boolean areIbeaconsDeployed = object.optBoolean("areIbeaconsDeployed");
        // The date is read in the device's default time zone. parse reads from the start of the
        // text, so any fraction or zone suffix after the seconds is ignored.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date updated;
        try {
            // A missing "updated" gives "", which cannot be parsed. The resulting ParseException,
            // like one from any other unreadable date, sets updated to the current time instead of
            // failing.
            updated = format.parse(object.optString("updated"));
        } catch (ParseException e) {
            updated = new Date();
        }
        JSONObject data = object.optJSONObject("data");
        JSONObject indoorLocationProviders = object.optJSONObject("indoorLocationProviders");
        return new Venue(id, name, alias, defaultLanguage, supportedLanguages, icon, cache, marker,
                defaultCenter, defaultZoom, geometry, universes, translations, areQrcodesDeployed,
                areIbeaconsDeployed, updated, data, indoorLocationProviders);
    }

    @NonNull
    public static List<Venue> parseVenues(@NonNull String raw) throws JSONException {
        List<Venue> res = new ArrayList<>();
        JSONArray objects = new JSONArray(raw);
        for (int i = 0; i < objects.length(); i++) {
            res.add(parseVenue(objects.getJSONObject(i)));
        }
        return res;
    }

    @NonNull
    public static List<Venue> parseVenues(@NonNull JSONArray jsonArray) throws JSONException {
        List<Venue> res = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            res.add(parseVenue(jsonArray.getJSONObject(i)));
        }
        return res;
    }
}
