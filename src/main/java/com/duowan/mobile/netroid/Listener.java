package com.duowan.mobile.netroid;

/**
 * Callbacks of a request. They arrive on the main thread through {@link Delivery}; only
 * {@link #onSuccess} must be given, the others do nothing unless overridden.
 */
public abstract class Listener<T> {

    /** Called when the request leaves the queue, before it goes to the network. */
    public void onPreExecute() {
    }

    /** Called last, after success, error or cancel. */
    public void onFinish() {
    }

    /** Called with the parsed response. */
    public abstract void onSuccess(T response);

    /** Called when the request failed after its retries. */
    public void onError(NetroidError error) {
    }

    /** Called when the request was cancelled before its result was delivered. */
    public void onCancel() {
    }

    /** Called while a file is downloaded. */
    public void onProgressChange(long fileSize, long downloadedSize) {
    }
}
