/*
 * Adapts a java.net HttpURLConnection to the SDK's IConnection, so SDK requests run over the
 * platform HTTP stack. The constructor copies the request's URL, headers, cache flag, optional SSL
 * socket factory and method onto a new connection. Callers may then add headers or fix a content
 * length, write a body through getOutputStream, and finally read the status, headers and body.
 * Response headers are read once and kept in a map, so every later getHeaders call returns that
 * first snapshot.
 */
package com.sollavex.filemanager.intents;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import com.onedrive.sdk.http.HttpMethod;
import com.onedrive.sdk.http.IConnection;
import com.onedrive.sdk.http.IHttpRequest;
import com.onedrive.sdk.options.HeaderOption;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Adapts an HttpURLConnection to the OneDrive SDK IConnection. The connection object is created in the constructor,
 * and nothing is sent until a method that needs the network is called.
 */
public class HttpConnection implements IConnection {
    private final HttpURLConnection connection;
    /**
     * Null until the first getHeaders call, then kept for the life of the object and never
     * refreshed.
     */
    private HashMap<String, String> cachedHeaders;

    public HttpConnection(IHttpRequest request, SSLContext sslContext) throws IOException {
        connection = (HttpURLConnection)request.getRequestUrl().openConnection();

        for(HeaderOption header : request.getHeaders()) {
            // addRequestProperty appends rather than replaces, so a header name listed twice in
            // the request is sent with both values.
            connection.addRequestProperty(header.getName(), header.getValue().toString());
        }

        connection.setUseCaches(request.getUseCaches());
        // The custom socket factory applies only to HTTPS connections; for plain HTTP the
        // sslContext is ignored.
        if(sslContext != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }


        try {
            // HttpURLConnection accepts only a fixed set of method names and throws
            // ProtocolException for others, such as PATCH, which leads to the POST fallback below.
            connection.setRequestMethod(request.getHttpMethod().toString());
        } catch (ProtocolException pe) {
            // method not supported by HttpURLConnection: send POST and name the real method in headers
            connection.setRequestMethod(HttpMethod.POST.toString());
            connection.addRequestProperty("X-HTTP-Method-Override", request.getHttpMethod().toString());
            connection.addRequestProperty("X-HTTP-Method", request.getHttpMethod().toString());
        }
    }

    // get a map of all HTTP headers sent from the server
    private static HashMap<String, String> readHeaders(HttpURLConnection connection) {
        HashMap<String, String> result = new HashMap<String, String>();
        // Reads by position until a position has neither key nor value. A repeated header name
        // keeps only its last value, because put overwrites the earlier entry.
        for (int i = 0; ; i++) {
            String key = connection.getHeaderFieldKey(i);
            String value = connection.getHeaderField(i);

            if (key == null && value == null) {
                break;
            }
            result.put(key, value);
        }
        return result;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Reading header fields makes the connection send the request if it has not been sent yet,
        // so a body must be written before this is called.
        if (cachedHeaders == null) cachedHeaders = readHeaders(connection);
        return cachedHeaders;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // setDoOutput must be set before getOutputStream, which otherwise throws.
        connection.setDoOutput(true);
        return connection.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // getResponseCode sends the request if needed. For codes of 400 and up the body comes from
        // getErrorStream, because getInputStream throws for those codes; getErrorStream may return
        // null when the response has no body.
        if (this.connection.getResponseCode() >= 400) return connection.getErrorStream();
        return connection.getInputStream();
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void addRequestHeader(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public void setContentLength(int contentLength) {
        // Fixed-length streaming sends the body without buffering it in memory. It must be set
        // before the connection opens, and exactly contentLength bytes must then be written.
        connection.setFixedLengthStreamingMode(contentLength);
    }
}
