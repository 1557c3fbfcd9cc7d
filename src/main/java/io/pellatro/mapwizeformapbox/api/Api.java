/*
 * Provides static calls to a remote map-content server over one shared OkHttp client, and each
 * call reports its result asynchronously through a callback. Most calls build an HttpUrl from the
 * scheme, host and API path read once from AccountManager, add an api_key query parameter, and
 * hand the response to a parsing callback paired with a Parser method. Many lookups also read
 * LocalDataStore and race the cache against the network: a Timer fires after 500 ms and answers
 * from the cache if the network has not, and shared atomic flags let only the first answer
 * through. The static initializer reads AccountManager, so the class must not be touched before
 * that is configured.
 */
package io.pellatro.mapwizeformapbox.api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import io.pellatro.mapwizeformapbox.AccountManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and is set once in the initializer below, so every method shares the same
 * client, cookie jar, server address and local store.
 */
public final class Api {
    /**
     * getApiKey() is called again on each request instead of being copied into a field, unlike the
     * scheme, host and path, which are read only once.
     */
    private static final AccountManager accountManager;
    /**
     * The only client used for API, paging, image and auth calls. Because it carries the
     * persistent cookie jar, cookies set by signin are sent with every later request, including
     * those to other hosts whose domain matches.
     */
    private static final OkHttpClient httpClient;
    /**
     * Scheme, host and path are final and read during class initialization, so later changes to
     * them in AccountManager do not reach requests built here.
     */
    private static final String serverScheme;
    private static final String serverHost;
    /**
     * Every endpoint is built by appending a segment name straight onto this value with no
     * separator, so it must be empty or end with a slash. For example, "v1/" + "venues" gives the
     * path v1/venues, while "v1" would give v1venues.
     */
    private static final String serverApiPath;
    /**
     * The cache consulted by the timed lookups and cleared by signout; it is initialized once
     * below before any method can read it.
     */
    private static final LocalDataStore localStore;

    /**
     * Media type for every POST body here: the direction, distance, parse-url and search requests.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    static {
        // Any exception thrown while setting up is rethrown as IllegalStateException. Inside a
        // static initializer, the JVM surfaces this as ExceptionInInitializerError, and any later
        // use of Api in the same class loader then fails with NoClassDefFoundError instead of
        // running this block again.
        try {
            accountManager = AccountManager.getInstance();
            // SetCookieCache keeps cookies in memory while SharedPrefsCookiePersistor writes them
            // to the application's SharedPreferences, so a session survives a restart of the app.
            PersistentCookieJar persistentCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(accountManager.getApplication()));
            httpClient = new OkHttpClient.Builder()
                    .cookieJar(persistentCookieJar)
                    .build();
            serverScheme = accountManager.getServerScheme();
            serverHost = accountManager.getServerHost();
            serverApiPath = accountManager.getServerApiPath();
            localStore = LocalDataStore.getInstance();
            // init must run before any lookup reads the store; doing it here ties it to the first
            // use of Api.
            localStore.init(accountManager.getApplication());
        } catch (Exception e) {
            throw new IllegalStateException("Api is called before AccountManager is configured");
        }
    }

    /**
     * Only static members exist, so instances are never needed.
     */
    private Api() {
    }

    /**
     * Package-private variant that returns the raw JSONArray from the venues endpoint, with no
     * cache and no timer, so the caller hears only from the network.
     */
    static void fetchVenues(final ApiFilter filter, final ParsedCallback<JSONArray> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "venues").addQueryParameter("api_key", accountManager.getApiKey());
        // A null filter sends only the api_key, which asks for the venues without extra query
        // parameters.
        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        // JsonParsingCallback parses the body with Parser.parseJSONArray before calling the given
        // callback.
        Api.httpClient.newCall(request).enqueue(new JsonParsingCallback<JSONArray>(callback, Parser::parseJSONArray));
    }
    /**
     * Follows a chain of paged responses. Every page but the last goes to onPartial and the
     * last to onSuccess, so a caller sees each page once and success only at the end. A failure on
     * any page ends the chain through onFailure, after the earlier pages have already been
     * delivered.
     */
    static void fetchAllPages(String url, ParsedCallback<JSONArray> callback) {
        // The callback drives the paging loop. For example, if page 1 carries next=U2, its places
        // go to onPartial and U2 is requested. If page 2 then carries a JSON null next, its places
        // go to onSuccess and the loop stops.
        ParsedCallback<JSONObject> parsedCallback = new ParsedCallback<JSONObject>() {
            @Override
            public void onSuccess(@Nullable JSONObject result) {
                try {
                    // The Android org.json library renders a JSON null value as the text "null",
                    // so that string is what marks the last page here.
                    String next = result.optString("next");
                    if (next == null || next.equals("null")) {
                        callback.onSuccess(result.getJSONArray("places"));
                    } else {
                        callback.onPartial(result.getJSONArray("places"));
                        // The outer callback is handed on, not this wrapper, so each page gets a
                        // fresh wrapper while the caller's callback stays the same across the
                        // whole chain.
                        Api.fetchAllPages(next, callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
            }
        };

        // The URL is used exactly as given, so no api_key or other parameter is added here. A
        // "next" value from the server must already carry whatever the server needs.
        Request request = new Request.Builder().url(url).build();
        Api.httpClient.newCall(request).enqueue(new JsonParsingCallback<>(parsedCallback, Parser::parseJSONObject));
    }

    /**
     * Fetches a venue's content as one JSON object. The offline flag is sent as the text "true" or
     * "false", and universeId is passed through unchanged.
     */
    static void getVenueContent(String venueId, String universeId, boolean offline, final ParsedCallback<JSONObject> callback) {
        // addPathSegments splits its argument on slashes and percent-encodes each piece. A venueId
        // that contains a slash therefore becomes more than one path segment.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme)
                .host(serverHost).addPathSegments(serverApiPath + "content/venues/" + venueId)
                .addQueryParameter("api_key", accountManager.getApiKey())
                .addQueryParameter("universeId", universeId)
                .addQueryParameter("offline", String.valueOf(offline));
        Request request = new Request.Builder().url(urlBuilder.build()).build();

        // No cache or timer here, so the callback hears only from the network, on OkHttp's
        // callback thread.
        Api.httpClient.newCall(request).enqueue(new JsonParsingCallback<>(callback, Parser::parseJSONObject));
    }
    /**
     * Requests the first page of a venue's places for a universe. Any later pages are handed to
     * fetchAllPages, so the caller gets onPartial for each page that has a next link and a single
     * onSuccess for the final one.
     */
    static void getVenuePlaces(String venueId, String universeId, boolean offline, final ParsedCallback<JSONArray> callback) {
        // Same page handling as in fetchAllPages. Only the first request differs, because it is
        // built from the venue and universe rather than taken from a URL.
        ParsedCallback<JSONObject> parsedCallback = new ParsedCallback<JSONObject>() {
            @Override
            public void onSuccess(@Nullable JSONObject result) {
                try {
                    String next = result.optString("next");
                    if (next == null || next.equals("null")) {
                        callback.onSuccess(result.getJSONArray("places"));
                    } else {
                        callback.onPartial(result.getJSONArray("places"));
                        // Only the first page carries api_key, universeId and offline. Later pages
                        // use the server's "next" value unchanged.
                        Api.fetchAllPages(next, callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
            }
        };

        // The places for a venue live under content/venues/{venueId}/places, next to the content
        // endpoint used by getVenueContent.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme)
                .host(serverHost).addPathSegments(serverApiPath + "content/venues/" + venueId + "/places")
                .addQueryParameter("api_key", Api.accountManager.getApiKey())
                .addQueryParameter("universeId", universeId)
                .addQueryParameter("offline", String.valueOf(offline));
        Request request = new Request.Builder().url(urlBuilder.build()).build();

        Api.httpClient.newCall(request).enqueue(new JsonParsingCallback<>(parsedCallback, Parser::parseJSONObject));
    }

    /**
     * Serves as the parse step for getAccess; whatever it returns is the Boolean the caller's
     * onSuccess receives.
     */
    private static Boolean checkAccess(String response) throws JSONException {
        return true;
    }
    /**
     * Serves as the parse step for signin; its return value is what the signin callback receives
     * on success.
     */
    private static Boolean checkSignin(String response) throws JSONException {
        return true;
    }
    /**
     * Serves as the parse step for signout; its return value is what the signout callback receives
     * on success.
     */
    private static Boolean checkSignout(String response) throws JSONException {
        return true;
    }

    /**
     * Sends the access key as a path segment under access/. Cookies already held by the jar go
     * with the request, and any cookies in the response are stored there too.
     */
    public static void getAccess(@NonNull String accessKey, @NonNull ApiCallback<Boolean> callback){
        // The empty-key failure is delivered at once on the calling thread, while network results
        // arrive later on OkHttp's thread. The @NonNull contract is not checked here, so a null
        // key throws NullPointerException here instead of reaching the callback.
        if (accessKey.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Access key should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "access/" + accessKey)
                .addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();

        // ResultParsingCallback runs checkAccess on the response and reports its Boolean through
        // the caller's callback.
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Api::checkAccess));
    }

    /**
     * Answers with the universes the current key can use in a venue. Accessible universes cached
     * for the venue are answered at once; otherwise it races the network against all universes
     * cached for the venue.
     */
    public static void getAccessibleUniversesForVenue(@NonNull String venueId, @NonNull ApiCallback<List<Universe>> callback) {
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        // completed marks that the caller has been answered, hasTimedOut that the 500 ms timer has
        // fired, and apiErrored holds the request's failure for the timer. All three are
        // shared between the Timer thread and the OkHttp callback thread, hence the atomic types.
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        // Two different cache reads: the full cached list is the 500 ms fallback, while the
        // accessible list decides the early return. size() is called on the accessible list
        // without a null check, so the store must return a list there, whereas the full list may
        // be null.
        final List<Universe> cachedUniverses = localStore.getCachedUniversesForVenue(venueId);
        final List<Universe> accessibleCachedUniverses = localStore.getCachedAccessibleUniversesForVenue(venueId);

        // When any accessible universe for the venue is cached, the cached accessible universes
        // are returned at once and no request is sent.
        if (accessibleCachedUniverses.size() > 0){
            callback.onSuccess(accessibleCachedUniverses);
            return;
        }

        // Each call creates its own Timer, and so its own background thread; the cancel inside run
        // ends that thread once the single task has fired.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task makes the Timer one-shot and lets its thread
                // exit instead of idling.
                timer.cancel();
                hasTimedOut.set(true);
                // The cache is checked before the stored error, so cached data wins over an early
                // failure. For example, if the request fails at 200 ms and two universes are
                // cached, the caller gets those two at 500 ms and never sees the error.
                if (cachedUniverses != null && cachedUniverses.size() > 0 && completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedUniverses);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);

        // expand=true is sent with the request, and the response is parsed into Universe objects
        // by Parser.parseUniverses.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues/" + venueId + "/universes")
                .addQueryParameter("api_key", accountManager.getApiKey())
                .addQueryParameter("expand", "true");
        Request request = new Request.Builder().url(urlBuilder.build()).build();

        // A network success is forwarded only if nothing has been delivered yet. Once the cache
        // has answered, a late response is dropped. A failure before the timeout is only stored,
        // so the cache still gets its chance at 500 ms. A failure after the timeout goes straight
        // to the callback, unless the cache has answered.
        ApiCallback<List<Universe>> apiCallback = new ApiCallback<List<Universe>>() {
            @Override
            public void onSuccess(@Nullable List<Universe> result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                // The failure is stored before hasTimedOut is read, and the timer sets hasTimedOut
                // before reading the stored failure. With atomic variables at least one side then
                // sees the other, so a failure that arrives around the 500 ms mark is not lost.
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };

        // ResultParsingCallback reports either parsed universes or a failure to apiCallback, which
        // applies the race rules above.
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parseUniverses));
    }

    /**
     * Fetches one connector place by id, with no cache and no timer.
     */
    public static void getConnectorPlace(@NonNull String id, @NonNull ApiCallback<ConnectorPlace> callback) {
        if (id.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "connectorPlaces/" + id).addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseConnectorPlace));
    }

    /**
     * Looks a connector place up by alias within one venue by calling getConnectorPlaces with an
     * alias and venue filter.
     */
    public static void getConnectorPlaceWithAlias(@NonNull String alias, @NonNull Venue venue, @NonNull ApiCallback<ConnectorPlace> callback) {
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }
        // Only the first match is used. An empty result is reported as a PellatroApiError 404 built
        // here, not one returned by the server.
        ApiFilter filter = new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build();
        // getConnectorPlaces has no cache, so this answer always comes from the network or from
        // its failure.
        Api.getConnectorPlaces(filter, new ApiCallback<List<ConnectorPlace>>() {
            @Override
            public void onSuccess(@Nullable List<ConnectorPlace> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Same as the alias lookup but filters on name. When several connector places share the name,
     * only the first in the returned order is used.
     */
    public static void getConnectorPlaceWithName(@NonNull String name, @NonNull Venue venue, @NonNull ApiCallback<ConnectorPlace> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }
        // The venue id narrows the search, so equal names in other venues are not matched.
        ApiFilter filter = new ApiFilter.Builder().name(name).venueId(venue.getId()).build();
        Api.getConnectorPlaces(filter, new ApiCallback<List<ConnectorPlace>>() {
            @Override
            public void onSuccess(@Nullable List<ConnectorPlace> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    // An empty match list becomes a PellatroApiError with code 404, so callers can
                    // treat a missing name like a missing id.
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Lists connector places straight from the network. Unlike getPlaces or getLayers-style
     * lookups with a cache, nothing is read from LocalDataStore and no timer runs.
     */
    public static void getConnectorPlaces(@Nullable ApiFilter filter, @NonNull ApiCallback<List<ConnectorPlace>> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "connectorPlaces").addQueryParameter("api_key", accountManager.getApiKey());
        // A null filter leaves only api_key in the query.
        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseConnectorPlaces));
    }

    @SuppressLint("LambdaLast")
    public static void getDirection(@NonNull DirectionPoint from, @NonNull DirectionPoint to, @Nullable List<? extends DirectionPoint> waypoints, boolean resolveLines, boolean optimizeWaypoints, @NonNull ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        DirectionPointWrapper directionPointWrapper = to.toDirectionWrapper();
        // DirectionRequest takes its destinations as a list, so the single destination is wrapped
        // in a list of one.
        List<DirectionPointWrapper> directionPointWrapperList = new ArrayList<>();
        directionPointWrapperList.add(directionPointWrapper);
        directionRequest.setTo(directionPointWrapperList);
        // A null waypoint list leaves waypoints unset in the request, while an empty list is set
        // as an empty list; the two can serialize differently.
        if (waypoints != null) {
            List<DirectionPointWrapper> directionWaypoints = new ArrayList<>();
            for (DirectionPoint waypoint: waypoints) {
                // Waypoints are converted in the given order, which is the order sent to the
                // server.
                directionWaypoints.add(waypoint.toDirectionWrapper());
            }
            directionRequest.setWaypoints(directionWaypoints);
        }
        // resolveLines is sent as the alternatives flag and optimizeWaypoints as the optimized
        // flag.
        directionRequest.setAlternatives(resolveLines);
        directionRequest.setOptimized(optimizeWaypoints);

        // The directions endpoint takes the route request as a POST body, with only api_key in the
        // query.
        HttpUrl.Builder requestUrlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "directions").addQueryParameter("api_key", accountManager.getApiKey());
        RequestBody requestBody;
        try {
            // A serialisation failure is reported as a PellatroApiError with code 400, and no
            // request is sent.
            requestBody = RequestBody.create(jsonMediaType, ApiJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        // The request is sent as a POST, and the response is parsed by Parser.parseDirection.
        Request request = new Request.Builder().url(requestUrlBuilder.build()).post(requestBody).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseDirection));
    }

    @SuppressLint("LambdaLast")
    public static void getDirection(@NonNull DirectionPoint from, @NonNull DirectionPoint to, boolean withOfflineFallback, @NonNull ApiCallback<Direction> callback) {
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        Direction offlineDirection = null;
        // Any exception from the finder is treated as no offline route, which leaves the value
        // null and means the timer can only forward an error.
        try {
            offlineDirection = new OfflineDirectionFinder(localStore).find(from, to, withOfflineFallback);
        } catch (Exception error) {
            // There is no offline direction
        }
        // A final copy is needed because the TimerTask below can capture only final or effectively
        // final locals, and offlineDirection is assigned twice.
        final Direction finalOfflineDirection = offlineDirection;
        Timer timer = new Timer();
        // At 500 ms an offline route, if found, is delivered unless the server has already
        // answered. Example: the server answers at 900 ms and an offline route exists, so the
        // caller gets the offline route at 500 ms and the server's route is dropped.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                if (finalOfflineDirection != null && completed.compareAndSet(false, true)) {
                    callback.onSuccess(finalOfflineDirection);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);

        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        DirectionPointWrapper directionPointWrapper = to.toDirectionWrapper();
        List<DirectionPointWrapper> directionPointWrapperList = new ArrayList<>();
        directionPointWrapperList.add(directionPointWrapper);
        directionRequest.setTo(directionPointWrapperList);
        // withOfflineFallback is used twice: it is passed to the offline finder, and it is sent to
        // the server as the alternatives flag. This overload sets no waypoints and no optimized
        // flag.
        directionRequest.setAlternatives(withOfflineFallback);

        HttpUrl.Builder requestUrlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "directions").addQueryParameter("api_key", accountManager.getApiKey());
        RequestBody requestBody;
        try {
            requestBody = RequestBody.create(jsonMediaType, ApiJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        Request request = new Request.Builder().url(requestUrlBuilder.build()).post(requestBody).build();
        // Same race rules as the other cached lookups: the first answer wins, and an early failure
        // waits for the offline route.
        ApiCallback<Direction> apiCallback = new ApiCallback<Direction>() {
            @Override
            public void onSuccess(@Nullable Direction result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        // Parser.parseDirection turns the body into a Direction before apiCallback applies the
        // race rules.
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parseDirection));
    }

    @SuppressLint("LambdaLast")
    public static void getDirection(@NonNull DirectionPoint from, @NonNull List<? extends DirectionPoint> to, @Nullable List<? extends DirectionPoint> waypoints, boolean resolveLines, boolean optimizeWaypoints, @NonNull ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        // An empty destination list fails at once on the calling thread, before anything is
        // converted or sent.
        if (to.isEmpty()) {
            callback.onFailure(new IllegalArgumentException("To object cannot be null or empty"));
            return;
        }
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> directionPointWrapperList = new ArrayList<>();
        // Destinations keep the order of the given list.
        for (DirectionPoint point: to) {
            directionPointWrapperList.add(point.toDirectionWrapper());
        }
        directionRequest.setTo(directionPointWrapperList);
        if (waypoints != null) {
            List<DirectionPointWrapper> directionWaypoints = new ArrayList<>();
            for (DirectionPoint waypoint: waypoints) {
                directionWaypoints.add(waypoint.toDirectionWrapper());
            }
            directionRequest.setWaypoints(directionWaypoints);
        }
        directionRequest.setAlternatives(resolveLines);
        directionRequest.setOptimized(optimizeWaypoints);

        HttpUrl.Builder requestUrlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "directions").addQueryParameter("api_key", accountManager.getApiKey());
        RequestBody requestBody;
        try {
            requestBody = RequestBody.create(jsonMediaType, ApiJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        Request request = new Request.Builder().url(requestUrlBuilder.build()).post(requestBody).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseDirection));
    }

    @SuppressLint("LambdaLast")
    public static void getDirection(@NonNull DirectionPoint from, @NonNull List<? extends DirectionPoint> to, boolean resolveLines, @NonNull ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> directionPointWrapperList = new ArrayList<>();
        for (DirectionPoint point: to) {
            directionPointWrapperList.add(point.toDirectionWrapper());
        }
        directionRequest.setTo(directionPointWrapperList);
        directionRequest.setAlternatives(resolveLines);

        HttpUrl.Builder requestUrlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "directions").addQueryParameter("api_key", accountManager.getApiKey());
        RequestBody requestBody;
        try {
            requestBody = RequestBody.create(jsonMediaType, ApiJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        Request request = new Request.Builder().url(requestUrlBuilder.build()).post(requestBody).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseDirection));
    }

    @SuppressLint("LambdaLast")
    public static void getDistances(@NonNull DirectionPoint from, @NonNull List<? extends DirectionPoint> to, boolean withOfflineFallback, boolean computeAll, @NonNull ApiCallback<DistanceResponse> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> directionPointWrapperList = new ArrayList<>();
        for (DirectionPoint point: to) {
            directionPointWrapperList.add(point.toDirectionWrapper());
        }
        directionRequest.setTo(directionPointWrapperList);
        // withOfflineFallback is sent as the alternatives flag, as in the offline getDirection
        // overload.
        directionRequest.setAlternatives(withOfflineFallback);
        // computeAll is sent as the matrix-mode flag of the request.
        directionRequest.setMatrixMode(computeAll);

        HttpUrl.Builder requestUrlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "distances").addQueryParameter("api_key", accountManager.getApiKey());
        RequestBody requestBody;
        try {
            requestBody = RequestBody.create(jsonMediaType, ApiJsonConverter.directionRequestToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(400, "Serialization error"));
            return;
        }

        Request request = new Request.Builder().url(requestUrlBuilder.build()).post(requestBody).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseDistanceResponse));
    }

    /**
     * Downloads an image from any absolute URL, with no api_key added. The cookie jar still sends
     * any stored cookies whose domain matches that URL.
     */
    public static void getImage(@NonNull String imageUrl, @NonNull ApiCallback<IconImage> callback) {
        Request request = new Request.Builder().url(imageUrl).build();
        Api.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                callback.onFailure(error);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A response without a body ends in a plain Throwable rather than a
                // PellatroApiError.
                if (response.body() != null) {
                    InputStream responseStream = response.body().byteStream();
                    // BitmapFactory.decodeStream returns null when the bytes are not an image it
                    // can decode.
                    Bitmap bitmap = BitmapFactory.decodeStream(responseStream);
                    if (bitmap == null) {
                        response.body().close();
                        // The HTTP status is kept in the error. For example, a 404 page with an
                        // HTML body yields PellatroApiError(404, "Not an image"), while a 200
                        // reply with text yields code 200.
                        callback.onFailure(new PellatroApiError(response.code(), "Not an image"));
                        return;
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Every image is re-encoded as PNG, so IconImage always holds PNG bytes
                    // whatever the source format. PNG is lossless, so the quality value of 100
                    // does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // The URL comes from the request that produced the response, so after a
                    // redirect it can differ from imageUrl.
                    IconImage image = new IconImage(response.request().url().toString(), byteArray);
                    callback.onSuccess(image);
                    // The body is closed only after the callback returns, so the stream stays open
                    // while onSuccess runs.
                    response.body().close();
                } else {
                    callback.onFailure(new Throwable("Wrong url"));
                }
            }
        });
    }

    /**
     * Fetches one layer by id from layers/{id}, with no cache and no timer.
     */
    public static void getLayer(@NonNull String id, @NonNull ApiCallback<Layer> callback) {
        if (id.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "layers/" + id).addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseLayer));
    }

    /**
     * Finds a layer by alias inside one venue through getLayers and returns the first match.
     */
    public static void getLayerWithAlias(@NonNull String alias, @NonNull Venue venue, @NonNull ApiCallback<Layer> callback) {
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }
        ApiFilter filter = new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build();
        Api.getLayers(filter, new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(@Nullable List<Layer> result) {
                // Only the first layer in the returned order is used; any further matches are
                // ignored.
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    // An empty list becomes a 404 PellatroApiError created here, not a status sent
                    // by the server.
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Same as the alias lookup but filters on name, so two layers with one name in a venue resolve
     * to whichever the server lists first.
     */
    public static void getLayerWithName(@NonNull String name, @NonNull Venue venue, @NonNull ApiCallback<Layer> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }
        ApiFilter filter = new ApiFilter.Builder().name(name).venueId(venue.getId()).build();
        Api.getLayers(filter, new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(@Nullable List<Layer> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Lists layers from the network only; the filter, if any, adds its own query parameters after
     * api_key.
     */
    public static void getLayers(@Nullable ApiFilter filter, @NonNull ApiCallback<List<Layer>> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "layers").addQueryParameter("api_key", accountManager.getApiKey());
        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseLayers));
    }

    /**
     * Races the cached main "from" places for a venue against the venues/{id}/mainFroms endpoint.
     * There is no early return, so even a full cache is used only when the network has not
     * answered within 500 ms.
     */
    public static void getMainFromsForVenue(@NonNull String venueId, @NonNull ApiCallback<List<Place>> callback){
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        // A null or empty cached list gives the timer nothing to deliver, so the caller then waits
        // for the network result or failure.
        List<Place> places = localStore.getCachedMainFromsForVenue(venueId);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                // Example: the cache holds three places and the network fails at 100 ms. The
                // failure is stored, and at 500 ms the three places are delivered instead.
                if (places != null && places.size() > 0 && completed.compareAndSet(false, true)) {
                    callback.onSuccess(places);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);

        // The network result is parsed by Parser.parsePlaces into a list of Place.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "venues/" + venueId + "/mainFroms").addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<List<Place>> apiCallback = new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(@Nullable List<Place> result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parsePlaces));
    }

    /**
     * Races cached main search entries for a venue against the venues/{id}/mainSearches endpoint,
     * with the same 500 ms rules as getMainFromsForVenue.
     */
    public static void getMainSearchesForVenue(@NonNull String venueId, @NonNull ApiCallback<List<PellatroObject>> callback){
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        // A null or empty cached list means the timer can only forward an error that is already
        // stored.
        List<PellatroObject> pellatroObject = localStore.getCachedMainSearchesForVenue(venueId);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                if (pellatroObject != null && pellatroObject.size() > 0 && completed.compareAndSet(false, true)) {
                    callback.onSuccess(pellatroObject);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "venues/" + venueId + "/mainSearches").addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<List<PellatroObject>> apiCallback = new ApiCallback<List<PellatroObject>>() {
            @Override
            public void onSuccess(@Nullable List<PellatroObject> result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        // Parser.parsePellatroObject turns the network body into the list handed to apiCallback.
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parsePellatroObject));
    }

    /**
     * Callers that use this client share its cookie jar, and with it the session cookies stored
     * through signin.
     */
    @NonNull
    public static OkHttpClient getPellatroOkHttpClient() {
        return Api.httpClient;
    }

    /**
     * Sends a URL to the parse-url endpoint as a JSON body of the form {"url": url} and parses the
     * reply into a ParsedUrlObject.
     */
    public static void getParsedUrlObject(@NonNull String url, @NonNull ApiCallback<ParsedUrlObject> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "parse-url").addQueryParameter("api_key", accountManager.getApiKey());
        JSONObject parameterObject = new JSONObject();
        try {
            // On a fresh object accumulate behaves like put, since there is no earlier value under
            // "url" to combine with.
            parameterObject.accumulate("url", url);
            RequestBody body = RequestBody.create(jsonMediaType, parameterObject.toString());
            Request request = new Request.Builder().url(urlBuilder.build()).post(body).build();
            // The request is built and sent inside the try, so a JSONException from building the
            // body stops the call before anything is sent.
            Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseUrlObject));
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(e.getCause());
        }
    }

    /**
     * Races a single cached place against places/{id}. A null cached value means a cache miss;
     * there is no size test because the cache holds one object.
     */
    public static void getPlace(@NonNull String id, @NonNull ApiCallback<Place> callback) {
        if (id.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        final Place cachedPlace = localStore.getCachedPlace(id);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                // Example: the place is cached and the network answers at 700 ms. The cached place
                // goes out at 500 ms and the network place is dropped.
                if (cachedPlace != null && completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedPlace);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "places/" + id).addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<Place> apiCallback = new ApiCallback<Place>() {
            @Override
            public void onSuccess(@Nullable Place result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        // Parser.parsePlace builds the Place that apiCallback may forward if nothing has answered
        // yet.
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parsePlace));
    }

    /**
     * Races one cached place list against placeLists/{id}, using the same single-object rules as
     * getPlace.
     */
    public static void getPlaceList(@NonNull String id, @NonNull ApiCallback<PlaceList> callback) {
        if (id.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        final PlaceList cachedPlaceList = localStore.getCachedPlaceList(id);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                // A cached list is delivered even if it holds no places; only a null value counts
                // as a miss here.
                if (cachedPlaceList != null && completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedPlaceList);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "placeLists/" + id).addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<PlaceList> apiCallback = new ApiCallback<PlaceList>() {
            @Override
            public void onSuccess(@Nullable PlaceList result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parsePlaceList));
    }

    /**
     * Finds a place list by alias in one venue through getPlaceLists. Because that method races
     * its cache, the first match may come from cached place lists that match the filter rather
     * than from the server.
     */
    public static void getPlaceListWithAlias(@NonNull String alias, @NonNull Venue venue, @NonNull ApiCallback<PlaceList> callback) {
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }
        ApiFilter filter = new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build();
        Api.getPlaceLists(filter, new ApiCallback<List<PlaceList>>() {
            @Override
            public void onSuccess(@Nullable List<PlaceList> result) {
                // Only the first entry is forwarded; the rest of the matches are dropped.
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Name-based counterpart of the alias lookup. It also goes through getPlaceLists, so its
     * answer may come from the cache after 500 ms.
     */
    public static void getPlaceListWithName(@NonNull String name, @NonNull Venue venue, @NonNull ApiCallback<PlaceList> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }
        ApiFilter filter = new ApiFilter.Builder().name(name).venueId(venue.getId()).build();
        Api.getPlaceLists(filter, new ApiCallback<List<PlaceList>>() {
            @Override
            public void onSuccess(@Nullable List<PlaceList> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Lists place lists, racing the cached lists that match the filter against the network. A null
     * filter is passed to the store as is and adds no query parameters.
     */
    public static void getPlaceLists(@Nullable ApiFilter filter, @NonNull ApiCallback<List<PlaceList>> callback) {
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        final List<PlaceList> cachedPlaceLists = localStore.getCachedPlaceLists(filter);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                // An empty cached list is treated as a miss, so an empty cache cannot hide a
                // network result.
                if (cachedPlaceLists != null && cachedPlaceLists.size() > 0 && completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedPlaceLists);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);
        // Filter parameters are added after api_key, so the network and cache are asked the same
        // question.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "placeLists").addQueryParameter("api_key", accountManager.getApiKey());
        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<List<PlaceList>> apiCallback = new ApiCallback<List<PlaceList>>() {
            @Override
            public void onSuccess(@Nullable List<PlaceList> result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parsePlaceLists));
    }

    /**
     * Finds a place by alias within a venue through getPlaces, so the answer can come from the
     * network or from places cached for that filter.
     */
    public static void getPlaceWithAlias(@NonNull String alias, @NonNull Venue venue, @NonNull ApiCallback<Place> callback) {
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }
        ApiFilter filter = new ApiFilter.Builder().alias(alias).venueId(venue.getId()).build();
        Api.getPlaces(filter, new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(@Nullable List<Place> result) {
                // The first returned place is used; if several share the alias, the others are
                // ignored.
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Name-based place lookup through getPlaces; equal names are resolved to the first place
     * returned.
     */
    public static void getPlaceWithName(@NonNull String name, @NonNull Venue venue, @NonNull ApiCallback<Place> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }
        ApiFilter filter = new ApiFilter.Builder().name(name).venueId(venue.getId()).build();
        Api.getPlaces(filter, new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(@Nullable List<Place> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Lists places. If the filter names both a venue and a universe that the store reports as
     * fully cached, it answers from the cache at once; otherwise it races the cache against the
     * network.
     */
    public static void getPlaces(@Nullable ApiFilter filter, @NonNull ApiCallback<List<Place>> callback) {
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        final List<Place> cachedPlaces = localStore.getCachedPlaces(filter);
        // All four conditions must hold. Example: a filter with venue V and universe U, where the
        // store says V is cached for U, delivers cachedPlaces on the calling thread, even if that
        // list is empty, and sends no request.
        if (
                filter != null
                        && filter.getVenueId() != null
                        && filter.getUniverseId() != null
                        && localStore.isVenueCachedForUniverse(filter.getVenueId(),filter.getUniverseId())
                ) {
            callback.onSuccess(cachedPlaces);
            return;
        }
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                // On the raced path an empty cached list counts as a miss, unlike the early return
                // above.
                if (cachedPlaces != null && cachedPlaces.size() > 0 && completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedPlaces);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);
        // The network request carries the same filter parameters that selected the cached places.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "places").addQueryParameter("api_key", accountManager.getApiKey());
        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<List<Place>> apiCallback = new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(@Nullable List<Place> result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        // Parser.parsePlaces builds the list that apiCallback forwards if it arrives first.
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parsePlaces));
    }

    /**
     * Fetches a style sheet by id from styleSheets/{id}, with no cache and no timer.
     */
    public static void getStyleSheet(@NonNull String id, @NonNull ApiCallback<StyleSheet> callback) {
        if (id.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "styleSheets/" + id).addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseStyleSheet));
    }

    /**
     * Races the cached universe with this id against universes/{id}. A null cached value means a
     * miss, and the id is placed into the path as given.
     */
    public static void getUniverse(@NonNull String id, @NonNull ApiCallback<Universe> callback){
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        final Universe cachedUniverse = localStore.getCachedUniverse(id);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                // A cached universe is preferred over a stored failure at 500 ms, and after that a
                // late network universe is ignored.
                if (cachedUniverse != null && completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedUniverse);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "universes/" + id).addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<Universe> apiCallback = new ApiCallback<Universe>() {
            @Override
            public void onSuccess(@Nullable Universe result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parseUniverse));
    }

    /**
     * Lists universes, racing the cached universes that match the filter against the network. An
     * empty cached list does not count as an answer.
     */
    public static void getUniverses(@Nullable ApiFilter filter, @NonNull ApiCallback<List<Universe>> callback){
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        final List<Universe> cachedUniverses = localStore.getCachedUniverses(filter);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                if (cachedUniverses != null && cachedUniverses.size() > 0 && completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedUniverses);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);

        // Filter parameters, if any, follow api_key in the query.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "universes").addQueryParameter("api_key", accountManager.getApiKey());
        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<List<Universe>> apiCallback = new ApiCallback<List<Universe>>() {
            @Override
            public void onSuccess(@Nullable List<Universe> result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parseUniverses));
    }

    /**
     * Fetches the current user from users/me. The identity comes from the api_key and any stored
     * cookies; there is no cache.
     */
    public static void getUserInfo(ApiCallback<UserInfo> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "users/me").addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Parser::parseUser));
    }

    /**
     * Races the cached venue against venues/{id}. The empty-id check fails at once on the calling
     * thread, before any Timer or request is created.
     */
    public static void getVenue(@NonNull String venueId, @NonNull ApiCallback<Venue> callback) {
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Venue id should not be empty"));
            return;
        }
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        final Venue cachedVenue = localStore.getCachedVenue(venueId);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                // Example: the network fails at 50 ms and no venue is cached. The failure is
                // stored and forwarded by the timer at 500 ms.
                if (cachedVenue != null && completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedVenue);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "venues/" + venueId).addQueryParameter("api_key", accountManager.getApiKey());
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<Venue> apiCallback = new ApiCallback<Venue>() {
            @Override
            public void onSuccess(@Nullable Venue result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parseVenue));
    }

    /**
     * Finds a venue by alias through getVenues. The filter has no venue id, so matches across
     * every venue the key can see are considered, and the first one is used.
     */
    public static void getVenueWithAlias(@NonNull String alias, @NonNull ApiCallback<Venue> callback) {
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }
        ApiFilter filter = new ApiFilter.Builder().alias(alias).build();
        Api.getVenues(filter, new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(@Nullable List<Venue> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    // A 404 PellatroApiError is made here when nothing matches, whether the empty
                    // list came from the network or the cache.
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Name-based venue lookup through getVenues; when several venues share a name, the first in
     * the returned order is chosen.
     */
    public static void getVenueWithName(@NonNull String name, @NonNull ApiCallback<Venue> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }
        ApiFilter filter = new ApiFilter.Builder().name(name).build();
        Api.getVenues(filter, new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(@Nullable List<Venue> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(404, "Object not found"));
                }
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
        });
    }

    /**
     * Lists venues, racing cached venues that match the filter against the network with the usual
     * 500 ms rules.
     */
    public static void getVenues(@Nullable ApiFilter filter, @NonNull ApiCallback<List<Venue>> callback) {
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        final List<Venue> cachedVenues = localStore.getCachedVenues(filter);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                // An empty cached list is a miss, so with no cached venues the caller waits for
                // the network.
                if (cachedVenues != null && cachedVenues.size() > 0 && completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedVenues);
                } else if (apiErrored.get() != null && completed.compareAndSet(false, true)) {
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "venues").addQueryParameter("api_key", accountManager.getApiKey());
        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        ApiCallback<List<Venue>> apiCallback = new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(@Nullable List<Venue> result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parseVenues));
    }

    /**
     * Runs a local search on the calling thread first, then posts the same parameters to the
     * search endpoint and races the two.
     */
    public static void search(@NonNull SearchParams params, @NonNull ApiCallback<List<PellatroObject>> callback){
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean hasTimedOut = new AtomicBoolean(false);
        AtomicReference<Throwable> apiErrored = new AtomicReference<>();
        final List<PellatroObject> cachedSearchResults = localStore.search(params);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                hasTimedOut.set(true);
                // Unlike the other lookups, the local results are delivered at 500 ms whenever
                // nothing has answered yet, even if they are empty. Example: the server is slow
                // and the local search finds nothing, so an empty list arrives at 500 ms and the
                // later server results are dropped.
                if (completed.compareAndSet(false, true)) {
                    callback.onSuccess(cachedSearchResults);
                } else if (apiErrored.get() != null) {
                    completed.set(true);
                    callback.onFailure(apiErrored.get());
                }
                return;
            }
        }, 500);
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments(serverApiPath + "search").addQueryParameter("api_key", accountManager.getApiKey());
        // The search parameters are sent as the JSON body, built by params.toJson.
        RequestBody requestBody = RequestBody.create(jsonMediaType, params.toJson().toString());
        Request request = new Request.Builder().url(urlBuilder.build()).post(requestBody).build();
        ApiCallback<List<PellatroObject>> apiCallback = new ApiCallback<List<PellatroObject>>() {
            @Override
            public void onSuccess(@Nullable List<PellatroObject> result) {
                if (completed.compareAndSet(false, true)){
                    callback.onSuccess(result);
                }
                completed.set(true);
                return;
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                apiErrored.set(throwable);
                if (hasTimedOut.get() && completed.compareAndSet(false, true)) {
                    callback.onFailure(throwable);
                }
            }
        };
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(apiCallback, Parser::parseSearchResponse));
    }

    /**
     * Sends the user token as a path segment under auth/token/, outside the API path and without
     * api_key. Because addPathSegments splits on slashes, a token that contains a slash becomes
     * several segments.
     */
    public static void signin(String userToken, ApiCallback<Boolean> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments("auth/token/" + userToken);
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        // Any cookies set by the response are kept by the persistent cookie jar, and later
        // requests on this client send them.
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Api::checkSignin));
    }

    /**
     * The local cache is cleared before the request is sent, so cached data is gone even if the
     * signout request then fails.
     */
    public static void signout(ApiCallback<Boolean> callback) {
        localStore.clear();
        // Built outside the API path and without api_key. The trailing slash in the segment string
        // is kept in the final URL.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(serverScheme).host(serverHost).addPathSegments("auth/signout/");
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        Api.httpClient.newCall(request).enqueue(new ResultParsingCallback<>(callback, Api::checkSignout));
    }
}
