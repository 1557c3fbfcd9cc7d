/*
 * Runs each Api call against the local server from ServerTestCase and checks two things: the
 * parsed result handed to the callback, and the request the call sent, meaning its path, api_key,
 * query pairs or POST body. Call and Failing let lambdas wrap Api methods with different
 * arguments. get and error hand a Result to the call as its callback and return the value or error
 * it received. next and body take recorded requests one at a time, so a test must read its
 * requests in the same order its calls made them.
 */
package io.pellatro.mapwizeformapbox.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApiTest extends ServerTestCase {

    /**
     * One Api call with a typed callback, so get can return the result type without casts.
     */
    interface Call<T> {
        void run(ApiCallback<T> callback);
    }

    /**
     * Takes a raw ApiCallback so that a single list can hold calls whose result types differ. Only
     * the error is ever read from these calls.
     */
    @SuppressWarnings("rawtypes")
    interface Failing {
        void run(ApiCallback callback);
    }

    /**
     * Passes a fresh Result to the call as its callback and returns the value delivered to it,
     * read through Result.get.
     */
    static <T> T get(Call<T> call) throws InterruptedException {
        Result<T> result = new Result<>();
        call.run(result);
        return result.get();
    }

    @SuppressWarnings("unchecked")
    static Throwable error(Failing call) throws InterruptedException {
        Result<Object> result = new Result<>();
        call.run(result);
        return result.error();
    }

    static int code(Failing call) throws InterruptedException {
        // The cast makes the test fail with ClassCastException if the call delivers any error
        // other than PellatroApiError.
        return ((PellatroApiError) error(call)).getCode();
    }

    /** Takes the next request and checks its path, api key and the given query pairs. */
    RecordedRequest next(String path, String... query) throws InterruptedException {
        // Each call takes the next request in arrival order, so a skipped next would make every
        // later check read the wrong request.
        RecordedRequest request = request();
        HttpUrl url = request.getRequestUrl();
        assertEquals(path, url.encodedPath());
        assertEquals(KEY, url.queryParameter("api_key"));
        // The varargs alternate name and value, so next("/v1/venues", "alias", "hall") checks
        // alias=hall. Parameters that are not listed are not checked, and an odd-length list would
        // index past its end.
        for (int i = 0; i < query.length; i += 2) {
            assertEquals(query[i + 1], url.queryParameter(query[i]));
        }
        return request;
    }

    JSONObject body(String path) throws Exception {
        RecordedRequest request = next(path);
        assertEquals("POST", request.getMethod());
        // The body is read as UTF-8 and must parse as a JSON object, otherwise the test fails with
        // JSONException.
        return new JSONObject(request.getBody().readUtf8());
    }

    static Venue venue() throws Exception {
        // Parses locally and sends no request, which keeps the server's request count unchanged in
        // the tests that count requests.
        return Parser.parseVenue(fixture("venue"));
    }

    /** Venues by filter, id, alias and name. */
    @Test
    public void getsVenues() throws Exception {
        route("/v1/venues", array(fixture("venue")));
        route("/v1/venues/v1", fixture("venue"));
        // Each filter field becomes a query parameter, and the double floor is sent in Java's text
        // form, 2.0 as "2.0".
        ApiFilter filter = new ApiFilter.Builder().organizationId("o1").isVisible(true).floor(2.0).build();
        List<Venue> venues = get(cb -> Api.getVenues(filter, cb));
        assertEquals("Hall", venues.get(0).getName());
        next("/v1/venues", "organizationId", "o1", "isVisible", "true", "floor", "2.0");
        Venue venue = get(cb -> Api.getVenue("v1", cb));
        assertEquals("hall", venue.getAlias());
        next("/v1/venues/v1");
        // An alias lookup asks the list endpoint with an alias parameter rather than a path by id,
        // yet hands back a single venue.
        venue = get(cb -> Api.getVenueWithAlias("hall", cb));
        assertEquals("v1", venue.getId());
        next("/v1/venues", "alias", "hall");
        venue = get(cb -> Api.getVenueWithName("Hall", cb));
        assertEquals("v1", venue.getId());
        next("/v1/venues", "name", "Hall");
    }

    /** Places by filter, id, alias and name in a venue. */
    @Test
    public void getsPlaces() throws Exception {
        route("/v1/places", array(fixture("place")));
        route("/v1/places/p1", fixture("place"));
        Venue venue = venue();
        ApiFilter filter = new ApiFilter.Builder().venueId("v1").universeId("u1").build();
        List<Place> places = get(cb -> Api.getPlaces(filter, cb));
        assertEquals("p1", places.get(0).getId());
        next("/v1/places", "venueId", "v1", "universeId", "u1");
        Place place = get(cb -> Api.getPlace("p1", cb));
        assertEquals("Lobby", place.getName());
        next("/v1/places/p1");
        // Lookups within a venue add that venue's id, v1 here, as the venueId parameter.
        place = get(cb -> Api.getPlaceWithAlias("lobby", venue, cb));
        assertEquals("p1", place.getId());
        next("/v1/places", "alias", "lobby", "venueId", "v1");
        place = get(cb -> Api.getPlaceWithName("Lobby", venue, cb));
        assertEquals("p1", place.getId());
        next("/v1/places", "name", "Lobby", "venueId", "v1");
    }

    /** Place lists by filter, id, alias and name in a venue. */
    @Test
    public void getsPlaceLists() throws Exception {
        route("/v1/placeLists", array(fixture("placeList")));
        route("/v1/placeLists/pl1", fixture("placeList"));
        Venue venue = venue();
        List<PlaceList> lists = get(cb -> Api.getPlaceLists(new ApiFilter.Builder().venueId("v1").build(), cb));
        assertEquals(Arrays.asList("p1", "p2"), lists.get(0).getPlaceIds());
        next("/v1/placeLists", "venueId", "v1");
        PlaceList list = get(cb -> Api.getPlaceList("pl1", cb));
        assertEquals("Rooms", list.getName());
        next("/v1/placeLists/pl1");
        list = get(cb -> Api.getPlaceListWithAlias("rooms", venue, cb));
        assertEquals("pl1", list.getId());
        next("/v1/placeLists", "alias", "rooms", "venueId", "v1");
        list = get(cb -> Api.getPlaceListWithName("Rooms", venue, cb));
        assertEquals("pl1", list.getId());
        next("/v1/placeLists", "name", "Rooms", "venueId", "v1");
    }

    /** Layers by filter, id, alias and name in a venue. */
    @Test
    public void getsLayers() throws Exception {
        route("/v1/layers", array(fixture("layer")));
        route("/v1/layers/l1", fixture("layer"));
        Venue venue = venue();
        List<Layer> layers = get(cb -> Api.getLayers(new ApiFilter.Builder().floor(0.0).build(), cb));
        assertEquals("Tiles", layers.get(0).getType());
        next("/v1/layers", "floor", "0.0");
        Layer layer = get(cb -> Api.getLayer("l1", cb));
        assertEquals("s1", layer.getStyleSheetId());
        next("/v1/layers/l1");
        layer = get(cb -> Api.getLayerWithAlias("ground", venue, cb));
        assertEquals("l1", layer.getId());
        next("/v1/layers", "alias", "ground", "venueId", "v1");
        layer = get(cb -> Api.getLayerWithName("Ground", venue, cb));
        assertEquals("l1", layer.getId());
        next("/v1/layers", "name", "Ground", "venueId", "v1");
    }

    /** Connector places by filter, id, alias and name in a venue. */
    @Test
    public void getsConnectorPlaces() throws Exception {
        route("/v1/connectorPlaces", array(fixture("connectorPlace")));
        route("/v1/connectorPlaces/c1", fixture("connectorPlace"));
        Venue venue = venue();
        List<ConnectorPlace> connectors = get(cb -> Api.getConnectorPlaces(new ApiFilter.Builder().venueId("v1").build(), cb));
        assertEquals("stairs", connectors.get(0).getType());
        next("/v1/connectorPlaces", "venueId", "v1");
        ConnectorPlace connector = get(cb -> Api.getConnectorPlace("c1", cb));
        // A delta of 0 demands exact double equality with the parsed latitude.
        assertEquals(45.7502, connector.getLatLng().getLatitude(), 0);
        next("/v1/connectorPlaces/c1");
        connector = get(cb -> Api.getConnectorPlaceWithAlias("up", venue, cb));
        assertEquals("c1", connector.getId());
        next("/v1/connectorPlaces", "alias", "up", "venueId", "v1");
        connector = get(cb -> Api.getConnectorPlaceWithName("Stairs", venue, cb));
        assertEquals("c1", connector.getId());
        next("/v1/connectorPlaces", "name", "Stairs", "venueId", "v1");
    }

    /** Universes by filter and id, and a venue's accessible universes (expanded). */
    @Test
    public void getsUniverses() throws Exception {
        route("/v1/universes", array(fixture("universe")));
        route("/v1/universes/u1", fixture("universe"));
        route("/v1/venues/v1/universes", array(fixture("universe")));
        List<Universe> universes = get(cb -> Api.getUniverses(new ApiFilter.Builder().venueId("v1").build(), cb));
        assertEquals("u1", universes.get(0).getId());
        next("/v1/universes", "venueId", "v1");
        Universe universe = get(cb -> Api.getUniverse("u1", cb));
        assertEquals("Main", universe.getName());
        next("/v1/universes/u1");
        universes = get(cb -> Api.getAccessibleUniversesForVenue("v1", cb));
        assertEquals("Main", universes.get(0).getName());
        // Only the accessible-universes call adds expand=true.
        next("/v1/venues/v1/universes", "expand", "true");
    }

    /** A style sheet and its style classes. */
    @Test
    public void getsStyleSheet() throws Exception {
        route("/v1/styleSheets/s1", fixture("styleSheet"));
        StyleSheet sheet = get(cb -> Api.getStyleSheet("s1", cb));
        next("/v1/styleSheets/s1");
        assertEquals("Default", sheet.getName());
        StyleClass room = sheet.getStyleClasses().get(0);
        assertEquals("room", room.getClassName());
        assertEquals("#ff0000", room.getFillColor());
        assertEquals(0.5f, room.getFillOpacity(), 0);
        assertEquals(2f, room.getStrokeWidth(), 0);
    }

    /** A venue's main froms (places) and main searches (places and place lists). */
    @Test
    public void getsMainFromsAndSearches() throws Exception {
        route("/v1/venues/v1/mainFroms", array(fixture("place")));
        // The objectClass added to each item decides whether it parses as a Place or a PlaceList,
        // and the answer's order is kept.
        route("/v1/venues/v1/mainSearches", array(fixture("place").put("objectClass", "place"),
                fixture("placeList").put("objectClass", "placeList")));
        List<Place> froms = get(cb -> Api.getMainFromsForVenue("v1", cb));
        assertEquals("p1", froms.get(0).getId());
        next("/v1/venues/v1/mainFroms");
        List<PellatroObject> searches = get(cb -> Api.getMainSearchesForVenue("v1", cb));
        assertEquals("p1", ((Place) searches.get(0)).getId());
        assertEquals("pl1", ((PlaceList) searches.get(1)).getId());
        next("/v1/venues/v1/mainSearches");
    }

    /** Search posts its params and keeps place, place list and venue hits only. */
    @Test
    public void searches() throws Exception {
        // Four hits go in and three come out: the beacon hit has no parser, so it is dropped.
        route("/v1/search", new JSONObject().put("hits", array(fixture("place").put("objectClass", "place"),
                fixture("placeList").put("objectClass", "placeList"), fixture("venue").put("objectClass", "venue"),
                new JSONObject().put("objectClass", "beacon"))));
        SearchParams params = new SearchParams.Builder().setQuery("lob").setVenueId("v1").setUniverseId("u1")
                .setObjectClass(new String[] {"place", "venue"}).build();
        List<PellatroObject> hits = get(cb -> Api.search(params, cb));
        assertEquals(3, hits.size());
        assertEquals("p1", ((Place) hits.get(0)).getId());
        assertEquals("pl1", ((PlaceList) hits.get(1)).getId());
        assertEquals("v1", ((Venue) hits.get(2)).getId());
        JSONObject body = body("/v1/search");
        assertEquals("lob", body.getString("query"));
        assertEquals("v1", body.getString("venueId"));
        assertEquals("u1", body.getString("universeId"));
        assertEquals("[\"place\",\"venue\"]", body.getJSONArray("objectClass").toString());
    }

    /** The four direction calls post from, to, waypoints and options and parse the answer. */
    @Test
    public void getsDirections() throws Exception {
        // This one routed answer serves all four direction calls below, while each call posts its
        // own body, read back by body() in turn.
        route("/v1/directions", new JSONObject().put("from", new JSONObject().put("latitude", 45.75).put("longitude", 4.85).put("floor", 0))
                .put("to", new JSONObject().put("placeId", "p2").put("venueId", "v1")).put("distance", 30).put("traveltime", 25)
                .put("route", array(fixture("route"))).put("bounds", array(45.75, 4.85, 45.7502, 4.8503)));
        LatLngFloor from = new LatLngFloor(45.75, 4.85, 0.0);
        Place to = Parser.parsePlace(fixture("place2"));
        PlaceList list = Parser.parsePlaceList(fixture("placeList"));
        // Arguments are from, to, waypoints, isAccessible and waypointOptimize, so the two true
        // flags show up together in options.
        Direction direction = get(cb -> Api.getDirection(from, to, Collections.singletonList(list), true, true, cb));
        assertEquals(25.0, direction.getTraveltime(), 0);
        assertEquals("p2", direction.getTo().getPlaceId());
        assertEquals(1, direction.getRoutes().size());
        JSONObject body = body("/v1/directions");
        assertEquals(0.0, body.getJSONObject("from").getDouble("floor"), 0);
        // A single destination is still sent as a one-element "to" array.
        assertEquals("p2", body.getJSONArray("to").getJSONObject(0).getString("placeId"));
        assertEquals("pl1", body.getJSONArray("waypoints").getJSONObject(0).getString("placeListId"));
        assertEquals("{\"isAccessible\":true,\"waypointOptimize\":true}", body.getJSONObject("options").toString());

        // The short form sends no waypoints, and both options come out false.
        direction = get(cb -> Api.getDirection(from, to, false, cb));
        assertEquals(30.0, direction.getDistance(), 0);
        body = body("/v1/directions");
        assertEquals(1, body.getJSONArray("to").length());
        assertEquals("{\"isAccessible\":false,\"waypointOptimize\":false}", body.getJSONObject("options").toString());

        // With null waypoints the field is missing or JSON null, which isNull accepts either way,
        // and the place list is sent second in "to" after the place.
        direction = get(cb -> Api.getDirection(from, Arrays.asList(to, list), null, false, true, cb));
        assertEquals(30.0, direction.getDistance(), 0);
        body = body("/v1/directions");
        assertEquals("pl1", body.getJSONArray("to").getJSONObject(1).getString("placeListId"));
        assertTrue(body.isNull("waypoints"));
        assertEquals("{\"isAccessible\":false,\"waypointOptimize\":true}", body.getJSONObject("options").toString());

        // A list of destinations plus the accessible flag, with waypointOptimize sent as false.
        direction = get(cb -> Api.getDirection(from, Arrays.asList(list), true, cb));
        assertEquals(30.0, direction.getDistance(), 0);
        body = body("/v1/directions");
        assertEquals("pl1", body.getJSONArray("to").getJSONObject(0).getString("placeListId"));
        assertEquals("{\"isAccessible\":true,\"waypointOptimize\":false}", body.getJSONObject("options").toString());
    }

    /** Distances post from and to and parse each destination's distance. */
    @Test
    public void getsDistances() throws Exception {
        // The destination comes back as a "to" object, and getPlaceId reads the placeId inside it.
        route("/v1/distances", new JSONObject().put("from", new JSONObject().put("latitude", 45.75).put("longitude", 4.85).put("floor", 0))
                .put("distances", array(new JSONObject().put("to", new JSONObject().put("placeId", "p2")).put("distance", 12.5).put("traveltime", 9))));
        LatLngFloor from = new LatLngFloor(45.75, 4.85, 0.0);
        Place to = Parser.parsePlace(fixture("place2"));
        DistanceResponse response = get(cb -> Api.getDistances(from, Collections.singletonList(to), true, true, cb));
        assertEquals(0.0, response.getFrom().getFloor(), 0);
        DirectionPointWrapperAndDistance distance = response.getDistances().get(0);
        assertEquals("p2", distance.getPlaceId());
        assertEquals(12.5, distance.getDistance(), 0);
        assertEquals(9.0, distance.getTraveltime(), 0);
        JSONObject body = body("/v1/distances");
        // The from point is posted with the same latitude, longitude and floor it was built with.
        assertEquals(4.85, body.getJSONObject("from").getDouble("longitude"), 0);
        assertEquals("p2", body.getJSONArray("to").getJSONObject(0).getString("placeId"));
    }

    /** A URL is posted as {"url"} and its parsed parts come back. */
    @Test
    public void parsesUrl() throws Exception {
        // Bounds are two [lat, lon] pairs. The north edge is asserted below as 45.751, the larger
        // of the two latitudes.
        route("/v1/parse-url", new JSONObject().put("venue", fixture("venue")).put("place", fixture("place"))
                .put("universe", fixture("universe")).put("floor", 1).put("language", "fr").put("accessKey", "k1").put("zoom", 19)
                .put("to", new JSONObject().put("objectClass", "location").put("lat", 45.75).put("lon", 4.85).put("floor", 1))
                .put("bounds", array(array(45.749, 4.849), array(45.751, 4.851))));
        String url = "https://maps.example/v/hall";
        ParsedUrlObject parsed = get(cb -> Api.getParsedUrlObject(url, cb));
        assertEquals(url, body("/v1/parse-url").getString("url"));
        assertEquals("v1", parsed.getVenue().getId());
        assertEquals("p1", parsed.getPlace().getId());
        assertEquals("u1", parsed.getUniverse().getId());
        assertEquals(1.0, parsed.getFloor(), 0);
        assertEquals("fr", parsed.getLanguage());
        assertEquals("k1", parsed.getAccessKey());
        assertEquals(19.0, parsed.getZoom(), 0);
        // A "to" whose objectClass is location parses as a LatLngFloor, with floor 1.
        assertEquals(1.0, ((LatLngFloor) parsed.getTo()).getFloor(), 0);
        assertEquals(45.751, parsed.getLatLngBounds().getLatNorth(), 0);
        // The answer has no "from" key, so that part stays null.
        assertNull(parsed.getFrom());
    }

    /** Access and sign-in cookies are kept and sent, user info read, sign-out reached. */
    @Test
    public void accessAndAccount() throws Exception {
        // These answers are put as raw MockResponses so they can carry Set-Cookie headers.
        routes.put("/v1/access/abc", new MockResponse().setBody("{}").addHeader("Set-Cookie", "access=a1; Path=/"));
        routes.put("/auth/token/tok", new MockResponse().setBody("{}").addHeader("Set-Cookie", "session=s1; Path=/"));
        route("/v1/users/me", new JSONObject().put("displayName", "Ann").put("email", "ann@example.com"));
        route("/auth/signout/", "{}");
        Boolean done = get(cb -> Api.getAccess("abc", cb));
        assertTrue(done);
        next("/v1/access/abc");
        done = get(cb -> Api.signin("tok", cb));
        assertTrue(done);
        // Read with request() instead of next(), so no api_key or query is asserted for the
        // sign-in path.
        RecordedRequest signin = request();
        assertEquals("/auth/token/tok", signin.getPath());
        // The cookie set by the access answer is sent on the next call, so cookies are kept
        // between Api calls.
        assertTrue(signin.getHeader("Cookie").contains("access=a1"));
        UserInfo user = get(Api::getUserInfo);
        assertEquals("Ann", user.getDisplayName());
        assertEquals("ann@example.com", user.getEmail());
        assertTrue(next("/v1/users/me").getHeader("Cookie").contains("session=s1"));
        // A plain request made through the shared client to a path outside the API still carries
        // the session cookie, which shows the cookie store belongs to that client.
        Api.getPellatroOkHttpClient().newCall(new Request.Builder().url("http://localhost/other").build()).execute().close();
        assertTrue(request().getHeader("Cookie").contains("session=s1"));
        done = get(Api::signout);
        assertTrue(done);
        assertEquals("/auth/signout/", request().getPath());
    }

    /** An image is fetched and handed back with its url and bytes. */
    @Test
    public void getsImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Real PNG bytes from a 2x2 bitmap, so the answer body is a genuine image.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        routes.put("/icon.png", new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        IconImage image = get(cb -> Api.getImage("http://localhost/icon.png", cb));
        assertEquals("http://localhost/icon.png", image.getUrl());
        assertTrue(image.getImageByte().length > 0);
        // An answer that isn't HTTP fails with its error.
        routes.put("/garbled.png", new MockResponse().setStatus("garbled"));
        assertTrue(error(cb -> Api.getImage("http://localhost/garbled.png", cb)) instanceof IOException);
    }

    /** An empty id, alias or name fails at once with IllegalArgumentException and sends nothing. */
    @Test
    public void emptyArgumentsFailAtOnce() throws Exception {
        Venue venue = venue();
        // Covers every id, alias and name entry point with an empty string. The venue was parsed
        // locally, so building this list sends nothing.
        List<Failing> calls = Arrays.asList(cb -> Api.getVenue("", cb), cb -> Api.getVenueWithAlias("", cb),
                cb -> Api.getVenueWithName("", cb), cb -> Api.getPlace("", cb), cb -> Api.getPlaceWithAlias("", venue, cb),
                cb -> Api.getPlaceWithName("", venue, cb), cb -> Api.getPlaceList("", cb),
                cb -> Api.getPlaceListWithAlias("", venue, cb), cb -> Api.getPlaceListWithName("", venue, cb),
                cb -> Api.getLayer("", cb), cb -> Api.getLayerWithAlias("", venue, cb), cb -> Api.getLayerWithName("", venue, cb),
                cb -> Api.getConnectorPlace("", cb), cb -> Api.getConnectorPlaceWithAlias("", venue, cb),
                cb -> Api.getConnectorPlaceWithName("", venue, cb), cb -> Api.getStyleSheet("", cb),
                cb -> Api.getAccessibleUniversesForVenue("", cb), cb -> Api.getMainFromsForVenue("", cb),
                cb -> Api.getMainSearchesForVenue("", cb), cb -> Api.getAccess("", cb));
        for (Failing call : calls) {
            Result<Object> result = new Result<>();
            call.run(result);
            // A latch count already at 0 right after run returns shows the callback fired before
            // the call returned.
            assertEquals(0, result.done.getCount());
            assertTrue(result.error() instanceof IllegalArgumentException);
        }
        // Checked after all calls: not one request reached the server.
        assertEquals(0, server.getRequestCount());
    }

    /** An alias or name that matches nothing fails with PellatroApiError 404. */
    @Test
    public void unmatchedAliasOrNameIs404() throws Exception {
        Venue venue = venue();
        for (String list : new String[] {"venues", "places", "placeLists", "layers", "connectorPlaces"}) {
            // Every list endpoint answers with an empty array, which is what the alias and name
            // lookups turn into 404.
            route("/v1/" + list, "[]");
        }
        List<Failing> calls = Arrays.asList(cb -> Api.getVenueWithAlias("none", cb), cb -> Api.getVenueWithName("none", cb),
                cb -> Api.getPlaceWithAlias("none", venue, cb), cb -> Api.getPlaceWithName("none", venue, cb),
                cb -> Api.getPlaceListWithAlias("none", venue, cb), cb -> Api.getPlaceListWithName("none", venue, cb),
                cb -> Api.getLayerWithAlias("none", venue, cb), cb -> Api.getLayerWithName("none", venue, cb),
                cb -> Api.getConnectorPlaceWithAlias("none", venue, cb), cb -> Api.getConnectorPlaceWithName("none", venue, cb));
        for (Failing call : calls) {
            assertEquals(404, code(call));
        }
        // Ten calls and ten requests: each unmatched lookup makes exactly one request.
        assertEquals(10, server.getRequestCount());
    }

    /** A non-2xx answer fails with PellatroApiError carrying its code, with or without cache fallback. */
    @Test
    public void errorAnswerCarriesCode() throws Exception {
        routes.put("/v1/layers/l1", new MockResponse().setResponseCode(500).setBody("boom"));
        routes.put("/v1/venues/v1", new MockResponse().setResponseCode(503));
        PellatroApiError error = (PellatroApiError) error(cb -> Api.getLayer("l1", cb));
        assertEquals(500, error.getCode());
        // The answer body "boom" becomes the error message.
        assertEquals("boom", error.getMessage());
        // An error answer with no body still carries its status code.
        assertEquals(503, code(cb -> Api.getVenue("v1", cb)));
    }

    /** Places of a venue in several pages arrive whole and in order: partial pages, then the last. */
    @Test
    public void venuePlacesFollowPages() throws Exception {
        // Pages chain through absolute "next" URLs, and the JSON null on page 3 ends the chain.
        route("/v1/content/venues/v1/places", new JSONObject().put("places", array(fixture("place"))).put("next", "http://localhost/page2"));
        route("/page2", new JSONObject().put("places", array(fixture("place2"))).put("next", "http://localhost/page3"));
        route("/page3", new JSONObject().put("places", array(fixture("place3"))).put("next", JSONObject.NULL));
        StringBuilder pages = new StringBuilder();
        // Records the first _id of each partial page as it arrives, before the final result.
        class Pages extends Result<JSONArray> implements ParsedCallback<JSONArray> {
            @Override
            public void onPartial(JSONArray page) {
                // optJSONObject and optString return null or "" on an empty page instead of
                // throwing.
                pages.append(page.optJSONObject(0).optString("_id")).append(',');
            }
        }
        Pages callback = new Pages();
        Api.getVenuePlaces("v1", "u1", false, callback);
        // The partial pages give p1 and p2, and the final result's first item gives p3, so the
        // trace reads "p1,p2,p3".
        pages.append(callback.get().getJSONObject(0).getString("_id"));
        assertEquals("p1,p2,p3", pages.toString());
        // Only the first request carries api_key, universeId and offline. The following pages are
        // fetched at the URLs given and are checked by path alone.
        next("/v1/content/venues/v1/places", "universeId", "u1", "offline", "false");
        assertEquals("/page2", request().getPath());
        assertEquals("/page3", request().getPath());
    }
}
