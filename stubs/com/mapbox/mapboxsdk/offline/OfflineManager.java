// Stand-in for the Mapbox Maps SDK for Android (a renderer with a native core, which can't load on
// the JVM): only what the Pellatro SDK calls.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;

public class OfflineManager {
    private static OfflineManager instance;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        // Answers at once on the calling thread and never calls onError; Mapbox answers
        // asynchronously.
        callback.onCreate(new OfflineRegion(definition, metadata));
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
