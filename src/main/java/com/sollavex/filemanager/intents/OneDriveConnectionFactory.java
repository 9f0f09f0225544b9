/*
 * Builds HTTP connections for the OneDrive SDK, optionally giving them a TLS context whose trust
 * manager accepts certificate chains that verify against either a CA certificate bundled in the
 * app's assets or the platform's default trust store. The constructor does this setup once, unless
 * AppSettings says to skip custom certificates, and stores the resulting SSLContext in a field.
 * Each createFromRequest call hands the request and that context to HttpConnection. The context
 * stays null when the setting skips it, when no asset certificate loads, or when setup throws.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;
import android.content.res.AssetManager;

import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.util.Logger2;

import com.onedrive.sdk.http.IConnection;
import com.onedrive.sdk.http.IConnectionFactory;
import com.onedrive.sdk.http.IHttpRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class OneDriveConnectionFactory implements IConnectionFactory {

    private static final Logger logger = Logger.getLogger("FileManager.OneDriveConnectionFactory");

    /**
     * Null unless the constructor finished building a context, and HttpConnection receives
     * whatever value is here, null included.
     */
    private SSLContext sslContext;

    public OneDriveConnectionFactory(Context ctx) {
        if (!AppSettings.skipCustomCertificates()) {
            try {
                TrustManager tm = createTrustManager(ctx);
                // A null trust manager means no asset certificate loaded, so the field stays null
                // instead of holding a context that adds nothing.
                if (tm != null) {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    // Only the trust decision is replaced; passing null for key managers and the
                    // random source leaves those to the provider's defaults.
                    sc.init(null, new TrustManager[]{tm}, null);
                    sslContext = sc;
                }
            } catch (Exception e) {
                // Any setup failure is logged and swallowed, so the factory still works, just with
                // a null context.
                logger.severe("failed to add certificate");
                e.printStackTrace();
            }
        }
    }

    @Override
    public IConnection createFromRequest(IHttpRequest request) throws IOException {
        return new HttpConnection(request, sslContext);
    }

    /**
     * Returns a merged trust manager, or null when no asset certificate loads, when the factory
     * yields no X509TrustManager, or when reading assets throws IOException. The other listed
     * security exceptions propagate to the constructor.
     */
    private static TrustManager createTrustManager(Context ctx)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        boolean successCaCertLoaded = false;
        try {
            final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty in-memory store that only the asset
            // certificates fill.
            trustStore.load(null, null);
            AssetManager assetManager = ctx.getAssets();
            // load from app asset bundle
            String[] certs = new String[]{"digicert_global_g2.cer"};
            // Each certificate is stored under its file name as alias. A failing entry is logged
            // and skipped, and successCaCertLoaded records whether at least one succeeded.
            for (int i = 0; i < certs.length; ++i) {
                String certFileName = certs[i];
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // If the asset cannot be opened, the IOException reaches the outer catch and the
                // method returns null instead of moving on to the next file.
                InputStream caInput = new BufferedInputStream(assetManager.open(certFileName));
                try {
                    trustStore.setCertificateEntry(certFileName, factory.generateCertificate(caInput));
                    successCaCertLoaded = true;
                    logger.fine("CA certificate loaded : " + certFileName);
                } catch (Exception e) {
                    // Ignore failure
                    logger.severe("CA certificated load failed : " + certFileName);
                    Logger2.logError(e.getMessage());
                } finally {
                    // Closing in finally releases the asset stream whether parsing succeeded or
                    // not.
                    caInput.close();
                }
            }
            // no CA certificate was loaded
            if (!successCaCertLoaded) {
                return null;
            }

            String algo = TrustManagerFactory.getDefaultAlgorithm();

            TrustManagerFactory systemTmFactory = TrustManagerFactory.getInstance(algo);
            // A null KeyStore selects the platform's default trust anchors. The first
            // X509TrustManager found becomes the fallback, and it may stay null.
            systemTmFactory.init((KeyStore) null);
            X509TrustManager systemTrustManager = null;
            if (systemTmFactory.getTrustManagers() != null) {
                for (TrustManager tm : systemTmFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        systemTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algo);
            // Create a TrustManager that trusts the CAs in our KeyStore
            tmf.init(trustStore);
            if (tmf.getTrustManagers() == null) {
                return null;
            }

            X509TrustManager customTrustManager = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    customTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (customTrustManager == null) {
                return null;
            }

            final X509TrustManager finalCustomTrustManager = customTrustManager;
            final X509TrustManager finalSystemTrustManager = systemTrustManager;
            // Combines both managers. Asset CAs are tried first, and the system manager is
            // consulted only when that check throws.
            X509TrustManager mixTrustManager = new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    if (finalSystemTrustManager == null) {
                        return finalCustomTrustManager.getAcceptedIssuers();
                    }
                    // The asset issuers come first. Example: 1 asset issuer plus 150 system
                    // issuers gives a 151-element array starting with the asset issuer.
                    X509Certificate[] best = finalCustomTrustManager.getAcceptedIssuers();
                    X509Certificate[] other = finalSystemTrustManager.getAcceptedIssuers();
                    X509Certificate[] mergedArray = Arrays.copyOf(best, best.length + other.length);
                    System.arraycopy(other, 0, mergedArray, best.length, other.length);
                    return mergedArray;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    try {
                        finalCustomTrustManager.checkClientTrusted(chain, authType);
                    } catch (CertificateException ignore) {
                        // With no system manager there is nothing to fall back to, so the asset
                        // manager's exception is rethrown.
                        if (finalSystemTrustManager == null) {
                            throw ignore;
                        }
                        // If this check also throws, its exception, not the asset one, reaches the
                        // caller.
                        finalSystemTrustManager.checkClientTrusted(chain, authType);
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    try {
                        finalCustomTrustManager.checkServerTrusted(chain, authType);
                    } catch (CertificateException ignore) {
                        if (finalSystemTrustManager == null) {
                            throw ignore;
                        }
                        // This is the same fallback as for clients. A server chain passes if
                        // either the asset CAs or the system anchors accept it.
                        finalSystemTrustManager.checkServerTrusted(chain, authType);
                    }
                }
            };
            return mixTrustManager;

        } catch (IOException ioe) {
            // An asset read or keystore load failed, and the constructor treats the null result as
            // no custom trust.
            ioe.printStackTrace();
            return null;
        }
    }
}
