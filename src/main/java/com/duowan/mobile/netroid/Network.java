package com.duowan.mobile.netroid;

/**
 * Performs a request and gives back the server's answer.
 */
public interface Network {
    /**
     * @throws NetroidError when no answer came after the retries, or the answer has an error
     *         status
     */
    public NetworkResponse performRequest(Request<?> request, Delivery delivery) throws NetroidError;
}
