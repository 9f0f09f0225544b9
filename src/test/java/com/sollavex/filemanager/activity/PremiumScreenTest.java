/*
 * Runs an in-process HTTP server on a loopback port for the whole class and records every request
 * as "METHOD path" in calls. Before each test the "license" preferences are pointed at that
 * server, and after each test the billing store is emptied. Each test opens PaymentActivity
 * through open(), which waits until loading has ended and the server has been reached. The test
 * then checks the visible state, the recorded calls and that TrialManager still reports no
 * licence.
 */
package com.sollavex.filemanager.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.textfield.TextInputLayout;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.user.TrialManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium screen against a licence server on 127.0.0.1 that refuses every call (coupons: not
 * found; everything else: down) and a store that sells nothing: the user stays unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumScreenTest {
    private static HttpServer server;
    /**
     * The server handles requests on its own threads while the test thread reads the list, so the
     * list is synchronized.
     */
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back in
        // pointAtServer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            calls.add(exchange.getRequestMethod() + " " + path);
            // A path ending in exchangeCouponForLicense gets 404 with code 40401; every other
            // path, listProducts and exchangeLicense included, gets 503 with code 50300.
            boolean coupon = path.endsWith("/exchangeCouponForLicense");
            byte[] body = (coupon ? "{\"code\":40401}" : "{\"code\":50300}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(coupon ? 404 : 503, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void pointAtServer() {
        // Emptied so that each test sees only its own requests.
        calls.clear();
        // commit writes synchronously, so the server URL is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app/")
                .commit();
    }

    @After
    public void emptyStore() {
        // Removes purchases a test placed in the store, such as the owned purchase below, so they
        // do not carry into the next test.
        BillingClient.setStoreState(null, null, null);
    }

    private static PaymentActivity open(Intent intent) throws InterruptedException {
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, intent).setup().visible().get();
        // Both conditions must hold: the progress view is hidden and at least one request reached
        // the server. Otherwise idleUntil gives up after about 10 s and the assertion fails.
        assertTrue(TestScreens.idleUntil(() -> screen.findViewById(R.id.progress).getVisibility() != View.VISIBLE
                && !calls.isEmpty()));
        return screen;
    }

    @Test
    public void homeMenuOpensUnlicensedPremiumScreen() throws Exception {
        MainActivity main = TestScreens.startMain();
        Menu menu = TestScreens.toolbarMenu(main);
        assertTrue(menu.findItem(R.id.menu_premium).isVisible());
        menu.performIdentifierAction(R.id.menu_premium, 0);
        // The menu action starts the premium screen through an intent, which the shadow records
        // instead of launching.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());

        PaymentActivity screen = open(started);
        // Only the catalogue is requested; an unlicensed user with no purchases triggers no other
        // call.
        assertEquals(Collections.singletonList("GET /app/listProducts"), calls);
        assertEquals(main.getString(R.string.upgrade_to_premium), screen.getTitle().toString());
        // No catalogue, so nothing to buy; not licensed, so nothing to manage.
        assertEquals(View.GONE, screen.findViewById(R.id.payment_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.payment_expire_container).getVisibility());
        String texts = TestScreens.texts(screen.getWindow().getDecorView());
        // The 503 answer to listProducts is shown as the server-down message.
        assertTrue(texts, texts.contains(main.getString(R.string.error_payment_server_down)));
        assertFalse(TrialManager.isLicensed());
    }

    @Test
    public void promoCodeIsCheckedThenRefusedByServer() throws Exception {
        PaymentActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class));
        screen.showPromoCodeDialog();
        TestScreens.idle(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.promo_text);
        TextInputLayout layout = dialog.findViewById(R.id.promo_layout);

        // Characters are appended one at a time so the field's formatting runs per keystroke.
        // "ab$12" ends as "AB12-": letters are upper-cased, '$' is dropped and a hyphen follows
        // the fourth character.
        for (char c : "ab$12".toCharArray()) {
            input.getText().append(c);
        }
        assertEquals("AB12-", input.getText().toString());
        // A code of this length is refused locally, so the dialog stays open with the invalid-code
        // error and no request is sent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.invalid_promo_code), layout.getError().toString());

        input.setText("");
        for (char c : "abcd1234efgh5678".toCharArray()) {
            input.getText().append(c);
        }
        // Sixteen characters form four groups of four, with no hyphen after the last group.
        assertEquals("ABCD-1234-EFGH-5678", input.getText().toString());
        TestScreens.idle(Duration.ofSeconds(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A well-formed code closes the dialog and is posted to the server, whose 404 shows as the
        // not-found message.
        assertFalse(dialog.isShowing());
        assertTrue(TestScreens.idleUntil(() -> TestScreens.texts(screen.getWindow().getDecorView())
                .contains(screen.getString(R.string.error_promo_code_not_found))));
        assertTrue(calls.contains("POST /app/exchangeCouponForLicense"));
        assertFalse(TrialManager.isLicensed());
    }

    @Test
    public void ownedPurchaseIsRestoredThenRetried() throws Exception {
        Purchase owned = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"premium_basic_onetime\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok\"}", "sig");
        // The store reports this purchase as owned, so opening the screen tries to exchange it for
        // a licence and gets 503.
        BillingClient.setStoreState(Collections.singletonList(owned), null, null);
        PaymentActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class));
        assertTrue(TestScreens.idleUntil(() -> screen.findViewById(R.id.error_container).getVisibility() == View.VISIBLE));
        assertTrue(calls.contains("POST /app/exchangeLicense"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.retry_button).getVisibility());
        String texts = TestScreens.texts(screen.findViewById(R.id.error_container));
        // A purchase that succeeded but failed to become a licence shows this message next to the
        // retry button.
        assertTrue(texts, texts.contains(screen.getString(R.string.error_payment_ok_but_failed)));

        // Cleared so that the check below can only pass on a request sent by the retry tap.
        calls.clear();
        TestScreens.idle(Duration.ofSeconds(2));
        screen.findViewById(R.id.retry_button).performClick();
        assertTrue(TestScreens.idleUntil(() -> calls.contains("POST /app/exchangeLicense")));
        assertNotNull(screen.findViewById(R.id.error_container));
        assertFalse(TrialManager.isLicensed());
    }
}
