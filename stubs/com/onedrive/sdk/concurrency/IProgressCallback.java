// Stand-in for the OneDrive SDK (com.onedrive.sdk), which no registry serves: a small client that
// sends requests through the connection factory it is given. Only the members the handler calls.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface IProgressCallback<Result> {
    void failure(ClientException ex);

    void progress(long current, long max);

    void success(Result result);
}
