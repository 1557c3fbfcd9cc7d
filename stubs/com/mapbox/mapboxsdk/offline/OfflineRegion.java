// Stand-in for the Mapbox Maps SDK for Android (a renderer with a native core, which can't load on
// the JVM): only what the Pellatro SDK calls. No tiles are fetched: a region set active reports a
// complete status to the observer it is given.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;
    private int state = STATE_INACTIVE;

    OfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.definition = definition;
        this.metadata = metadata;
    }

    public void setDownloadState(int state) {
        this.state = state;
    }

    public void setObserver(OfflineRegionObserver observer) {
        if (state == STATE_ACTIVE) {
            // Setting the region active after this call reports nothing, whereas Mapbox reports
            // download progress later, asynchronously, to the registered observer.
            observer.onStatusChanged(new OfflineRegionStatus(true));
        }
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }
}
