package com.duowan.mobile.netroid;

/**
 * Thrown when a request cannot supply its parameters or credentials.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends NetroidError {
    public AuthFailureError(String message) {
        super(message);
    }
}
