// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.http;

import com.onedrive.sdk.options.HeaderOption;

import java.net.URL;
import java.util.List;

public interface IHttpRequest {
    URL getRequestUrl();

    HttpMethod getHttpMethod();

    List<HeaderOption> getHeaders();

    void addHeader(String name, String value);

    boolean getUseCaches();
}
