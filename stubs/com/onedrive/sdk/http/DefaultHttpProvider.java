// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.onedrive.sdk.concurrency.ChunkedUploadResponseHandler;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.core.OneDriveServiceException;
import com.sollavex.filemanager.intents.CloudContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * Sends a request through the connection factory: the body (an upload chunk written as it comes,
 * else JSON), then reads the reply: an InputStream result is the open content, a chunk reply goes
 * to the upload handler, other replies are JSON read into the result class. A status of 400 or
 * more is a OneDriveServiceException, a failed connection a ClientException.
 */
public class DefaultHttpProvider implements IHttpProvider {
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Calendar.class,
            (JsonDeserializer<Calendar>) (json, type, context) -> {
                Calendar c = Calendar.getInstance();
                c.setTime(context.deserialize(json, Date.class));
                return c;
            }).create();
    private IConnectionFactory connectionFactory;

    public void setConnectionFactory(IConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public <Result, Body, Upload> Result send(IHttpRequest request, Class<Result> resultClass, Body body,
                                              ChunkedUploadResponseHandler<Upload> handler) throws ClientException {
        String what = request.getHttpMethod() + " " + request.getRequestUrl();
        IConnection connection = null;
        boolean open = false;
        try {
            connection = connectionFactory.createFromRequest(request);
            if (body instanceof CloudContext.ChunkBody) {
                CloudContext.ChunkBody chunk = (CloudContext.ChunkBody) body;
                connection.setContentLength(chunk.getChunkSize());
                try (OutputStream out = connection.getOutputStream()) {
                    chunk.writeTo(out);
                }
            } else if (body != null) {
                byte[] json = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
                connection.addRequestHeader("Content-Type", "application/json");
                connection.setContentLength(json.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new OneDriveServiceException(what + ": " + status + " " + read(connection.getInputStream()), status);
            }
            if (resultClass == InputStream.class) {
                open = true;
                return resultClass.cast(connection.getInputStream());
            }
            String json = read(connection.getInputStream());
            if (handler != null) {
                return resultClass.cast(handler.generateResult(status, json, GSON));
            }
            return json.isEmpty() || resultClass == null ? null : GSON.fromJson(json, resultClass);
        } catch (IOException | JsonParseException e) {
            throw new ClientException(what + " failed", e, OneDriveErrorCodes.GeneralException);
        } finally {
            if (connection != null && !open) {
                connection.close();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
