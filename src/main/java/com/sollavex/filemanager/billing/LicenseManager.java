/*
 * Keeps the app's license tokens per product category, persists them as string sets in the
 * "license" shared preferences, and answers premium queries from them. Tokens load lazily on first
 * access through getCategoryTokens or getCategories. Each one is parsed and signature-checked
 * against a bundled RSA key, and it is left out of memory when its licensee id does not match this
 * device. startBillingClient connects to the billing library; once setup succeeds,
 * ProcessPurchasesTask queries owned purchases in the background, exchanges or updates tokens
 * through LicenseRpcClient, saves the results and ends the connection. init must run before
 * getInstance returns anything but null, and the instance fields are shared between foreground
 * callers and that background task.
 */
package com.sollavex.filemanager.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.DeadObjectException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.intents.StreamUtils;
import com.sollavex.filemanager.license.components.DataTypeSerializerGsonFactory;
import com.sollavex.filemanager.license.components.LicenseResponseParser;
import com.sollavex.filemanager.license.components.LicenseRpcClient;
import com.sollavex.filemanager.license.datatypes.LicenseByCoupon;
import com.sollavex.filemanager.license.datatypes.ProductCatalogImpl;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.user.DeviceIdentifier;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.LocalBroadcaster;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseData;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseState;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductType;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import com.socialnmobile.commons.inapppurchase.billing.exceptions.BillingException;
import com.socialnmobile.commons.inapppurchase.billing.exceptions.BillingResponseException;
import com.socialnmobile.commons.inapppurchase.billing.exceptions.InvalidResponseCodeException;
import com.socialnmobile.commons.inapppurchase.billing.exceptions.UnexpectedResponseCodeException;
import com.socialnmobile.commons.inapppurchase.billing.exceptions.UnknownProductIdException;
import com.common.purchase.license.core.api.License;
import com.common.purchase.license.core.api.InvalidResponseException;
import com.common.purchase.license.core.api.LicenseServerException;
import com.common.purchase.license.core.api.TokenVerificationException;
import com.common.purchase.license.core.api.LicenseParseException;
import com.common.purchase.license.core.api.LicensePurchased;
import com.socialnmobile.commons.inapppurchase.billing.constants.BillingResponse;
import com.common.purchase.license.crypto.keys.VerificationKey;
import com.common.purchase.license.crypto.keys.RsaSignatureVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Also acts as the billing connection listener, so a successful setup reported to this instance
 * starts the purchase sync pass.
 */
public class LicenseManager implements BillingClientStateListener {

    /**
     * Re-exports the catalog's basic premium category so callers can query it through this class.
     */
    public static final String PREMIUM_CATEGORY = ProductCatalogImpl.CATEGORY_PREMIUM_BASIC;

    private static final Logger logger = AppLogger.getClassLogger(LicenseManager.class);

    /**
     * Shared instance created by init; it stays null until init has run.
     */
    private static LicenseManager instance;

    /**
     * Set to true before loadLicenses runs, so the getCategoryTokens calls made while loading do
     * not start another load; it is never reset, so stored tokens are read from preferences at
     * most once per instance.
     */
    private boolean tokensLoaded;

    /**
     * Assigned by startBillingClient; the connection is ended by
     * ProcessPurchasesTask.onPostExecute when its pass completes.
     */
    private BillingClient billingClient;

    /**
     * Built on first use by getLicenseClient with the server address read at that moment, so later
     * changes to the stored address are not seen by this instance.
     */
    private LicenseRpcClient licenseClient;

    // category -> (productId -> token)
    private Map<String, Map<String, LicenseToken<?>>> tokensByCategory = new HashMap<>();
    /**
     * Created lazily by getSignatureVerifier; stays null while the bundled key cannot be loaded.
     */
    private VerificationKey signatureVerifier;
    /**
     * Created lazily by getSerializer and reused for parsing tokens and purchase data.
     */
    private LicenseResponseParser serializer;

    private Context context;

    /**
     * Only init calls this for the shared instance; the context is kept for preferences, resources
     * and the billing client.
     */
    LicenseManager(Context context) {
        this.context = context;
    }

    /**
     * Receives the merged SKU details from querySkuDetails; after a failed query the map may hold
     * only part of the requested ids.
     */
    public interface QueryCallback {
        void onQueryComplete(BillingResult billingResult, Map<ProductId, SkuDetails> skuDetailsMap);
    }

    /**
     * Loads stored tokens first, then returns the live key view of the category map, so categories
     * added later by getCategoryTokens show up in it.
     */
    private Set<String> getCategories() {
        if (!tokensLoaded) {
            tokensLoaded = true;
            loadLicenses();
        }
        return tokensByCategory.keySet();
    }

    /**
     * Only the first call creates the instance; contexts passed to later calls are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LicenseManager(context);
        }
    }

    /**
     * Adds an order id to the persisted skip list that ProcessPurchasesTask reads; apply writes
     * asynchronously, and a duplicate id leaves the set unchanged.
     */
    private void saveInvalidOrderId(String orderId) {
        SharedPreferences pref = context.getSharedPreferences("license", Context.MODE_PRIVATE);

        Set<String> oldSet = new HashSet<>(loadInvalidOrderIds());
        oldSet.add(orderId);
        SharedPreferences.Editor editor = pref.edit();
        // SharedPreference doesn't allow modification of the set
        editor.putStringSet("invalid_order_id", oldSet);

        editor.apply();
    }

    /**
     * Persists one category's tokens as their serialized strings under "license_token" followed by
     * the category, so category "basic" uses the key "license_tokenbasic". An empty map deletes
     * the key instead of storing an empty set, and commit writes synchronously before returning.
     */
    private void saveCategoryTokens(String category, Map<String, LicenseToken<?>> tokenMap) {
        HashSet<String> tokens = new HashSet<>();
        for (LicenseToken<?> token : tokenMap.values()) {
            String tokenNewString = token.getTokenString();
            tokens.add(tokenNewString);
        }
        SharedPreferences sp = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        if (tokens.size() > 0) {
            sp.edit().putStringSet("license_token" + category, tokens).commit();
        } else {
            sp.edit().remove("license_token" + category).commit();
        }
    }

    /**
     * Wraps each purchase's original JSON and signature so they can be parsed later. Response code
     * 0 (OK) yields the list. Any other code becomes a BillingResponseException, or an
     * UnexpectedResponseCodeException that carries the raw code when BillingResponse has no entry
     * for it.
     */
    private ArrayList<InAppPurchaseDataSigned> queryPurchasesByType(BillingClient client, String type)
            throws BillingException {
        ArrayList<InAppPurchaseDataSigned> results = new ArrayList<>();

        Purchase.PurchasesResult queryResult = client.queryPurchases(type);

        int responseCode = queryResult.getBillingResult().getResponseCode();
        BillingResponse responseError;
        if (responseCode == 0) {
            for (Purchase purchase : queryResult.getPurchasesList()) {
                String purchaseData = purchase.getOriginalJson();
                String singature = purchase.getSignature();
                InAppPurchaseDataSigned item = new InAppPurchaseDataSigned();
                item.purchaseData = purchaseData;
                item.signature = singature;
                results.add(item);
            }
            return results;
        } else {
            try {
                responseError = BillingResponse.fromCode(responseCode);
            } catch (InvalidResponseCodeException e) {
                throw new UnexpectedResponseCodeException(responseCode);
            }
            throw new BillingResponseException(responseError);
        }
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Returns the stored set as it is, or a new empty set when nothing has been saved; a caller
     * that adds to it copies it first, as saveInvalidOrderId does.
     */
    private Set<String> loadInvalidOrderIds() {
        SharedPreferences pref = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        Set<String> orderIds = pref.getStringSet("invalid_order_id", null);
        if (orderIds == null) {
            orderIds = new HashSet<>();
        }
        return orderIds;
    }

    /**
     * Returns null when the product has no token or when its license is not a LicensePurchased. The
     * unchecked cast rests on that instanceof test.
     */
    private LicenseToken<LicensePurchased> findToken(String category, String productId) {
        LicenseToken<?> token = getCategoryTokens(category).get(productId);

        if (token == null || !(token.getLicense() instanceof LicensePurchased)) {
            return null;
        }
        return (LicenseToken<LicensePurchased>) token;
    }

    /**
     * States derived by getLicenseStatus: PENDING marks a subscription past its expiry but still
     * inside the 30-day grace period, and NOT_PURCHAED stands for a missing token.
     */
    private enum LicenseStatus {
        NOT_PURCHAED,
        VALID,
        PENDING,
        EXPIRED,
        CANCELLED,
    }

    /**
     * Checks in this order: null token, cancelled state, one-time (MANAGED) product, then
     * subscription expiry. A cancelled MANAGED license reports CANCELLED because the cancel test
     * comes first, and a MANAGED license never expires.
     */
    private LicenseStatus getLicenseStatus(LicenseToken token) {
        if (token == null) {
            return LicenseStatus.NOT_PURCHAED;
        }

        if (token.getLicense().getLicenseState() == LicenseState.CANCEL) {
            return LicenseStatus.CANCELLED;
        }

        ProductType productType = token.getLicense().getProductType();
        if (ProductType.MANAGED == productType) {
            return LicenseStatus.VALID;
        }

        Date expiry = token.getLicense().getExpiryTime();

        // Example: an expiry 10 days ago gives PENDING and one 31 days ago gives EXPIRED, because
        // the grace period is 30 days or 2,592,000,000 ms; a future expiry gives VALID.
        long now = System.currentTimeMillis();
        if (expiry.getTime() < now) {
            // 30 days grace period
            if (expiry.getTime() + 30 * 24 * 60 * 60 * 1000L < now) {
                return LicenseStatus.EXPIRED;
            }
            return LicenseStatus.PENDING;
        }
        return LicenseStatus.VALID;
    }

    /**
     * Picks the token that decides the category's premium state. The first non-cancelled MANAGED
     * token wins at once; otherwise the non-cancelled token with the latest expiry is kept. A
     * cancelled token is kept only while no other candidate has been seen. Returns null when the
     * category has no tokens.
     */
    private LicenseToken<?> findActiveToken(String category) {
        LicenseToken<?> licenseToken = null;
        for (LicenseToken<?> b : getCategoryTokens(category).values()) {
            ProductType productType = b.getLicense().getProductType();
            if (ProductType.MANAGED == productType && LicenseState.CANCEL != b.getLicense().getLicenseState()) {
                return b;
            }
            // && binds tighter than ||, so an empty candidate takes b whatever its state.
            // Otherwise b must be non-cancelled and must either replace a cancelled candidate or
            // expire later. Example: a cancelled token expiring in 60 days, then an active one
            // expiring in 10 days, ends with the active one.
            if (licenseToken == null ||
                    (LicenseState.CANCEL == licenseToken.getLicense().getLicenseState()
                    || b.getLicense().getExpiryTime().after(licenseToken.getLicense().getExpiryTime()))
                            && LicenseState.CANCEL != b.getLicense().getLicenseState()) {
                licenseToken = b;
            }
        }
        return licenseToken;
    }

    /**
     * Returns the live map for the category, creating and registering an empty one for an unknown
     * category; callers change it directly and then persist it through saveCategoryTokens.
     */
    private Map<String, LicenseToken<?>> getCategoryTokens(String category) {
        if (!tokensLoaded) {
            tokensLoaded = true;
            loadLicenses();
        }
        Map<String, LicenseToken<?>> tokens = tokensByCategory.get(category);
        if (tokens == null) {
            tokens = new HashMap<>();
            tokensByCategory.put(category, tokens);
        }
        return tokens;
    }

    /**
     * Builds the RSA verifier from the bundled key once. If the key fails to load, it reports the
     * error and returns null without caching anything, so the next call tries again.
     */
    public VerificationKey getSignatureVerifier() {
        if (signatureVerifier == null) {
            PublicKey key;
            try {
                key = loadPublicKey();
            } catch (NoSuchAlgorithmException |
                     IOException |
                     InvalidKeySpecException e) {
                ErrorReport reporter = CrashReporter.create();
                reporter.markImportant();
                reporter.setError("PAYMENT INVALID PUBLIC KEY");
                reporter.setThrowable(e);
                reporter.send();
                return null;
            }
            signatureVerifier = new RsaSignatureVerifier(key);
        }
        return signatureVerifier;
    }

    /**
     * Returns the product id of the deciding token when that product is a subscription, otherwise
     * null.
     */
    public String getSubscriptionProductId(String category) {
        LicenseToken<?> token = findActiveToken(category);
        if (token.getLicense().getProductType() == ProductType.SUBSCRIPTION) {
            return token.getLicense().getProductId().id;
        }
        return null;
    }

    /**
     * PENDING counts as valid, so a subscription keeps premium for 30 days after its expiry; a
     * category without tokens gives NOT_PURCHAED and false.
     */
    public boolean isPremiumValid(String category) {
        LicenseToken<?> token = findActiveToken(category);

        LicenseStatus status = getLicenseStatus(token);
        return status == LicenseStatus.VALID || status == LicenseStatus.PENDING;
    }

    /**
     * True only when the deciding token is for a one-time (MANAGED) product; subscription tokens
     * give false in any state. A missing token is reported with the category and the
     * isPremiumValid result before false is returned.
     */
    public boolean hasPremium(String category) {
        LicenseToken<?> token = findActiveToken(category);

        if (token == null) {
            String errorMessage = "LICENSETOKEN IS NULL";
            ErrorReport report = CrashReporter.create();
            report.markImportant();
            report.setEvent(errorMessage);
            report.includeStackTrace();
            report.setDetail("has premium:" + isPremiumValid(category) + ",category:" + category);
            report.send();
            return false;
        }
        ProductType productType = token.getLicense().getProductType();
        if (ProductType.MANAGED == productType) {
            return true;
        }
        return false;
    }

    /**
     * Tells licenses backed by a store purchase (LicensePurchased) apart from other kinds, such as
     * coupon licenses.
     */
    public boolean isVerifiedLicense(String category) {
        LicenseToken<?> token = findActiveToken(category);
        return token.getLicense() instanceof LicensePurchased;
    }

    /**
     * True only for a subscription whose license state is FREE; one-time products give false.
     */
    public boolean isFreeTrial(String category) {
        LicenseToken<?> token = findActiveToken(category);
        License product = token.getLicense();
        if (product.getProductType() != ProductType.SUBSCRIPTION) {
            return false;
        }
        return product.getLicenseState() == LicenseState.FREE;
    }

    /**
     * Fills the in-memory maps from every preference key that starts with "license_token". A token
     * whose licensee id matches neither getDeviceId nor getDeviceKey, or that fails to parse or
     * verify, is reported and left out of memory. It stays in preferences until its category is
     * saved again. The category comes from the token's license, not from the key suffix.
     */
    public void loadLicenses() {
        SharedPreferences pref = context.getSharedPreferences("license", Context.MODE_PRIVATE);

        Map<String, ?> all = pref.getAll();
        for (String key : all.keySet()) {
            if (!key.startsWith("license_token")) {
                continue;
            }
            // saveCategoryTokens writes these keys as string sets, which is what this cast relies
            // on.
            Set<String> tokenStrings = (Set<String>) all.get(key);
            if (tokenStrings == null) {
                continue;
            }
            for (String tokenString : tokenStrings) {
                try {
                    // Parsing checks the token's signature with the bundled key; a verification
                    // failure and a parse failure are reported under separate error names.
                    LicenseToken token = LicenseToken.parse(getSignatureVerifier(),
                            getSerializer(), tokenString);

                    // check device id
                    if (!(getDeviceId().equals(token.getLicense().getLicenseeId())) &&
                      !(getDeviceKey().equals(token.getLicense().getLicenseeId()))) {
                        logger.severe("License device id does not match!!");

                        String errorMessage = "LICENSE : LICENSEE ID DOES NOT MATCH!!!";

                        String errorDetails = "id:" + token.getLicense().getProductId() +
                                ",coupon:" + (token.getLicense() instanceof LicenseByCoupon);

                        ErrorReport report = CrashReporter.create();
                        report.markImportant();
                        report.setError(errorMessage);
                        report.setDetail(errorDetails);
                        report.send();

                        continue;
                    }

                    // Keyed by product id, so when two stored tokens name the same product, only
                    // the last one parsed stays in the map.
                    getCategoryTokens(token.getLicense().getProductCategory()).put(
                            token.getLicense().getProductId().id, token);
                    logger.fine("LICENSE TOKEN LOADED : STATUS = " + getLicenseStatus(token));
                } catch (TokenVerificationException e) {
                    ErrorReport report = CrashReporter.create();
                    report.markImportant();
                    report.setError("LOAD LICENSE TOKEN ERROR 1");
                    report.setThrowable(e);
                    report.send();
                } catch (LicenseParseException e) {
                    ErrorReport report = CrashReporter.create();
                    report.markImportant();
                    report.setError("LOAD LICENSE TOKEN ERROR 2");
                    report.setThrowable(e);
                    report.send();
                }
            }
        }
    }

    /**
     * Reads the raw resource as the DER bytes of an X.509 SubjectPublicKeyInfo and turns them into
     * an RSA public key; the finally block closes the stream even when decoding fails.
     */
    PublicKey loadPublicKey() throws NoSuchAlgorithmException,
            IOException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        InputStream is = context.getResources()
                .openRawResource(R.raw.license_server_public_key);
        try {
            byte[] derKey = StreamUtils.readAll(is, 1024);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(derKey);
            return keyFactory.generatePublic(keySpec);
        } finally {
            is.close();
        }
    }

    /**
     * Splits the ids into subscription and managed lists, ignores any other type, and throws
     * IllegalArgumentException when both lists are empty. One asynchronous query runs for each
     * non-empty list, and both fill the shared results map.
     */
    public void querySkuDetails(BillingClient billingClient, Collection<ProductId> productIds, QueryCallback callback) {
        final Map<ProductId, SkuDetails> results = new HashMap<>();

        List<String> managedIds = new ArrayList<>();
        List<String> subsIds = new ArrayList<>();

        for (ProductId key: productIds) {
            if (key.type.equals(ProductType.SUBSCRIPTION)) {
                subsIds.add(key.id);
                continue;
            }
            if (key.type.equals(ProductType.MANAGED)) {
                managedIds.add(key.id);
                continue;
            }
        }
        if (managedIds.size() == 0 && subsIds.size() == 0) {
          throw new IllegalArgumentException();
        }
        // Counts the outstanding queries, 1 or 2. Example: two managed ids and one subscription id
        // give 2, and only the listener that brings the count to 0 calls the callback.
        final AtomicInteger pending = new AtomicInteger(0);
        if (managedIds.size() > 0) {
            pending.incrementAndGet();
        }
        if (subsIds.size() > 0) {
            pending.incrementAndGet();
        }
        final QueryCallback q = callback;

        SkuDetailsParams.Builder queryParam;
        if (subsIds.size() > 0) {
            queryParam = SkuDetailsParams.newBuilder();
            queryParam.setType(BillingClient.SkuType.SUBS);
            queryParam.setSkusList(subsIds);

            billingClient.querySkuDetailsAsync(queryParam.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // A failed query calls the callback at once with whatever the other query has
                    // already added, and leaves pending unchanged.
                    if (billingResult.getResponseCode() != 0) {
                        q.onQueryComplete(billingResult, results);
                        return;
                    }
                    for (SkuDetails detail : skuDetailsList) {
                        ProductId key = new ProductId(ProductType.SUBSCRIPTION, detail.getSku());
                        results.put(key, detail);
                    }
                    if (pending.decrementAndGet() == 0) {
                        q.onQueryComplete(billingResult, results);
                    }
                }
            });
        }

        if (managedIds.size() > 0) {
            queryParam = SkuDetailsParams.newBuilder();
            queryParam.setType(BillingClient.SkuType.INAPP);
            queryParam.setSkusList(managedIds);

            billingClient.querySkuDetailsAsync(queryParam.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // Same handling as the subscription listener, except that entries are keyed as
                    // MANAGED product ids.
                    if (billingResult.getResponseCode() != 0) {
                        q.onQueryComplete(billingResult, results);
                        return;
                    }
                    for (SkuDetails detail : skuDetailsList) {
                        ProductId key = new ProductId(ProductType.MANAGED, detail.getSku());
                        results.put(key, detail);
                    }
                    if (pending.decrementAndGet() == 0) {
                        q.onQueryComplete(billingResult, results);
                    }
                }
            });
        }
    }

    /**
     * Removes the token from memory and rewrites the category's preference entry; unlike saveToken
     * it sends no status broadcast.
     */
    public void removeToken(String category, String productId) {
        Map<String, LicenseToken<?>> tokens = getCategoryTokens(category);
        tokens.remove(productId);
        saveCategoryTokens(category, tokens);
    }

    /**
     * Replaces any token held for the same product id, persists the whole category and then
     * broadcasts the change.
     */
    public void saveToken(LicenseToken<?> token) {
        String category = token.getLicense().getProductCategory();
        Map<String, LicenseToken<?>> tokens = getCategoryTokens(category);
        tokens.put(token.getLicense().getProductId().id, token);
        saveCategoryTokens(category, tokens);
        broadcastStatusChanged(category, true);
    }

    /**
     * Notifies local receivers through LocalBroadcaster with the LICENSE_STATUS_CHANGED action.
     */
    public void broadcastStatusChanged(String category, boolean status) {
        Intent intent = new Intent("local.intent.action.LICENSE_STATUS_CHANGED");
        LocalBroadcaster.getInstance().sendBroadcast(intent);
    }

    /**
     * Looks only at the cancel state, not at the expiry time; expiry and the grace period are
     * judged in getLicenseStatus.
     */
    public boolean isSubscriptionActive(String category) {
        LicenseToken<?> token = findActiveToken(category);
        License product = token.getLicense();
        if (product.getProductType() != ProductType.SUBSCRIPTION) {
            return false;
        }
        return product.getLicenseState() != LicenseState.CANCEL;
    }

    /**
     * Each call builds a new client and replaces the field; enablePendingPurchases is required by
     * the billing library before build. The purchases listener does nothing, so new purchases are
     * picked up only by the sync pass that runs after setup.
     */
    public void startBillingClient() {
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.enablePendingPurchases();
        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // purchase updates are not handled here
            }
        });
        billingClient = builder.build();
        billingClient.startConnection(this);
    }

    /**
     * Starts the sync pass only on OK. Any other code is only logged, so no pass runs and this
     * method does not end the connection.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            logger.log(Level.WARNING, "onBillingSetupFinished : responseCode " + responseCode);
            return;
        }
        new ProcessPurchasesTask(billingClient).execute();
    }

    /**
     * Does not reconnect; another pass needs a new startBillingClient call.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Reconciles store purchases with stored tokens in the background, then ends the billing
     * connection in onPostExecute. It reads and writes the outer instance's token maps and
     * preferences.
     */
    class ProcessPurchasesTask extends BackgroundTask<Void, Integer, Object> {
        /**
         * Captured at construction, so the pass keeps using the client that finished setup even if
         * the outer field is replaced.
         */
        BillingClient billingClient;

        ProcessPurchasesTask(BillingClient billingClient) {
            super(TaskPriority.HIGH);
            this.billingClient = billingClient;
        }

        /**
         * Works in two phases. First, each store purchase is compared with its stored token and
         * exchanged when needed. Then every stored token whose product was not among the purchases
         * is updated or removed. A query failure ends the pass before either phase.
         */
        @Override
        protected Object doInBackground(Void... voids) {
            ArrayList<InAppPurchaseDataSigned> productPurchases;
            try {
                productPurchases = queryAllPurchases(billingClient);
            } catch (BillingException e) {
                logger.severe("Process purchase exception!");
                e.printStackTrace();
                // Billing-unavailable and generic error responses end the pass without a report;
                // every other mapped response is reported first.
                if (e instanceof BillingResponseException) {
                    BillingResponseException code = (BillingResponseException) e;
                    BillingResponse responseCode = code.response;
                    if (responseCode == BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            || responseCode == BillingResponse.BILLING_RESPONSE_RESULT_ERROR) {
                        // these response codes are not reported
                    } else {
                        ErrorReport report = CrashReporter.create();
                        report.markImportant();
                        report.setError("PROCESS PURCHASE 1-1");
                        report.setThrowable(e);
                        report.setDetail("code:" + code.response);
                        report.send();
                    }
                    return null;
                }

                if (e instanceof UnexpectedResponseCodeException) {
                    int code = ((UnexpectedResponseCodeException) e).code;
                    // Only the raw code -2 is reported; any other unmapped code ends the pass
                    // silently.
                    if (code == -2) {
                        ErrorReport report = CrashReporter.create();
                        report.markImportant();
                        report.setError("PROCESS PURCHASE 1-2");
                        report.setThrowable(e);
                        report.send();
                    }
                    return null;
                }

                // A dead service connection gets one immediate retry; if that also fails, the pass
                // ends without a report.
                if (e.getCause() instanceof DeadObjectException) {
                    try {
                        productPurchases = queryAllPurchases(billingClient);
                    } catch (BillingException e2) {
                        return null;
                    }
                } else {
                    ErrorReport report = CrashReporter.create();
                    report.markImportant();
                    report.setError("PROCESS PURCHASE 2");
                    report.setThrowable(e);
                    report.send();
                    return null;
                }
            }

            // Order ids saved by exchangeLicense after server error 40001; purchases carrying one
            // of them are skipped.
            Set<String> invalidOrderIds = loadInvalidOrderIds();
            ArrayList<String> productIds = new ArrayList<>();

            for (InAppPurchaseDataSigned purchase : productPurchases) {
                InAppPurchaseData purchaseData;
                try {
                    purchaseData = purchase.getUnverifiedPurchaseData(getSerializer());

                    String productId = purchaseData.productId;

                    // Recorded before the invalid-order and state checks, so the second phase
                    // leaves this product's stored token alone even when the purchase is skipped
                    // here.
                    productIds.add(productId);

                    String productCategory = ProductCatalogImpl.getProductCategoryStatic(productId);
                    // findToken yields null for coupon and other non-purchase tokens, so such a
                    // product counts as NOT_PURCHAED and is exchanged.
                    LicenseToken<LicensePurchased> token = findToken(productCategory, productId);

                    LicenseStatus status = getLicenseStatus(token);

                    if (invalidOrderIds.contains(purchaseData.orderId)) {
                        // ignore
                        continue;
                    }

                    // A purchaseState of 0 means purchased. For any other state an existing token
                    // is refreshed through updateSavedLicense, and the purchase JSON is reported.
                    if (purchaseData.purchaseState != 0) {
                        if (token != null) {
                            updateSavedLicense(productCategory, token, status);
                            Logger2.d("PurchaseState != PURCHASED but has savedtoken");
                        }
                        String errorMessage =
                                "PurchaseState != PURCHASED!!!";
                        ErrorReport report = CrashReporter.create();
                        report.markImportant();
                        report.setError(errorMessage);
                        report.setDetail(purchase.purchaseData);
                        report.send();
                        continue;
                    }

                    // The stored token stands when the store's purchase time, state and purchase
                    // token all equal the data inside it; if any of them differs, the purchase is
                    // exchanged again.
                    if (status == LicenseStatus.VALID) {
                        LicenseToken<LicensePurchased> currentToken = token;
                        // We have already valid token in local
                        InAppPurchaseData currentData =
                                currentToken.getLicense().getVerifiedPurchaseData();
                        if (purchaseData.purchaseTime != currentData.purchaseTime ||
                                purchaseData.purchaseState != currentData.purchaseState ||
                                !purchaseData.purchaseToken.equals(currentData.purchaseToken)) {
                            // purchase differs from the stored token, exchange it again
                            logger.fine("LICENSE VALID BUT CHANGED NEED UPDATE : " +
                                    new Date(currentData.purchaseTime));
                        } else {
                            logger.fine("CURRENT LICENSE IS OK : " +
                                    new Date(currentData.purchaseTime) + "," +
                                    (currentToken.getLicense()).getExpiryTime());

                            continue;
                        }

                        exchangeLicense(productId, purchase, status);
                        continue;
                    }

                    // A cancelled token for the same order is kept as it is; a different order for
                    // the product, or a purchase without an order id, is exchanged.
                    if (status == LicenseStatus.CANCELLED) {
                        InAppPurchaseData currentData =
                                token.getLicense().getVerifiedPurchaseData();
                        if (purchaseData.orderId != null &&
                                (purchaseData.orderId.equals(currentData.orderId))) {
                            // the same order is already stored as cancelled
                            logger.fine("Cancelled Order Id : skip");
                            continue;
                        }

                        logger.fine("License Exchange Required different order id : " +
                                status);
                        exchangeLicense(productId, purchase, status);
                        continue;
                    }
                    // The remaining statuses, NOT_PURCHAED, PENDING and EXPIRED, all require a
                    // fresh exchange.
                    logger.fine("LICENSE EXCHANGE REQUIRED : " + status);
                    exchangeLicense(productId, purchase, status);
                    continue;
                } catch (LicenseParseException e) {
                    e.printStackTrace();
                    logger.fine("Serializer Error " + purchase.purchaseData);
                    ErrorReport report = CrashReporter.create();
                    report.markImportant();
                    report.setError("LICENSE : PROCESS PURCHASES DATA SERIALIZE ERROR");
                    report.setThrowable(e);
                    report.setDetail(purchase.purchaseData);
                    report.send();
                    continue;
                } catch (UnknownProductIdException e) {
                    e.printStackTrace();
                    logger.fine("Unknown ProductId " + purchase.item);
                    ErrorReport report = CrashReporter.create();
                    report.markImportant();
                    report.setError("LICENSE : PROCESS PURCHASES MALFORMED PRODUCT ID");
                    report.setThrowable(e);
                    report.setDetail(purchase.purchaseData);
                    report.send();
                    continue;
                }
            }
            // End of for loop

            for (String category : getCategories()) {
                // Second phase, covering stored tokens whose product did not appear in any store
                // purchase.
                Map<String, LicenseToken<?>> tokens = getCategoryTokens(category);
                if (tokens.size() > 0) {
                    // Iterates over a copy because removeToken and saveToken change this map
                    // during the loop.
                    for (LicenseToken token : new ArrayList<LicenseToken<?>>(tokens.values())) {
                        License product = token.getLicense();
                        if (!productIds.contains(product.getProductId().id)) {
                            LicenseStatus status = getLicenseStatus(token);
                            // Coupon licenses have no store purchase, so they are never exchanged;
                            // they are removed once their status is not VALID, which includes
                            // PENDING.
                            if (product instanceof LicenseByCoupon) {
                                logger.fine("Coupon license : " + status + "," +
                                        product.getExpiryTime());
                                if (status != LicenseStatus.VALID) {
                                    removeToken(category, product.getProductId().id);
                                }
                                continue;
                            }
                            logger.fine("Update token not in purchase :" + status);
                            // Other tokens without a matching purchase, such as a subscription the
                            // store no longer returns, are renewed through the server or removed,
                            // depending on status.
                            updateSavedLicense(category, token, status);
                        }
                    }
                } else {
                    logger.fine("THERE IS NO LICENSE");
                }
            }

            return null;
        }

        /**
         * Sends the signed purchase and the product type code to the license server and saves the
         * returned token, which also broadcasts a status change. A result that is not VALID is
         * still saved and only logged.
         */
        private void exchangeLicense(
                String productId, InAppPurchaseDataSigned purchase, LicenseStatus status) {
            try {
                ProductType productType = ProductCatalogImpl.getProductTypeStatic(productId);
                LicenseToken<LicensePurchased> licenseToken = getLicenseClient()
                        .exchangeLicense(String.valueOf(productType.code), purchase);
                getInstance().saveToken(licenseToken);
                LicenseStatus newStatus = getLicenseStatus(licenseToken);
                logger.fine("License exchanged: new status :" + newStatus);
                if (newStatus != LicenseStatus.VALID) {
                    logger.severe("Unexpected exchange license result :" + newStatus);
                }
            } catch (LicenseServerException |
                    InvalidResponseException |
                    TokenVerificationException |
                    IOException e) {
                logger.severe("Exchange license exception :" + e.getMessage());
                e.printStackTrace();
                // When the previous token was VALID, the failure is reported as an error and that
                // token stays in place; otherwise it is reported as an event.
                if (status == LicenseStatus.VALID) {
                    ErrorReport report = CrashReporter.create();
                    report.markImportant();
                    report.setError("PURCHASE IS UPDATED BUT RENEW ERROR");
                    report.setThrowable(e);
                    report.send();
                } else {
                    ErrorReport report = CrashReporter.create();
                    report.markImportant();
                    report.setEvent("LICENSE EXCHANGE ERROR");
                    report.setThrowable(e);
                    report.send();
                    if (e instanceof LicenseServerException) {
                        // Server error 40001 marks the order for skipping only when the feature
                        // flag is on or the build is a debug build; a purchase whose data fails to
                        // parse, or has a null order id, is not recorded.
                        if (((LicenseServerException) e).errorCode == 40001) {
                            if (LocalManager.getInstance().isFeatureEnabled()
                                    || DisplayUtils.isDebugBuild(context)) {
                                // remember the order so it is skipped next time
                                try {
                                    InAppPurchaseData purchaseData = purchase.getUnverifiedPurchaseData(getSerializer());
                                    if (purchaseData.orderId != null) {
                                        saveInvalidOrderId(purchaseData.orderId);
                                    }
                                } catch (LicenseParseException ex) {
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Refreshes one stored token according to its status: VALID, PENDING and EXPIRED tokens
         * are sent to the server for update, CANCELLED ones are removed, and NOT_PURCHAED is only
         * reported.
         */
        private void updateSavedLicense(String category, LicenseToken<?> token, LicenseStatus status) {

            if (status == LicenseStatus.VALID ||
                    status == LicenseStatus.PENDING ||
                    status == LicenseStatus.EXPIRED) {
                // renew or update
                try {
                    LicenseToken<LicensePurchased> licenseToken =
                            getLicenseClient().updateLicense(token.getTokenString());
                    LicenseStatus newStatus = getLicenseStatus(licenseToken);
                    // A returned token that is VALID or PENDING replaces the stored one; EXPIRED
                    // or CANCELLED removes the product's token instead.
                    if (newStatus == LicenseStatus.VALID ||
                            newStatus == LicenseStatus.PENDING) {
                        getInstance().saveToken(licenseToken);
                        logger.fine("License updated : " + newStatus);
                    } else {
                        logger.fine("Updated license is not valid :" + newStatus);
                        removeToken(category, token.getLicense().getProductId().id);
                    }
                } catch (LicenseServerException e) {
                    e.printStackTrace();
                } catch (InvalidResponseException e) {
                    e.printStackTrace();
                } catch (TokenVerificationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (status == LicenseStatus.CANCELLED) {
                removeToken(category, token.getLicense().getProductId().id);
            } else {
                String message = "Saved license status it not normal";
                ErrorReport report = CrashReporter.create();
                report.setEvent(message);
                report.setDetail(token.getTokenString());
                report.send();
                logger.fine("SAVED LICENSE STATUS IS NOT NORMAL?!!");
            }
        }

        /**
         * Runs after every pass, including the early returns in doInBackground, so each
         * startBillingClient call produces at most one sync.
         */
        @Override
        protected void onPostExecute(Object o) {
            billingClient.endConnection();
        }
    }

    /**
     * Managed purchases are queried first, then subscriptions; a failure in either throws, and any
     * results already collected are discarded.
     */
    public ArrayList<InAppPurchaseDataSigned> queryAllPurchases(BillingClient billingClient)
            throws BillingException {
        ArrayList<InAppPurchaseDataSigned> result = new ArrayList<>();

        ArrayList<InAppPurchaseDataSigned> purchases =
                queryPurchasesByType(billingClient, BillingClient.SkuType.INAPP);
        result.addAll(purchases);

        purchases = queryPurchasesByType(billingClient, BillingClient.SkuType.SUBS);
        result.addAll(purchases);

        return result;
    }

    /**
     * Built once with the shared Gson configuration and reused for tokens and purchase data.
     */
    public LicenseResponseParser getSerializer() {
        if (serializer == null) {
            Gson gson = DataTypeSerializerGsonFactory.createGson();

            serializer = new LicenseResponseParser(gson);
        }
        return serializer;
    }

    /**
     * Returns the device key unchanged when it is URL-safe, otherwise its Uri-encoded form; this
     * is the id given to the license client and accepted as a licensee id.
     */
    public String getDeviceId() {
        String key = getDeviceKey();
        if (DisplayUtils.isUrlSafe(key)) {
            return key;
        }
        return Uri.encode(key);
    }

    /**
     * Expiry time of the active token, or null if there is none.
     */
    public Date getExpiryTime2(String category) {
        LicenseToken<?> token = findActiveToken(category);
        if (token == null) {
            return null;
        }
        return token.getLicense().getExpiryTime();
    }

    /**
     * Empty string when the category has no deciding token; otherwise the expiry in milliseconds
     * is formatted by DisplayUtils.
     */
    public String getExpiryDisplay(String category) {
        Date d = getExpiryTime2(category);
        if (d == null) {
            return "";
        }
        return DisplayUtils.formatDate(context, d.getTime());
    }

    /**
     * Creates the RPC client on first use with its own Gson and parser, the device id and the
     * signature verifier.
     */
    public LicenseRpcClient getLicenseClient() {
        if (licenseClient == null) {
            Gson gson = DataTypeSerializerGsonFactory.createGson();
            LicenseResponseParser lp = new LicenseResponseParser(gson);

            String deviceId = getInstance().getDeviceId();
            // The server address is a setting ("server_url" in the "license" preferences); tokens
            // from any address must still pass the signature check.
            String serverUrl = context.getSharedPreferences("license", Context.MODE_PRIVATE)
                    .getString("server_url", "https://license-server.example/app/");
            licenseClient = new LicenseRpcClient(serverUrl,
                    getSignatureVerifier(), gson, lp, deviceId);
        }
        return licenseClient;
    }

    /**
     * Joins manufacturer, model and the DeviceIdentifier id with colons; for example manufacturer
     * M, model X1 and id abc give "M:X1:abc".
     */
    public String getDeviceKey() {
        String deviceId = DeviceIdentifier.getDeviceId(context);
        return Build.MANUFACTURER + ":" + Build.MODEL + ":" + deviceId;
    }
}
