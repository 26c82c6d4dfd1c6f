/*
 * Gives the SDK one shared instance that decides which payment gateway a payment goes to, falling
 * back to the production gateway when the payment bundle names none.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Entry point shared by the SDK's screens.
 */
public class EGHL {
    /** The production gateway, used when the payment bundle names none. */
    private static final String PRODUCTION_GATEWAY = "https://securepay.e-ghl.com/ipg/payment.aspx";
    private static EGHL instance;

    /**
     * Synchronized, so two threads calling it first cannot each create an instance.
     */
    public static synchronized EGHL getInstance() {
        if (instance == null) instance = new EGHL();
        return instance;
    }

    /**
     * The gateway URL given in the bundle's PaymentGateway extra, or the production gateway when
     * that is absent or empty.
     */
    public String readPaymentGateway(Context context, Bundle params) {
        String paymentGateway = params.getString("PaymentGateway");
        return TextUtils.isEmpty(paymentGateway) ? PRODUCTION_GATEWAY : paymentGateway;
    }
}
