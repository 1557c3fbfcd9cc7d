/*
 * Drives the SDK end to end from a Robolectric test and prints each result. It lists the venues,
 * looks one up by alias and takes its first accessible universe, then reads that universe's
 * content through MapDataSource. Next it runs a search, a direction and a distance request between
 * two places found by alias. Last it downloads the venue for offline use and reads the content
 * again. Every asynchronous call is made blocking by call or content, which complete a
 * CompletableFuture from the callback and wait on it with a timeout, so the steps run strictly in
 * order and each one can use the results of the steps before it.
 */
package io.pellatro.example;

import io.pellatro.mapwizeformapbox.api.Api;
import io.pellatro.mapwizeformapbox.api.ApiCallback;
import io.pellatro.mapwizeformapbox.api.Direction;
import io.pellatro.mapwizeformapbox.api.DirectionPointWrapperAndDistance;
import io.pellatro.mapwizeformapbox.api.DistanceResponse;
import io.pellatro.mapwizeformapbox.api.MapDataSource;
import io.pellatro.mapwizeformapbox.api.MapDataSourceCallback;
import io.pellatro.mapwizeformapbox.api.OfflineManager;
import io.pellatro.mapwizeformapbox.api.PellatroObject;
import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.api.Route;
import io.pellatro.mapwizeformapbox.api.SearchParams;
import io.pellatro.mapwizeformapbox.api.Universe;
import io.pellatro.mapwizeformapbox.api.Venue;
import io.pellatro.mapwizeformapbox.api.VenueContent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The library's example, run on Robolectric as the Android host (example/run.sh): what an app
 * does with the SDK, printing what each call returned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class Example {

    @Test
    public void run() throws Exception {
        List<Venue> venues = call(callback -> Api.getVenues(null, callback));
        for (Venue venue : venues) {
            System.out.println("Venue: " + venue.getName() + " (" + venue.getAlias() + ")");
        }
        // Every later step uses this venue, so a failed lookup ends the run here, and a null
        // answer ends it at getName.
        Venue venue = call(callback -> Api.getVenueWithAlias("lumen-hall", callback));
        System.out.println("By alias lumen-hall: " + venue.getName() + ", id " + venue.getId());
        List<Universe> universes = call(callback -> Api.getAccessibleUniversesForVenue(venue.getId(), callback));
        // get(0) throws IndexOutOfBoundsException when the venue has no accessible universe; the
        // first one is used for both content reads and for the download.
        Universe universe = universes.get(0);
        System.out.println("Universes: " + universes);

        // The same data source serves this read and the read after the download, so the second
        // read can show what the download stored.
        MapDataSource dataSource = new MapDataSource(RuntimeEnvironment.getApplication());
        VenueContent content = content(dataSource, venue, universe);
        System.out.println("Content of " + universe.getName() + ": " + content.getPlaces().size() + " places, "
                + content.getLayers().size() + " layers, " + content.getConnectorPlaces().size() + " connector places");

        SearchParams params = new SearchParams.Builder().setQuery("room").setVenueId(venue.getId()).build();
        // The explicit type witness lets call infer List<PellatroObject> inside a for-each header,
        // where no assignment target exists to infer T from.
        for (PellatroObject found : this.<List<PellatroObject>>call(callback -> Api.search(params, callback))) {
            System.out.println("Search 'room': " + found.getName());
        }

        Place lobby = call(callback -> Api.getPlaceWithAlias("lobby", venue, callback));
        Place atlas = call(callback -> Api.getPlaceWithAlias("atlas-room", venue, callback));
        // Both places must resolve first, because getDirection takes the Place objects themselves
        // rather than their aliases.
        Direction direction = call(callback -> Api.getDirection(lobby, atlas, false, callback));
        System.out.printf("Direction %s -> %s: %.1f m, %.1f s%n", lobby.getName(), atlas.getName(),
                direction.getDistance(), direction.getTraveltime());
        for (Route route : direction.getRoutes()) {
            System.out.printf("  floor %s: %.1f m, then %s%n", route.getFloor(), route.getDistance(), route.getConnectorTypeTo());
        }
        // The destination list holds atlas and the lobby itself, so one of the printed distances
        // runs from the lobby to the lobby.
        DistanceResponse distances = call(callback -> Api.getDistances(lobby, Arrays.asList(atlas, lobby), false, false, callback));
        for (DirectionPointWrapperAndDistance distance : distances.getDistances()) {
            System.out.printf("Distance to place %s: %.1f m%n", distance.getPlaceId(), distance.getDistance());
        }

        OfflineManager offlineManager = new OfflineManager(RuntimeEnvironment.getApplication(), "http://localhost/style.json");
        // Holds the download's outcome: null on success and the exception on failure. Both
        // complete it normally, so get returns the error instead of throwing it.
        CompletableFuture<Exception> download = new CompletableFuture<>();
        offlineManager.downloadData(venue, universe, new OfflineManager.DownloadTaskListener() {
            @Override
            public void onFailure(Exception exception) {
                download.complete(exception);
            }

            @Override
            public void onProgress(int progress) {
                System.out.println("Download: " + progress + "%");
            }

            @Override
            public void onSuccess() {
                download.complete(null);
            }
        });
        // Waits up to 30 seconds, longer than the other calls; a TimeoutException ends the test if
        // neither onSuccess nor onFailure arrives.
        System.out.println("Download done, error: " + download.get(30, TimeUnit.SECONDS));
        System.out.println("Offline venues: " + offlineManager.getOfflineVenues().size()
                + ", universes of " + venue.getName() + ": " + offlineManager.getOfflineUniversesForVenue(venue)
                + ", offline: " + offlineManager.isVenueUniverseOffline(venue, universe));
        // Read again after the download, so the answer may come from offline data; the get(0)
        // below throws if the content has no layer.
        VenueContent offline = content(dataSource, venue, universe);
        System.out.println("Offline content: " + offline.getPlaces().size() + " places, tiles "
                + offline.getLayers().get(0).getTilesUrlTemplate());
    }

    /**
     * Whichever of the offline or online responses arrives first completes the future, and a later
     * one is ignored because complete does nothing on a finished CompletableFuture. A failure
     * comes out of get as an ExecutionException, and silence past 10 seconds as a
     * TimeoutException.
     */
    private static VenueContent content(MapDataSource dataSource, Venue venue, Universe universe) throws Exception {
        CompletableFuture<VenueContent> future = new CompletableFuture<>();
        dataSource.getContent(venue.getId(), universe.getId(), new MapDataSourceCallback<VenueContent>() {
            @Override
            public void onOfflineResponse(VenueContent result) {
                future.complete(result);
            }

            @Override
            public void onOnlineResponse(VenueContent result) {
                future.complete(result);
            }

            @Override
            public void onFailure(Exception exception) {
                future.completeExceptionally(exception);
            }
        });
        return future.get(10, TimeUnit.SECONDS);
    }

    /** Makes one call and waits for its answer. */
    private <T> T call(Consumer<ApiCallback<T>> request) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        request.accept(new ApiCallback<T>() {
            @Override
            public void onSuccess(T result) {
                future.complete(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        // Only the first answer counts. onFailure's throwable comes back from get wrapped in an
        // ExecutionException, and a callback that is never invoked gives a TimeoutException after
        // 10 seconds.
        return future.get(10, TimeUnit.SECONDS);
    }
}
