/*
 * Decodes the answer body as text for the listener.
 */
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

import java.io.UnsupportedEncodingException;

/**
 * A request whose answer is read as text in the answer's charset.
 */
public class StringRequest extends Request<String> {

    public StringRequest(int method, String url, Listener<String> listener) {
        super(method, url, listener);
    }

    @Override
    protected String parseNetworkResponse(NetworkResponse response) throws NetroidError {
        try {
            // The charset is the one BasicNetwork took from the Content-Type, or its default.
            return new String(response.data, response.charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform's default charset instead of
            // failing the request.
            return new String(response.data);
        }
    }
}
