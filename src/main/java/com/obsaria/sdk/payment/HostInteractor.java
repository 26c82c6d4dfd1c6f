/*
 * Drives a payment page in a WebView and turns what it loads into callbacks on an
 * OnPaymentListener. onWebViewReady either reports no network or loads the payment URL built from
 * the params and gateway. Each page start checks the URL against the merchant approval, unapproval
 * and return URLs. Each page finish shows the view, reads the cancel URL and starts the timeout
 * countdown if none is running. A return URL with a numeric TxnStatus finishes directly with
 * status, message and the query as JSON; otherwise the listener reads the page's JSON.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.EGHL;
import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Utils;
import com.obsaria.sdk.interfaces.WebviewInteractorContract;

public class HostInteractor implements WebviewInteractorContract<OnPaymentListener> {
    private final Context context;
    private final Bundle params;
    private final EGHL eghl;
    private final String paymentGateway;
    /**
     * Read once from the params and passed to every onFinish except the SSL handshake failure,
     * which passes false.
     */
    private boolean triggerReturnUrl;
    private CountDownTimer paymentTimer;
    /**
     * Set when a countdown starts and cleared when it ends or is cancelled, so later page loads
     * start no second timer.
     */
    private boolean timerHasStart = false;
    private static final String TAG = "HostInteractor";

    public HostInteractor(Context context, Bundle params) {
        this.context = context;
        this.params = params;
        eghl = EGHL.getInstance();
        paymentGateway = eghl.readPaymentGateway(context, params);
        triggerReturnUrl = params.getBoolean("TriggerReturnURL");
    }

    @Override
    public void handleShouldInterceptRequest(WebView view, String url, Bundle params, OnPaymentListener listener) {
        if (Utils.getURLWithoutParameters(url).contains(Utils.getURLWithoutParameters(params.getString("MerchantReturnURL")))) {
            Uri uri = Uri.parse(url);
            if (uri.getEncodedQuery() != null && !TextUtils.isEmpty(uri.getQueryParameter("TxnStatus")) && TextUtils.isDigitsOnly(uri.getQueryParameter("TxnStatus"))) {
                try {
                    ELogger.d(TAG, "beforePageStarted: Query params exist");
                    int status = Integer.parseInt(uri.getQueryParameter("TxnStatus"));
                    String message = uri.getQueryParameter("TxnMessage");
                    String rawResponse = Utils.convertQueryToJSON(uri);
                    Intent data = Utils.buildExtra(status, message, rawResponse);
                    listener.onFinish(status, data, triggerReturnUrl);
                } catch (NumberFormatException nfe) {
                    ELogger.e(TAG, "TxnStatus is not numerical ", nfe);
                    listener.onReadJSON(view);
                }
            } else {
                ELogger.d(TAG, "Got return url ");
                listener.onReadJSON(view);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bundle params, OnPaymentListener listener) {
        ELogger.d(TAG, "onPageStarted:" + url);

        //read the json response when the approval or unapproval url is reached
        if (!TextUtils.isEmpty(params.getString("MerchantApprovalURL"))) {
            if (url.contains(params.getString("MerchantApprovalURL"))) {
                ELogger.d(TAG, "Got approval url ");
                listener.onReadJSON(view);
            }
        }
        if (!TextUtils.isEmpty(params.getString("MerchantUnApprovalURL"))) {
            if (url.contains(params.getString("MerchantUnApprovalURL"))) {
                ELogger.d(TAG, "Got unapproval url ");
                listener.onReadJSON(view);
            }
        }

        // Runs after the approval and unapproval checks, so a URL matching more than one of them
        // reaches onReadJSON more than once.
        handleShouldInterceptRequest(view, url, params, listener);
    }

    @Override
    public void onPageFinished(WebView view, String url, Bundle params, OnPaymentListener listener) {
        ELogger.d(TAG, "onPageFinished: " + url);
        listener.onDisplayWebView();
        // A value of -1 or less disables the timer. getInt gives 0 for a missing key, which still
        // passes this check.
        int timer = params.getInt("PaymentTimeOut");
        if (timer > -1 && !timerHasStart) {
            startPaymentTimer(timer, listener);
        }

        listener.onReadCancelURL(view);

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl, Bundle params, OnPaymentListener listener) {
        // A failed SSL handshake is reported as -6767 without triggering the return URL.
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {//SSL Error identified
            ELogger.e(TAG, "SSL handshake error");
            Intent data = Utils.buildExtra(-6767, errorCode + ":" + description, "");
            listener.onFinish(-6767, data, false);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error, Bundle params, OnPaymentListener listener) {
    }

    @Override
    public void onWebViewReady(OnPaymentListener listener) {
        if (!Utils.isNetworkAvailable(context)) {
            listener.onNoNetwork();
        } else {
            listener.loadPage(Utils.buildPaymentURL(context, params, paymentGateway));
        }
    }

    /**
     * Counts paymentTimeOut seconds with a log each second, e.g. 300 gives 300000 ms, then reports
     * expiry and clears the flag. onPaymentTimeoutStarted is called before the countdown begins.
     */
    public void startPaymentTimer(int paymentTimeOut, final OnPaymentListener listener) {
        paymentTimer = new CountDownTimer(paymentTimeOut * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ELogger.d(TAG, "onTick():: payment timer");
            }

            @Override
            public void onFinish() {
                ELogger.d(TAG, "goFinish():: payment timer");
                listener.onPaymentExpired();
                timerHasStart = false;
            }
        };

        listener.onPaymentTimeoutStarted();
        ELogger.d(TAG, "payment time-out started");
        paymentTimer.start();
        timerHasStart = true;
    }

    /**
     * Does nothing if no timer was ever created.
     */
    public void stopPaymentTimer() {
        if (paymentTimer != null) {
            paymentTimer.cancel();
            timerHasStart = false;
        }
    }

    @Override
    public void cleanUp() {
        // Cancelling here stops onPaymentExpired from reaching the listener after cleanup.
        stopPaymentTimer();
    }
}
