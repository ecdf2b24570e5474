/*
 * Shows one shop's details, fetched by the shop id passed in the launching intent. onCreate reads
 * the shop_title and shop_id extras and starts GetData, which posts the id on a worker thread and
 * hands the code and body to NetConnection with a listener. onConnected parses ShopDetailsModel,
 * fills an image pager, the text fields and an optional map row, and keeps the data in dataModel
 * for the map tap. Scrolling moves the top image area at half the scroll distance. The options
 * menu shows login or logout items depending on whether SharedPref holds an account.
 */
package com.brirenor.mall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.ShopDetailPagerAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.models.ProductImageModel;
import com.brirenor.mall.models.ShopDetailsModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

public class ShopDetailActivity extends AppCompatActivity implements View.OnClickListener, ObservableScrollViewCallbacks {
    private ActionBar actionBar;
    private CoordinatorLayout coordinatorLayout;
    private ObservableScrollView scrollView;
    private RelativeLayout topLayout;
    private ProgressBar progressBar;
    private ViewPager viewPager;
    private CirclePageIndicator circlePageIndicator;
    /**
     * Both come from intent extras in onCreate. The logout path reads the same extras again to
     * relaunch this screen.
     */
    private String id, title;
    private TextView name, address, operationHour, email, phone;
    private LinearLayout coordinateLayout;
    /**
     * Stays null until a response with status 1 arrives. onClick checks it before parsing
     * coordinates.
     */
    private ShopDetailsModel.DataModel dataModel;
    Gson gson;
    HashMap<String, String> hMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        hMap = new HashMap<>();
        setContentView(R.layout.activity_shop_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The toolbar title is the shop_title extra that is also stored in title.
            actionBar.setTitle(getIntent().getStringExtra("shop_title"));
        }
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_shop_detail_coordinator_layout);
        scrollView = (ObservableScrollView) findViewById(R.id.activity_shop_detail_scroll_view);
        topLayout = (RelativeLayout) findViewById(R.id.activity_shop_detail_top_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        viewPager = (ViewPager) findViewById(R.id.activity_shop_detail_viewpager);
        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.activity_shop_detail_indicator);
        name = (TextView) findViewById(R.id.activity_shop_detail_name);
        address = (TextView) findViewById(R.id.activity_shop_detail_address);
        operationHour = (TextView) findViewById(R.id.activity_shop_detail_operation_hour);
        email = (TextView) findViewById(R.id.activity_shop_detail_email);
        phone = (TextView) findViewById(R.id.activity_shop_detail_phone);
        coordinateLayout = (LinearLayout) findViewById(R.id.activity_shop_detail_coordinate_layout);
        TextView coordinate = (TextView) findViewById(R.id.activity_shop_detail_coordinate);

        scrollView.setScrollViewCallbacks(this);
        coordinate.setOnClickListener(this);

        title = getIntent().getStringExtra("shop_title");
        id = getIntent().getStringExtra("shop_id");

        // The request form carries a single field, shop_id, taken from the intent.
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(Pair.create("shop_id", id));
        // The request starts from onCreate, so every new instance of this screen, including the
        // one relaunched after logout, fetches again.
        new GetData(list).execute("https://app.example/merchant/Api/ShopDetails.php");
    }

    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        private ProgressDialog progressDialog;
        private List<Pair<String, String>> list;
        private String url;

        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ShopDetailActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // The blocking dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... urls) {
            url = urls[0];
            // The first execute argument is the endpoint. The request runs off the main thread.
            Response response = Core.getInstance().getNetConnection().postRequestForm(urls[0], this.list);
            try {
                // A null response or body, or a failure while reading it, is caught and becomes
                // HTTP_UNKNOWN with an empty body.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            super.onPostExecute(result);
            // The inline progress bar and the dialog are both cleared before the result is
            // dispatched, whether the request succeeded or failed.
            progressBar.setVisibility(View.GONE);
            progressDialog.dismiss();
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String data) {
                    // Only the shop-details URL has a case. Other URLs reach default and are
                    // ignored.
                    switch (url) {
                        case "https://app.example/merchant/Api/ShopDetails.php":
                            ShopDetailsModel model = gson.fromJson(data, ShopDetailsModel.class);
                            // Gson returns null for an empty body, so an empty reply reaches the
                            // content_error branch.
                            if (model != null) {
                                // Status 1 means success. Any other status shows the server's
                                // message, and the scroll view keeps its layout visibility.
                                if (model.status == 1) {
                                    scrollView.setVisibility(View.VISIBLE);
                                    dataModel = model.data;
                                    // The pager order is the logo first, then the front photo,
                                    // then the gallery images in response order. Empty logo or
                                    // photo strings are skipped. For example, an empty logo, a set
                                    // front photo and two gallery images give three pages, with
                                    // the front photo first.
                                    List<ProductImageModel> list = new ArrayList<>();
                                    if (!dataModel.shop_logo.isEmpty()) {
                                        ProductImageModel item = new ProductImageModel();
                                        item.image = dataModel.shop_logo;
                                        list.add(0, item);
                                    }
                                    if (!dataModel.shop_front_photo.isEmpty()) {
                                        ProductImageModel item = new ProductImageModel();
                                        item.image = dataModel.shop_front_photo;
                                        list.add(item);
                                    }
                                    for (int i = 0; i < dataModel.image.size(); i++) {
                                        ProductImageModel item = new ProductImageModel();
                                        item.image = dataModel.image.get(i).shop_image_url;
                                        list.add(item);
                                    }
                                    ShopDetailPagerAdapter shopDetailPagerAdapter = new ShopDetailPagerAdapter(ShopDetailActivity.this, list);
                                    viewPager.setAdapter(shopDetailPagerAdapter);
                                    // The indicator is bound after the adapter is set, so it
                                    // counts the pages just built.
                                    circlePageIndicator.setViewPager(viewPager);
                                    name.setText(dataModel.shop_name);
                                    // The address shows as "line1 line2 line3, city, state". Parts
                                    // are joined as given.
                                    address.setText(dataModel.address1 + " " + dataModel.address2 + " " + dataModel.address3 + ", " + dataModel.city + ", " + dataModel.state);
                                    // Hours show as "opening - closing".
                                    operationHour.setText(dataModel.opening + " - " + dataModel.closing);
                                    email.setText(dataModel.email);
                                    phone.setText(dataModel.phone_number);
                                    // The map row appears only when both coordinates are
                                    // non-empty. This is the only way the user can reach the
                                    // coordinate tap handler.
                                    if (!dataModel.latitude.isEmpty() && !dataModel.longitude.isEmpty()) {
                                        coordinateLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        coordinateLayout.setVisibility(View.GONE);
                                    }
                                } else {
                                    Snackbar.make(coordinatorLayout, model.message, Snackbar.LENGTH_LONG).show();
                                }
                            } else {
                                Snackbar.make(coordinatorLayout, getString(R.string.content_error), Snackbar.LENGTH_LONG).show();
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onError(String error) {
                    Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG).show();
                }
            }, result);
        }
    }


    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // The top area moves down by half the scroll offset, using integer division. For example,
        // scrollY 101 gives a translation of 50.
        topLayout.setTranslationY(scrollY / 2);
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-applies the half-speed translation for the scroll position restored from state, so
        // the header does not jump on the next scroll.
        onScrollChanged(scrollView.getCurrentScrollY(), false, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_shop_detail_coordinate:
                if (dataModel != null) {
                    // Builds a geo URI centred at 0,0 whose query is "@lat,lon", formatted with
                    // Locale.ENGLISH so the decimal separator is a dot. For example, lat "3.1" and
                    // lon "101.6" give the query "@3.100000,101.600000" before encoding. A
                    // coordinate that is not numeric makes parseDouble throw
                    // NumberFormatException.
                    String mapScheme = String.format(Locale.ENGLISH, "geo:0,0?q=");
                    String uri = mapScheme + Uri.encode(String.format(Locale.ENGLISH, "%s@%f,%f", "",
                            Double.parseDouble(dataModel.latitude), Double.parseDouble(dataModel.longitude),
                            "UTF-8"));
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(uri)));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears the menu and re-inflates it each time it is prepared, so it follows the current
        // login state. When logged in, the profile item's title is built from the first customer
        // entry of the saved login.
        menu.clear();
        String loginStr = SharedPref.getInstance(ShopDetailActivity.this).getAccount();
        if (loginStr.isEmpty()) {
            getMenuInflater().inflate(R.menu.login, menu);
        } else {
            getMenuInflater().inflate(R.menu.logout, menu);
            MenuItem item = menu.findItem(R.id.action_profile);
            LoginModel loginModel = gson.fromJson(loginStr, LoginModel.class);
            item.setTitle(getString(R.string.view) + " " + Utils.getAccountName(loginModel.customer.get(0)) + " " + getString(R.string.profile));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the same menu choice as onPrepareOptionsMenu, which clears and rebuilds it
        // before each display.
        String loginStr = SharedPref.getInstance(ShopDetailActivity.this).getAccount();
        if (loginStr.isEmpty()) {
            getMenuInflater().inflate(R.menu.login, menu);
        } else {
            getMenuInflater().inflate(R.menu.logout, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Core.getInstance().getNavigator().startActivity(ShopDetailActivity.this, SettingActivity.class, "", "");
                break;
            case R.id.action_profile:
                Core.getInstance().getNavigator().startActivity(ShopDetailActivity.this, ProfileActivity.class, "", "");
                break;
            case R.id.action_login:
                Core.getInstance().getNavigator().startActivity(ShopDetailActivity.this, LoginActivity.class, "", "");
                break;
            case R.id.action_logout:
                // Logging out deletes the saved account and barcode. It then relaunches this
                // screen with the same title and id and no back entry, so the new instance fetches
                // again and builds a logged-out menu.
                SharedPref.getInstance(ShopDetailActivity.this).deleteAccount();
                SharedPref.getInstance(ShopDetailActivity.this).deleteBarcode();
                List<Pair<String, String>> list = new ArrayList<>();
                list.add(Pair.create("shop_title", getIntent().getStringExtra("shop_title")));
                list.add(Pair.create("shop_id", getIntent().getStringExtra("shop_id")));
                Core.getInstance().getNavigator().startActivityWithoutBack(ShopDetailActivity.this, ShopDetailActivity.class, list);
                break;
            case R.id.action_cart:
                Core.getInstance().getNavigator().startActivity(ShopDetailActivity.this, CartActivity.class, "", "");
                break;
            case android.R.id.home:
                // The up arrow finishes this screen and returns true. Other handled items break
                // out and fall through to super.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
