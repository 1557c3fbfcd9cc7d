/*
 * Tests how Api and MapDataSource combine the LocalDataStore singleton with a mock server. Stored
 * data answers first, or answers when the server fails or is slow, and server answers are written
 * back to the store. Each test seeds the store with saveVenue or saveContent and sets routes
 * before making the call, so the order seed, route, call, assert matters. Answers and Result
 * collect callbacks that arrive on other threads, and tests wait on their latches. The server's
 * request count shows whether an answer came from the store alone.
 */
package io.pellatro.mapwizeformapbox.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CacheTest extends ServerTestCase {
    /**
     * The same singleton that Api and MapDataSource read, so whatever a test saves here is what
     * those calls find.
     */
    private final LocalDataStore store = LocalDataStore.getInstance();

    /** Records a MapDataSource's answers in order; await() waits for the online one. */
    static class Answers<T> implements MapDataSourceCallback<T> {
        /**
         * Counted down by the online answer or by a failure, never by the offline one, so waiting
         * on it ends once the last answer has come.
         */
        final CountDownLatch online = new CountDownLatch(1);
        /**
         * A thread-safe list, because callbacks arrive on other threads; comparing it with
         * ids("offline", "online") checks that the store answered before the server.
         */
        final List<String> order = new CopyOnWriteArrayList<>();
        volatile T offlineValue;
        volatile T onlineValue;
        volatile Exception error;

        @Override
        public void onOfflineResponse(T result) {
            offlineValue = result;
            order.add("offline");
        }

        @Override
        public void onOnlineResponse(T result) {
            onlineValue = result;
            order.add("online");
            online.countDown();
        }

        @Override
        public void onFailure(Exception exception) {
            error = exception;
            online.countDown();
        }

        /**
         * Fails the test if neither an online answer nor a failure arrives within 5 s, or if a
         * failure was recorded; otherwise it returns the server's value. An offline answer alone
         * leaves the latch at 1 and so fails here.
         */
        T await() throws InterruptedException {
            assertTrue("no answer", online.await(5, TimeUnit.SECONDS));
            assertNull(error);
            return onlineValue;
        }
    }

    /**
     * Maps objects to their ids in order, so model lists compare by equals with the expected
     * ids(...); an empty input gives an empty list.
     */
    static List<String> ids(List<? extends PellatroObject> objects) {
        List<String> ids = new ArrayList<>();
        for (PellatroObject object : objects) {
            ids.add(object.getId());
        }
        return ids;
    }

    /**
     * Varargs form used for expected values; called with no argument it gives the empty list
     * expected from the v2 search.
     */
    static List<String> ids(String... ids) {
        return Arrays.asList(ids);
    }

    /**
     * Seeds venue v1 from content() with the given offline flag, then places p1, p2 and p3 under
     * v1 and u1; the fallback tests answer from these.
     */
    private void storeContent(boolean offline) throws Exception {
        store.saveVenue(content(), offline);
        store.saveContent("v1", "u1", array(fixture("place"), fixture("place2"), fixture("place3")));
    }

    /**
     * A 500 status with an empty JSON body, used to force the store path.
     */
    private void fail500(String path) {
        routes.put(path, new MockResponse().setResponseCode(500).setBody("{}"));
    }

    /**
     * Returns a new builder on each call, so filters added for one query don't carry into the
     * next.
     */
    private static ApiFilter.Builder placesOfV1() {
        return new ApiFilter.Builder().venueId("v1").universeId("u1");
    }

    /** getVenues answers the stored venues offline first, then the server's, which it stores. */
    @Test
    public void getVenuesAnswersStoreThenServerAndStoresIt() throws Exception {
        // The stored copy is renamed Old so that the offline answer can be told apart from the
        // server's, whose venue is named Hall.
        store.saveVenues(array(fixture("venue").put("name", "Old")));
        route("/v1/venues", array(fixture("venue"), fixture("venue").put("_id", "v2")));
        Answers<List<Venue>> answers = new Answers<>();
        ApiFilter filter = new ApiFilter.Builder().organizationId("o1").build();
        new MapDataSource(RuntimeEnvironment.getApplication()).getVenues(filter, answers);

        assertEquals(ids("v1", "v2"), ids(answers.await()));
        assertEquals(ids("offline", "online"), answers.order);
        assertEquals("Old", answers.offlineValue.get(0).getName());
        // The organization filter is sent as a query parameter after the api key.
        assertEquals("/v1/venues?api_key=test-key&organizationId=o1", request().getPath());
        // Reading the store after await shows that the server's list replaced the Old entry: both
        // ids are present, and the first carries the server's name.
        List<Venue> stored = store.getCachedVenues(null);
        assertEquals(ids("v1", "v2"), ids(stored));
        assertEquals("Hall", stored.get(0).getName());
    }

    /** getContent gathers every page of places, links style sheets and stores it all; content it can't parse fails. */
    @Test
    public void getContentFromServerGathersAllPagesAndStoresThem() throws Exception {
        route("/v1/content/venues/v1", content());
        // Places come in two pages: the first names the next page by a full URL, and the second
        // ends the chain with a JSON null for next.
        route("/v1/content/venues/v1/places", new JSONObject().put("places", array(fixture("place"), fixture("place2")))
                .put("next", "http://localhost/v1/content/venues/v1/places?page=2"));
        route("/v1/content/venues/v1/places?page=2", new JSONObject().put("places", array(fixture("place3"))).put("next", JSONObject.NULL));
        Answers<VenueContent> answers = new Answers<>();
        new MapDataSource(RuntimeEnvironment.getApplication()).getContent("v1", "u1", answers);

        VenueContent content = answers.await();
        assertEquals(ids("p1", "p2", "p3"), ids(content.getPlaces()));
        assertEquals("s1", content.getLayers().get(0).getStyleSheet().getId());
        // The requests are checked in the order they were sent; the first two carry api_key,
        // universeId and offline=false, while page 2 is fetched by its next URL exactly as given.
        assertEquals("/v1/content/venues/v1?api_key=test-key&universeId=u1&offline=false", request().getPath());
        assertEquals("/v1/content/venues/v1/places?api_key=test-key&universeId=u1&offline=false", request().getPath());
        assertEquals("/v1/content/venues/v1/places?page=2", request().getPath());

        // Storing happens after the online answer, so this polls up to 100 times at 50 ms, 5 s in
        // all, until the venue counts as cached for u1.
        for (int i = 0; i < 100 && !store.isVenueCachedForUniverse("v1", "u1"); i++) {
            Thread.sleep(50);
        }
        Result<List<Place>> places = new Result<>();
        Api.getPlaces(placesOfV1().build(), places);
        // The latch is already at zero right after the call, which shows getPlaces answered from
        // the store without waiting for the server.
        assertEquals(0, places.done.getCount());
        assertEquals(ids("p1", "p2", "p3"), ids(places.get()));

        // A string where style sheets are expected makes the content unparsable. The failure comes
        // through onFailure as a JSONException, so the test reads error directly instead of
        // calling await, which would fail on it.
        route("/v1/content/venues/v1", content().put("stylesheets", "none"));
        Answers<VenueContent> unparsable = new Answers<>();
        new MapDataSource(RuntimeEnvironment.getApplication()).getContent("v1", "u1", unparsable);
        assertTrue(unparsable.online.await(5, TimeUnit.SECONDS));
        assertTrue(unparsable.error instanceof JSONException);
    }

    /** The content of a venue and universe stored for offline use comes from the store, no request. */
    @Test
    public void getContentOfOfflineVenueComesFromStore() throws Exception {
        // Saving with offline true is what lets getContent skip the server; the request count of
        // zero at the end confirms it.
        store.saveVenue(content(), true);
        store.saveContent("v1", "u1", array(fixture("place2")));
        Answers<VenueContent> answers = new Answers<>();
        new MapDataSource(RuntimeEnvironment.getApplication()).getContent("v1", "u1", answers);

        VenueContent content = answers.await();
        assertEquals(ids("p2"), ids(content.getPlaces()));
        assertEquals("u1", content.getUniverse().getId());
        assertEquals("s1", content.getLayers().get(0).getStyleSheet().getId());
        assertEquals(0, server.getRequestCount());
    }

    /** Cache fallback: getVenue, main froms, main searches and filtered universes answer from the store when the server fails. */
    @Test
    public void failingServerFallsBackToStore() throws Exception {
        // Seeds v1 as not offline, then saves v1 again under universe u2 with alias archive, so
        // the store holds two universes to filter.
        storeContent(false);
        store.saveVenue(content().put("universe", fixture("universe").put("_id", "u2").put("alias", "archive")), false);
        // Every endpoint used below fails with 500, so any correct answer must come from the
        // store.
        fail500("/v1/universes");
        fail500("/v1/venues/v1");
        fail500("/v1/venues/v1/mainFroms");
        fail500("/v1/venues/v1/mainSearches");
        Result<Venue> venue = new Result<>();
        Result<List<Place>> froms = new Result<>();
        Result<List<PellatroObject>> searches = new Result<>();
        Api.getVenue("v1", venue);
        Api.getMainFromsForVenue("v1", froms);
        Api.getMainSearchesForVenue("v1", searches);
        Result<List<Universe>> archive = new Result<>();
        Result<List<Universe>> otherOrganization = new Result<>();
        Api.getUniverses(new ApiFilter.Builder().alias("archive").build(), archive);
        Api.getUniverses(new ApiFilter.Builder().organizationId("o2").build(), otherOrganization);

        assertEquals("Hall", venue.get().getName());
        assertEquals(ids("p1"), ids(froms.get()));
        assertEquals(ids("p1"), ids(searches.get()));
        assertTrue(searches.get().get(0) instanceof Place);
        // Alias filtering keeps only u2 of the stored universes.
        assertEquals(1, archive.get().size());
        assertEquals("u2", archive.get().get(0).getId());
        // No stored universe matches organization o2, so the server's 500 reaches the callback as
        // a PellatroApiError.
        assertEquals(500, ((PellatroApiError) otherOrganization.error()).getCode());
        // Five requests: venue, main froms, main searches and the two universe queries each tried
        // the server before falling back.
        assertEquals(5, server.getRequestCount());

        // The store answers at 500 ms; the server's later failure is not delivered as well.
        routes.put("/v1/places/p1", new MockResponse().setResponseCode(500).setBody("{}").setBodyDelay(1, TimeUnit.SECONDS));
        List<Object> placeAnswers = new CopyOnWriteArrayList<>();
        // The latch expects two answers but only one should come; the latch still at 1 after the
        // wait is the proof.
        CountDownLatch twoAnswers = new CountDownLatch(2);
        Api.getPlace("p1", new ApiCallback<Place>() {
            @Override
            public void onSuccess(Place place) {
                placeAnswers.add(place.getId());
                twoAnswers.countDown();
            }

            @Override
            public void onFailure(Throwable throwable) {
                placeAnswers.add(throwable);
                twoAnswers.countDown();
            }
        });
        // The wait of 2 s outlasts the server's 500 delayed by 1 s, so a second answer would have
        // arrived by now.
        assertFalse(twoAnswers.await(2, TimeUnit.SECONDS));
        assertEquals(List.of("p1"), placeAnswers);
    }

    /** Cache fallback: getPlaces of a stored venue and universe answers at once with the filters applied. */
    @Test
    public void getPlacesOfStoredVenueFiltersTheStore() throws Exception {
        storeContent(false);
        Result<List<Place>> visible = new Result<>();
        Result<List<Place>> floor = new Result<>();
        Result<List<Place>> named = new Result<>();
        // No route is set for these; each Result's latch is at zero before any waiting, so all
        // three answered at once from the store.
        Api.getPlaces(placesOfV1().isVisible(true).build(), visible);
        Api.getPlaces(placesOfV1().floor(1.0).build(), floor);
        Api.getPlaces(placesOfV1().name("Lobby").build(), named);

        assertEquals(0, visible.done.getCount() + floor.done.getCount() + named.done.getCount());
        // The visible filter leaves out p3, floor 1.0 keeps only p2, and the name Lobby matches
        // p1.
        assertEquals(ids("p1", "p2"), ids(visible.get()));
        assertEquals(ids("p2"), ids(floor.get()));
        assertEquals(ids("p1"), ids(named.get()));
        assertEquals(0, server.getRequestCount());
    }

    /** Cache fallback: a slow search answers the stored matches by name, alias or translation, in scope. */
    @Test
    public void slowSearchAnswersStoredMatches() throws Exception {
        storeContent(false);
        // Places saved now give p2 the alias globe; the upper-case query GLOBE still finds it, so
        // matching ignores case.
        store.saveContent("v1", "u1", array(fixture("place2").put("alias", "globe")));
        // The server answers only after 2 s and with no hits, so the results asserted below come
        // from the store.
        routes.put("/v1/search", new MockResponse().setBody("{\"hits\": []}").setBodyDelay(2, TimeUnit.SECONDS));
        Result<List<PellatroObject>> alias = new Result<>();
        Result<List<PellatroObject>> title = new Result<>();
        Result<List<PellatroObject>> lists = new Result<>();
        Result<List<PellatroObject>> elsewhere = new Result<>();
        Api.search(new SearchParams.Builder().setQuery("GLOBE").setVenueId("v1").build(), alias);
        Api.search(new SearchParams.Builder().setQuery("entrance").setVenueId("v1").build(), title);
        Api.search(new SearchParams.Builder().setQuery("room").setVenueId("v1")
                .setObjectClass(new String[]{"placeList"}).build(), lists);
        // Nothing is stored for v2, so this search gives an empty list rather than an error.
        Api.search(new SearchParams.Builder().setQuery("hall").setVenueId("v2").build(), elsewhere);

        assertEquals(ids("p2"), ids(alias.get()));
        // The query entrance finds p1 through its translation title, Entrance lobby.
        assertEquals(ids("p1"), ids(title.get()));
        assertEquals(ids("pl1"), ids(lists.get()));
        assertEquals(ids(), ids(elsewhere.get()));
        // The search was still sent to the server, as a POST carrying the api key.
        assertEquals("POST /v1/search?api_key=test-key HTTP/1.1", request().getRequestLine());
    }

    /** The accessible universes of a venue, those stored for offline use, come from the store, no request. */
    @Test
    public void accessibleUniversesOfOfflineVenueComeFromStore() throws Exception {
        store.saveVenue(content(), true);
        // u2 is stored for v1 but not for offline use, so it stays out of the accessible
        // universes.
        store.saveVenue(content().put("universe", fixture("universe").put("_id", "u2").put("name", "Archive")), false);
        Result<List<Universe>> universes = new Result<>();
        Api.getAccessibleUniversesForVenue("v1", universes);

        assertEquals(0, universes.done.getCount());
        assertEquals(1, universes.get().size());
        assertEquals("Main", universes.get().get(0).getName());
        assertEquals(0, server.getRequestCount());
    }

    /** signout empties the store and calls auth/signout/ at the host root. */
    @Test
    public void signoutEmptiesTheStore() throws Exception {
        // Seeds with offline true so that getOfflineVenues holds an entry before signout, which
        // makes its emptiness afterwards meaningful.
        storeContent(true);
        route("/auth/signout/", "{}");
        Result<Boolean> signedOut = new Result<>();
        Api.signout(signedOut);

        assertTrue(signedOut.get());
        // The signout path sits at the host root, outside /v1.
        assertEquals("/auth/signout/", request().getPath());
        assertTrue(store.getCachedVenues(null).isEmpty());
        assertTrue(store.getCachedPlaces(null).isEmpty());
        assertTrue(store.getOfflineVenues().isEmpty());
    }
}
