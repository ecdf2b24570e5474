/*
 * Runs a payment flow inside a WebView and reports its outcome as the activity result. onCreate
 * sets a default RESULT_CANCELED and installs a WebViewClient that checks each page start for a
 * path ending in RETURN_PAGE. Only then does it post the URL-encoded FIELDS form to the "url"
 * extra, so even the first redirect is watched.
 */
package com.brirenor.mall.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Posts a payment form (the String extras below) to the "url" extra and shows the payment pages.
 * Finishes with RESULT_OK when the flow reaches the return page with status 1, and with
 * RESULT_CANCELED when it returns otherwise or the user leaves.
 */
public class PaymentWebViewActivity extends Activity {

    /**
     * Every name is always sent, in this order, with an empty value for a missing extra.
     */
    static final String[] FIELDS = {"source", "language_id", "currency_id", "customer_id", "store", "amount", "payment_type"};
    static final String RETURN_PAGE = "msdReturn.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                if (uri.getPath() != null && uri.getPath().endsWith(RETURN_PAGE)) {
                    setResult("1".equals(uri.getQueryParameter("status")) ? RESULT_OK : RESULT_CANCELED);
                    finish();
                }
            }
        });
        setContentView(webView);
        setResult(RESULT_CANCELED);

        Uri.Builder form = new Uri.Builder();
        for (String field : FIELDS) {
            String value = getIntent().getStringExtra(field);
            form.appendQueryParameter(field, value == null ? "" : value);
        }
        // Uri.Builder percent-encodes each value, so the body is an ASCII string like
        // source=app&amount=10.
        webView.postUrl(getIntent().getStringExtra("url"), form.build().getEncodedQuery().getBytes());
    }
}
