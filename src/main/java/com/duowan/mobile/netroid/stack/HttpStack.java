package com.duowan.mobile.netroid.stack;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Delivery;
import com.duowan.mobile.netroid.Request;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * An HTTP stack abstraction.
 */
public interface HttpStack {
    /**
     * Performs an HTTP request with the given parameters.
     * 
     * @param request the request to perform
     * @param delivery the delivery used to post results and progress of the request
     * @return the HTTP response
     */
    public HttpResponse performRequest(Request<?> request, Delivery delivery)
            throws IOException, AuthFailureError;

}
