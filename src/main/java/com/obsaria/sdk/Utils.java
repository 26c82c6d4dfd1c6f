/*
 * Static helpers behind the payment screen: building the gateway URL from the payment bundle,
 * checking the network, turning a return URL's query into JSON text, and packing a result into the
 * Intent the merchant app receives.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Utils {
    /** The result Intent of a payment: TxnStatus, TxnMessage and the gateway's RawResponse. */
    public static Intent buildExtra(int status, String message, String rawResponse) {
        Intent data = new Intent();
        data.putExtra("TxnStatus", status);
        data.putExtra("TxnMessage", message);
        data.putExtra("RawResponse", rawResponse);
        return data;
    }

    /**
     * Keeps everything before the first '?', so a/b?x=1 gives a/b, and a URL without one comes
     * back unchanged.
     */
    public static String getURLWithoutParameters(String url) {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /** The URI's query parameters as the text of a JSON object. */
    public static String convertQueryToJSON(Uri uri) {
        // LinkedHashMap keeps the query's order and every value stays a string, so
        // TxnStatus=0&TxnMessage=Approved becomes {"TxnStatus":"0","TxnMessage":"Approved"}; a
        // repeated name keeps only its first value.
        Map<String, String> query = new LinkedHashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            query.put(name, uri.getQueryParameter(name));
        }
        return new JSONObject(query).toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as unavailable.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The gateway URL with each entry of the payment bundle appended as a query parameter. */
    public static String buildPaymentURL(Context context, Bundle params, String paymentGateway) {
        Uri.Builder builder = Uri.parse(paymentGateway).buildUpon();
        for (String key : params.keySet()) {
            // Each value is turned into text and URL-encoded, so an int PaymentTimeOut of -1 is
            // sent as -1 and a URL value has its colon and slashes escaped.
            builder.appendQueryParameter(key, String.valueOf(params.get(key)));
        }
        return builder.build().toString();
    }
}
