/*
 * Downloads everything needed to show a venue and universe offline, and lists or removes what has
 * been stored. downloadData starts up to three branches in parallel: a Mapbox offline region for
 * the base map, the venue content whose success then downloads each tile layer, and the venue
 * places. Each branch increments one shared counter when it ends, and the branch that brings it to
 * the expected count reports success or failure. A failure in any branch sets a shared flag that
 * stops later writes and makes that last branch remove the partial data. Progress from all
 * branches is merged by computeProgress into one percentage for the caller.
 */
package io.pellatro.mapwizeformapbox.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineManager {

    /**
     * Per-branch progress, reset at each downloadData call and combined by computeProgress, so
     * these hold the state of the most recently started download.
     */
    private int baseMapProgress;
    private int placesProgress;
    private int tileProgress;
    private LocalDataStore offlineStore;
    /**
     * Style the base map region is downloaded with, taken from the map's current style or passed
     * in directly.
     */
    private String styleUrl;
    /**
     * Shared by all branches: once set, later saves are skipped and the last branch to end reports
     * downloadError instead of success.
     */
    private boolean failed;
    private Exception downloadError;
    private Context context;

    /**
     * Receives a download's outcome; progress values are percentages from 0 to 100.
     */
    public interface DownloadTaskListener {
        void onFailure(Exception exception);
        void onProgress(int progress);
        void onSuccess();
    }

    /**
     * Requires the map's style to be loaded, since its URL is read here.
     */
    public OfflineManager(Context context, MapboxMap mapboxMap) {
        this.context = context;
        this.styleUrl = mapboxMap.getStyle().getUrl();
        this.offlineStore = LocalDataStore.getInstance();
        offlineStore.init(context);
    }

    public OfflineManager(Context context, String mapboxStyle) {
        this.context = context;
        this.styleUrl = mapboxStyle;
        this.offlineStore = LocalDataStore.getInstance();
        offlineStore.init(context);
    }

    private void downloadBaseMap(DownloadTaskListener listener) {
        // The fallback region covers the whole globe, latitude -90 to 90 and longitude -180 to
        // 180.
        LatLngBounds latLngBounds = new LatLngBounds.Builder()
                .include(new LatLng(-90, -180))
                .include(new LatLng(90, 180))
                .build();

        // Minimum and maximum zoom are both 0, so only the lowest-detail tiles are fetched,
        // rendered at the screen density.
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                styleUrl, latLngBounds, 0, 0,
                context.getResources().getDisplayMetrics().density);
        // Metadata labels the region; it stays null if building the JSON fails.
        byte[] metadata = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("region_name", "world");
            String json = jsonObject.toString();
            metadata = json
                    .getBytes(Charset.defaultCharset());
        } catch (Exception exception) {
            // If we could not generate metadata, we'll just save the map without giving it a title.
        }
        downloadBaseMap(definition, metadata, listener);
    }

    /**
     * Downloads the given region; without a definition, the world at zoom 0.
     */
    private void downloadBaseMap(OfflineTilePyramidRegionDefinition definition, byte[] metadata, DownloadTaskListener listener) {
        if (definition == null) {
            downloadBaseMap(listener);
            return;
        }
        // The Mapbox SDK offline manager, a different class from this one despite sharing its
        // simple name.
        com.mapbox.mapboxsdk.offline.OfflineManager offlineManager = com.mapbox.mapboxsdk.offline.OfflineManager.getInstance(context);
        // Lets the region report its outcome at most once, even if it emits several updates.
        AtomicBoolean completed = new AtomicBoolean(false);
        offlineManager.createOfflineRegion(definition, metadata,
                new com.mapbox.mapboxsdk.offline.OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion offlineRegion) {
                        // Setting the region active starts its tile download; the outcome then
                        // arrives through the observer.
                        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                        offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                            @Override
                            public void mapboxTileCountLimitExceeded(long limit) {
                                listener.onFailure(new Exception("Limit exceeded"));
                            }

                            @Override
                            public void onError(OfflineRegionError error) {
                                if (!completed.get()) {
                                    completed.set(true);
                                    listener.onFailure(new Exception(error.getMessage()));
                                }
                            }

                            @Override
                            public void onStatusChanged(OfflineRegionStatus status) {
                                // Only the first status update that reports completion, or
                                // the first error, ends the base map.
                                if (status.isComplete() && completed.compareAndSet(false, true)) {
                                    listener.onSuccess();
                                }
                            }

                        });
                    }

                    // Region creation itself failed, so no observer was ever attached and this is
                    // the only report.
                    @Override
                    public void onError(String error) {
                        listener.onFailure(new Exception(error));
                    }
                });
    }

    private void downloadTiles(Venue venue, Universe universe, DownloadTaskListener listener) {
        // Layers are read from the local store for this venue and universe.
        List<Layer> layers = offlineStore.getLayers(venue.getId(), universe.getId());

        // Every layer is counted, including non-tile layers, and failed ones, so the outcome is
        // reported once, when the count equals layers.size(), or at once if there are no layers.
        AtomicInteger completed = new AtomicInteger(0);
        AtomicReference<Exception> tileError = new AtomicReference<>();
        if (layers.isEmpty()) {
            listener.onProgress(100);
            listener.onSuccess();
        }
        for (Layer layer : layers) {
            // Only layers of type Tiles download anything; other layers count as ended at once.
            if (layer.getType().equals("Tiles")) {
                String tilesUrl = layer.getTilesZipUrl();
                TileDownloader.download(context, layer.getId(), tilesUrl, new TileDownloader.Callback() {
                    @Override
                    public void onSuccess(String path) {
                        // The stored URL is a file template whose {z}/{x}/{y} placeholders select
                        // a tile inside the downloaded folder.
                        String tilesPattern = "file://" + path + "{z}/{x}/{y}.png";
                        offlineStore.setTilesUrl(venue.getId(), universe.getId(), layer.getId(), tilesPattern );
                        int resultCount = completed.incrementAndGet();
                        // Progress only moves on successful tile layers: with 4 layers, the second
                        // success reports 2 * 100 / 4 = 50.
                        listener.onProgress((resultCount * 100) / layers.size());
                        if (resultCount == layers.size()) {
                            finishTiles(tileError.get(), listener);
                        }
                    }

                    @Override
                    public void onFailure(final Exception exception) {
                        // The error is kept so that, if a later success turns out to be the last
                        // layer, finishTiles still reports failure.
                        tileError.set(exception);
                        if (completed.incrementAndGet() == layers.size()) {
                            // When the failing layer is the last one, its own exception is
                            // reported directly.
                            listener.onFailure(exception);
                        }
                    }
                });
            } else {
                if (completed.incrementAndGet() == layers.size()) {
                    finishTiles(tileError.get(), listener);
                }
            }
        }
    }

    /**
     * Ends the tiles branch once every layer has ended: a failure if any layer failed.
     */
    private static void finishTiles(@Nullable Exception tileError, DownloadTaskListener listener) {
        if (tileError != null) {
            listener.onFailure(tileError);
        } else {
            listener.onSuccess();
        }
    }

    /**
     * Without skipBaseMap the weights are: base map 20%, places up to 20 points (two steps of +10)
     * and tiles 60%. Example: base map 100, places 20, tiles 50 gives 20 + 20 + 30 = 70. With
     * skipBaseMap it is places + 80% of tiles, e.g. 20 + 80 = 100. Integer division truncates: 60
     * * 33 / 100 = 19.
     */
    public int computeProgress(int baseMapProgress, int placesProgress, int tileProgress, boolean skipBaseMap) {
        int progress;
        if (skipBaseMap) {
            progress = placesProgress + 80 * tileProgress / 100;
        } else {
            // The base map term is computed in double while the tiles term is truncated first;
            // e.g. base map 50, places 10, tiles 33 gives 10.0 + 10 + 19 = 39.0, cast to 39.
            progress = (int) (20 * baseMapProgress / 100.0 + placesProgress + 60 * tileProgress / 100);
        }

        return progress;
    }

    /**
     * Downloads with a caller-chosen base map region; the base map is never skipped on this path.
     */
    public void downloadData(@NonNull Venue venue, @NonNull Universe universe, OfflineTilePyramidRegionDefinition definition, byte[] metadata, @NonNull DownloadTaskListener listener) {
        downloadData(venue, universe, false, definition, metadata, listener);
    }

    public void downloadData(@NonNull Venue venue, @NonNull Universe universe, @NonNull DownloadTaskListener listener) {
        downloadData(venue, universe, false, listener);
    }

    /**
     * When skipBaseMap is true, the base-map download is skipped.
     */
    public void downloadData(@NonNull Venue venue, @NonNull Universe universe, boolean skipBaseMap, @NonNull DownloadTaskListener listener) {
        downloadData(venue, universe, skipBaseMap, null, null, listener);
    }

    /**
     * The base map is the given region, or the world at zoom 0 when definition is null.
     */
    private void downloadData(@NonNull Venue venue, @NonNull Universe universe, boolean skipBaseMap, OfflineTilePyramidRegionDefinition definition, byte[] metadata, @NonNull DownloadTaskListener listener) {

        // Progress and error from a previous call are cleared so they don't leak into this
        // download's reports.
        this.baseMapProgress = 0;
        this.tileProgress = 0;
        this.placesProgress = 0;
        this.downloadError = null;

        // Clears any earlier tiles and stored entries for this venue and universe, so the download
        // starts from nothing.
        removeData(venue, universe);

        failed = false;
        // Counts ended branches; the content branch counts once, either on its own failure or when
        // its tile download ends.
        AtomicInteger completed = new AtomicInteger(0);

        final int expected;
        if (skipBaseMap) {
            // Without the base map only the content-plus-tiles branch and the places branch
            // remain.
            expected = 2;
        } else {
            expected = 3;
        }
        listener.onProgress(0);
        if (!skipBaseMap) {
            // downloadBaseMap only calls onFailure and onSuccess on this listener, so base map
            // progress jumps straight from 0 to 100.
            downloadBaseMap(definition, metadata, new DownloadTaskListener() {
                @Override
                public void onProgress(int progress) {
                    baseMapProgress = progress;
                    listener.onProgress(computeProgress(baseMapProgress, placesProgress, tileProgress, skipBaseMap));
                }

                @Override
                public void onFailure(Exception exception) {
                    failed = true;
                    downloadError = exception;
                    // Only the callback that brings the count to expected reports to the caller;
                    // earlier failures just record themselves in failed and downloadError.
                    if (completed.incrementAndGet() == expected) {
                        removeData(venue, universe);
                        listener.onFailure(exception);
                    }
                }

                @Override
                public void onSuccess() {
                    baseMapProgress = 100;
                    listener.onProgress(computeProgress(baseMapProgress, placesProgress, tileProgress, skipBaseMap));

                    if (completed.incrementAndGet() == expected) {
                        if (failed) {
                            removeData(venue, universe);
                            listener.onFailure(downloadError);
                        } else {
                            offlineStore.setDownloadProgress(venue.getId(), universe.getId(), 0.0);
                            listener.onSuccess();
                        }
                    }
                }
            });


        }

        Api.getVenueContent(venue.getId(), universe.getId(), true, new ParsedCallback<JSONObject>() {
            @Override
            public void onFailure(@Nullable Throwable throwable) {
                failed = true;
                // A null throwable gets a fixed message, so downloadError is never null on this
                // path.
                downloadError = new Exception(throwable != null ? throwable.getLocalizedMessage() : "Error downloading venue content");
                if (completed.incrementAndGet() == expected) {
                    removeData(venue, universe);
                    listener.onFailure(downloadError);
                }

            }

            @Override
            public void onSuccess(@Nullable JSONObject venueJson) {

                try {
                    // A venue without authorizeOffline set to true (false when absent) is refused;
                    // the tile download never starts, so this branch counts itself here.
                    if (!venueJson.optBoolean("authorizeOffline", false)) {
                        failed = true;
                        downloadError = new Exception("Venue unauthorized to be downloaded");
                        if (completed.incrementAndGet() == expected) {
                            removeData(venue, universe);
                            listener.onFailure(downloadError);
                        }
                        return;
                    }
                    // Nothing is written once another branch has failed, since the last branch to
                    // end will remove the data anyway.
                    if (!failed) {
                        offlineStore.saveVenue(venueJson, true);
                    }

                    // Content and places each add 10, so placesProgress reaches 20 when both
                    // succeed.
                    placesProgress = placesProgress + 10;
                    listener.onProgress(computeProgress(baseMapProgress, placesProgress, tileProgress, skipBaseMap));

                    // This branch's completion is handed to the tile download: its onSuccess and
                    // onFailure increment the counter, not this callback.
                    downloadTiles(venue, universe, new DownloadTaskListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            failed = true;
                            downloadError = exception;
                            if (completed.incrementAndGet() == expected) {
                                removeData(venue, universe);
                                listener.onFailure(downloadError);
                            }
                        }

                        @Override
                        public void onProgress(int progress) {
                            tileProgress = progress;
                            listener.onProgress(computeProgress(baseMapProgress, placesProgress, tileProgress, skipBaseMap));
                        }

                        @Override
                        public void onSuccess() {
                            if (completed.incrementAndGet() == expected) {
                                if (failed) {
                                    removeData(venue, universe);
                                    listener.onFailure(downloadError);
                                } else {
                                    offlineStore.setDownloadProgress(venue.getId(), universe.getId(), 0.0);
                                    listener.onSuccess();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    // A JSONException raised inside the block ends the content branch as failed
                    // and counts it.
                    failed = true;
                    downloadError = e;

                    if (completed.incrementAndGet() == expected) {
                        removeData(venue, universe);
                        listener.onFailure(downloadError);
                    }
                }
            }
        });

        Api.getVenuePlaces(venue.getId(), universe.getId(), true, new ParsedCallback<JSONArray>() {
            @Override
            public void onSuccess(@Nullable JSONArray places) {
                finishPlaces(places);
            }

            // Each partial page is written as it arrives, unless a branch has already failed.
            public void savePlaces(@Nullable JSONArray places) {
                if (!failed) {
                    offlineStore.saveContent(venue.getId(), universe.getId(), places);
                }
            }

            @Override
            public void onPartial(@Nullable JSONArray partialResult) {
                savePlaces(partialResult);
            }

            // Adds the places share of progress, writes the final page, then counts the places
            // branch as ended.
            public void finishPlaces(@Nullable JSONArray places) {

                placesProgress = placesProgress + 10;
                listener.onProgress(computeProgress(baseMapProgress, placesProgress, tileProgress, skipBaseMap));

                if (!failed) {
                    offlineStore.saveContent(venue.getId(), universe.getId(), places);
                }
                if (completed.incrementAndGet() == expected) {
                    if (failed) {
                        removeData(venue, universe);
                        listener.onFailure(downloadError);
                    } else {
                        offlineStore.setDownloadProgress(venue.getId(), universe.getId(), 0.0);
                        listener.onSuccess();
                    }
                }
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                failed = true;
                downloadError = new Exception(throwable != null ? throwable.getLocalizedMessage() : "Error downloading places");
                if (completed.incrementAndGet() == expected) {
                    removeData(venue, universe);
                    listener.onFailure(downloadError);
                }
            }
        });
    }

    @NonNull
    public List<Universe> getOfflineUniversesForVenue(Venue venue) {
        return offlineStore.getOfflineUniverses(venue);
    }

    @NonNull
    public List<Venue> getOfflineVenues() {
        return offlineStore.getOfflineVenues();
    }

    public boolean isVenueUniverseOffline(@NonNull Venue venue, @NonNull Universe universe) {
        return offlineStore.isOffline(venue.getId(), universe.getId());
    }

    public void removeData(@NonNull Venue venue, @NonNull Universe universe) {
        // Layers are read before the store entry is removed, because removing first would lose the
        // list of tile folders to delete.
        List<Layer> layers = offlineStore.getLayers(venue.getId(), universe.getId());
        for (Layer layer : layers) {
            TileDownloader.deleteTiles(context, layer.getId());
        }
        offlineStore.removeVenueUniverse(venue.getId(), universe.getId());
    }
}
