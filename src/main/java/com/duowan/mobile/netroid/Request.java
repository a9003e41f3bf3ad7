package com.duowan.mobile.netroid;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The base of every request: method, url, listener, retry policy and queue order.
 * Subclasses turn the answer into their result type.
 */
public abstract class Request<T> implements Comparable<Request<?>> {

    /** Order of requests in the queue: first in first out, or the newest first. */
    public enum PriorityEnum {
        FIFO, FILO
    }

    /** Method 1 is POST; any other value is GET. */
    public static final int POST = 1;

    private final int mMethod;

    private final String mUrl;

    private Listener<T> mListener;

    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(10000, 1, 1f);

    private PriorityEnum mPriority = PriorityEnum.FIFO;

    private int mSequence;

    private volatile boolean mCanceled;

    public Request(int method, String url, Listener<T> listener) {
        mMethod = method;
        mUrl = url;
        mListener = listener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public Listener<T> getListener() {
        return mListener;
    }

    public void setListener(Listener<T> listener) {
        mListener = listener;
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    public DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public void setPriorityPolicy(PriorityEnum priority) {
        mPriority = priority;
    }

    void setSequence(int sequence) {
        mSequence = sequence;
    }

    /** Marks the request cancelled; its listener then gets onCancel instead of a result. */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /** The form parameters of a POST; none by default. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    /** Extra request headers; none by default. */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /** The body of a POST: the form parameters, url-encoded, or null when there are none. */
    public byte[] getBody() throws AuthFailureError {
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            return form.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AuthFailureError(e.getMessage());
        }
    }

    /**
     * Reads the body of a successful answer. A download overrides this to write to its file.
     */
    public byte[] handleResponse(HttpResponse response, Delivery delivery) throws IOException {
        byte[] data = EntityUtils.toByteArray(response.getEntity());
        return data == null ? new byte[0] : data;
    }

    /** Turns the answer into the result handed to the listener. */
    protected abstract T parseNetworkResponse(NetworkResponse response) throws NetroidError;

    @Override
    public int compareTo(Request<?> another) {
        return mPriority == PriorityEnum.FIFO ? mSequence - another.mSequence : another.mSequence - mSequence;
    }
}
