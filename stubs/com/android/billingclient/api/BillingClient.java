/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing 3.x, not served by Maven
 * Central). There is no store here: setup succeeds, nothing is owned, no product is offered and a
 * purchase flow answers BILLING_UNAVAILABLE ("unpaid"). Only a test's own call to
 * BillingClient.setStoreState may put purchases or products in the store. Called members only.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    // What the store holds; empty unless a test sets it.
    private static List<Purchase> ownedInapp = Collections.emptyList();
    private static List<Purchase> ownedSubs = Collections.emptyList();
    private static List<SkuDetails> offered = Collections.emptyList();

    /** For tests only: the purchases the store reports as owned and the products it offers. */
    public static void setStoreState(List<Purchase> inapp, List<Purchase> subs, List<SkuDetails> products) {
        ownedInapp = inapp == null ? Collections.<Purchase>emptyList() : new ArrayList<>(inapp);
        ownedSubs = subs == null ? Collections.<Purchase>emptyList() : new ArrayList<>(subs);
        offered = products == null ? Collections.<SkuDetails>emptyList() : new ArrayList<>(products);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            // The context and listener checked above are not handed to the client, so no purchase
            // update ever reaches the listener, whereas the Play library reports purchases and
            // purchase-flow results to it.
            return new LocalBillingClient();
        }
    }

    private static final class LocalBillingClient extends BillingClient {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean connected;

        private static BillingResult result(int code, String message) {
            return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            // Unlike the Play library, which binds to the Play Store service and may report an
            // error or a disconnection, this stub counts as connected at once; its OK is posted to
            // the main looper, so the listener runs only when that looper is idled.
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
                }
            });
        }

        @Override
        public void endConnection() {
            connected = false;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!connected) {
                return new Purchase.PurchasesResult(
                        result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
            }
            List<Purchase> list = SkuType.SUBS.equals(skuType) ? ownedSubs : ownedInapp;
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(list));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
            final List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails d : offered) {
                if (params.getSkusList().contains(d.getSku()) && params.getSkuType().equals(d.getType())) {
                    found.add(d);
                }
            }
            final BillingResult r = connected ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(r, found);
                }
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!connected) {
                return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
            }
            return result(BillingResponseCode.BILLING_UNAVAILABLE, "No store on this device");
        }
    }
}
