/*
 * Shows a product description or help text in a zoomable WebView, with the source picked by the
 * "type" intent extra: inline HTML, a URL to load, or a form post whose JSON reply is parsed. On
 * the post path an AsyncTask sends the request off the main thread and returns the HTTP status and
 * body. It then hands both to the shared network connection with a listener. That listener renders
 * the first FAQ entry or shows the error text in a snackbar, and onDestroy stops a task that is
 * still running.
 */
package com.brirenor.mall.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Pair;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.enums.Web;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetFaqModel;
import com.brirenor.mall.net.NetConnection;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class ProductDetailDescriptionActivity extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout;
    private WebView webView;
    private Gson gson;
    /**
     * Set only on the GET_DATA path, so onDestroy uses a null check to tell whether a post was
     * started.
     */
    private GetData async;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new Gson();
        setContentView(R.layout.activity_product_detail_description);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getIntent().getStringExtra("title"));
            actionBar.setHomeAsUpIndicator(R.drawable.app_icon_white_x);
        }

        coordinatorLayout = findViewById(R.id.activity_product_detail_description_coordinator_layout);

        webView = findViewById(R.id.activity_product_detail_description_web_view);
        // Overview mode with a wide viewport zooms the page out so its full width fits the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        String type = getIntent().getStringExtra("type");
        String content = getIntent().getStringExtra("web_content");
        // A missing or unrecognised type matches no branch and leaves the WebView empty.
        if (type != null) {
            if (type.equals(Web.PRODUCT_DESCRIPTION.name())) {
                // "web_content" is taken as the HTML itself here, but as a URL in the next branch.
                // loadData reads non-base64 data as a URL: a '#' would end it and "%xx" stand for
                // a byte, so both are escaped.
                webView.loadData(content.replace("%", "%25").replace("#", "%23"), "text/html; charset=utf-8", "UTF-8");
            } else if (type.equals(Web.LOAD_URL.name())) {
                // Here "web_content" holds an address, and the WebView fetches it itself.
                webView.loadUrl(content);
            } else if (type.equals(Web.GET_DATA.name())) {
                List<Pair<String, String>> list = new ArrayList<>();
                // The list is never filled, so the post to the "url" extra carries no form fields.
                async = new GetData(list);
                async.execute(getIntent().getStringExtra("url"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A post still running ends with the screen: its spinner is closed and its result is
        // dropped.
        if (async != null) {
            async.cancel(true);
            async.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up button, drawn with the white X icon, closes the screen instead of
                // navigating to a parent.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Produces a pair of the HTTP status code and the response body text.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        private List<Pair<String, String>> list;
        private ProgressDialog progressDialog;
        private String url;

        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ProductDetailDescriptionActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // The dialog cannot be dismissed by the user. Only onPostExecute or onDestroy closes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            // Kept so onPostExecute can choose how to handle the reply by which endpoint was
            // called.
            url = params[0];
            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], list);
            Pair<Integer, String> result;
            try {
                // A null response or body throws inside this try, so every failure ends in the
                // catch below.
                result = Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                // On any failure the pair becomes HTTP_UNKNOWN with an empty body rather than an
                // exception.
                result = Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> pair) {
            super.onPostExecute(pair);

            progressDialog.dismiss();

            // The listener and the result pair are passed together, and only the two callbacks
            // below decide what the user sees.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String result) {

                    // Only the FAQ endpoint is handled, so a successful reply from any other URL
                    // changes nothing.
                    switch (url) {
                        case "https://shop.example/shop_api/getFaq.php":
                            if (result != null) {
                                Type type = new TypeToken<ArrayList<GetFaqModel>>() {
                                }.getType();
                                // The reply is read as a JSON array of FAQ entries, and only the
                                // first entry's description is shown.
                                List<GetFaqModel> faqList = gson.fromJson(result, type);

                                if (!faqList.isEmpty()) {
                                    String content = "";
                                    // API 24 and later need the mode flag, while older releases
                                    // only have the one-argument overload.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // fromHtml turns the markup into styled text and toString
                                        // keeps only its characters, so "<b>Hi</b>" becomes "Hi"
                                        // before it is loaded.
                                        content = Html.fromHtml(faqList.get(0).description, Html.FROM_HTML_MODE_LEGACY).toString();
                                    } else {
                                        //noinspection deprecation
                                        content = Html.fromHtml(faqList.get(0).description).toString();
                                    }

                                    // Uses the same escaping of '%' and '#' as the inline
                                    // description branch, since loadData reads the text the same
                                    // way.
                                    webView.loadData(content.replace("%", "%25").replace("#", "%23"), "text/html; charset=utf-8", "UTF-8");
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onError(String result) {
                    // The error text reported by the connection is shown as a long snackbar over
                    // the coordinator layout.
                    Snackbar.make(coordinatorLayout, result, Snackbar.LENGTH_LONG).show();
                }
            }, pair);

        }
    }
}
