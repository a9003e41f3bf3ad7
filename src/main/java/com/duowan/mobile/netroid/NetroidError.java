package com.duowan.mobile.netroid;

/**
 * The error a request ends with. networkResponse is set when the server answered with an error
 * status, and is null when no answer came.
 */
@SuppressWarnings("serial")
public class NetroidError extends Exception {
    public final NetworkResponse networkResponse;

    public NetroidError(String message) {
        super(message);
        networkResponse = null;
    }

    public NetroidError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    public NetroidError(NetworkResponse response) {
        super("HTTP status " + response.statusCode);
        networkResponse = response;
    }
}
