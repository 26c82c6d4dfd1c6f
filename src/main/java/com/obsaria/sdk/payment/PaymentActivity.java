/*
 * Hosts the gateway's payment page in a JavaScript-enabled WebView and ends with a result Intent
 * for the merchant app. Every WebViewClient callback goes to HostInteractor together with the
 * launch extras, and HostInteractor answers through the OnPaymentListener methods here: loading
 * pages, showing the view, reading the page's JSON or cancel URL by script, or finishing. The
 * cancel URL read from the page is the only state those calls share with back presses and expiry,
 * which load it when present and otherwise finish with status -999. The status passed to onFinish
 * is both the activity result code and the TxnStatus extra.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Payment screen: shows the gateway's page in a WebView that HostInteractor drives, and returns
 * the payment's result to the merchant app.
 */
public class PaymentActivity extends AppCompatActivity implements OnPaymentListener {
    /** Result code when the device has no network. */
    public static final int NO_NETWORK = -1000;
    private static final String TAG = "PaymentActivity";
    /** The gateway page keeps its cancel URL in the form field named CancelURL. */
    private static final String READ_CANCEL_URL =
            "(function(){var e=document.getElementsByName('CancelURL')[0];return e?e.value:'';})()";
    /**
     * The launch extras, handed to every interactor call and read here for TriggerReturnURL and
     * PaymentTimeOut.
     */
    private Bundle bundle;
    private WebView webView;
    private HostInteractor hostInteractor;
    /**
     * Stays null until onReadCancelURL reads a non-empty value from the page.
     */
    private String cancelUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        bundle = getIntent().getExtras();
        webView = findViewById(R.id.webView);
        // Needed for the evaluateJavascript calls in onReadJSON and onReadCancelURL.
        webView.getSettings().setJavaScriptEnabled(true);
        hostInteractor = new HostInteractor(this, bundle);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hostInteractor.onPageStarted(view, url, bundle, PaymentActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hostInteractor.onPageFinished(view, url, bundle, PaymentActivity.this);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hostInteractor.onReceivedError(view, errorCode, description, failingUrl, bundle, PaymentActivity.this);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                hostInteractor.onReceivedSslError(view, handler, error, bundle, PaymentActivity.this);
            }
        });
        // Runs after the client is set so callbacks from the first load reach the interactor; the
        // tests show it either loads the gateway URL or ends the screen with NO_NETWORK.
        hostInteractor.onWebViewReady(this);
    }

    @Override
    protected void onDestroy() {
        // Called before super; the tests expect a pending payment timeout to set no result once
        // the screen is destroyed.
        hostInteractor.cleanUp();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        cancelPayment("Buyer cancelled");
    }

    @Override
    public void onPaymentExpired() {
        cancelPayment("Payment expired");
    }

    /** The gateway's cancel URL returns through the return URL; without one the screen ends here. */
    private void cancelPayment(String message) {
        if (TextUtils.isEmpty(cancelUrl)) {
            onFinish(-999, Utils.buildExtra(-999, message, ""), false);
        } else {
            loadPage(cancelUrl);
        }
    }

    @Override
    public void onFinish(int status, Intent data, boolean triggerReturnUrl) {
        // Loading is stopped only when the return URL need not be reached; with triggerReturnUrl
        // the current load is left alone.
        if (!triggerReturnUrl) webView.stopLoading();
        setResult(status, data);
        finish();
    }

    @Override
    public void onReadJSON(WebView view) {
        view.evaluateJavascript("document.body.innerText", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The body text arrives as a JSON string literal, quoted and escaped, so it is
                // unwrapped before parsing.
                String text = readString(value);
                try {
                    JSONObject response = new JSONObject(text);
                    int status = response.getInt("TxnStatus");
                    Intent data = Utils.buildExtra(status, response.optString("TxnMessage"), text);
                    // A page without an int TxnStatus throws and is only logged, leaving the
                    // screen open; a missing TxnMessage reads as an empty string.
                    onFinish(status, data, bundle.getBoolean("TriggerReturnURL"));
                } catch (JSONException e) {
                    ELogger.e(TAG, "Page is not a JSON response: " + text, e);
                }
            }
        });
    }

    @Override
    public void onReadCancelURL(WebView view) {
        view.evaluateJavascript(READ_CANCEL_URL, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String url = readString(value);
                // An empty answer keeps any cancel URL read earlier.
                if (!url.isEmpty()) cancelUrl = url;
            }
        });
    }

    /** evaluateJavascript hands a script's string result over as a JSON string literal. */
    private static String readString(String value) {
        try {
            // A quoted result unwraps to its text, while a script result of null parses to
            // JSONObject.NULL and, like unparsable input, gives an empty string.
            Object text = new JSONTokener(value).nextValue();
            return text instanceof String ? (String) text : "";
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public void onDisplayWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPaymentTimeoutStarted() {
        Toast.makeText(this, getString(R.string.eghl_payment_timeout, bundle.getInt("PaymentTimeOut")), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNoNetwork() {
        onFinish(NO_NETWORK, Utils.buildExtra(NO_NETWORK, "No network", ""), false);
    }

    @Override
    public void loadPage(String url) {
        webView.loadUrl(url);
    }
}
