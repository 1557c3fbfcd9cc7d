/*
 * Each test registers answers with route(), often built from copies of fixtures.json via
 * fixture(), array() and content(). It then starts an SDK call with a Result as its callback,
 * reads what was sent with request(), and waits for the outcome with Result.get() or error().
 * startServer() runs first: it starts the SDK if needed, empties the store and binds the server
 * whose dispatcher reads the routes map the test fills.
 */
package io.pellatro.mapwizeformapbox.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.pellatro.mapwizeformapbox.AccountManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK once per JVM on the custom environment http://localhost/v1/ and, for each test, a
 * MockWebServer on port 80 that answers the paths given to route() and 404 elsewhere. The local
 * store is emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    static final String KEY = "test-key";
    private static JSONObject fixtures;

    /**
     * A new map per test instance. It is concurrent because the dispatcher reads it on the
     * server's thread while the test thread writes it.
     */
    final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    MockWebServer server;

    @Before
    public void startServer() throws Exception {
        try {
            // Only when this throws is the SDK started, so later test classes reuse the first
            // start and its KEY.
            AccountManager.getInstance();
        } catch (IllegalStateException notStarted) {
            AccountManager.start(RuntimeEnvironment.getApplication(), KEY, "http", "localhost", "v1/");
        }
        LocalDataStore.getInstance().init(RuntimeEnvironment.getApplication());
        // Cleared each time so that data stored by an earlier test can't answer in place of the
        // server.
        LocalDataStore.getInstance().clear();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                MockResponse response = routes.get(path);
                if (response == null) {
                    // Falls back to the path before its first '?'. A request to /v1/venues?x=1
                    // matches a route for that exact text first, else one for /v1/venues.
                    response = routes.get(path.split("\\?")[0]);
                }
                return response != null ? response : new MockResponse().setResponseCode(404).setBody("{}");
            }
        });
        // Port 80 because the SDK was started with host localhost and no port, which for http
        // means 80.
        server.start(80);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /** Answers path (with or without its query) with body and code 200. */
    void route(String path, Object body) {
        // The body is body.toString(), so a JSONObject, JSONArray or String all work; routing the
        // same path again replaces its answer.
        routes.put(path, new MockResponse().setBody(body.toString()));
    }

    RecordedRequest request() throws InterruptedException {
        // Each call takes the next recorded request in arrival order; null after 5 seconds fails
        // the test.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    /** A fresh copy of a named object of fixtures.json. */
    static JSONObject fixture(String name) throws Exception {
        if (fixtures == null) {
            try (InputStream in = ServerTestCase.class.getResourceAsStream("/fixtures.json")) {
                // The \A delimiter makes the whole stream one token; the parsed object is kept for
                // the rest of the JVM.
                fixtures = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        }
        // Copied through its text so callers can put() into the result without changing the cached
        // fixtures.
        return new JSONObject(fixtures.getJSONObject(name).toString());
    }

    static JSONArray array(Object... items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item);
        }
        return array;
    }

    /** The content/venues/v1 answer for universe u1: fixtures, both flags true, the graph. */
    static JSONObject content() throws Exception {
        // objectClass goes only on this copy, so the place in mainFroms stays without it.
        JSONObject search = fixture("place").put("objectClass", "place");
        return new JSONObject().put("venue", fixture("venue")).put("universe", fixture("universe"))
                .put("layers", array(fixture("layer"))).put("connectorPlaces", array(fixture("connectorPlace")))
                .put("stylesheets", array(fixture("styleSheet"))).put("placeLists", array(fixture("placeList")))
                .put("mainFroms", array(fixture("place"))).put("mainSearches", array(search))
                .put("authorizeCache", true).put("authorizeOffline", true).put("graph", fixture("graph"));
    }

    /** Records the first answer of an ApiCallback; get() and error() wait for it. */
    static class Result<T> implements ApiCallback<T> {
        /**
         * One count: the first of onSuccess or onFailure releases the waiters, and later calls
         * still overwrite value or error.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile T value;
        volatile Throwable error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable throwable) {
            error = throwable;
            done.countDown();
        }

        T get() throws InterruptedException {
            // A failure is rethrown as an AssertionError with the throwable as its cause, so the
            // test fails with its stack.
            assertTrue("no answer", done.await(5, TimeUnit.SECONDS));
            if (error != null) {
                throw new AssertionError(error);
            }
            return value;
        }

        Throwable error() throws InterruptedException {
            assertTrue("no answer", done.await(5, TimeUnit.SECONDS));
            assertNotNull("expected a failure, got " + value, error);
            return error;
        }
    }
}
