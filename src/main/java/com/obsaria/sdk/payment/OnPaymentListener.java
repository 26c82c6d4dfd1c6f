/*
 * Callbacks through which HostInteractor asks the payment screen to load pages, read the page by
 * script, show the WebView, warn of the timeout, or end with a result.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.webkit.WebView;

/**
 * The payment screen, as HostInteractor reports to it.
 */
public interface OnPaymentListener {
    void onFinish(int status, Intent data, boolean triggerReturnUrl);

    void onReadJSON(WebView view);

    void onDisplayWebView();

    void onReadCancelURL(WebView view);

    void onPaymentTimeoutStarted();

    void onPaymentExpired();

    void onNoNetwork();

    void loadPage(String url);
}
