/*
 * Carries one API call's result or its error back to the caller; either argument may be null.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.Nullable;

/**
 * Receives the outcome of an API call. Apps implement it.
 */
public interface ApiCallback<T> {

    void onSuccess(@Nullable T result);

    void onFailure(@Nullable Throwable throwable);
}
