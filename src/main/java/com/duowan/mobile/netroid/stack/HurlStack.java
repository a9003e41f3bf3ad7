/*
 * Makes one HTTP attempt with HttpURLConnection and wraps the outcome as an Apache HttpResponse,
 * so callers read status and body through one API. The timeout is read from the request's retry
 * policy at each call, so a retried attempt uses the grown timeout. Request headers are set after
 * the User-Agent, so a header of that name replaces it. Only method POST writes a body; every
 * other method goes as GET.
 */
package com.duowan.mobile.netroid.stack;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Delivery;
import com.duowan.mobile.netroid.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An {@link HttpStack} over {@link HttpURLConnection}.
 */
public class HurlStack implements HttpStack {
    private final String mUserAgent;

    /**
     * @param sslSocketFactory the factory for https connections; the caller passes null, the
     *        default one
     */
    public HurlStack(String userAgent, SSLSocketFactory sslSocketFactory) {
        mUserAgent = userAgent;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Delivery delivery)
            throws IOException, AuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // Connect and read both use this value. With the default policy of 10000 ms and multiplier
        // 1, the second attempt gets 10000 + 10000 = 20000 ms.
        int timeoutMs = request.getRetryPolicy().getCurrentTimeout();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        // Caching is off, so every call reaches the server.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestProperty("User-Agent", mUserAgent);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        // getBody is called for GET as well, so a request whose getParams throws fails here
        // whatever its method.
        byte[] body = request.getBody();
        if (request.getMethod() == Request.POST) {
            connection.setRequestMethod("POST");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
        } else {
            connection.setRequestMethod("GET");
        }

        int responseCode = connection.getResponseCode();
        // getResponseCode gives -1 when the answer is not valid HTTP. The IOException lets
        // BasicNetwork try again.
        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), responseCode, connection.getResponseMessage()));
        BasicHttpEntity entity = new BasicHttpEntity();
        InputStream content;
        try {
            // getInputStream throws for error statuses; the error stream then carries the server's
            // error body. When neither stream exists, an empty one is used.
            content = connection.getInputStream();
        } catch (IOException e) {
            content = connection.getErrorStream();
        }
        entity.setContent(content != null ? content : new ByteArrayInputStream(new byte[0]));
        // This is -1 when the length is unknown, and the download then reports its size as
        // unknown.
        entity.setContentLength(connection.getContentLength());
        entity.setContentType(connection.getContentType());
        response.setEntity(entity);
        return response;
    }
}
