/*
 * Robolectric tests of PaymentActivity with HostInteractor behind it. Each test launches the
 * screen with a payment bundle, then feeds WebViewClient callbacks and script answers by hand, and
 * checks the loaded URL, the WebView's visibility, toasts, and the result code and extras the
 * screen finishes with. The main looper is idled for set durations to run or skip the payment
 * timer.
 */
package com.obsaria.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.android.sdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Launches the payment screen as a merchant app does. Robolectric's WebView loads nothing, so each
 * test plays the browser: it calls the screen's WebViewClient and answers its scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * Not the production gateway, so the screen loads this URL with the payment's entries.
     */
    private static final String GATEWAY = "https://test.example/ipg/payment.aspx";
    private static final String RETURN_URL = "https://shop.example/return";

    private static Bundle payment() {
        Bundle extras = new Bundle();
        extras.putString("PaymentGateway", GATEWAY);
        extras.putString("MerchantReturnURL", RETURN_URL);
        extras.putString("Amount", "10.00");
        // A negative timeout starts no timer, as noTimerWhenNegativeOrDestroyed checks.
        extras.putInt("PaymentTimeOut", -1);
        return extras;
    }

    private static ActivityController<PaymentActivity> launch(Bundle extras) {
        // setup runs onCreate, so by the time it returns the gateway is loading or the screen has
        // already finished.
        return Robolectric.buildActivity(PaymentActivity.class, new Intent().putExtras(extras)).setup();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** Answers the last script the screen ran with the page's text, as evaluateJavascript does. */
    private static void answer(Activity activity, String text) {
        // Hands the callback the text as a JSON string literal, matching what readString unwraps.
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(text));
    }

    /**
     * The screen's status is both its result code and the TxnStatus extra.
     */
    private static Intent result(Activity activity, int status) {
        assertTrue(activity.isFinishing());
        assertEquals(status, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(status, data.getIntExtra("TxnStatus", 0));
        return data;
    }

    @Test
    public void loadsTheGatewayWithThePaymentsEntries() {
        Activity activity = launch(payment()).get();
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        // The order of appended entries is not checked, only their presence.
        assertTrue(url, url.startsWith(GATEWAY + "?"));
        assertTrue(url, url.contains("Amount=10.00"));
        // The return URL is percent-encoded as a query value.
        assertTrue(url, url.contains("MerchantReturnURL=https%3A%2F%2Fshop.example%2Freturn"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void endsWithoutNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes Utils.isNetworkAvailable false, so the screen ends at
        // launch.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity activity = launch(payment()).get();
        result(activity, PaymentActivity.NO_NETWORK);
    }

    @Test
    public void returnUrlQueryEndsThePayment() {
        Activity activity = launch(payment()).get();
        // A return-URL load with a numeric TxnStatus finishes from the query alone, without
        // running any script.
        client(activity).onPageStarted(webView(activity), RETURN_URL + "?TxnStatus=0&TxnMessage=Approved", null);
        Intent data = result(activity, 0);
        assertEquals("Approved", data.getStringExtra("TxnMessage"));
        // RawResponse is the query as JSON text, so the status stays the string 0.
        assertEquals("{\"TxnStatus\":\"0\",\"TxnMessage\":\"Approved\"}", data.getStringExtra("RawResponse"));
    }

    @Test
    public void returnUrlWithoutNumericStatusIsReadAsJson() {
        Activity activity = launch(payment()).get();
        // A non-numeric status makes the screen read the page body instead.
        client(activity).onPageStarted(webView(activity), RETURN_URL + "?TxnStatus=x", null);
        // Text that is not JSON is only logged, and the screen stays open.
        answer(activity, "<html>not json</html>");
        assertFalse(activity.isFinishing());

        String body = "{\"TxnStatus\":1,\"TxnMessage\":\"Declined\"}";
        answer(activity, body);
        Intent data = result(activity, 1);
        assertEquals("Declined", data.getStringExtra("TxnMessage"));
        // RawResponse is the page text as read, unlike the query-built JSON of the previous test.
        assertEquals(body, data.getStringExtra("RawResponse"));
    }

    @Test
    public void approvalAndUnapprovalPagesAreReadAsJson() {
        Bundle extras = payment();
        extras.putString("MerchantApprovalURL", "https://shop.example/approved");
        extras.putString("MerchantUnApprovalURL", "https://shop.example/unapproved");
        Activity activity = launch(extras).get();
        client(activity).onPageStarted(webView(activity), "https://shop.example/other", null);
        // A URL that is neither the approval nor the unapproval URL runs no script.
        assertEquals(null, shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback());

        client(activity).onPageStarted(webView(activity), "https://shop.example/unapproved", null);
        answer(activity, "{\"TxnStatus\":1,\"TxnMessage\":\"Declined\"}");
        result(activity, 1);

        activity = launch(extras).get();
        client(activity).onPageStarted(webView(activity), "https://shop.example/approved", null);
        answer(activity, "{\"TxnStatus\":0,\"TxnMessage\":\"Approved\"}");
        result(activity, 0);
    }

    @Test
    public void paymentTimesOutAfterThePageShows() {
        Bundle extras = payment();
        extras.putInt("PaymentTimeOut", 60);
        Activity activity = launch(extras).get();
        // The WebView stays invisible until the first page finishes loading.
        assertEquals(View.INVISIBLE, webView(activity).getVisibility());
        client(activity).onPageFinished(webView(activity), GATEWAY);
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        // The toast names the timeout in seconds.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("60"));
        // Fifty-nine seconds are not enough; two more pass the 60-second limit and the screen
        // expires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No cancel URL was answered, so expiry ends with -999 rather than loading a page.
        assertEquals("Payment expired", result(activity, -999).getStringExtra("TxnMessage"));
    }

    @Test
    public void noTimerWhenNegativeOrDestroyed() {
        Activity activity = launch(payment()).get();
        client(activity).onPageFinished(webView(activity), GATEWAY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(activity.isFinishing());

        Bundle extras = payment();
        extras.putInt("PaymentTimeOut", 60);
        ActivityController<PaymentActivity> controller = launch(extras);
        activity = controller.get();
        client(activity).onPageFinished(webView(activity), GATEWAY);
        // Destroying before the limit means the timer never sets a result, leaving the default
        // RESULT_CANCELED.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void sslHandshakeErrorEndsThePayment() {
        Activity activity = launch(payment()).get();
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "handshake failed", GATEWAY);
        // A failed SSL handshake ends the payment with status -6767.
        result(activity, -6767);
    }

    @Test
    public void backLoadsTheCancelUrlOrCancels() {
        Activity activity = launch(payment()).get();
        client(activity).onPageFinished(webView(activity), GATEWAY);
        // The script run after onPageFinished reads the cancel URL, and this answer supplies it.
        answer(activity, "https://test.example/cancel");
        // With a cancel URL, back loads it and the screen stays open.
        activity.onBackPressed();
        assertEquals("https://test.example/cancel", shadowOf(webView(activity)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        activity = launch(payment()).get();
        // Without any finished page or cancel URL, back finishes with -999 and Buyer cancelled.
        activity.onBackPressed();
        assertEquals("Buyer cancelled", result(activity, -999).getStringExtra("TxnMessage"));
    }
}
