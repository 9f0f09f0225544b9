/*
 * Drives the premium purchase screen: it shows the current license state, or loads product prices
 * and lets the user buy a yearly subscription or a one-time license, redeem a promo code, or start
 * a free trial. In onCreate a BillingClient connects unless a trial is active, and
 * onBillingSetupFinished then calls refreshPremiumState, which either draws the licensed panel or
 * starts SkuLoadTask and restorePurchases. Store purchases reach purchaseListener, then
 * handlePurchase, which stores the purchase in pendingPurchase and runs PurchaseHandleTask to
 * exchange it with the license server for a token. Coupons go through CouponRedeemTask in the same
 * way. Every failure is turned into one of the ERROR_* codes and rendered by showPaymentError.
 */
package com.sollavex.filemanager.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.Analytics.AnalyticsEvent;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.dialog.PromoCodeDialog;
import com.sollavex.filemanager.license.components.LicenseRpcClient;
import com.sollavex.filemanager.license.components.LicenseResponseParser;
import com.sollavex.filemanager.license.datatypes.LicenseByCoupon;
import com.sollavex.filemanager.license.datatypes.ProductCatalogImpl;
import com.sollavex.filemanager.premium.catalog.PremiumCatalog;
import com.sollavex.filemanager.billing.LicenseManager;
import com.sollavex.filemanager.user.AdsConfig;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.user.TrialManager;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.RootHelper;
import com.sollavex.filemanager.util.LocalBroadcaster;
import com.sollavex.filemanager.listener.ClickListener;
import com.socialnmobile.commons.inapppurchase.billing.constants.BillingResponse;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.LicenseToken;
import com.socialnmobile.commons.inapppurchase.billing.datatypes.ProductId;
import com.socialnmobile.commons.inapppurchase.billing.exceptions.BillingException;
import com.socialnmobile.commons.inapppurchase.billing.exceptions.BillingResponseException;
import com.common.purchase.license.core.api.InvalidResponseException;
import com.common.purchase.license.core.api.LicenseParseException;
import com.common.purchase.license.core.api.LicensePurchased;
import com.common.purchase.license.core.api.LicenseServerException;
import com.common.purchase.license.core.api.TokenVerificationException;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Screen for buying, redeeming and managing the premium license.
 */
public class PaymentActivity extends AppCompatActivity
        implements BillingClientStateListener, PromoCodeDialog.PromoCodeListener {

    // Payment error code
    private static final int ERROR_NO = 0;
    /**
     * The ERROR_* and ALREADY_OWNED values are only compared against each other in
     * showPaymentError's switch, so their numbers matter only by being distinct; ERROR_NO means
     * nothing is shown.
     */
    private static final int ERROR_UNKNOWN = 1;
    private static final int ERROR_NETWORK = 10;
    private static final int ERROR_PAYMENT = 20;
    private static final int ERROR_SERVER = 30;
    private static final int ERROR_BILLING_UNAVAILABLE = 40;
    private static final int ERROR_SERVER_DOWN = 50;
    private static final int ERROR_PAYMENT_OK_BUT_FAILED = 60;
    private static final int ERROR_PROMOTION_INVALID = 70;
    private static final int ERROR_PROMOTION_NOT_FOUND = 80;
    private static final int ERROR_BILLING_UNAVAILABLE_MSG = 100;
    private static final int ALREADY_OWNED = 90;

    /**
     * Class logger used for billing setup failures, purchase updates and the already-owned case.
     */
    private static final Logger LOG = AppLogger.getClassLogger(PaymentActivity.class);

    // UI Widgets
    private Toolbar toolbar;

    /**
     * Subscription widgets; the buy and promo buttons are only reachable once the SKU load has
     * shown subscriptionContainer, which also means skuDetails is filled in.
     */
    private Button subscriptionBuyButton;
    private Button subscriptionPromoButton;
    private Button subscriptionTrialButton;
    private TextView subscriptionDescText;

    /**
     * One-time purchase widgets, mirrored on the subscription group; the price texts are filled
     * only when AdsConfig enables one-time purchase.
     */
    private Button onetimeBuyButton;
    private Button onetimePromoButton;
    private Button onetimeTrialButton;

    /**
     * Made visible only by the ERROR_PAYMENT_OK_BUT_FAILED case, where it lets the user resubmit
     * pendingPurchase.
     */
    private View retryButton;

    /**
     * The error texts live in errorContainer, which is filled only for the paid-but-not-processed
     * case; every other error goes to a snackbar instead.
     */
    private TextView errorMessageText;
    private TextView errorSubmessageText;
    /**
     * Shared spinner, shown by each background task in onPreExecute and hidden in onPostExecute,
     * and also around the SKU detail query.
     */
    private View progressView;

    /**
     * paymentContainer is hidden at start and shown either by refreshPremiumState for a licensed
     * user or by the SKU load once all four products are known.
     */
    private View paymentContainer;
    private View subscriptionContainer;
    private View onetimeContainer;
    private View paymentExpireContainer;

    /**
     * Title over the licensed panel; set to the premium or free-trial text by refreshPremiumState.
     */
    private TextView paymentExpireTitle;

    /**
     * Opens the store's subscription page; refreshPremiumState hides it during a trial and for
     * upgrade-offered licenses.
     */
    private View manageSubscriptionView;

    private View errorContainer;

    /**
     * Each price pair shows the charged price and, when discounted, the undiscounted price struck
     * through.
     */
    private TextView subscriptionPriceText;
    private TextView subscriptionOriginalPriceText;
    private TextView onetimePriceText;
    private TextView onetimeOriginalPriceText;

    private TextView paymentExpiredOnText;

    // Payment datastore
    private SkuDetailsHolder skuDetails;
    /**
     * Kept so redeemCoupon can refuse to start a second redemption while this one is still
     * running.
     */
    private CouponRedeemTask couponTask;
    /**
     * Created in onCreate only when no trial is active, and set back to null in onDestroy;
     * restorePurchases and the SKU load stop early while it is null.
     */
    private BillingClient billingClient;
    /**
     * Last purchase passed to handlePurchase; PurchaseHandleTask reads this field, not a task
     * argument, and retryPurchase resubmits it.
     */
    private InAppPurchaseDataSigned pendingPurchase;

    /**
     * Both flags pick which SKU a buy click launches and which price is drawn. They start from
     * AdsConfig's discount setting and are forced to true by the local discount code.
     */
    private boolean oneTimeDiscounted;
    private boolean subscriptionDiscounted;

    /**
     * Set by PurchaseHandleTask when the server returns 40001 and the tamper or root check is
     * true; from then on each new PurchaseHandleTask in this activity returns null at once and
     * shows ERROR_BILLING_UNAVAILABLE.
     */
    private boolean purchaseBlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finds every widget first, because later listeners and refreshPremiumState touch them
        // without null checks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // Initialize widgets
        toolbar = findViewById(R.id.toolbar);
        subscriptionBuyButton = findViewById(R.id.subscription_buy);
        subscriptionPromoButton = findViewById(R.id.subscription_promo_code);
        subscriptionTrialButton = findViewById(R.id.subscription_free_trial);
        subscriptionDescText = findViewById(R.id.subscription_desc);
        onetimeBuyButton = findViewById(R.id.onetime_buy);
        onetimePromoButton = findViewById(R.id.onetime_promo_code);
        onetimeTrialButton = findViewById(R.id.onetime_free_trial);
        errorMessageText = findViewById(R.id.error_message);
        errorSubmessageText = findViewById(R.id.error_submessage);
        progressView = findViewById(R.id.progress);
        subscriptionPriceText = findViewById(R.id.subscription_price);
        subscriptionOriginalPriceText = findViewById(R.id.subscription_original_price);
        onetimePriceText = findViewById(R.id.onetime_price);
        onetimeOriginalPriceText = findViewById(R.id.onetime_original_price);
        paymentContainer = findViewById(R.id.payment_container);
        retryButton = findViewById(R.id.retry_button);
        errorContainer = findViewById(R.id.error_container);
        subscriptionContainer = findViewById(R.id.subscription_container);
        onetimeContainer = findViewById(R.id.onetime_container);
        paymentExpireContainer = findViewById(R.id.payment_expire_container);
        paymentExpireTitle = findViewById(R.id.payment_expire_title);
        paymentExpiredOnText = findViewById(R.id.payment_expired_on);
        manageSubscriptionView = findViewById(R.id.manage_subscription);

        // Chained assignment: both products share one discount decision at start, e.g. true from
        // AdsConfig makes both buy buttons launch their discount SKUs.
        oneTimeDiscounted = subscriptionDiscounted = AdsConfig.getInstance().showPremiumDiscount();
        // Initialize
        setSupportActionBar(toolbar);
        // Initial title only; refreshPremiumState sets it again after the license state is known.
        if (TrialManager.isLicensed()) {
            setTitle(R.string.title_premium);
        } else {
            setTitle(R.string.upgrade_to_premium);
        }

        // The navigation icon closes the screen instead of going up.
        toolbar.setNavigationIcon(R.drawable.ic_clear_material);
        toolbar.setNavigationOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                finish();
            }
        });

        // Reset before use
        paymentContainer.setVisibility(View.GONE);

        // Handle subscription button click
        subscriptionBuyButton.setOnClickListener(new ClickListener(1000L) {
            @Override
            public void onClicked(View v) {
                buySubscription();
            }
        });
        subscriptionPromoButton.setOnClickListener(new ClickListener(1000L) {
            @Override
            public void onClicked(View v) {
                showPromoCodeDialog();
            }
        });
        subscriptionTrialButton.setOnClickListener(new ClickListener(1000L) {
            @Override
            public void onClicked(View v) {
                activateFreeTrial();
            }
        });
        // Handle One time purchase button click
        onetimeBuyButton.setOnClickListener(new ClickListener(1000L) {
            @Override
            public void onClicked(View v) {
                buyOneTime();
            }
        });
        onetimePromoButton.setOnClickListener(new ClickListener(1000L) {
            @Override
            public void onClicked(View v) {
                showPromoCodeDialog();
            }
        });
        onetimeTrialButton.setOnClickListener(new ClickListener(1000L) {
            @Override
            public void onClicked(View v) {
                activateFreeTrial();
            }
        });
        // Handle retry button click
        retryButton.setOnClickListener(new ClickListener(1000L) {
            @Override
            public void onClicked(View v) {
                retryPurchase();
            }
        });
        // Handle manage subscription
        manageSubscriptionView.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                openSubscriptionManagement();
            }
        });

        // With an active trial no BillingClient is built, so the screen shows the licensed panel
        // right away; otherwise refreshPremiumState waits for onBillingSetupFinished to report
        // code 0.
        if (TrialManager.isTrialActive()) {
            refreshPremiumState();
        } else {
            BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
            // The billing library requires pending purchases to be enabled before build().
            billingClientBuilder.enablePendingPurchases();
            // Results of launchBillingFlow are delivered to purchaseListener, not to the caller.
            billingClientBuilder.setListener(purchaseListener);
            billingClient = billingClientBuilder.build();
            // Connect to the billing service
            billingClient.startConnection(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the connection and clears the field so a late SKU callback or restorePurchases sees
        // null and stops.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }

    /**
     * When user click manage subscription in payment screen
     */
    void openSubscriptionManagement() {
        // Builds a link to the store's subscription list; when TrialManager.isProUnlocked() is
        // true a product parameter is appended from TrialManager.getProductPrice().
        Uri launchUri;
        if (TrialManager.isProUnlocked()) {
            launchUri = Uri.parse("https://play.google.com/store/account/subscriptions?package=com.sollavex.filemanager&sku="
                    + TrialManager.getProductPrice());
        } else {
            launchUri = Uri.parse("https://play.google.com/store/account/subscriptions");
        }

        // NEW_TASK opens the store separately from this activity's task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(launchUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // First try targets the store app directly; if it is missing, ActivityNotFoundException
        // drops to the generic view intent below.
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
            return;
        } catch (ActivityNotFoundException e) {
            // ignore exception
        }

        // Default behavior, try without setPackage
        Intent intentBackup = new Intent(Intent.ACTION_VIEW);
        // Lets any app that handles the URI open it; only if none exists is a toast shown.
        intentBackup.setData(launchUri);
        intentBackup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intentBackup);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(PaymentActivity.this, R.string.no_application,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When user click free trial button in payment screen
     */
    void activateFreeTrial() {
        // Resets the trial, then redraws from the new state before telling other screens.
        TrialManager.resetTrial(PaymentActivity.this);
        refreshPremiumState();
        // Notify listeners that the license status changed
        Intent intent = new Intent("local.intent.action.LICENSE_STATUS_CHANGED");
        // Local broadcast so listeners in this process re-check the license.
        LocalBroadcaster.getInstance().sendBroadcast(intent);

        // analytics
        Analytics.getInstance()
                .event("payment", "payment_free_trial")
                .send();
    }

    /**
     * When user click one time purchase button in payment screen
     */
    void buyOneTime() {
        // Uses skuDetails filled by the SKU load; the buy button is only visible after that load
        // succeeded.
        if (oneTimeDiscounted) {
            launchBillingFlow(skuDetails.onetimeDiscountSku);
        } else {
            launchBillingFlow(skuDetails.onetimeSku);
        }
    }

    /**
     * When user send a promo code
     *
     * @param promoCode promo code
     */
    void redeemCoupon(String promoCode) {
        // Ignores repeated submissions while a redemption is in flight; a finished or
        // never-started task lets a new one run.
        if (couponTask != null && couponTask.getStatus() == BackgroundTask.TaskStatus.RUNNING) {
            return;
        }
        couponTask = new CouponRedeemTask(promoCode);
        couponTask.execute();
    }

    /**
     * When user click subscription button in payment screen
     */
    void buySubscription() {
        if (subscriptionDiscounted) {
            launchBillingFlow(skuDetails.yearlyDiscountSku);
        } else {
            launchBillingFlow(skuDetails.yearlySku);
        }
    }

    /**
     * When user clicked the retry button
     *
     * This is shown after a payment succeeded but could not be processed.
     */
    void retryPurchase() {
        // Reuses the stored purchase and counts it for analytics again if the exchange succeeds.
        handlePurchase(pendingPurchase, true);
    }

    /**
     * When a purchase needs to be performed
     *
     * @param skuDetails SKU to purchase
     */
    private void launchBillingFlow(SkuDetails skuDetails) {
        // Starts the store purchase UI for one SKU; the outcome of the payment arrives later in
        // purchaseListener.
        BillingFlowParams.Builder billingFlowParamsBuilder =
                BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setSkuDetails(skuDetails);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

        BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);
        // 7: item already owned
        if (responseCode.getResponseCode() == 7) {
            showPaymentError(ALREADY_OWNED, null, false);
            restorePurchases(true);
            return;
        }

        // Codes 0 and 1 map to ERROR_NO, so a started or cancelled flow shows nothing here.
        int showErrorCode = mapBillingResponse(responseCode, "proceedBuy");
        if (showErrorCode != ERROR_NO) {
            showPaymentError(showErrorCode, null, false);
        }
    }

    /**
     * When we got a result from SKU details listener
     *
     * @param skuDetails the details of the products
     */
    private void showOnetimePrice(SkuDetailsHolder skuDetails) {
        // Returns early when one-time purchase is disabled, leaving the texts as they were.
        if (!AdsConfig.getInstance().isOnetimePurchaseEnabled()) {
            return;
        }
        if (oneTimeDiscounted) {
            // Discounted case: charged price from the discount SKU, struck-through original from
            // the regular one.
            onetimePriceText.setText(skuDetails.onetimeDiscountSku.getPrice());
            onetimeOriginalPriceText.setText(skuDetails.onetimeSku.getPrice());
            // ORs in the strike-through flag so other paint flags stay set.
            onetimeOriginalPriceText.setPaintFlags(
                    onetimeOriginalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            onetimeOriginalPriceText.setVisibility(View.VISIBLE);
        } else {
            onetimePriceText.setText(skuDetails.onetimeSku.getPrice());
            // INVISIBLE keeps the space of the original price so the layout does not shift between
            // modes.
            onetimeOriginalPriceText.setVisibility(View.INVISIBLE);
        }
    }

    private void showSubscriptionPrice(SkuDetailsHolder skuDetails) {
        // Same pattern as showOnetimePrice, plus a description sentence that embeds the charged
        // yearly price.
        if (subscriptionDiscounted) {
            String desc = getString(R.string.payment_subscription_description,
                    skuDetails.yearlyDiscountSku.getPrice());
            subscriptionDescText.setText(desc);
            subscriptionPriceText.setText(skuDetails.yearlyDiscountSku.getPrice());
            subscriptionOriginalPriceText.setText(skuDetails.yearlySku.getPrice());
            subscriptionOriginalPriceText.setPaintFlags(
                    subscriptionOriginalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            subscriptionOriginalPriceText.setVisibility(View.VISIBLE);
        } else {
            String desc = getString(R.string.payment_subscription_description,
                    skuDetails.yearlySku.getPrice());
            subscriptionDescText.setText(desc);
            subscriptionPriceText.setText(skuDetails.yearlySku.getPrice());
            subscriptionOriginalPriceText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Discount by code
     */
    private void showDiscountPromotion() {
        // The flags are set before the date and null checks, so they stay on even when this method
        // returns early; later buy clicks then use the discount SKUs.
        oneTimeDiscounted = true;
        subscriptionDiscounted = true;
        // Fixed cutoff in epoch milliseconds; once the clock passes it, prices are not redrawn and
        // no analytics or report is sent.
        long discountEndTime = 1546257600000L;
        long nowTime = System.currentTimeMillis();
        if (nowTime > discountEndTime) {
            return;
        }
        // Null until the SKU load stores a complete holder, so nothing can be drawn yet.
        if (skuDetails == null) {
            return;
        }

        // Analytics
        Analytics.getInstance()
                .event("general", "show_discount")
                .send();

        // Critical Report
        ErrorReport report = CrashReporter.getInstance();
        // A report is sent each time the discount is shown.
        report.begin();
        report.setAction("showDiscount");
        report.send();

        // Redraws both price blocks now that both discount flags are true.
        showSubscriptionPrice(skuDetails);
        showOnetimePrice(skuDetails);
    }

    /**
     * Show an error message
     *
     * @param errorCode error code
     * @param error throwable thrown during payment process. Nullable.
     * @param shouldRetry keep the message shown until it is dismissed
     */
    void showPaymentError(int errorCode, Throwable error, boolean shouldRetry) {
        // Suffix like " : IOException : timeout", appended only when user debug mode is on; it
        // stays null without a throwable.
        final String debugInfo = error == null ? null : " : " + error.getClass().getSimpleName() +
                " : " + error.getMessage();

        // Any code not listed here, like ERROR_NO, shows nothing.
        switch (errorCode) {
            case ERROR_NO:
                break;
            case ERROR_UNKNOWN: {
                String message = getString(R.string.error_unknown_try_later);
                if (SettingsStore.isUserDebugMode(this)) {
                    if (debugInfo != null) {
                        message += debugInfo;
                    }
                }
                showSnackbarMessage(message, shouldRetry);
                break;
            }
            case ERROR_NETWORK: {
                String message = getString(R.string.error_network);
                if (SettingsStore.isUserDebugMode(this)) {
                    if (debugInfo != null) {
                        message += debugInfo;
                    }
                }
                showSnackbarMessage(message, shouldRetry);
                break;
            }
            case ERROR_PAYMENT:
                showSnackbarResId(R.string.error_payment, shouldRetry);
                break;
            case ERROR_SERVER: {
                // Falls back to 0 in the message when the throwable is not a
                // LicenseServerException.
                int serErrorCode = error instanceof LicenseServerException ?
                        ((LicenseServerException) error).errorCode : 0;
                String msg = getString(R.string.error_payment_server,
                        String.valueOf(serErrorCode));
                if (SettingsStore.isUserDebugMode(this)) {
                    if (debugInfo != null) {
                        msg += debugInfo;
                    }
                }
                showSnackbarMessage(msg, shouldRetry);
                break;
            }
            case ERROR_BILLING_UNAVAILABLE: {
                String message = getString(R.string.error_payment);
                if (SettingsStore.isUserDebugMode(this)) {
                    if (debugInfo != null) {
                        message += debugInfo;
                    }
                }
                showSnackbarMessage(message, shouldRetry);
                break;
            }
            case ERROR_SERVER_DOWN: {
                showSnackbarResId(R.string.error_payment_server_down, shouldRetry);
                break;
            }
            case ERROR_PAYMENT_OK_BUT_FAILED: {
                // Unlike the other cases this swaps the whole payment area for the error panel
                // with a retry button, and it ignores shouldRetry.
                retryButton.setVisibility(View.VISIBLE);
                paymentContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
                String message = getString(R.string.error_payment_ok_but_failed);
                if (SettingsStore.isUserDebugMode(this)) {
                    if (debugInfo != null) {
                        // Uses a newline instead of the " : " prefix so the detail sits on its own
                        // line in the panel.
                        message += "\n" + error.getClass().getSimpleName() + " : " +
                                error.getMessage();
                    }
                }
                errorMessageText.setText(message);
                // The submessage is only updated for network or license-server causes; any other
                // cause leaves it as it was.
                if (error instanceof IOException) {
                    errorSubmessageText.setText(R.string.error_network);
                    errorSubmessageText.setVisibility(View.VISIBLE);
                } else if (error instanceof LicenseServerException) {
                    String msg = getString(R.string.error_payment_server,
                            String.valueOf(((LicenseServerException) error).errorCode));
                    errorSubmessageText.setText(msg);
                    errorSubmessageText.setVisibility(View.VISIBLE);
                }
                break;
            }
            case ERROR_PROMOTION_INVALID:
                showSnackbarResId(R.string.error_promo_code_invalid, shouldRetry);
                break;
            case ERROR_PROMOTION_NOT_FOUND:
                showSnackbarResId(R.string.error_promo_code_not_found, shouldRetry);
                break;
            case ALREADY_OWNED: {
                showSnackbarResId(R.string.error_payment_already_owned, shouldRetry);
                // Logged at fine level only, because this case is also followed by a purchase
                // restore.
                LOG.fine("payment already owned");
                break;
            }
            case ERROR_BILLING_UNAVAILABLE_MSG: {
                showSnackbarResId(R.string.error_billing_unavailable, shouldRetry);
                break;
            }
        }
    }

    /**
     * shouldRetry passes -2 so the snackbar stays until dismissed; otherwise duration 0 is passed
     * to DisplayUtils.makeSnackbar.
     */
    void showSnackbarResId(int resId, boolean shouldRetry) {
        int duration = 0;
        if (shouldRetry) {
            // indefinite duration
            duration = -2;
        }
        DisplayUtils.makeSnackbar(findViewById(android.R.id.content),
                resId, duration).show();
    }

    /**
     * Same duration rule as showSnackbarResId, for a prebuilt message string.
     */
    void showSnackbarMessage(String message, boolean shouldRetry) {
        int duration = 0;
        if (shouldRetry) {
            // indefinite duration
            duration = -2;
        }
        DisplayUtils.makeSnackbar(findViewById(android.R.id.content),
                message, duration).show();
    }

    /**
     * Refresh the screen according to the license state
     */
    void refreshPremiumState() {
        // Licensed branch: shows only the expiry panel and hides both purchase groups and the
        // spinner.
        if (TrialManager.isLicensed()) {
            setTitle(R.string.title_premium);
            paymentContainer.setVisibility(View.VISIBLE);
            paymentExpireContainer.setVisibility(View.VISIBLE);
            paymentExpireTitle.setText(R.string.title_premium);
            subscriptionContainer.setVisibility(View.GONE);
            onetimeContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);

            // Upgrade-offered licenses hide the expiry title and date entirely.
            if (TrialManager.isUpgradeOffered()) {
                paymentExpireTitle.setVisibility(View.GONE);
                paymentExpiredOnText.setVisibility(View.GONE);
            } else {
                paymentExpiredOnText.setText(getString(R.string.premium_expires_on,
                        TrialManager.getPriceOrTrialText(this)));
            }

            // Trial wins over everything else for the title, and trials can't be managed from
            // here.
            if (TrialManager.isTrialActive()) {
                setTitle(R.string.payment_free_trial);
                paymentExpireTitle.setText(R.string.payment_free_trial);
                // You cannot manage free trial in this screen
                manageSubscriptionView.setVisibility(View.GONE);
            } else {
                // The manage link shows only when premium is available and no upgrade is offered;
                // a subscribed user also gets the free-trial title text here.
                if (TrialManager.isPremiumAvailable()) {
                    if (TrialManager.isUpgradeOffered()) {
                        manageSubscriptionView.setVisibility(View.GONE);
                    } else {
                        if (TrialManager.isSubscribed()) {
                            paymentExpireTitle.setText(R.string.payment_free_trial);
                        }
                        manageSubscriptionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    manageSubscriptionView.setVisibility(View.GONE);
                }
            }
        } else {
            // Unlicensed branch: loads prices and, in parallel, checks for an owned purchase that
            // was never exchanged.
            setTitle(R.string.upgrade_to_premium);
            new SkuLoadTask().execute();
            // force=false, so an empty purchase list sends no warning report.
            restorePurchases(false);
        }
    }

    /**
     * When the user want to redeem a coupon, promo code
     */
    void showPromoCodeDialog() {
        // The entered code comes back through onPromoCodeSubmitted, since this activity implements
        // PromoCodeDialog.PromoCodeListener.
        PromoCodeDialog dialogFragment = new PromoCodeDialog();
        DisplayUtils.showDialog(getSupportFragmentManager(),
                dialogFragment, "promo", true);
    }

    /**
     * Shows an unknown error.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // No reconnect is attempted; the user only sees a short unknown-error snackbar.
        showPaymentError(ERROR_UNKNOWN, null, false);
    }

    /**
     * Callback from PromoCodeDialog,
     * is invoked when a promo code is entered
     *
     * @param promoCode promo code.
     */
    @Override
    public void onPromoCodeSubmitted(String promoCode) {
        // The discount code is handled locally, so no coupon request reaches the license server
        // for it.
        if (isDiscountCode(promoCode)) {
            showDiscountPromotion();
        } else {
            // Handle Promo Code
            redeemCoupon(promoCode);
        }
    }

    /**
     * Callback from BillingClient#startConnection
     *
     * @param resultCode Billing client result
     */
    @Override
    public void onBillingSetupFinished(BillingResult resultCode) {
        // Only code 0 continues to refreshPremiumState; every other code leaves the payment area
        // hidden with an indefinite snackbar.
        int resultOk = resultCode.getResponseCode();
        String debugMsg = resultCode.getDebugMessage();
        switch (resultOk) {
            case 0:
                // Query purchases
                refreshPremiumState();
                break;
            default:
                LOG.severe("BillingClient Setup Error : (" + resultOk + ") " + debugMsg);
                // 3: billing unavailable
                if (resultOk == 3) {
                    showPaymentError(ERROR_BILLING_UNAVAILABLE_MSG, null, true);
                } else {
                    // 6: error
                    if (resultOk != 6) {
                        ErrorReport errorReport = CrashReporter.getInstance();
                        errorReport.setTitle("BillingClient Setup");
                        errorReport.setDetails("(" + resultOk + ") " + debugMsg);
                        errorReport.markWarning();
                        errorReport.send();
                    }
                    showPaymentError(ERROR_UNKNOWN, null, true);
                }
                break;
        }
    }

    /**
     * A listener for `launchBillingFlow`
     */
    private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        // Codes 1 and 7 and all failures return here; only code 0 reaches the loop over purchases.
        @Override
        public void onPurchasesUpdated(BillingResult responseCode,
                List<Purchase> purchases) {
            int resultOk = responseCode.getResponseCode();
            switch (resultOk) {
                case 0:
                    // Do nothing here
                    break;
                case 1:
                    // User canceled the purchase
                    return;
                // Same handling as in launchBillingFlow: warn, then exchange the owned purchase
                // via restorePurchases(true).
                case 7:
                    // Item already owned
                    showPaymentError(ALREADY_OWNED, null, false);
                    restorePurchases(true);
                    return;
                default:
                    // Uses mapBillingResponse, e.g. 2 gives ERROR_NETWORK and shows the network
                    // snackbar.
                    int showErrorCode = mapBillingResponse(responseCode, "PurchasesUpdatedListener");
                    if (showErrorCode != ERROR_NO) {
                        // Show an error message to user
                        LOG.warning("onPurchasesUpdated: ResponseCode=" + resultOk);
                        showPaymentError(showErrorCode, null, false);
                    }
                    return;
            }

            // A success code may still carry no purchase list; nothing is handled then.
            if (purchases == null) {
                return;
            }
            LOG.warning("onPurchasesUpdated: " + purchases.size());
            // Now we can handle the purchases of user
            for (Purchase purchase: purchases) {
                LOG.warning("on purchase updated: " + purchase);
                // Repackages the store's raw JSON and signature into the form the license client
                // sends to the server.
                InAppPurchaseDataSigned pd = new InAppPurchaseDataSigned();
                pd.purchaseData = purchase.getOriginalJson();
                pd.signature = purchase.getSignature();
                // Each purchase is stored in pendingPurchase and its own PurchaseHandleTask is
                // started, with analytics tracking enabled.
                handlePurchase(pd, true);
            }
        }
    };

    /**
     * An Async task to load Skus from server
     */
    private class SkuLoadTask extends BackgroundTask<Void, Integer, PremiumCatalog> {
        /**
         * Fetches the product catalog from the license server in the background, then queries
         * store prices for the IDs it lists.
         */
        SkuLoadTask() {
            super(TaskPriority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        /**
         * Written in doInBackground and read in onPostExecute to choose the error message.
         */
        Throwable error;
        int errorCode;

        @Override
        protected PremiumCatalog doInBackground(Void[] voids) {
            // Without a license client the load fails with ERROR_BILLING_UNAVAILABLE and no
            // throwable.
            LicenseRpcClient client = LicenseManager.getInstance().getLicenseClient();
            if (client == null) {
                errorCode = ERROR_BILLING_UNAVAILABLE;
                return null;
            }
            try {
                return client.listProducts();
            } catch (IOException e) {
                // Network error
                errorCode = ERROR_NETWORK;
                error = e;
            } catch (InvalidResponseException e) {
                errorCode = ERROR_UNKNOWN;
                error = e;
            } catch (LicenseServerException e) {
                // Server errors go through mapPaymentError, e.g. 50300 becomes ERROR_SERVER_DOWN.
                errorCode = mapPaymentError(e);
                error = e;
            } catch (Exception e) {
                errorCode = ERROR_UNKNOWN;
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(final PremiumCatalog premiumCatalog) {
            progressView.setVisibility(View.GONE);
            // The license may have become active while loading, e.g. via restorePurchases, so the
            // purchase UI is not drawn over it.
            if (TrialManager.isLicensed()) {
                return;
            }
            if (premiumCatalog == null) {
                // Failures stay on screen until dismissed since there is nothing else to show.
                showPaymentError(errorCode, error, true);
                return;
            }

            // Only non-null catalog IDs are queried; a missing ID later produces a null SkuDetails
            // and fails the completeness check.
            final List<ProductId> skus = new ArrayList<>();
            // Title, Price, Buy button
            final ProductId yearly = premiumCatalog.getPremiumBasicYearly();
            final ProductId yearlyDiscount = premiumCatalog.getPremiumBasicYearlyDiscount();
            if (yearly != null) {
                skus.add(yearly);
            }
            if (yearlyDiscount != null) {
                skus.add(yearlyDiscount);
            }
            final ProductId onetime = premiumCatalog.getPremiumBasicOnetime();
            final ProductId onetimeDiscount = premiumCatalog.getPremiumBasicOnetimeDiscount();
            if (onetime != null) {
                skus.add(onetime);
            }
            if (onetimeDiscount != null) {
                skus.add(onetimeDiscount);
            }

            // Null on the trial path or after onDestroy; the store query can't run without a
            // connection.
            if (billingClient == null) {
                LOG.warning("No BillingClient");
                return;
            }

            // Query skus
            LicenseManager licenseManager = LicenseManager.getInstance();
            progressView.setVisibility(View.VISIBLE);
            // The callback hides the spinner, maps the result, and only then validates the
            // products.
            licenseManager.querySkuDetails(billingClient,
                    skus,
                    new LicenseManager.QueryCallback() {
                        @Override
                        public void onQueryComplete(final BillingResult result,
                                Map<ProductId, SkuDetails> products) {
                            progressView.setVisibility(View.GONE);
                            int responseCode = result.getResponseCode();
                            // Any non-OK code other than cancel shows an indefinite error and
                            // leaves the payment area hidden.
                            int showErrorCode = mapBillingResponse(result, "skuDetailsListener");
                            if (showErrorCode != ERROR_NO) {
                                showPaymentError(showErrorCode, null, true);
                                return;
                            }

                            SkuDetailsHolder skuDetails = new SkuDetailsHolder();

                            skuDetails.yearlySku = products.get(yearly);
                            skuDetails.yearlyDiscountSku = products.get(yearlyDiscount);
                            skuDetails.onetimeSku = products.get(onetime);
                            skuDetails.onetimeDiscountSku = products.get(onetimeDiscount);
                            // All four products are required even if one-time purchase is
                            // disabled; a miss reports which ones, e.g.
                            // "yearly:false,yearlydc:true,onetime:false,onetimedc:false".
                            if (skuDetails.yearlySku == null
                                    || skuDetails.yearlyDiscountSku == null
                                    || skuDetails.onetimeSku == null
                                    || skuDetails.onetimeDiscountSku == null) {
                                String sb = "yearly:" +
                                        (skuDetails.yearlySku == null) +
                                        ',' +
                                        "yearlydc:" +
                                        (skuDetails.yearlyDiscountSku == null) +
                                        ',' +
                                        "onetime:" +
                                        (skuDetails.onetimeSku == null) +
                                        ',' +
                                        "onetimedc:" +
                                        (skuDetails.onetimeDiscountSku == null);
                                ErrorReport er = CrashReporter.getInstance();
                                er.setMessage("Get SkuDetails Error");
                                er.setDetails(sb);
                                er.send();
                                showPaymentError(ERROR_BILLING_UNAVAILABLE, null, true);
                                return;
                            }
                            // Stored only once complete, so buy clicks and showDiscountPromotion
                            // can use all four fields.
                            PaymentActivity.this.skuDetails = skuDetails;
                            paymentContainer.setVisibility(View.VISIBLE);
                            paymentExpireContainer.setVisibility(View.GONE);
                            subscriptionContainer.setVisibility(View.VISIBLE);
                            // Show one-time purchase only if it is enabled
                            if (AdsConfig.getInstance().isOnetimePurchaseEnabled()) {
                                onetimeContainer.setVisibility(View.VISIBLE);
                            } else {
                                onetimeContainer.setVisibility(View.GONE);
                            }

                            showSubscriptionPrice(skuDetails);
                            showOnetimePrice(skuDetails);
                        }
                    });
        }
    }

    /**
     * Restore Purchases
     */
    void restorePurchases(boolean force) {
        // Looks up owned purchases and exchanges the first one whose state is 0; force marks calls
        // made after an already-owned response.
        if (billingClient == null) {
            return;
        }

        try {
            LicenseManager licenseManager = LicenseManager.getInstance();
            // Runs on the caller's thread and throws BillingException on failure, handled at the
            // bottom.
            ArrayList<InAppPurchaseDataSigned> ownedPurchases =
                    licenseManager.queryAllPurchases(billingClient);

            if (ownedPurchases.size() > 0) {
                for (InAppPurchaseDataSigned purchase: ownedPurchases) {
                    try {
                        LicenseManager manager = LicenseManager.getInstance();
                        LicenseResponseParser serializer = manager.getSerializer();
                        // State is read without signature check; the first purchase with state 0
                        // is handed to handlePurchase without analytics tracking, and the rest are
                        // skipped.
                        if (purchase.getUnverifiedPurchaseData(serializer).purchaseState == 0) {
                            handlePurchase(purchase, false);
                            return;
                        }
                    } catch (LicenseParseException e) {
                        // A parse failure is reported with the raw purchase data and the loop
                        // moves on to the next purchase.
                        ErrorReport er = CrashReporter.getInstance();
                        er.begin();
                        er.setTitle("PAYMENT ALREADY PAYED : SERIALIZE ");
                        er.setThrowable(e);
                        er.setDetails(purchase.purchaseData);
                        er.send();
                    }
                }
            } else if (force) {
                ErrorReport errorReport = CrashReporter.getInstance();
                errorReport.begin();
                errorReport.setTitle("PAYMENT ALREADY OWNED BUT PURCHASES 0");
                errorReport.markWarning();
                errorReport.send();
            }
        } catch (BillingException e) {
            // Billing is not available on this device
            if (e instanceof BillingResponseException) {
                // Billing-unavailable responses return silently; any other billing exception is
                // reported.
                if (((BillingResponseException) e).response
                        == BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                    return;
                }
            }
            ErrorReport er = CrashReporter.getInstance();
            er.begin();
            er.setTitle("PAYMENT ALREADY PAYED : BILLING");
            er.setThrowable(e);
            er.send();
        }
    }

    /**
     * Handling purchase
     *
     * @param purchaseData purchase information received
     * @param shouldTrackPurchase should send analytics data
     */
    void handlePurchase(InAppPurchaseDataSigned purchaseData,
            boolean shouldTrackPurchase) {
        // Stores the purchase before starting the task because PurchaseHandleTask reads
        // pendingPurchase, not its execute arguments.
        pendingPurchase = purchaseData;
        // Activate Premium
        new PurchaseHandleTask(shouldTrackPurchase).execute();
    }

    /**
     * Map Response Code from Billing API to ERROR_CODE for display
     *
     * @param result response object from BillingAPI
     * @param context log what the activity is doing while the response returned
     * @return error code
     */
    private int mapBillingResponse(BillingResult result, String context) {
        // Maps store response codes to display codes; the context string only tags crash reports,
        // e.g. 3 from "proceedBuy" reports "proceedBuy : <debug message>" and returns
        // ERROR_BILLING_UNAVAILABLE_MSG.
        int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        switch (responseCode) {
            // service timeout, service unavailable
            case -3:
            case 2:
                return ERROR_NETWORK;
            // feature not supported
            case -2: {
                ErrorReport er = CrashReporter.getInstance();
                er.begin();
                er.setMessage("PAYMENT FEATURE NOT SUPPORTED");
                er.setDetails(context + " : " + debugMessage);
                er.send();
                return ERROR_UNKNOWN;
            }
            // service disconnected
            case -1:
                return ERROR_PAYMENT;
            // ok, user canceled
            case 0:
            case 1:
                return ERROR_NO;
            // billing unavailable
            case 3: {
                ErrorReport er = CrashReporter.getInstance();
                er.begin();
                er.setMessage("BILLING_UNAVAILABLE ERROR");
                er.setDetails(context + " : " + debugMessage);
                er.send();
                return ERROR_BILLING_UNAVAILABLE_MSG;
            }
            // item unavailable, developer error
            case 4:
            case 5:
                return ERROR_UNKNOWN;
            // error
            case 6:
                return ERROR_PAYMENT;
            // item already owned
            case 7:
                return ALREADY_OWNED;
            // item not owned
            case 8:
                return ERROR_BILLING_UNAVAILABLE;
            default: {
                ErrorReport er = CrashReporter.getInstance();
                er.begin();
                er.setMessage("UNKNOWN BILLING RESPONSE ERROR");
                er.setDetails(context + " : " + debugMessage);
                er.send();
                return ERROR_UNKNOWN;
            }
        }
    }

    /**
     * Do not send real request to server if it's a discount code
     *
     * @param couponCode promo code
     * @return true if it's a discount code
     */
    private boolean isDiscountCode(String couponCode) {
        // Exact, case-sensitive match against one hard-coded code; null gives false.
        return "FILE-PLUS-DISC-OUNT".equals(couponCode);
    }

    /**
     * Map a LicenseServerException to ERROR_CODE
     *
     * @param e exception
     * @return error code
     */
    int mapPaymentError(LicenseServerException e) {
        // Handle Payment error
        int errorCode = e.errorCode;
        switch (errorCode) {
            case 50300:
                return ERROR_SERVER_DOWN;
            case 40001: {
                ErrorReport er = CrashReporter.getInstance();
                er.begin();
                er.setTitle("PAYMENT BAD SIGNATURE");
                er.setThrowable(e);
                er.send();
                return ERROR_SERVER;
            }
            case 40002: {
                ErrorReport er2 = CrashReporter.getInstance();
                er2.begin();
                er2.setTitle("PAYMENT ALREADY REVOKED");
                er2.setThrowable(e);
                er2.send();
                return ERROR_SERVER;
            }
            default: {
                ErrorReport er3 = CrashReporter.getInstance();
                er3.begin();
                er3.setTitle("PAYMENT LIST EXCEPTION");
                er3.setThrowable(e);
                er3.send();
                return ERROR_UNKNOWN;
            }
        }
    }

    /**
     * Coupon-specific mapping: 40401 becomes not found, 40003 and 40004 become invalid, 50300
     * server down, and other codes are reported with the numeric code as details.
     */
    int mapCouponError(LicenseServerException e) {
        switch (e.errorCode) {
            case 50300:
                return ERROR_SERVER_DOWN;
            case 40401:
                return ERROR_PROMOTION_NOT_FOUND;
            case 40003:
            case 40004:
                return ERROR_PROMOTION_INVALID;
            default: {
                ErrorReport er = CrashReporter.getInstance();
                er.begin();
                er.setTitle("COUPON LICENSE SERVICE EXCEPTION UNKNOWN");
                er.setThrowable(e);
                er.setDetails(e.errorCode);
                er.send();
                return ERROR_UNKNOWN;
            }
        }
    }

    /**
     * An Async Task to exchange a purchase for a license
     * with the license server
     */
    class PurchaseHandleTask extends BackgroundTask<InAppPurchaseDataSigned,
            Integer, LicenseToken<LicensePurchased>> {
        /**
         * error holds the last caught exception for showPaymentError; shouldTrackPurchase decides
         * whether a success sends the purchase analytics event.
         */
        Throwable error;

        boolean shouldTrackPurchase;

        PurchaseHandleTask(boolean shouldTrackPurchase) {
            super(TaskPriority.HIGHER);
            this.shouldTrackPurchase = shouldTrackPurchase;
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected LicenseToken<LicensePurchased>
                doInBackground(InAppPurchaseDataSigned[] inApps) {
            // Once a previous task blocked purchases, no request is sent and onPostExecute shows
            // ERROR_BILLING_UNAVAILABLE.
            if (purchaseBlocked) {
                return null;
            }
            LicenseRpcClient client = LicenseManager.getInstance().getLicenseClient();
            try {
                LicenseResponseParser serializer = LicenseManager.getInstance().getSerializer();
                // The product ID, read from the unverified purchase data, picks the numeric
                // product type that is sent with the purchase for exchange.
                String productId = pendingPurchase.getUnverifiedPurchaseData(serializer).productId;
                int type = ProductCatalogImpl.getProductTypeStatic(productId).code;
                return client.exchangeLicense(String.valueOf(type), pendingPurchase);
            } catch (IOException e) {
                e.printStackTrace();
                error = e;
                ErrorReport er = CrashReporter.getInstance();
                er.setTitle("HANDLE PURCHASE ERROR 1");
                er.setThrowable(e);
                er.send();
            } catch (InvalidResponseException e) {
                e.printStackTrace();
                error = e;
                ErrorReport er = CrashReporter.getInstance();
                er.setTitle("HANDLE PURCHASE ERROR 2");
                er.setThrowable(e);
                er.send();
            } catch (TokenVerificationException e) {
                e.printStackTrace();
                error = e;
                ErrorReport er = CrashReporter.getInstance();
                er.setTitle("HANDLE PURCHASE ERROR 3");
                er.setThrowable(e);
                er.send();
            } catch (LicenseServerException e) {
                e.printStackTrace();
                error = e;
                String details = null;
                // On server code 40001 the tamper and root checks decide whether to block later
                // attempts, and a details string like "rooted:true,sign:<sig>:::" is sent with the
                // report.
                if (e.errorCode == 40001) {
                    if (DisplayUtils.isTampered(getApplicationContext())) {
                        purchaseBlocked = true;
                    } else if (RootHelper.isRootSupported()) {
                        purchaseBlocked = true;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("rooted:").append(RootHelper.isRootSupported()).append(',');
                    sb.append("sign:");
                    // Signature lookup failures are swallowed so the report still goes out with
                    // just the root flag.
                    try {
                        Signature[] signatures = getPackageManager()
                                .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES)
                                .signatures;
                        List<String> signatureStrings = DisplayUtils.getSignatureStrings(signatures);
                        for (String str: signatureStrings) {
                            sb.append(str).append(":::");
                        }
                    } catch (Exception e1) {
                        // ignore
                    }
                    details = sb.toString();
                }
                ErrorReport er = CrashReporter.getInstance();
                er.setTitle("HANDLE PURCHASE ERROR 4");
                er.setThrowable(e);
                er.setDetails(details);
                er.send();
            } catch (LicenseParseException e) {
                error = e;
                e.printStackTrace();
                ErrorReport er = CrashReporter.getInstance();
                er.setTitle("HANDLE PURCHASE ERROR 5");
                er.setThrowable(e);
                er.send();
            } catch (IllegalStateException e) {
                error = e;
                e.printStackTrace();
                ErrorReport er = CrashReporter.getInstance();
                er.setTitle("HANDLE PURCHASE ERROR 6");
                er.setThrowable(e);
                er.send();
            }
            // Every failure path reaches here with error set, so onPostExecute shows a message.
            return null;
        }

        @Override
        protected void onPostExecute(LicenseToken<LicensePurchased> token) {
            progressView.setVisibility(View.GONE);

            if (token != null) {
                LicenseManager licenseManager = LicenseManager.getInstance();
                // The token is saved before refreshPremiumState so the redraw sees the new
                // license.
                licenseManager.saveToken(token);
                refreshPremiumState();
                // Classification: no premium access means "promocode", premium with upgrade
                // offered means "onetime", otherwise "subscription".
                if (shouldTrackPurchase && TrialManager.isLicensed()) {
                    String license = "promocode";
                    if (TrialManager.isPremiumAvailable()) {
                        if (TrialManager.isUpgradeOffered()) {
                            license = "onetime";
                        } else {
                            license = "subscription";
                        }
                    }
                    // Analytics
                    AnalyticsEvent event = Analytics.getInstance()
                            .event("payment", "payment_purchased");
                    event.addParam("type", license);
                    event.send();
                }
            } else {
                // Blocked devices get the generic payment message; others get the full error panel
                // with retry, since payment may have gone through.
                if (purchaseBlocked) {
                    showPaymentError(ERROR_BILLING_UNAVAILABLE, error, false);
                } else {
                    showPaymentError(ERROR_PAYMENT_OK_BUT_FAILED, error, false);
                }
            }
        }
    }

    /**
     * An Async Task to redeem coupon code
     */
    class CouponRedeemTask extends BackgroundTask<Void, Integer, LicenseToken<LicenseByCoupon>> {
        /**
         * Exchanges a promo code for a license token; errorCode carries the failure into
         * onPostExecute.
         */
        String couponCode;
        int errorCode;

        CouponRedeemTask(String couponCode) {
            super(TaskPriority.HIGHER);
            this.couponCode = couponCode;
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected LicenseToken<LicenseByCoupon> doInBackground(Void... params) {
            LicenseRpcClient client = LicenseManager.getInstance().getLicenseClient();
            if (client == null) {
                errorCode = ERROR_BILLING_UNAVAILABLE;
                return null;
            }
            try {
                // Network failures map to ERROR_NETWORK, server errors to mapCouponError, parse
                // and token failures to ERROR_UNKNOWN.
                return client.exchangeCoupon(couponCode);
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = ERROR_NETWORK;
            } catch (InvalidResponseException e) {
                e.printStackTrace();
                errorCode = ERROR_UNKNOWN;
            } catch (TokenVerificationException e) {
                e.printStackTrace();
                errorCode = ERROR_UNKNOWN;
            } catch (LicenseServerException e) {
                e.printStackTrace();
                errorCode = mapCouponError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(LicenseToken<LicenseByCoupon> token) {
            // Success saves the token and redraws as licensed; failure shows a short snackbar
            // without the throwable.
            progressView.setVisibility(View.GONE);
            // refresh screen on success
            if (token != null) {
                LicenseManager licenseManager = LicenseManager.getInstance();
                licenseManager.saveToken(token);
                refreshPremiumState();
            } else {
                showPaymentError(errorCode, null, false);
            }
        }
    }

    /**
     * A Holder structure to hold product SKU details
     */
    private static class SkuDetailsHolder {
        /**
         * Filled field by field from the store query and stored on the activity only when all four
         * are non-null.
         */
        SkuDetails yearlySku;
        SkuDetails yearlyDiscountSku;
        SkuDetails onetimeSku;
        SkuDetails onetimeDiscountSku;
    }
}
