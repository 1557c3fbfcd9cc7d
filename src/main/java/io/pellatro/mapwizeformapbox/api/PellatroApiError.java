/*
 * Exception that pairs an HTTP status code with the answer body as its message; both are fixed
 * when it is built.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;

/**
 * An error answer of the API, or one built locally in its shape (404 for an empty lookup, 400 for
 * a request that cannot be serialised). The message is the body of the answer.
 */
public class PellatroApiError extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given with no range check.
     */
    private final int code;

    public PellatroApiError(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The HTTP status code.
     */
    public int getCode() {
        return code;
    }

    @NonNull
    @Override
    public String toString() {
        // The message comes from getMessage, which is the text passed to the constructor.
        return "PellatroApiError{" +
                "code=" + code +
                ", message='" + getMessage() + '\'' +
                '}';
    }
}
