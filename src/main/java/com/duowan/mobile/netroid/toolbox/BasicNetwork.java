/*
 * Loops over attempts through the HttpStack until one returns an answer or the retry policy gives
 * up. A 2xx answer has its body read by the request itself, so a download streams to disk. Any
 * other status is read whole and thrown at once, without another attempt. Only an IOException
 * leads to a new attempt.
 */
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.Delivery;
import com.duowan.mobile.netroid.Network;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetroidLog;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.stack.HttpStack;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * A {@link Network} over an {@link HttpStack}: an answer with an error status ends the request,
 * a missing answer is tried again as the request's retry policy allows.
 */
public class BasicNetwork implements Network {
    private final HttpStack mHttpStack;

    private final String mDefaultCharset;

    public BasicNetwork(HttpStack httpStack, String defaultCharset) {
        mHttpStack = httpStack;
        mDefaultCharset = defaultCharset;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request, Delivery delivery) throws NetroidError {
        while (true) {
            try {
                HttpResponse httpResponse = mHttpStack.performRequest(request, delivery);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // A charset in the Content-Type wins; otherwise the default given to the
                // constructor is used.
                String charset = mDefaultCharset;
                try {
                    ContentType type = ContentType.get(httpResponse.getEntity());
                    if (type != null && type.getCharset() != null) {
                        charset = type.getCharset().name();
                    }
                } catch (RuntimeException e) {
                    // an unreadable content type keeps the default charset
                }
                if (statusCode < 200 || statusCode > 299) {
                    byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());
                    throw new NetroidError(new NetworkResponse(statusCode, data, charset));
                }
                // An IOException inside handleResponse, such as a broken-off download, also counts
                // as a failed attempt and is tried again.
                return new NetworkResponse(statusCode, request.handleResponse(httpResponse, delivery), charset);
            } catch (IOException e) {
                NetroidLog.d("no answer from %s: %s", request.getUrl(), e);
                // With the default policy of one retry, the first IOException raises the count to
                // 1, which is not above 1, so a second attempt follows. The second IOException
                // raises it to 2 and throws.
                request.getRetryPolicy().retry(new NetroidError(e));
            }
        }
    }
}
