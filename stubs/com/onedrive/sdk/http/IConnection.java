// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface IConnection {
    Map<String, String> getHeaders();

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    void close();

    int getResponseCode() throws IOException;

    String getRequestMethod();

    void addRequestHeader(String name, String value);

    String getResponseMessage() throws IOException;

    void setContentLength(int length);
}
