/*
 * Tests the JSON conversions of Parser and the models: parsing fixtures or literal JSON, writing
 * objects back with toJSONString, and round trips through an Android Parcel. Most checks parse
 * into a model, write it out, then read a field back with JSONObject, so a name mismatch on either
 * side fails. parcel() writes with writeToParcel and reads back through the type's CREATOR, the
 * path Android uses to pass Parcelables.
 */
package io.pellatro.mapwizeformapbox.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ParserTest extends ServerTestCase {

    /**
     * Writes the value, rewinds to position 0 so that createFromParcel reads from the start rather
     * than after the written data, then recycles the Parcel; the returned copy is rebuilt from the
     * written bytes.
     */
    static <T extends Parcelable> T parcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Each model object's toJSONString writes its fields under the SDK's names. */
    @Test
    public void modelObjectsToJson() throws Exception {
        // The Venue output names its class Venue and keeps alias, universes and marker nested as
        // in the parsed JSON.
        Venue venueObject = Parser.parseVenue(fixture("venue"));
        JSONObject venue = new JSONObject(venueObject.toJSONString());
        assertEquals("Venue", venue.getString("objectClass"));
        assertEquals("hall", venue.getString("alias"));
        assertEquals("u1", venue.getJSONArray("universes").getJSONObject(0).getString("_id"));
        assertEquals(45.75, venue.getJSONObject("marker").getDouble("latitude"), 0);
        assertEquals("Grand Hall", new JSONObject(venueObject.getTranslation("en").toJSONString()).getString("title"));
        JSONObject place = new JSONObject(Parser.parsePlace(fixture("place")).toJSONString());
        assertEquals("http://localhost/lobby.png", place.getJSONObject("style").getString("markerUrl"));
        assertEquals("#00ff00", place.getJSONObject("style").getString("fillColor"));
        assertEquals("Entrance lobby", place.getJSONArray("translations").getJSONObject(0).getString("title"));
        JSONObject list = new JSONObject(Parser.parsePlaceList(fixture("placeList")).toJSONString());
        // The class name written for a place list is Placelist, with that casing.
        assertEquals("Placelist", list.getString("objectClass"));
        assertEquals("p2", list.getJSONArray("placeIds").getString(1));
        JSONObject layer = new JSONObject(Parser.parseLayer(fixture("layer")).toJSONString());
        assertEquals("http://localhost/tiles.zip", layer.getString("tilesZipUrl"));
        assertEquals(45.751, layer.getDouble("latitudeMax"), 0);
        // parseUniverse is given JSON text here, while the parse calls above receive a JSONObject.
        assertEquals("Main", new JSONObject(Parser.parseUniverse(fixture("universe").toString()).toJSONString()).getString("name"));
        // A style parsed from text keeps its color, its width as an int and markerDisplay as a
        // boolean.
        JSONObject style = new JSONObject(Parser.parseStyle("{\"fillColor\":\"#112233\",\"fillOpacity\":0.4,"
                + "\"strokeOpacity\":1,\"strokeWidth\":3,\"markerDisplay\":true}").toJSONString());
        assertEquals("#112233", style.getString("fillColor"));
        assertEquals(3, style.getInt("strokeWidth"));
        assertTrue(style.getBoolean("markerDisplay"));
        assertEquals("Ann", new JSONObject(Parser.parseUser("{\"displayName\":\"Ann\"}").toJSONString()).getString("displayName"));
    }

    /** A direction with its routes, and distances, write their points as wrappers. */
    @Test
    public void directionAndDistancesToJson() throws Exception {
        JSONObject from = new JSONObject().put("latitude", 45.75).put("longitude", 4.85).put("floor", 0);
        // The input names its route list route and the output writes it as routes; each path point
        // is an array of latitude and longitude, so index 1 of point 1 is 4.8503.
        JSONObject direction = new JSONObject(Parser.parseDirection(new JSONObject().put("from", from)
                .put("to", new JSONObject().put("placeId", "p2").put("venueId", "v1")).put("distance", 30).put("traveltime", 25)
                .put("route", array(fixture("route"))).put("bounds", array(45.75, 4.85, 45.7502, 4.8503)).toString()).toJSONString());
        // The integer floor 0 comes back as the double 0.0.
        assertEquals(0.0, direction.getJSONObject("from").getDouble("floor"), 0);
        assertEquals("p2", direction.getJSONObject("to").getString("placeId"));
        assertEquals(25.0, direction.getDouble("traveltime"), 0);
        JSONObject route = direction.getJSONArray("routes").getJSONObject(0);
        assertTrue(route.getBoolean("isStart"));
        assertEquals(4.8503, route.getJSONArray("path").getJSONArray(1).getDouble(1), 0);
        // A distance response nests each target under to, here identified by placeListId.
        JSONObject distances = new JSONObject(Parser.parseDistanceResponse(new JSONObject().put("from", from)
                .put("distances", array(new JSONObject().put("to", new JSONObject().put("placeListId", "pl1"))
                        .put("distance", 12.5).put("traveltime", 9))).toString()).toJSONString());
        assertEquals(45.75, distances.getJSONObject("from").getDouble("latitude"), 0);
        JSONObject distance = distances.getJSONArray("distances").getJSONObject(0);
        assertEquals("pl1", distance.getJSONObject("to").getString("placeListId"));
        assertEquals(12.5, distance.getDouble("distance"), 0);
    }

    /** Parser reads filters, search params and the routing graph from JSON text. */
    @Test
    public void parsesFilterSearchParamsAndGraph() throws Exception {
        // Numbers and booleans in the filter text become floor 1.0 and a false visibility.
        ApiFilter filter = Parser.parseApiFilter("{\"venueId\":\"v1\",\"alias\":\"lobby\",\"floor\":1,\"isVisible\":false}");
        assertEquals("v1", filter.getVenueId());
        assertEquals("lobby", filter.getAlias());
        assertEquals(1.0, filter.getFloor(), 0);
        assertFalse(filter.getVisible());
        // SearchParams written with toJson and parsed back keep the query, the universe and the
        // object classes in order.
        SearchParams params = Parser.parseSearchParams(new SearchParams.Builder().setQuery("lob").setUniverseId("u1")
                .setObjectClass(new String[] {"place", "venue"}).build().toJson().toString());
        assertEquals("lob", params.getQuery());
        assertEquals("u1", params.getUniverseId());
        assertEquals(Arrays.asList("place", "venue"), Arrays.asList(params.getObjectClass()));
        // In the graph fixture, node 0 has no connector, node 2 is an elevator, and edge 2 is
        // stairs from node s0 to floor 1, lasting 15 and not accessible.
        IndoorGraph graph = Parser.parseGraph(fixture("graph").toString());
        assertNull(graph.getNodes().get(0).getConnectorInfo());
        assertEquals("elevator", graph.getNodes().get(2).getConnectorInfo().getType());
        GraphEdge stairs = graph.getEdges().get(2);
        assertEquals("s0", stairs.getSource().getId());
        assertEquals(1.0, stairs.getTarget().getFloor(), 0);
        assertEquals(15.0, stairs.getDuration(), 0);
        assertFalse(stairs.isAccessible());
    }

    /** Direction points keep class and floor, and a request from them serialises. */
    @Test
    public void parsesDirectionPointsWithFloors() throws Exception {
        // objectClass selects the type built for each point: LatLngFloor, LatLngFloorInVenue,
        // Place or PlaceList.
        List<DirectionPoint> points = Parser.parseDirectionPoints(array(
                new JSONObject().put("objectClass", "LatLngFloor").put("latitude", 45.75).put("longitude", 4.85).put("floor", 2),
                new JSONObject().put("objectClass", "LatLngFloorInVenue").put("latitude", 45.7).put("longitude", 4.8).put("venueId", "v1"),
                fixture("place").put("objectClass", "Place"), fixture("placeList").put("objectClass", "PlaceList")).toString());
        LatLngFloor point = (LatLngFloor) points.get(0);
        assertEquals(2.0, point.getFloor(), 0);
        LatLngFloorInVenue inVenue = (LatLngFloorInVenue) points.get(1);
        // A point with no floor key gets a null floor, not 0.
        assertNull(inVenue.getFloor());
        assertEquals("v1", inVenue.getVenueId());
        assertEquals("p1", ((Place) points.get(2)).getId());
        assertEquals("pl1", ((PlaceList) points.get(3)).getId());
        // Writing a LatLngFloor as JSON and parsing it back keeps floor 2.
        assertEquals(2.0, ((LatLngFloor) Parser.parseDirectionPoint(point.toJSONString())).getFloor(), 0);
        DirectionRequest request = new DirectionRequest();
        request.setFrom(inVenue.toDirectionWrapper());
        request.setTo(Collections.singletonList(point.toDirectionWrapper()));
        // The null floor of from is left out of the request JSON, while the target's floor 2 is
        // kept.
        JSONObject json = ApiJsonConverter.directionRequestToJson(request);
        assertEquals("v1", json.getJSONObject("from").getString("venueId"));
        assertFalse(json.getJSONObject("from").has("floor"));
        assertEquals(2.0, json.getJSONArray("to").getJSONObject(0).getDouble("floor"), 0);
    }

    /** LatLngFloor, LatLngFloorInVenue, Place and PlaceList come back whole from a Parcel. */
    @Test
    public void parcelsKeepFields() throws Exception {
        LatLngFloor point = parcel(new LatLngFloor(45.75, 4.85, 2.0), LatLngFloor.CREATOR);
        assertEquals(4.85, point.getLongitude(), 0);
        assertEquals(2.0, point.getFloor(), 0);
        // A null floor survives the parcel as null.
        assertNull(parcel(new LatLngFloor(1, 2, null), LatLngFloor.CREATOR).getFloor());
        LatLngFloorInVenue inVenue = parcel(new LatLngFloorInVenue(45.75, 4.85, null, "v1"), LatLngFloorInVenue.CREATOR);
        assertEquals(45.75, inVenue.getLatitude(), 0);
        assertNull(inVenue.getFloor());
        assertEquals("v1", inVenue.getVenueId());
        // data and entrance are added to the fixture so that both nested objects are checked after
        // the round trip.
        JSONObject raw = fixture("place").put("data", new JSONObject().put("k", 1))
                .put("entrance", new JSONObject().put("latitude", 45.7501).put("longitude", 4.8501).put("floor", 0));
        Place place = parcel(Parser.parsePlace(raw), Place.CREATOR);
        assertEquals("lobby", place.getAlias());
        assertEquals("http://localhost/lobby.png", place.getIcon());
        assertEquals(0.0, place.getFloor(), 0);
        assertEquals(0.0, place.getEntrance().getFloor(), 0);
        assertEquals("u1", place.getUniverses().get(0).getId());
        assertEquals("Entrance lobby", place.getTranslations().get(0).getTitle());
        assertEquals(1, place.getData().getInt("k"));
        PlaceList list = parcel(Parser.parsePlaceList(fixture("placeList")), PlaceList.CREATOR);
        // The place ids come back in their original order, p1 then p2.
        assertEquals(Arrays.asList("p1", "p2"), list.getPlaceIds());
        assertEquals("All rooms", list.getTranslations().get(0).getTitle());
        assertEquals("v1", list.getVenueId());
        assertTrue(list.isSearchable());
    }
}
