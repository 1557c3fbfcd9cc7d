/*
 * Tests OfflineManager downloads against a mock server, checking what they leave in LocalDataStore
 * and on disk, and tests the offline direction fallback built from stored venue content. setUp
 * routes the venue content, two place pages and a zip holding one tile, then builds a manager from
 * a style URL. Each download reports through Listener, whose latch ends on success or failure.
 * tile() reads the layer's stored URL template back from the store to find the unpacked tile, so
 * it only works after a download. The direction tests make the directions endpoint fail so the
 * route comes from the stored graph.
 */
package io.pellatro.mapwizeformapbox.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OfflineTest extends ServerTestCase {
    /**
     * Style URL given to the manager, and also the style of the MapboxMap and of the region in the
     * base-map test.
     */
    static final String STYLE = "http://localhost/style.json";
    /**
     * Path of the first places page; page 2 is this path plus ?page=2.
     */
    static final String PLACES = "/v1/content/venues/v1/places";
    Venue venue;
    Universe universe;
    OfflineManager manager;

    /**
     * Collects download callbacks from other threads; done falls to zero on the first success or
     * failure.
     */
    static class Listener implements OfflineManager.DownloadTaskListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Every reported value in order, so tests can check the first values and that 100 was
         * reached.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile Exception error;

        @Override
        public void onFailure(Exception exception) {
            error = exception;
            done.countDown();
        }

        @Override
        public void onProgress(int value) {
            progress.add(value);
        }

        @Override
        public void onSuccess() {
            done.countDown();
        }

        /**
         * Fails unless the download ended within 5 s, without error, with 100 as the largest
         * progress value; an empty progress list would make Collections.max throw.
         */
        void succeeded() throws InterruptedException {
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertNull(error);
            assertEquals(100, (int) Collections.max(progress));
        }
    }

    @Before
    public void setUp() throws Exception {
        route("/v1/content/venues/v1", content());
        // The first page points to page 2 through a full URL, which the download must follow to
        // store both places.
        route(PLACES, new JSONObject().put("places", array(fixture("place")))
                .put("next", "http://localhost" + PLACES + "?page=2"));
        route(PLACES + "?page=2", new JSONObject().put("places", array(fixture("place2"))).put("next", JSONObject.NULL));
        // Builds in memory a zip with one entry, 0/0/0.png, of three bytes, and serves it at
        // /tiles.zip as a layer's tile archive.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the zip's end records; reading the bytes
        // before that would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("0/0/0.png"));
            zip.write(new byte[]{1, 2, 3});
        }
        routes.put("/tiles.zip", new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
        venue = Parser.parseVenue(fixture("venue"));
        universe = Parser.parseUniverse(fixture("universe"));
        manager = new OfflineManager(RuntimeEnvironment.getApplication(), STYLE);
    }

    File tile() {
        String template = LocalDataStore.getInstance().getLayers("v1", "u1").get(0).getTilesUrlTemplate();
        assertTrue(template, template.startsWith("file://"));
        return new File(template.substring(7).replace("{z}/{x}/{y}", "0/0/0"));
    }

    /** A download without base map stores content, both place pages and the layer's tiles. */
    @Test
    public void downloadStoresVenueForOffline() throws Exception {
        Listener listener = new Listener();
        manager.downloadData(venue, universe, true, listener);
        listener.succeeded();
        List<String> paths = new ArrayList<>();
        // Four requests are taken, but only their membership is checked, not the order in which
        // content, pages and tiles were fetched.
        for (int i = 0; i < 4; i++) {
            paths.add(request().getPath());
        }
        // Download requests carry offline=true, unlike online content requests, which send
        // offline=false.
        String query = "?api_key=" + KEY + "&universeId=u1&offline=true";
        assertTrue(paths.toString(), paths.containsAll(List.of("/v1/content/venues/v1" + query,
                PLACES + query, PLACES + "?page=2", "/tiles.zip")));
        assertTrue(manager.isVenueUniverseOffline(venue, universe));
        assertEquals("v1", manager.getOfflineVenues().get(0).getId());
        assertEquals("u1", manager.getOfflineUniversesForVenue(venue).get(0).getId());
        // Two places are stored, one from each page.
        assertEquals(2, LocalDataStore.getInstance().getCachedPlaces(null).size());
        assertTrue(tile().isFile());
    }

    /** Both base-map overloads report the Mapbox region's 20% first, then reach 100. */
    @Test
    public void downloadWithBaseMap() throws Exception {
        Listener plain = new Listener();
        manager.downloadData(venue, universe, plain);
        plain.succeeded();
        // Progress starts at 0, then reports 20 for the Mapbox region part.
        assertEquals(List.of(0, 20), plain.progress.subList(0, 2));
        // A manager built from a MapboxMap rather than a style URL, used with an explicit region
        // definition and metadata bytes.
        OfflineManager withMap = new OfflineManager(RuntimeEnvironment.getApplication(), new MapboxMap(new Style(STYLE)));
        // LatLngBounds.from takes north, east, south and west, so this covers latitudes 45.74 to
        // 45.76 and longitudes 4.84 to 4.86, at zooms 15 to 18 with pixel ratio 1.
        OfflineTilePyramidRegionDefinition region = new OfflineTilePyramidRegionDefinition(STYLE,
                LatLngBounds.from(45.76, 4.86, 45.74, 4.84), 15, 18, 1f);
        Listener listener = new Listener();
        withMap.downloadData(venue, universe, region, "{\"region_name\":\"hall\"}".getBytes(), listener);
        listener.succeeded();
        assertEquals(List.of(0, 20), listener.progress.subList(0, 2));
        assertTrue(tile().isFile());
    }

    /** removeData deletes the layer's tiles and the offline entry. */
    @Test
    public void removeDataDeletesTiles() throws Exception {
        Listener listener = new Listener();
        manager.downloadData(venue, universe, true, listener);
        listener.succeeded();
        // Three getParentFile calls climb from 0/0/0.png past 0/0 and 0 to the folder holding this
        // layer's tiles.
        File folder = tile().getParentFile().getParentFile().getParentFile();
        manager.removeData(venue, universe);
        assertFalse(folder.exists());
        assertFalse(manager.isVenueUniverseOffline(venue, universe));
        assertTrue(manager.getOfflineVenues().isEmpty());
    }

    /** A venue without layers downloads and reaches 100. */
    @Test
    public void venueWithoutLayersDownloads() throws Exception {
        // An empty layers array leaves no tiles to fetch, yet progress must still reach 100.
        route("/v1/content/venues/v1", content().put("layers", array()));
        Listener listener = new Listener();
        manager.downloadData(venue, universe, true, listener);
        listener.succeeded();
        assertTrue(manager.isVenueUniverseOffline(venue, universe));
    }

    /** A layer whose tiles fail fails the download once the other branches have ended too. */
    @Test
    public void failingLayerFailsAfterEveryBranch() throws Exception {
        // Adds a second layer, l2, whose zip has no route, so fetching it gets a 404 from the mock
        // server.
        JSONObject missing = fixture("layer").put("_id", "l2").put("tilesZipUrl", "http://localhost/missing.zip");
        route("/v1/content/venues/v1", content().put("layers", array(fixture("layer"), missing)));
        // Page 2 of the places is delayed 1 s, which keeps that branch running after the tile
        // failure.
        routes.put(PLACES + "?page=2", new MockResponse().setBodyDelay(1, TimeUnit.SECONDS)
                .setBody(new JSONObject().put("places", array(fixture("place2"))).put("next", JSONObject.NULL).toString()));
        long start = System.nanoTime();
        Listener listener = new Listener();
        manager.downloadData(venue, universe, true, listener);
        assertTrue(listener.done.await(5, TimeUnit.SECONDS));
        // At least 1 s having passed shows that the failure was held until the slow places page
        // had ended.
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(1));
        assertEquals(404, ((PellatroApiError) listener.error).getCode());
        assertFalse(manager.isVenueUniverseOffline(venue, universe));
    }

    /** A venue without authorizeOffline fails and leaves nothing stored. */
    @Test
    public void unauthorizedVenueFails() throws Exception {
        // authorizeOffline set to false in the content must stop the download before anything is
        // kept.
        route("/v1/content/venues/v1", content().put("authorizeOffline", false));
        Listener listener = new Listener();
        manager.downloadData(venue, universe, true, listener);
        assertTrue(listener.done.await(5, TimeUnit.SECONDS));
        assertNotNull(listener.error);
        assertFalse(manager.isVenueUniverseOffline(venue, universe));
        assertTrue(manager.getOfflineVenues().isEmpty());
        assertTrue(LocalDataStore.getInstance().getCachedPlaces(null).isEmpty());
    }

    /** Progress weights with and without the base map, truncated to an int. */
    @Test
    public void computeProgressWeights() {
        // Each line fixes one combination of the three values and the base-map flag. The expected
        // 25 and 26 are results truncated to an int, and 0, 20, 100 with the base map reaches the
        // full 100.
        assertEquals(70, manager.computeProgress(100, 20, 50, false));
        assertEquals(25, manager.computeProgress(33, 0, 33, false));
        assertEquals(100, manager.computeProgress(0, 20, 100, true));
        assertEquals(26, manager.computeProgress(0, 0, 33, true));
    }

    /**
     * Shared body of the two direction tests: it saves v1 for offline use, makes the directions
     * endpoint fail, and checks the result built from the store for the given accessibility and
     * end point.
     */
    Direction direction(boolean accessible, LatLngFloorInVenue to) throws Exception {
        LocalDataStore.getInstance().saveVenue(content(), true);
        routes.put("/v1/directions", new MockResponse().setResponseCode(500).setBody("down"));
        LatLngFloorInVenue from = new LatLngFloorInVenue(45.75001, 4.85, 0.0, "v1");
        Result<Direction> result = new Result<>();
        long start = System.nanoTime();
        // from lies on floor 0 of v1; the call must first try the server, which answers 500.
        Api.getDirection(from, to, accessible, result);
        Direction direction = result.get();
        // The offline route arrives no sooner than 500 ms after the call.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(500));
        RecordedRequest request = request();
        // The server was asked first, with a POST carrying the api key.
        assertEquals("POST /v1/directions?api_key=" + KEY, request.getMethod() + " " + request.getPath());
        assertEquals(from.getLatitude(), direction.getFrom().getLatitude(), 0);
        assertEquals("v1", direction.getFrom().getVenueId());
        assertEquals(to.getLongitude(), direction.getTo().getLongitude(), 0);
        assertEquals(2.0, direction.getTo().getFloor(), 0);
        // Floor 1 is passed at a single connector node: its route still gets its own bounds.
        List<Route> routes = direction.getRoutes();
        assertEquals(3, routes.size());
        for (int floor = 0; floor < 3; floor++) {
            assertEquals(floor, routes.get(floor).getFloor(), 0);
            assertNotNull(routes.get(floor).getBounds());
        }
        // The first route's time to end equals the whole travel time, and the three floors'
        // distances add up to the total within 1e-6.
        assertEquals(direction.getTraveltime(), routes.get(0).getTimeToEnd());
        assertEquals(direction.getDistance(), routes.get(0).getDistance() + routes.get(1).getDistance() + routes.get(2).getDistance(), 1e-6);
        assertTrue(direction.getDistance() > 0);
        return direction;
    }

    /** The server failing, the offline direction takes the fastest path (stairs) over three floors. */
    @Test
    public void offlineDirectionTakesStairs() throws Exception {
        // The target is on floor 2 of v1, so the path crosses floors 0, 1 and 2.
        Direction direction = direction(false, new LatLngFloorInVenue(45.75021, 4.8503, 2.0, "v1"));
        assertEquals(50.0, direction.getTraveltime(), 0);
        assertEquals("stairs", direction.getRoutes().get(0).getConnectorTypeTo());
    }

    /** An accessible offline direction keeps to accessible edges (elevator). */
    @Test
    public void accessibleOfflineDirectionTakesElevator() throws Exception {
        Direction direction = direction(true, new LatLngFloorInVenue(45.75021, 4.8503, 2.0, "v1"));
        // The accessible path ends at 80, against 50 for the unrestricted one through the stairs.
        assertEquals(80.0, direction.getTraveltime(), 0);
        assertEquals("elevator", direction.getRoutes().get(0).getConnectorTypeTo());
    }

    /** Where the graph can't join the points, the server's error reaches the callback. */
    @Test
    public void unroutablePointsGiveServerError() throws Exception {
        LocalDataStore.getInstance().saveVenue(content(), true);
        routes.put("/v1/directions", new MockResponse().setResponseCode(500).setBody("down"));
        // Two cases the graph can't serve: nothing is stored for venue v2, and floor 5 of v1 lies
        // outside the three floors routed above.
        LatLngFloorInVenue[][] cases = {
                {new LatLngFloorInVenue(45.75, 4.85, 0.0, "v2"), new LatLngFloorInVenue(45.7502, 4.8503, 1.0, "v2")},
                {new LatLngFloorInVenue(45.75, 4.85, 0.0, "v1"), new LatLngFloorInVenue(45.7502, 4.8503, 5.0, "v1")}};
        for (LatLngFloorInVenue[] points : cases) {
            Result<Direction> result = new Result<>();
            Api.getDirection(points[0], points[1], false, result);
            assertEquals(500, ((PellatroApiError) result.error()).getCode());
        }
    }
}
