package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.Nullable;

/**
 * An ApiCallback that may also receive the pages of a paged answer before the last one. Only paged
 * callers override onPartial.
 */
public interface ParsedCallback<T> extends ApiCallback<T> {

    /**
     * Called with each page but the last; the last one goes to onSuccess.
     */
    default void onPartial(@Nullable T partialResult) {
    }
}
