/*
 * Adds no behaviour of its own: it hands the callback and parser to ResultParsingCallback, and
 * only this package can create one.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

/**
 * A ResultParsingCallback for the raw JSON answers that Api hands to a ParsedCallback (a venue's
 * content, pages of places, venues to cache). It behaves exactly as ResultParsingCallback.
 */
public class JsonParsingCallback<T> extends ResultParsingCallback<T> {

    JsonParsingCallback(@NonNull ParsedCallback<T> callback, @NonNull ResponseParser<T> parser) {
        super(callback, parser);
    }
}
