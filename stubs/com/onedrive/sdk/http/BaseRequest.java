// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.http;

import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.options.HeaderOption;
import com.onedrive.sdk.options.Option;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseRequest implements IHttpRequest {
    private final String url;
    private final IOneDriveClient client;
    private final List<HeaderOption> headers = new ArrayList<>();
    private final Class<?> responseClass;
    private HttpMethod method = HttpMethod.GET;

    public BaseRequest(String url, IOneDriveClient client, List<? extends Option> options, Class<?> responseClass) {
        this.url = url;
        this.client = client;
        this.responseClass = responseClass;
        if (options != null) {
            for (Option o : options) {
                // Only header options are kept, and every other option is dropped, so the URL is
                // never extended; the SDK also keeps query options and appends them to the request
                // URL.
                if (o instanceof HeaderOption) {
                    headers.add((HeaderOption) o);
                }
            }
        }
    }

    @Override
    public URL getRequestUrl() {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(url, e);
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        return method;
    }

    public void setHttpMethod(HttpMethod method) {
        this.method = method;
    }

    @Override
    public List<HeaderOption> getHeaders() {
        return headers;
    }

    @Override
    public void addHeader(String name, String value) {
        headers.add(new HeaderOption(name, value));
    }

    @Override
    public boolean getUseCaches() {
        return false;
    }

    public IOneDriveClient getClient() {
        return client;
    }

    public Class<?> getResponseType() {
        return responseClass;
    }
}
