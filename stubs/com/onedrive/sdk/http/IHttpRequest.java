// Stand-in for the OneDrive SDK (com.onedrive.sdk), which is not used here: there is no network
// or Microsoft sign-in. Only the members the OneDrive pages and upload helpers call.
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
