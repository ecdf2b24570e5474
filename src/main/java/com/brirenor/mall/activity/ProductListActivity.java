/*
 * Shows a product list fetched by posting a form to a URL from the launching intent, and offers it
 * as either a list or a grid over one shared model list. onCreate wires the views and calls
 * loadContent, which runs the GetData task. The task's result goes to the network connection with
 * a listener that parses JSON into the shared list and builds both adapters. The four sort icons
 * reorder that list in place and refresh both adapters, and the toolbar menu switches between
 * login and logout entries depending on the stored account.
 */
package com.brirenor.mall.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.GetProductByCategoryRecyclerGridAdapter;
import com.brirenor.mall.adapters.GetProductByCategoryRecyclerListAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetProductByCategoryModel;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.GridAutofitLayoutManager;
import com.brirenor.mall.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

/**
 * Implementing View.OnClickListener lets the four sort icons and the view toggle all route through
 * onClick, which tells them apart by view id.
 */
public class ProductListActivity extends AppCompatActivity implements View.OnClickListener {

    private SwipeRefreshLayout refresh;
    private CoordinatorLayout coordinatorLayout;
    /**
     * The icon for the active sort order is drawn pink and the other three white; a refresh resets
     * all four to white, since the reloaded list has not been sorted here.
     */
    private ImageView sortA, sortZ, sort1, sort9, imageView;
    /**
     * Both views get adapters over the same list, and only their visibility decides which one is
     * seen, so switching between them needs no reload.
     */
    private RecyclerView recyclerViewList, recyclerViewGrid;
    GetProductByCategoryRecyclerListAdapter listAdapter;
    GetProductByCategoryRecyclerGridAdapter gridAdapter;
    /**
     * Stays null until the first response is parsed, so sort clicks before then do nothing; each
     * load replaces it with a new list rather than changing the old one.
     */
    List<GetProductByCategoryModel> getProductByCategoryModelList;
    /**
     * One instance serves both the product list parsing and the stored login JSON in the menu
     * code.
     */
    Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        setContentView(R.layout.activity_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(Utils.replaceText(getIntent().getStringExtra("tab_title")));
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_list_coordinator_layout);
        refresh = (SwipeRefreshLayout) findViewById(R.id.activity_list_refresh);
        sortA = (ImageView) findViewById(R.id.activity_list_sort_a);
        sortZ = (ImageView) findViewById(R.id.activity_list_sort_z);
        sort1 = (ImageView) findViewById(R.id.activity_list_sort_1);
        sort9 = (ImageView) findViewById(R.id.activity_list_sort_9);
        imageView = (ImageView) findViewById(R.id.activity_list_view);
        recyclerViewList = (RecyclerView) findViewById(R.id.activity_list_recycler_view_list);
        recyclerViewGrid = (RecyclerView) findViewById(R.id.activity_list_recycler_view_grid);
        recyclerViewList.setLayoutManager(new LinearLayoutManager(this));
        // The grid layout manager is given 180 dp converted to pixels for this display's density.
        recyclerViewGrid.setLayoutManager(new GridAutofitLayoutManager(this, Utils.convertDpToPixel(180, this)));
        recyclerViewList.setItemAnimator(new DefaultItemAnimator());
        recyclerViewGrid.setItemAnimator(new DefaultItemAnimator());
        // The list is shown first; the grid is made invisible rather than gone, and the toggle in
        // onClick swaps the two visibilities.
        recyclerViewGrid.setVisibility(View.INVISIBLE);

        imageView.setOnClickListener(this);
        sortA.setOnClickListener(this);
        sortZ.setOnClickListener(this);
        sort1.setOnClickListener(this);
        sort9.setOnClickListener(this);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets every sort highlight before reloading, because the fresh list will no
                // longer match any previously chosen order.
                sortA.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_a));
                sortZ.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_z));
                sort1.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_1));
                sort9.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_9));

                loadContent();
            }
        });

        // Initial load; the same method is reused by pull-to-refresh.
        loadContent();
    }

    /**
     * Builds the form fields and starts a background post to the intent's "url" extra; the spinner
     * is turned on here and switched off in GetData.onPostExecute.
     */
    void loadContent() {
        refresh.setRefreshing(true);
        String name = getIntent().getStringExtra("name");
        String category = getIntent().getStringExtra("category");

        List<Pair<String, String>> list = new ArrayList<>();
        // "name" takes precedence over "category": with name "shoe" and category "5", only
        // name=shoe is sent; if both extras are null, neither field is added and only the ids go
        // out.
        if (name != null) {
            list.add(Pair.create("name", name));
        } else if (category != null) {
            list.add(Pair.create("category", category));
        }
        // Customer and currency ids are sent on every request, whatever the filter.
        list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        list.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));

        // The URL is passed as the task's single parameter and read as params[0] in
        // doInBackground.
        new GetData(list).execute(getIntent().getStringExtra("url"));
    }

    @Override
    public void onClick(View v) {
        // Each sort icon maps to a sortData code: a-z is 2, z-a is 3, 1-9 is 0 and 9-1 is 1.
        switch (v.getId()) {
            case R.id.activity_list_sort_a:
                // Without loaded data there is nothing to sort, so the icons are left unchanged
                // too.
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_pink_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_9));

                    // a - z
                    sortData(2, getProductByCategoryModelList);
                }
                break;
            case R.id.activity_list_sort_z:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_pink_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_9));

                    // z - a
                    sortData(3, getProductByCategoryModelList);
                }
                break;
            case R.id.activity_list_sort_1:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_pink_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_9));

                    // 1 - 9
                    sortData(0, getProductByCategoryModelList);
                }
                break;
            case R.id.activity_list_sort_9:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_pink_sort_9));

                    // 9 - 1
                    sortData(1, getProductByCategoryModelList);
                }
                break;
            case R.id.activity_list_view:
                // The pink grid-lines icon is shown while the grid is visible, so matching it (by
                // comparing drawable constant states) means switch to the list and show the
                // grid-view icon; any other drawable switches to the grid.
                if (imageView.getDrawable().getConstantState().equals(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_pink_grid_lines).getConstantState())) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_pink_grid_view));
                    recyclerViewList.setVisibility(View.VISIBLE);
                    recyclerViewGrid.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(ProductListActivity.this, R.drawable.app_icon_pink_grid_lines));
                    recyclerViewList.setVisibility(View.INVISIBLE);
                    recyclerViewGrid.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Sorts the given list in place, then tells both adapters to redraw; an unknown type skips
     * sorting but still notifies them.
     */
    private void sortData(int type, List<GetProductByCategoryModel> getProductByCategoryModelList) {
        switch (type) {
            case 0://1-9
                Collections.sort(getProductByCategoryModelList, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(final GetProductByCategoryModel object1, final GetProductByCategoryModel object2) {
                        // The price key is special_price parsed as a double when non-empty,
                        // otherwise product_total_price, so special_price must be non-null and
                        // empty or numeric. Example: item A with special_price "15.5" and total
                        // 20.0 keys to 15.5, item B with special_price "" and total 18.0 keys to
                        // 18.0, so A comes first.
                        return Double.compare(object1.special_price.isEmpty()?object1.product_total_price:Double.parseDouble(object1.special_price), object2.special_price.isEmpty()?object2.product_total_price:Double.parseDouble(object2.special_price));
                    }
                });
                break;
            case 1://9-1
                Collections.sort(getProductByCategoryModelList, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(final GetProductByCategoryModel object1, final GetProductByCategoryModel object2) {
                        // Same key as the ascending case, with the operands swapped to give
                        // highest price first.
                        return Double.compare(object2.special_price.isEmpty()?object2.product_total_price:Double.parseDouble(object2.special_price), object1.special_price.isEmpty()?object1.product_total_price:Double.parseDouble(object1.special_price));
                    }
                });
                break;
            case 2://a-z
                Collections.sort(getProductByCategoryModelList, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(final GetProductByCategoryModel object1, final GetProductByCategoryModel object2) {
                        // Case-insensitive, so "apple" and "Apple" count as equal and "banana"
                        // still follows "Apple".
                        return object1.product_name.compareToIgnoreCase(object2.product_name);
                    }
                });
                break;
            case 3://z-a
                Collections.sort(getProductByCategoryModelList, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(final GetProductByCategoryModel object1, final GetProductByCategoryModel object2) {
                        // Operands swapped for reverse alphabetical order.
                        return object2.product_name.compareToIgnoreCase(object1.product_name);
                    }
                });
                break;
        }

        // Either adapter may still be null if the last response was empty, hence the separate
        // checks.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts the form off the main thread and returns the HTTP status code with the body text,
     * which onPostExecute hands on for parsing.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        private List<Pair<String, String>> list;
        private String url;

        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            // Kept so the callback in onPostExecute can pass the same URL to both adapters.
            url = params[0];
            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], list);
            try {
                // The body is read here, on the background thread, since reading it is a network
                // operation.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                // Any exception while taking the code or body, including from a null response,
                // collapses into HTTP_UNKNOWN with an empty body, so onPostExecute always gets a
                // pair.
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> pair) {
            super.onPostExecute(pair);
            // Stopping the spinner is posted to the main thread's queue instead of done directly,
            // so it runs after the current message finishes.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });
            // The listener and the status/body pair go to the shared connection object, which
            // decides which callback to invoke.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String result) {
                    Type listType = new TypeToken<ArrayList<GetProductByCategoryModel>>() {
                    }.getType();
                    // The type token is needed because a generic list type cannot be passed to
                    // Gson as a plain class.
                    getProductByCategoryModelList = gson.fromJson(result, listType);

                    // On an empty result, both views are emptied and the snackbar is shown.
                    if (!getProductByCategoryModelList.isEmpty()) {
                        // New adapters are built for each load, each given the coordinator layout
                        // (for their own snackbars) and the request URL.
                        listAdapter = new GetProductByCategoryRecyclerListAdapter(ProductListActivity.this, coordinatorLayout, getProductByCategoryModelList, url);
                        recyclerViewList.setAdapter(listAdapter);
                        gridAdapter = new GetProductByCategoryRecyclerGridAdapter(ProductListActivity.this, coordinatorLayout, getProductByCategoryModelList, url);
                        recyclerViewGrid.setAdapter(gridAdapter);
                    } else {
                        recyclerViewList.setAdapter(null);
                        recyclerViewGrid.setAdapter(null);
                        Snackbar.make(coordinatorLayout, R.string.no_product_found, Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String result) {
                    // The error text from the connection is shown as is.
                    Snackbar.make(coordinatorLayout, result, Snackbar.LENGTH_LONG).show();
                }
            }, pair);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops items inflated by onCreateOptionsMenu or a previous call from being
        // added twice.
        menu.clear();
        String login = SharedPref.getInstance(this).getAccount();
        // An empty stored account string means logged out.
        if (login.isEmpty()) {
            getMenuInflater().inflate(R.menu.login, menu);
        } else {
            getMenuInflater().inflate(R.menu.logout, menu);
            MenuItem item = menu.findItem(R.id.action_profile);
            // The stored account is JSON for a login model; its first customer entry supplies the
            // name in the "view ... profile" title.
            LoginModel loginModel = gson.fromJson(login, LoginModel.class);
            item.setTitle(getString(R.string.view) + " " +
                    Utils.getAccountName(loginModel.customer.get(0)) +
                    " " + getString(R.string.profile));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String login = SharedPref.getInstance(this).getAccount();
        if (login.isEmpty()) {
            getMenuInflater().inflate(R.menu.login, menu);
        } else {
            getMenuInflater().inflate(R.menu.logout, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow closes this screen rather than navigating to a fixed parent.
                finish();
                break;
            case R.id.action_cart:
                Core.getInstance().getNavigator().startActivity(this, CartActivity.class, "", "");
                break;
            case R.id.action_login:
                Core.getInstance().getNavigator().startActivity(this, LoginActivity.class, "", "");
                break;
            case R.id.action_logout:
                // Logging out removes the stored account and barcode, then reopens this screen
                // with the same four extras so the menu and product data load again for the
                // logged-out state.
                SharedPref.getInstance(this).deleteAccount();
                SharedPref.getInstance(this).deleteBarcode();
                List<Pair<String, String>> list = new ArrayList<>();
                list.add(Pair.create("tab_title", getIntent().getStringExtra("tab_title")));
                list.add(Pair.create("name", getIntent().getStringExtra("name")));
                list.add(Pair.create("category", getIntent().getStringExtra("category")));
                list.add(Pair.create("url", getIntent().getStringExtra("url")));
                Core.getInstance().getNavigator().startActivityWithoutBack(this, ProductListActivity.class, list);
                break;
            case R.id.action_profile:
                Core.getInstance().getNavigator().startActivity(this, ProfileActivity.class, "", "");
                break;
            case R.id.action_settings:
                Core.getInstance().getNavigator().startActivity(this, SettingActivity.class, "", "");
                break;
        }
        // The superclass is called for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }
}
