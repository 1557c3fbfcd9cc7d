/*
 * Turns the api package's model objects into org.json trees, and most converters tag their object
 * with an "objectClass" string naming the type. Top-level converters such as venueToJson,
 * placeToJson, directionToJson and layerToJson hand their lists to array helpers, which call the
 * matching single-object converter for each element. A Direction therefore expands into routes,
 * each with a path and bounds, plus waypoints and nested subdirections. Because JSONObject.put
 * with a null value removes the key, null getters and null-returning helpers make a key disappear
 * rather than appear as JSON null. The methods share no state and can be called in any order, and
 * each JSONException is passed straight up to the caller.
 */
package io.pellatro.mapwizeformapbox.api;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields: each method is static, depends only on its argument and returns a freshly built
 * JSON value.
 */
class ApiJsonConverter {

    /**
     * A null display name or email leaves that key out, so the object may hold only "objectClass".
     */
    static JSONObject userInfoToJson(UserInfo userInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "UserInfo");
        jsonObject.put("displayName", userInfo.getDisplayName());
        jsonObject.put("email", userInfo.getEmail());
        return jsonObject;
    }

    /**
     * The venue must be non-null, and so must its supported languages, universes and translations,
     * which are iterated, and its update time, which is dereferenced. Marker and default center
     * may be null and are then omitted.
     */
    static JSONObject venueToJson(Venue venue) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "Venue");
        jsonObject.put("_id", venue.getId());
        jsonObject.put("name", venue.getName());
        jsonObject.put("alias", venue.getAlias());
        jsonObject.put("defaultLanguage", venue.getDefaultLanguage());


        // The languages keep the list's order as plain strings, unlike universes and translations,
        // which become tagged objects.
        JSONArray jsonArray = new JSONArray();
        for (String language : venue.getSupportedLanguages()) {
            jsonArray.put(language);
        }
        jsonObject.put("supportedLanguages", jsonArray);

        jsonObject.put("icon", venue.getIcon());
        // The base64 icon is nested under the literal key "30" inside "cache", while the icon
        // reference itself stays at the top level as "icon".
        JSONObject cache = new JSONObject();
        cache.put("30", venue.getIconBase64());
        jsonObject.put("cache", cache);

        jsonObject.put("marker", latLngToJson(venue.getMarker()));
        jsonObject.put("defaultCenter", latLngToJson(venue.getDefaultCenter()));
        jsonObject.put("defaultZoom", venue.getDefaultZoom());
        // The geometry is kept as text on the model and is parsed back into an object here, so
        // text that is not a JSON object makes this throw JSONException and no venue JSON is
        // returned.
        jsonObject.put("geometry", new JSONObject(venue.getGeometryAsString()));
        jsonObject.put("universes", universesToJson(venue.getUniverses()));
        jsonObject.put("translations", translationsToJson(venue.getTranslations()));
        jsonObject.put("areQrcodesDeployed", venue.getAreQrcodesDeployed());
        jsonObject.put("areIbeaconsDeployed", venue.getAreIbeaconsDeployed());
        // Only the number returned by getTime() is written, so readers receive a numeric timestamp
        // rather than a formatted date.
        jsonObject.put("updated", venue.getUpdated().getTime());
        jsonObject.put("data", venue.getData());
        jsonObject.put("indoorLocationProviders", venue.getIndoorLocationProviders());

        return jsonObject;
    }

    /**
     * Builds the request body in compact form: points carry only their non-null fields plus short
     * coordinate aliases, and the accessibility and waypoint-optimisation flags are grouped under
     * "options".
     */
    static JSONObject directionRequestToJson(DirectionRequest directionRequest) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "DirectionRequestObject");
        // A null origin comes back null from the compact converter, and put then drops "from"
        // altogether.
        jsonObject.put("from", directionPointWrapperToCompactJson(directionRequest.getFrom()));
        // A null destination or waypoint list yields null, so "to" or "waypoints" is omitted
        // instead of being sent as an empty array.
        jsonObject.put("to", nullableWaypointsToJson(directionRequest.getTo()));
        jsonObject.put("waypoints", nullableWaypointsToJson(directionRequest.getWaypoints()));
        JSONObject options = new JSONObject();
        options.put("isAccessible", directionRequest.isAccessible());
        options.put("waypointOptimize", directionRequest.isWaypointOptimize());
        jsonObject.put("options", options);
        return jsonObject;
    }

    /**
     * Unlike the venue, the place's icon URL is written only inside "style" as "markerUrl", not as
     * a top-level "icon" key.
     */
    static JSONObject placeToJson(Place place) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "Place");
        jsonObject.put("_id", place.getId());
        jsonObject.put("venueId", place.getVenueId());
        jsonObject.put("name", place.getName());
        jsonObject.put("alias", place.getAlias());

        JSONObject cache = new JSONObject();
        cache.put("30", place.getIconBase64());
        jsonObject.put("cache", cache);

        // The nested style uses the same key names as styleToJson but has no "objectClass" and no
        // "shapeDisplay".
        JSONObject style = new JSONObject();
        style.put("markerUrl", place.getIcon());
        style.put("fillColor", place.getFillColor());
        style.put("strokeColor", place.getStrokeColor());
        style.put("markerDisplay", place.getMarkerDisplay());
        style.put("strokeWidth", place.getStrokeWidth());
        style.put("fillOpacity", place.getFillOpacity());
        style.put("strokeOpacity", place.getStrokeOpacity());
        jsonObject.put("style", style);

        jsonObject.put("universes", universesToJson(place.getUniverses()));


        jsonObject.put("translations", translationsToJson(place.getTranslations()));


        jsonObject.put("isSearchable", place.getSearchable());
        jsonObject.put("isVisible", place.getVisible());
        jsonObject.put("isClickable", place.getClickable());
        jsonObject.put("order", place.getOrder());
        jsonObject.put("floor", place.getFloor());
        // Either point may be null; latLngToJson returns null and the key is then left out.
        jsonObject.put("marker", latLngToJson(place.getMarker()));
        jsonObject.put("entrance", latLngToJson(place.getEntrance()));
        jsonObject.put("geometry", new JSONObject(place.getGeometryAsString()));
        jsonObject.put("data", place.getData());
        return jsonObject;
    }

    static JSONObject styleToJson(Style style) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "Style");
        jsonObject.put("fillColor", style.getFillColor());
        jsonObject.put("fillOpacity", style.getFillOpacity());
        jsonObject.put("markerDisplay", style.getMarkerDisplay());
        jsonObject.put("markerUrl", style.getMarkerUrl());
        jsonObject.put("shapeDisplay", style.getShapeDisplay());
        jsonObject.put("strokeColor", style.getStrokeColor());
        jsonObject.put("strokeOpacity", style.getStrokeOpacity());
        jsonObject.put("strokeWidth", style.getStrokeWidth());
        return jsonObject;
    }

    /**
     * The place ids and translations lists must be non-null because both are iterated. The tag is
     * written exactly as "Placelist".
     */
    static JSONObject placeListToJson(PlaceList placeList) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "Placelist");
        jsonObject.put("_id", placeList.getId());
        jsonObject.put("venueId", placeList.getVenueId());
        jsonObject.put("name", placeList.getName());
        jsonObject.put("alias", placeList.getAlias());
        jsonObject.put("translations", translationsToJson(placeList.getTranslations()));
        JSONArray places = new JSONArray();
        for (String placeId: placeList.getPlaceIds()) {
            places.put(placeId);
        }
        jsonObject.put("placeIds", places);
        jsonObject.put("icon", placeList.getIcon());
        jsonObject.put("isSearchable", placeList.isSearchable());
        return jsonObject;
    }

    /**
     * Returns null for a null wrapper so callers can pass the result straight to put and have the
     * key dropped.
     */
    static JSONObject directionPointWrapperToCompactJson(DirectionPointWrapper directionPointWrapper) throws JSONException {
        if (directionPointWrapper == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "DirectionPointWrapper");
        // Each coordinate is written under every alias, so a point at latitude 48.85, longitude
        // 2.35 and floor 1 yields "latitude" and "lat" set to 48.85, "longitude", "lon" and "lng"
        // set to 2.35, and "floor" set to 1.
        if (directionPointWrapper.getLatitude() != null) {
            jsonObject.put("latitude", directionPointWrapper.getLatitude());
            jsonObject.put("lat", directionPointWrapper.getLatitude());
        }
        if (directionPointWrapper.getLongitude() != null) {
            jsonObject.put("longitude", directionPointWrapper.getLongitude());
            jsonObject.put("lon", directionPointWrapper.getLongitude());
            jsonObject.put("lng", directionPointWrapper.getLongitude());
        }
        if (directionPointWrapper.getFloor() != null) {
            jsonObject.put("floor", directionPointWrapper.getFloor());
        }
        if (directionPointWrapper.getPlaceId() != null) {
            jsonObject.put("placeId", directionPointWrapper.getPlaceId());
        }
        if (directionPointWrapper.getPlaceListId() != null) {
            jsonObject.put("placeListId", directionPointWrapper.getPlaceListId());
        }
        if (directionPointWrapper.getVenueId() != null) {
            jsonObject.put("venueId", directionPointWrapper.getVenueId());
        }

        return jsonObject;
    }

    /**
     * Full form with long key names only. The wrapper must be non-null, but any null field is
     * simply absent from the result.
     */
    static JSONObject directionPointWrapperToJson(DirectionPointWrapper directionPointWrapper) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "DirectionPointWrapper");
        jsonObject.put("latitude", directionPointWrapper.getLatitude());
        jsonObject.put("longitude", directionPointWrapper.getLongitude());
        jsonObject.put("floor", directionPointWrapper.getFloor());
        jsonObject.put("placeId", directionPointWrapper.getPlaceId());
        jsonObject.put("venueId", directionPointWrapper.getVenueId());
        jsonObject.put("placeListId", directionPointWrapper.getPlaceListId());
        return jsonObject;
    }

    /**
     * The location fields go into a nested "to" object that has no "objectClass", while "distance"
     * and "traveltime" stay beside the outer tag.
     */
    static JSONObject directionPointWrapperAndDistanceToJson(DirectionPointWrapperAndDistance directionPointWrapperAndDistance) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject to = new JSONObject();
        jsonObject.put("objectClass", "DirectionPointWrapperAndDistance");
        to.put("latitude", directionPointWrapperAndDistance.getLatitude());
        to.put("longitude", directionPointWrapperAndDistance.getLongitude());
        to.put("floor", directionPointWrapperAndDistance.getFloor());
        to.put("placeId", directionPointWrapperAndDistance.getPlaceId());
        to.put("venueId", directionPointWrapperAndDistance.getVenueId());
        to.put("placeListId", directionPointWrapperAndDistance.getPlaceListId());
        jsonObject.put("to", to);
        jsonObject.put("distance", directionPointWrapperAndDistance.getDistance());
        jsonObject.put("traveltime", directionPointWrapperAndDistance.getTraveltime());
        return jsonObject;
    }

    /**
     * From and to must be non-null here, unlike in the request converter, and they use the full
     * form without short aliases.
     */
    static JSONObject directionToJson(Direction direction) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "Direction");
        jsonObject.put("from", directionPointWrapperToJson(direction.getFrom()));
        jsonObject.put("to", directionPointWrapperToJson(direction.getTo()));
        jsonObject.put("distance", direction.getDistance());
        jsonObject.put("traveltime", direction.getTraveltime());

        // Routes and subdirections must be non-null lists. A null waypoint list becomes an empty
        // array rather than an omitted key.
        jsonObject.put("routes", routesToJson(direction.getRoutes()));
        jsonObject.put("bounds", latLngBoundsToJson(direction.getBounds()));
        jsonObject.put("waypoints", waypointsToJson(direction.getWaypoints()));
        // This recurses through directionsToJson back into directionToJson, so every nested
        // direction goes through the same rules and recursion stops at an empty subdirection list.
        jsonObject.put("subdirections", directionsToJson(direction.getSubdirections()));
        return jsonObject;
    }

    /**
     * The subtitle is written under "subTitle" with a capital T, which is the key readers of this
     * JSON must use.
     */
    static JSONObject translationToJson(Translation translation) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "Translation");
        jsonObject.put("_id", translation.getId());
        jsonObject.put("title", translation.getTitle());
        jsonObject.put("subTitle", translation.getSubtitle());
        jsonObject.put("details", translation.getDetails());
        jsonObject.put("language", translation.getLanguage());
        return jsonObject;
    }

    /**
     * The feature collection, style sheet id and geometry are renamed to "featureCollection",
     * "styleSheet" and "geometry". The geometry text must parse as a JSON object, and the layer's
     * bounds must be non-null.
     */
    static JSONObject layerToJson(Layer layer) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "Layer");
        jsonObject.put("_id", layer.getId());
        jsonObject.put("venueId", layer.getVenueId());
        jsonObject.put("name", layer.getName());
        jsonObject.put("floor", layer.getFloor());
        jsonObject.put("type", layer.getType());
        jsonObject.put("tilesUrlTemplate", layer.getTilesUrlTemplate());
        jsonObject.put("tilesZipUrl", layer.getTilesZipUrl());
        jsonObject.put("tilesMaxZoom", layer.getTilesMaxZoom());
        jsonObject.put("featureCollection", layer.getFeatures());
        jsonObject.put("styleSheet", layer.getStyleSheetId());
        jsonObject.put("universes", universesToJson(layer.getUniverses()));
        jsonObject.put("order", layer.getOrder());
        jsonObject.put("geometry", new JSONObject(layer.getGeometryJson()));

        // Unlike latLngBoundsToJson, bounds are split into four named keys. South 48.80, north
        // 48.90, west 2.25 and east 2.42 give latitudeMin 48.80, latitudeMax 48.90, longitudeMin
        // 2.25 and longitudeMax 2.42.
        jsonObject.put("latitudeMin", layer.getBounds().getLatSouth());
        jsonObject.put("latitudeMax", layer.getBounds().getLatNorth());

        jsonObject.put("longitudeMin", layer.getBounds().getLonWest());
        jsonObject.put("longitudeMax", layer.getBounds().getLonEast());

        return jsonObject;
    }

    /**
     * Bounds and path must be non-null. The path becomes an array of coordinate pairs, not tagged
     * LatLng objects.
     */
    static JSONObject routeToJson(Route route) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "Route");
        jsonObject.put("floor", route.getFloor());
        jsonObject.put("fromFloor", route.getFromFloor());
        jsonObject.put("toFloor", route.getToFloor());
        jsonObject.put("isStart", route.getStart());
        jsonObject.put("isEnd", route.getEnd());
        jsonObject.put("distance", route.getDistance());
        jsonObject.put("timeToEnd", route.getTimeToEnd());
        jsonObject.put("bounds", latLngBoundsToJson(route.getBounds()));
        jsonObject.put("connectorTypeTo", route.getConnectorTypeTo());
        jsonObject.put("connectorTypeFrom", route.getConnectorTypeFrom());
        jsonObject.put("path", pathToJson(route.getPath()));
        return jsonObject;
    }

    static JSONObject universeToJson(Universe universe) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "Universe");
        jsonObject.put("_id", universe.getId());
        jsonObject.put("name", universe.getName());
        return jsonObject;
    }

    /**
     * Same shape as latLngFloorToJson, plus the venue id.
     */
    static JSONObject latLngFloorInVenueToJson(LatLngFloorInVenue latLngFloorInVenue) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "LatLngFloorInVenue");
        jsonObject.put("latitude", latLngFloorInVenue.getLatitude());
        jsonObject.put("longitude", latLngFloorInVenue.getLongitude());
        jsonObject.put("floor", latLngFloorInVenue.getFloor());
        jsonObject.put("venueId", latLngFloorInVenue.getVenueId());
        return jsonObject;
    }

    static JSONObject latLngFloorToJson(LatLngFloor latLngFloor) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "LatLngFloor");
        jsonObject.put("latitude", latLngFloor.getLatitude());
        jsonObject.put("longitude", latLngFloor.getLongitude());
        jsonObject.put("floor", latLngFloor.getFloor());
        return jsonObject;
    }

    /**
     * Each filter criterion left null is omitted, so the object carries only the criteria actually
     * set.
     */
    static JSONObject apiFilterToJson(ApiFilter apiFilter) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "ApiFilter");
        jsonObject.put("venueId", apiFilter.getVenueId());
        jsonObject.put("universeId", apiFilter.getUniverseId());
        jsonObject.put("isVisible", apiFilter.getVisible());
        jsonObject.put("alias", apiFilter.getAlias());
        jsonObject.put("name", apiFilter.getName());
        jsonObject.put("floor", apiFilter.getFloor());
        jsonObject.put("organizationId", apiFilter.getOrganizationId());
        return jsonObject;
    }

    /**
     * The null check lets callers hand optional points straight to put, where a null result
     * removes the key.
     */
    static JSONObject latLngToJson(LatLng latLng) throws JSONException {
        if (latLng == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectClass", "LatLng");
        jsonObject.put("latitude", latLng.getLatitude());
        jsonObject.put("longitude", latLng.getLongitude());
        return jsonObject;
    }

    /**
     * A null list gives an empty array, so the "waypoints" key is always present in a Direction's
     * JSON.
     */
    static JSONArray waypointsToJson(List<DirectionPointWrapper> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        if (list == null) {
            return jsonArray;
        }
        for (DirectionPointWrapper directionPointWrapper: list) {
            jsonArray.put(directionPointWrapperToJson(directionPointWrapper));
        }
        return jsonArray;
    }

    /**
     * Differs from waypointsToJson in two ways: a null list gives null, so the key is omitted, and
     * each element is written in compact form. A null element stays in the array as a null entry.
     */
    static JSONArray nullableWaypointsToJson(List<DirectionPointWrapper> list) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (DirectionPointWrapper directionPointWrapper: list) {
            jsonArray.put(directionPointWrapperToCompactJson(directionPointWrapper));
        }
        return jsonArray;
    }

    /**
     * Iterating a null list throws NullPointerException, so callers must pass at least an empty
     * list. The same holds for the universe, translation, route, distance and path helpers below.
     */
    static JSONArray directionsToJson(List<Direction> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Direction direction: list) {
            jsonArray.put(directionToJson(direction));
        }
        return jsonArray;
    }

    /**
     * Element order is preserved, and each universe becomes a tagged object with only its id and
     * name.
     */
    static JSONArray universesToJson(List<Universe> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Universe universe: list) {
            jsonArray.put(universeToJson(universe));
        }
        return jsonArray;
    }

    /**
     * Each translation keeps its position and is written with translationToJson's key names.
     */
    static JSONArray translationsToJson(List<Translation> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Translation translation: list) {
            jsonArray.put(translationToJson(translation));
        }
        return jsonArray;
    }

    /**
     * Each route is converted in list order, including its own path and bounds.
     */
    static JSONArray routesToJson(List<Route> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Route route: list) {
            jsonArray.put(routeToJson(route));
        }
        return jsonArray;
    }

    /**
     * Each entry is converted with its location nested under "to".
     */
    static JSONArray distancesToJson(List<DirectionPointWrapperAndDistance> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (DirectionPointWrapperAndDistance directionPointWrapperAndDistance: list) {
            jsonArray.put(directionPointWrapperAndDistanceToJson(directionPointWrapperAndDistance));
        }
        return jsonArray;
    }

    /**
     * Each point becomes a two-element array with latitude first, so the points (48.85, 2.35) and
     * (48.86, 2.36) give [[48.85, 2.35], [48.86, 2.36]].
     */
    static JSONArray pathToJson(List<LatLng> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (LatLng latLng: list) {
            JSONArray couple = new JSONArray();
            couple.put(latLng.getLatitude());
            couple.put(latLng.getLongitude());
            jsonArray.put(couple);
        }
        return jsonArray;
    }

    /**
     * This response carries no objectClass. "from" and the distances list must be
     * non-null.
     */
    static JSONObject distanceResponseToJson(DistanceResponse distanceResponse) throws JSONException {
        // The origin uses the full form, so it must be non-null, and each distance entry nests its
        // own point under "to".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("from", directionPointWrapperToJson(distanceResponse.getFrom()));
        jsonObject.put("distances", distancesToJson(distanceResponse.getDistances()));
        return jsonObject;
    }

    /**
     * Writes the four edges as a flat array in the order south, west, north, east. Bounds with
     * south 48.80, north 48.90, west 2.25 and east 2.42 become [48.80, 2.25, 48.90, 2.42]. The
     * bounds must be non-null.
     */
    static JSONArray latLngBoundsToJson(LatLngBounds latLngBounds) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(latLngBounds.getLatSouth());
        jsonArray.put(latLngBounds.getLonWest());
        jsonArray.put(latLngBounds.getLatNorth());
        jsonArray.put(latLngBounds.getLonEast());
        return jsonArray;
    }
}
