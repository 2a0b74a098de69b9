package com.tapsdk.tapad.internal.network.exception;

/**
 * A non-2xx answer of the ad API.
 */
public class HttpStatusException extends Exception {

    public final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
