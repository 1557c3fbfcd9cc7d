/*
 * Adapts OkHttp's asynchronous callback to the SDK's ApiCallback, so that each call ends in
 * exactly one onSuccess or onFailure. A transport failure arrives through onFailure. A response
 * arrives through onResponse, which reads the whole body, checks the status, and only then runs
 * the ResponseParser the caller chose.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * An OkHttp callback that turns an answer into a result for an ApiCallback. A 2xx body is read as
 * text, parsed and handed to onSuccess. Another status becomes onFailure with a PellatroApiError
 * holding the code and the body text. A network or reading error (IOException) and a parse error
 * (JSONException) go to onFailure as they are. The response is always closed.
 */
public class ResultParsingCallback<T> implements Callback {

    /**
     * Turns the text of an answer into a result, e.g. Parser::parseVenue.
     */
    @FunctionalInterface
    interface ResponseParser<T> {
        /**
         * A JSONException thrown here is caught in onResponse and passed to onFailure instead of
         * escaping.
         */
        T parse(String raw) throws JSONException;
    }

    private final ApiCallback<T> callback;
    private final ResponseParser<T> parser;

    ResultParsingCallback(@NonNull ApiCallback<T> callback, @NonNull ResponseParser<T> parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        callback.onFailure(e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        T result;
        // onSuccess is called after the body is closed and outside the try, so an exception thrown
        // by the app's callback is not reported back to it as a failure.
        try (ResponseBody body = response.body()) {
            // The body is read in full before the status check so that an error answer still
            // carries its text; a missing body counts as "", which a 2xx answer then hands to the
            // parser.
            String raw = body != null ? body.string() : "";
            // isSuccessful holds for codes 200 to 299; a 404, for example, reaches onFailure as
            // PellatroApiError(404, body text) and the parser never runs.
            if (!response.isSuccessful()) {
                callback.onFailure(new PellatroApiError(response.code(), raw));
                return;
            }
            result = parser.parse(raw);
        } catch (IOException | JSONException e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(result);
    }
}
