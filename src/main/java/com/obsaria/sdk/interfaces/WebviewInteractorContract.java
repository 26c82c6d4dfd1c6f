/*
 * Contract by which a screen forwards its WebView callbacks, each with the payment bundle and the
 * screen itself as listener, to one object that decides how the payment page proceeds.
 */
package com.obsaria.sdk.interfaces;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * What a screen's WebViewClient hands on to the object that drives its payment page; T is the
 * screen that it reports to.
 */
public interface WebviewInteractorContract<T> {
    void handleShouldInterceptRequest(WebView view, String url, Bundle params, T listener);

    void onPageStarted(WebView view, String url, Bundle params, T listener);

    void onPageFinished(WebView view, String url, Bundle params, T listener);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl, Bundle params, T listener);

    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error, Bundle params, T listener);

    /**
     * PaymentActivity calls this once its WebViewClient is set, and calls cleanUp from onDestroy.
     */
    void onWebViewReady(T listener);

    void cleanUp();
}
