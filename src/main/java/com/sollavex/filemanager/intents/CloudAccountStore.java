package com.sollavex.filemanager.intents;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.LocationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts of one cloud provider, kept in that provider's preferences under keys suffixed with the
 * account index ("account_" = the signed-in account name, "name_" = a name the user gave it,
 * "created_"). "count" is one past the highest index ever used, so a removed slot stays empty and
 * other indexes keep their meaning. An account is stored once its sign-in succeeded; its token
 * ("token_") is kept encrypted as the servers' passwords are. "server_url" is the address setting:
 * the server the provider's requests go to, by default the provider's own.
 */
public abstract class CloudAccountStore extends StorageProviders {
    final Context context;
    final StorageLocation location;
    final String prefsName;
    final String defaultServer;
    final CryptoHelper cipher = new CryptoHelper("File Manager Cloud Cipher");

    CloudAccountStore(Context context, StorageLocation location, String prefsName, String defaultServer) {
        this.context = context;
        this.location = location;
        this.prefsName = prefsName;
        this.defaultServer = defaultServer;
    }

    /** The address setting: scheme://host[:port] of the server requests go to. */
    public String getServerUrl() {
        return prefs().getString("server_url", defaultServer);
    }

    public void setServerUrl(String url) {
        prefs().edit().putString("server_url", url).commit();
    }

    /**
     * A provider address (on any of its hosts) as sent: with the address setting changed, its scheme,
     * host and port become the setting's and its path stays.
     */
    public String toServer(String providerUrl) {
        String server = getServerUrl();
        if (server.equals(defaultServer)) {
            return providerUrl;
        }
        int start = providerUrl.indexOf('/', providerUrl.indexOf("://") + 3);
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + (start < 0 ? "" : providerUrl.substring(start));
    }

    public String getToken(int idx) {
        String token = prefs().getString("token_" + idx, null);
        return token == null ? null : cipher.decryptAes(prefsName + idx, token);
    }

    public void setToken(int idx, String token) {
        prefs().edit().putString("token_" + idx, cipher.encryptAes(prefsName + idx, token)).commit();
    }

    /** A finished sign-in: the account (a new idx becomes a new account) and its token. */
    public void signIn(int idx, String accountName, String token) {
        setAccountName(idx, accountName);
        setToken(idx, token);
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /** The index a new account will take. */
    public int newAccountKey() {
        return prefs().getInt("count", 0);
    }

    public String getAccountName(int idx) {
        return prefs().getString("account_" + idx, null);
    }

    /** Stores the signed-in account name for idx (a new idx becomes a new account). */
    public void setAccountName(int idx, String accountName) {
        SharedPreferences p = prefs();
        SharedPreferences.Editor e = p.edit().putString("account_" + idx, accountName);
        if (!p.contains("created_" + idx)) {
            e.putLong("created_" + idx, System.currentTimeMillis());
        }
        if (idx >= p.getInt("count", 0)) {
            e.putInt("count", idx + 1);
        }
        e.commit();
    }

    @Override
    public LocationItem getAccount(int idx) {
        SharedPreferences p = prefs();
        String account = p.getString("account_" + idx, null);
        String name = p.getString("name_" + idx, account);
        long created = p.getLong("created_" + idx, 0);
        return new LocationItem(location, idx, name, account, null, created);
    }

    @Override
    public List<LocationItem> listAccounts() {
        List<LocationItem> list = new ArrayList<>();
        SharedPreferences p = prefs();
        int count = p.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            if (p.getString("account_" + i, null) != null) {
                list.add(getAccount(i));
            }
        }
        return list;
    }

    @Override
    public void remove(int idx) {
        prefs().edit()
                .remove("account_" + idx)
                .remove("name_" + idx)
                .remove("created_" + idx)
                .remove("token_" + idx)
                .commit();
    }

    @Override
    public void rename(int idx, String name) {
        prefs().edit().putString("name_" + idx, name).commit();
    }
}
