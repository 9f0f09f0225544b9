package com.sollavex.filemanager.intents;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.sollavex.filemanager.error.ExceptionMapper;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.FileTooLargeException;
import com.sollavex.filemanager.error.GeneralException;
import com.sollavex.filemanager.error.NoSpaceException;
import com.sollavex.filemanager.error.PermissionDeniedException;
import com.sollavex.filemanager.listener.ListActionListener;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.CancelSignal;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import web.signin.WebSignInActivity;

/**
 * Common part of the cloud handlers. Connecting (in the background) gets the account's token
 * (authorize: the stored one, else a finished web sign-in's, else the sign-in page as the connect
 * result, which the page starts), then open(token) sets up the provider's client and checks the
 * token; a failure is the connect result. The account store (the handler's getInstance) keeps the
 * accounts, their tokens and the address setting that provider addresses go through (address).
 */
public abstract class CloudFileSystem extends AbstractFileSystem {
    private boolean connected;

    /** The account store of this provider. */
    public CloudAccountStore getAccounts() {
        return (CloudAccountStore) StorageProviders.createCloudProvider(getContext(), getLocation());
    }

    /** A provider address as sent: through the address setting. */
    protected String address(String providerUrl) {
        return getAccounts().toServer(providerUrl);
    }

    /** The provider's own web sign-in (authorize) address. */
    protected abstract String getSignInUrl();

    /**
     * Background: sets up the provider's client for this account's token and checks it with a
     * request; throws when the server refuses it.
     */
    protected abstract void open(String token) throws Exception;

    /**
     * Background: the account's token as a String, or what the page gets as the connect result
     * instead (the sign-in page's Intent).
     */
    protected Object authorize() {
        CloudAccountStore accounts = getAccounts();
        String token = accounts.getToken(getIndex());
        if (token != null) {
            return token;
        }
        String state = getLocation().getKey() + "/" + getIndex();
        String[] signedIn = WebSignInActivity.takeResult(state);
        if (signedIn == null) {
            return WebSignInActivity.newIntent(getContext(), address(getSignInUrl()), state);
        }
        accounts.signIn(getIndex(), signedIn[0], signedIn[1]);
        return signedIn[1];
    }

    private static class ConnectTask extends BackgroundTask<Object, Void, Boolean> {
        final CloudFileSystem fs;
        final FileOperationListener.TaskCallback callback;
        Object result;

        ConnectTask(CloudFileSystem fs, FileOperationListener.TaskCallback callback) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.fs = fs;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                Object token = fs.authorize();
                if (!(token instanceof String)) {
                    result = token;
                    return Boolean.FALSE;
                }
                fs.open((String) token);
                fs.connected = true;
                return Boolean.TRUE;
            } catch (Exception e) {
                e.printStackTrace();
                result = e;
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (callback != null) {
                callback.onResult(success, result);
            }
        }
    }

    @Override
    public void connect(Activity activity, Fragment fragment, FileOperationListener.TaskCallback callback) {
        new ConnectTask(this, callback).execute();
    }

    /** Connected while the account is still stored (a removed account's token is forgotten). */
    @Override
    public boolean isConnected() {
        return connected && getAccounts().getAccountName(getIndex()) != null;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean createFile(FileObject file) {
        return createEmptyFile(file);
    }

    @Override
    void search(FileObject dir, String query, boolean showHidden, ListActionListener listener, CancelSignal c) {
        searchRecursive(dir, query, showHidden, listener, c);
    }

    /**
     * Sends a request on an OkHttp client with the given Authorization header (and Range, when not
     * null); the successful response (the caller closes it), a failure as the file system's exception.
     */
    protected static Response send(OkHttpClient http, String authorization, String method, String url, RequestBody body,
            String range, String what) throws FileSystemException {
        Request.Builder request = new Request.Builder().url(url).header("Authorization", authorization).method(method, body);
        if (range != null) {
            request.header("Range", range);
        }
        Response response;
        try {
            response = http.newCall(request.build()).execute();
        } catch (IOException e) {
            throw mapStatus(what, 0, e);
        }
        if (!response.isSuccessful()) {
            response.close();
            throw mapStatus(what, response.code(), new IOException(what + ": HTTP " + response.code()));
        }
        return response;
    }

    /** An HTTP status of a failed request (0: no answer) as the file system's exception. */
    protected static FileSystemException mapStatus(String what, int status, Exception e) {
        switch (status) {
            case 0:
                return ExceptionMapper.wrapNetwork(what, e);
            case 401:
            case 403:
                return new PermissionDeniedException(e);
            case 404:
                return new GeneralException(e);
            case 413:
                return new FileTooLargeException(e);
            case 507:
                return new NoSpaceException(e);
            default:
                return new FileSystemException(e);
        }
    }
}
