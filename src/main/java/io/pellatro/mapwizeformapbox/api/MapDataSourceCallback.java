/*
 * Callback for a data lookup that may answer twice, first from the local store and then from the
 * server, or fail.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.Nullable;

/**
 * Receives what a MapDataSource finds: data from the local store, data from the server, or a
 * failure. One request may give both an offline and an online response.
 */
public interface MapDataSourceCallback<T> {

    void onOfflineResponse(@Nullable T result);

    void onOnlineResponse(@Nullable T result);

    void onFailure(@Nullable Exception exception);
}
