/*
 * Supplies venue lists and venue content to callers, choosing between the local store and the
 * network. getContent serves content from LocalDataStore on a background thread when the venue and
 * universe are stored offline. Otherwise it fetches the venue, then its places (possibly in
 * several pages), parses both into VenueContent and may cache them. getVenues answers twice: first
 * with cached venues on the background thread, then with freshly fetched venues, which are also
 * written to the store. The constructor must run before use because it initialises the shared
 * store and creates the executor.
 */
package io.pellatro.mapwizeformapbox.api;

import android.content.Context;

import androidx.annotation.Nullable;

import io.pellatro.mapwizeformapbox.AccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDataSource {

    /**
     * Shared singleton store; init in the constructor prepares it with the context before any read
     * or write.
     */
    private LocalDataStore mapCache = LocalDataStore.getInstance();
    /**
     * A single thread, so queued cache reads run one at a time in the order they were submitted.
     */
    private ExecutorService executor;

    public MapDataSource(Context context) {
        mapCache.init(context);
        executor = Executors.newSingleThreadExecutor();
    }

    private void respondOffline(ApiFilter filter, MapDataSourceCallback<List<Venue>> callback) {
        List<Venue> cachedVenues = mapCache.getCachedVenues(filter);
        callback.onOfflineResponse(cachedVenues);
    }

    /**
     * Reads the stored content for the venue and universe and delivers it through
     * onOnlineResponse, not onOfflineResponse.
     */
    private void respondOnline(MapDataSourceCallback<VenueContent> callback, String venueId, String universeId) {
        VenueContent venueContent = mapCache.loadContent(venueId, universeId);
        callback.onOnlineResponse(venueContent);
    }

    public void getContent(String venueId, String universeId, MapDataSourceCallback<VenueContent> callback) {

        // Stored content takes priority: no network request is made when isOffline reports the
        // pair as stored.
        if (mapCache.isOffline(venueId, universeId)) {
            executor.submit(() -> {
                respondOnline(callback, venueId, universeId);
            });
        } else {
            // The venue and the gathered places live in references so the nested callbacks, which
            // run after this method returns, can share them; places starts as an empty array that
            // every page is appended to.
            AtomicReference<JSONObject> venueRef = new AtomicReference<>();
            AtomicReference<JSONArray> placesRef = new AtomicReference<>(new JSONArray());

            Api.getVenueContent(venueId, universeId, false, new ParsedCallback<JSONObject>() {
                @Override
                public void onFailure(@Nullable Throwable throwable) {
                    callback.onFailure(new Exception(throwable));
                }

                @Override
                public void onSuccess(@Nullable JSONObject venueJson) {
                    venueRef.set(venueJson);
                    // Places are only requested after the venue succeeds, so a venue failure ends
                    // the request with a single onFailure and no places call.
                    Api.getVenuePlaces(venueId, universeId, false, new ParsedCallback<JSONArray>() {
                        @Override
                        public void onSuccess(@Nullable JSONArray jsonArray) {
                            appendPlacesAndRespond(jsonArray);
                        }

                        @Override
                        public void onFailure(@Nullable Throwable throwable) {
                            callback.onFailure(new Exception(throwable));
                        }

                        // Entries that are not JSON objects are skipped, so only objects reach the
                        // parser.
                        public void appendPlaces(@Nullable JSONArray places) {
                            for (int i = 0; i < places.length(); i++) {
                                JSONObject place = places.optJSONObject(i);
                                if (place != null) {
                                    placesRef.get().put(place);
                                }
                            }
                        }

                        @Override
                        public void onPartial(@Nullable JSONArray partialResult) {
                            appendPlaces(partialResult);
                        }

                        public void appendPlacesAndRespond(@Nullable JSONArray places) {
                            for (int i = 0; i < places.length(); i++) {
                                JSONObject place = places.optJSONObject(i);
                                if (place != null) {
                                    placesRef.get().put(place);
                                }
                            }
                            // If parsing fails, the callback gets the parse error as a failure.
                            try {
                                VenueContent venueContent = Parser.parseVenueContent(venueRef.get(), placesRef.get());
                                callback.onOnlineResponse(venueContent);
                            } catch (JSONException e) {
                                callback.onFailure(e);
                            }
                            // Caching needs both the venue's authorizeCache flag (false when
                            // absent) and the account's cache setting. saveContent receives every
                            // page gathered in placesRef.
                            if (venueJson.optBoolean("authorizeCache", false) && AccountManager.getInstance().isCacheEnabled()) {
                                try {
                                    mapCache.saveContent(venueId, universeId, placesRef.get());
                                    mapCache.saveVenue(venueJson, false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    public void getVenues(ApiFilter filter, MapDataSourceCallback<List<Venue>> callback) {
        // The cached answer is queued first, so callers can show stored venues while the network
        // request runs; it arrives through onOfflineResponse, separate from the later online or
        // failure callback.
        executor.submit(() -> {
            respondOffline(filter, callback);
        });

        Api.fetchVenues(filter, new ParsedCallback<JSONArray>() {
            @Override
            public void onSuccess(@Nullable JSONArray jsonArray) {
                // The raw JSON is stored before parsing, so the store is updated even when parsing
                // then fails.
                mapCache.saveVenues(jsonArray);
                List<Venue> venues = new ArrayList<>();
                // A parse failure is delivered as a failure, not as an empty online response.
                try{
                    venues = Parser.parseVenues(jsonArray);
                } catch (JSONException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onOnlineResponse(venues);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                callback.onFailure(new Exception(throwable));
            }
        });
    }
}
