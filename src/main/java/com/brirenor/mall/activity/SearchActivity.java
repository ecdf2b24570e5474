/*
 * Runs a product search screen. Each edit of the action-bar text field posts the query to a server
 * in a background task, and the parsed product list feeds both a list and a grid RecyclerView,
 * only one of which is visible at a time. loadContent places a "Searching ... " label at the top
 * of the layout and starts GetData. GetData hands the response to the connection listener, which
 * removes that label, shows the content and builds fresh adapters over the shared product list.
 * The sort icons reorder that same list in place, so sorting does nothing until a search has
 * returned. The options menu shows login or logout items depending on whether an account string is
 * stored.
 */
package com.brirenor.mall.activity;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * Acts as the click listener for the four sort icons and the list/grid toggle. The fields below
 * are shared between the UI callbacks and the result of the most recent GetData task.
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener {

    private CoordinatorLayout coordinatorLayout;
    private LinearLayout layout;
    private SwipeRefreshLayout refresh;
    /**
     * The 1 and 9 icons order by price, ascending and descending, and A and Z order by name,
     * ascending and descending. The chosen icon is drawn pink and the other three white.
     */
    private ImageView sortA, sortZ, sort1, sort9;
    private LinearLayout contentLayout;
    private ImageView imageView;
    private RecyclerView recyclerViewList;
    private RecyclerView recyclerViewGrid;
    private GetProductByCategoryRecyclerListAdapter listAdapter;
    private GetProductByCategoryRecyclerGridAdapter gridAdapter;
    /**
     * Null until the first successful search, then replaced by each new result. Both adapters are
     * built over this list, and sortData reorders it in place.
     */
    private List<GetProductByCategoryModel> getProductByCategoryModelList;
    /**
     * Holds the last non-empty query, which pull-to-refresh sends again.
     */
    private String searchText;
    /**
     * Holds the most recently started task. A cancelled task stays here, so isCancelled() is what
     * the text watcher and the refresh listener check before acting on it.
     */
    private GetData getData;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        gson = new Gson();
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            LayoutInflater inflate = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflate.inflate(R.layout.custom_search_action_bar, null);

            EditText editText = customView.findViewById(R.id.custom_action_bar_search);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Any non-empty text starts a new search on every keystroke. An unfinished
                    // earlier task is cancelled first, and AsyncTask then calls onCancelled
                    // instead of onPostExecute, so that task's listener never runs.
                    if (!charSequence.toString().isEmpty()) {
                        if (getData != null && !getData.isCancelled()) {
                            getData.cancel(true);

                            // A cancelled task cannot remove its own label, so when the layout
                            // holds two children, the first one (added at index 0 by loadContent)
                            // is dropped here. Example: typing "ab" adds a label for "a" (two
                            // children); then "b" cancels that task, removes the label, and
                            // loadContent adds a new one, leaving two children again.
                            if (layout.getChildCount() == 2) {
                                layout.removeViewAt(0);
                            }
                        }

                        searchText = charSequence.toString();
                        loadContent(charSequence.toString());

                    } else {
                        // Clearing the field acts only when a task exists, is not already
                        // cancelled and a result list exists. The adapters are always set together
                        // with that list in onConnected, so they are non-null here. After this,
                        // getData is cancelled, so pull-to-refresh just stops its spinner.
                        if (getData != null && !getData.isCancelled()) {

                            if (getProductByCategoryModelList != null) {
                                getData.cancel(true);
                                getProductByCategoryModelList.clear();

                                listAdapter.notifyDataSetChanged();
                                gridAdapter.notifyDataSetChanged();

                                if (layout.getChildCount() == 2) {
                                    layout.removeViewAt(0);
                                }
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // The custom view holding the search field takes the title's place, which is why the
            // title is set empty.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
            actionBar.setTitle("");
        }

        coordinatorLayout = findViewById(R.id.activity_search_coordinator_layout);
        layout = findViewById(R.id.activity_search_layout);
        refresh = findViewById(R.id.activity_search_refresh);
        sortA = findViewById(R.id.activity_search_sort_a);
        sortZ = findViewById(R.id.activity_search_sort_z);
        sort1 = findViewById(R.id.activity_search_sort_1);
        sort9 = findViewById(R.id.activity_search_sort_9);
        contentLayout = findViewById(R.id.activity_search_content_layout);
        imageView = findViewById(R.id.activity_search_view);
        recyclerViewList = findViewById(R.id.activity_search_recycler_view_list);
        recyclerViewGrid = findViewById(R.id.activity_search_recycler_view_grid);

        recyclerViewList.setLayoutManager(new LinearLayoutManager(this));
        // The grid manager gets a column size of 180dp, converted to pixels for this device.
        recyclerViewGrid.setLayoutManager(new GridAutofitLayoutManager(this, Utils.convertDpToPixel(180, this)));
        recyclerViewList.setItemAnimator(new DefaultItemAnimator());
        recyclerViewGrid.setItemAnimator(new DefaultItemAnimator());

        // List mode is the default. Both views keep their layout because INVISIBLE is used rather
        // than GONE, and onClick swaps which one is shown.
        recyclerViewGrid.setVisibility(View.INVISIBLE);

        imageView.setOnClickListener(this);
        sortA.setOnClickListener(this);
        sortZ.setOnClickListener(this);
        sort1.setOnClickListener(this);
        sort9.setOnClickListener(this);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh.setRefreshing(true);
                sortA.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_a));
                sortZ.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_z));
                sort1.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_1));
                sort9.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_9));

                // Reloads only while a task exists and was not cancelled. The last search text is
                // reused, and the sort icons are reset first because fresh results arrive
                // unsorted. Otherwise no task will stop the spinner, so it stops here.
                if (getData != null && !getData.isCancelled()) {
                    loadContent(searchText);
                } else {
                    refresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears the menu and inflates it again each time it is prepared, so the items follow the
        // current login state.
        menu.clear();

        // An empty stored account string means nobody is logged in. Otherwise it holds JSON for a
        // LoginModel.
        String login = SharedPref.getInstance(this).getAccount();

        if (login.isEmpty()) {
            getMenuInflater().inflate(R.menu.login, menu);

        } else {
            getMenuInflater().inflate(R.menu.logout, menu);

            MenuItem menuItem = menu.findItem(R.id.action_profile);
            // The profile item's title uses the first customer in the parsed login, so the stored
            // JSON must contain at least one customer.
            LoginModel loginModel = gson.fromJson(login, LoginModel.class);
            menuItem.setTitle(getString(R.string.view) + " " + Utils.getAccountName(loginModel.customer.get(0)) + " " + getString(R.string.profile));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Makes the same login/logout choice as onPrepareOptionsMenu, which then clears and redoes
        // the menu before it is shown.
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

        switch (item.getItemId()) {
            case R.id.action_cart:
                Core.getInstance().getNavigator().startActivity(this, CartActivity.class, "", "");
                break;

            case R.id.action_login:
                Core.getInstance().getNavigator().startActivity(this, LoginActivity.class, "", "");
                break;

            case R.id.action_logout:
                // Logout deletes the stored account and barcode, then opens this activity again
                // through startActivityWithoutBack, so the menu is rebuilt in the logged-out
                // state.
                SharedPref.getInstance(this).deleteAccount();
                SharedPref.getInstance(this).deleteBarcode();
                Core.getInstance().getNavigator().startActivityWithoutBack(this, SearchActivity.class, "", "");
                break;

            case android.R.id.home:
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard before finishing. When no view has focus, a null token is
                // passed.
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                finish();
                break;

            case R.id.action_profile:
                Core.getInstance().getNavigator().startActivity(this, ProfileActivity.class, "", "");
                break;

            case R.id.action_settings:
                Core.getInstance().getNavigator().startActivity(this, SettingActivity.class, "", "");
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the result area, adds a "Searching <text> ..." label at index 0 of the layout, builds
     * the form fields and stores a newly started GetData in getData. It does not remove an earlier
     * label itself; the text watcher does that when it cancels a task.
     */
    void loadContent(String text) {
        contentLayout.setVisibility(View.INVISIBLE);

        // This label is handed to GetData, so that onConnected removes exactly this view and not
        // whatever is currently first in the layout.
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setPadding(5, 5, 5, 5);

        TextView searchingLabel = new TextView(this);
        searchingLabel.setText(getString(R.string.searching) + " ");
        searchingLabel.setTextSize(15);

        TextView queryLabel = new TextView(this);
        queryLabel.setTextSize(15);
        queryLabel.setText(text + " ...");
        queryLabel.setTypeface(null, Typeface.BOLD);

        textLayout.addView(searchingLabel);
        textLayout.addView(queryLabel);
        textLayout.setGravity(Gravity.CENTER);

        layout.addView(textLayout, 0);

        // Posts the query as "name" together with the customer and currency ids from the data
        // holder.
        List<Pair<String, String>> getList = new ArrayList<>();
        getList.add(Pair.create("name", text));
        getList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        getList.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));

        // Only a query containing Han script characters gets the extra language_id field. Other
        // queries are sent without any language field.
        if (Utils.containsHanScript(text)) {
            getList.add(Pair.create("language_id", "3"));
        }

        getData = new GetData(getList, textLayout);
        getData.execute("https://shop.example/shop_api/getProductByName.php");

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_search_sort_1:
                // Each sort case runs only once a result list exists. Before the first result,
                // clicks change neither the icons nor the order.
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_pink_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_9));

                    sortData(0, getProductByCategoryModelList);
                }

                break;

            case R.id.activity_search_sort_9:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_pink_sort_9));

                    sortData(1, getProductByCategoryModelList);
                }

                break;

            case R.id.activity_search_sort_a:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_pink_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_9));

                    sortData(2, getProductByCategoryModelList);
                }

                break;

            case R.id.activity_search_sort_z:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_pink_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_white_sort_9));

                    sortData(3, getProductByCategoryModelList);
                }
                break;

            case R.id.activity_search_view:
                // Tells the mode from the icon: comparing constant states matches when the current
                // drawable is the pink grid-lines one, which this code shows while the grid is
                // visible. That case switches to the list and shows the grid-view icon; any other
                // icon switches to the grid.
                if (imageView.getDrawable().getConstantState().equals(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_pink_grid_lines).getConstantState())) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_pink_grid_view));
                    recyclerViewList.setVisibility(View.VISIBLE);
                    recyclerViewGrid.setVisibility(View.INVISIBLE);

                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this, R.drawable.app_icon_pink_grid_lines));
                    recyclerViewList.setVisibility(View.INVISIBLE);
                    recyclerViewGrid.setVisibility(View.VISIBLE);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Sorts the given list in place by type code: 0 is price ascending, 1 price descending, 2 name
     * A to Z, 3 name Z to A. Any other code leaves the order unchanged but still notifies the
     * adapters.
     */
    private void sortData(int type, List<GetProductByCategoryModel> getProductByCategoryModelList) {
        switch (type) {
            case 0:
                Collections.sort(getProductByCategoryModelList, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(final GetProductByCategoryModel object1, final GetProductByCategoryModel object2) {
                        // The effective price is special_price parsed as a double when that string
                        // is non-empty, and product_total_price otherwise. Example: an item with
                        // special "9.50" and total 12 ranks below an item with no special price
                        // and total 10, since 9.5 < 10.
                        double price1 = object1.special_price.isEmpty() ? object1.product_total_price : Double.parseDouble(object1.special_price);
                        double price2 = object2.special_price.isEmpty() ? object2.product_total_price : Double.parseDouble(object2.special_price);
                        return Double.compare(price1, price2);
                    }
                });

                break;

            case 1:
                Collections.sort(getProductByCategoryModelList, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(final GetProductByCategoryModel object1, final GetProductByCategoryModel object2) {
                        // Gives a descending order by passing object2's effective price first. The
                        // price rule is the same as in case 0.
                        return Double.compare(object2.special_price.isEmpty() ? object2.product_total_price : Double.parseDouble(object2.special_price),
                                object1.special_price.isEmpty() ? object1.product_total_price : Double.parseDouble(object1.special_price));
                    }
                });
                break;

            case 2:
                Collections.sort(getProductByCategoryModelList, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(final GetProductByCategoryModel object1, final GetProductByCategoryModel object2) {
                        // Compares names ignoring case, so "apple" and "Apple" compare equal and
                        // keep their relative order, because Collections.sort is stable.
                        return object1.product_name.compareToIgnoreCase(object2.product_name);
                    }
                });
                break;

            case 3:
                Collections.sort(getProductByCategoryModelList, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(final GetProductByCategoryModel object1, final GetProductByCategoryModel object2) {
                        // Gives Z to A order by swapping the arguments of the same
                        // case-insensitive comparison.
                        return object2.product_name.compareToIgnoreCase(object1.product_name);
                    }
                });
                break;

            default:
                break;
        }

        // The adapters are null until the first onConnected, so each one is notified only if it
        // exists.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts the form fields in the background and returns a pair of HTTP status code and body
     * text. onPostExecute then routes that pair through the shared NetConnection listener on the
     * main thread.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        private List<Pair<String, String>> list;
        private LinearLayout textLayout;
        /**
         * Set in doInBackground from the executed URL, and later passed to both adapters in
         * onConnected.
         */
        private String url;

        GetData(List<Pair<String, String>> list, LinearLayout textLayout) {
            this.list = list;
            this.textLayout = textLayout;
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... urls) {
            url = urls[0];
            // Runs on the background thread, so this blocking request does not hold up the UI.
            Response response = Core.getInstance().getNetConnection().postRequestForm(urls[0], list);

            // Any exception, including a null response or body, gives the pair of
            // NetConnection.HTTP_UNKNOWN and an empty string instead of crashing the task.
            try {
                return Pair.create(response.code(), response.body().string());

            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> responseData) {
            super.onPostExecute(responseData);

            // The Handler is created in onPostExecute, which runs on the main thread, so stopping
            // the spinner is queued on that thread's looper. This ends the refresh that the
            // refresh listener started.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });

            // Passes the response pair along with a new listener to the NetConnection. That object
            // calls back onConnected with a result string or onError with a message, replacing any
            // listener set by an earlier task.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String result) {
                    // Removes only this task's own label, then reveals the result area that
                    // loadContent hid.
                    layout.removeView(textLayout);
                    contentLayout.setVisibility(View.VISIBLE);

                    Type type = new TypeToken<ArrayList<GetProductByCategoryModel>>() {
                    }.getType();
                    // Parses the result as a JSON array into a new list, replacing the previous
                    // results. The sort icons are not reset here.
                    getProductByCategoryModelList = gson.fromJson(result, type);

                    // Fresh adapters are built on every result, both over the same list instance,
                    // so that sortData's in-place reorder and a single notify reach both views.
                    listAdapter = new GetProductByCategoryRecyclerListAdapter(SearchActivity.this, coordinatorLayout, getProductByCategoryModelList, url);
                    recyclerViewList.setAdapter(listAdapter);

                    gridAdapter = new GetProductByCategoryRecyclerGridAdapter(SearchActivity.this, coordinatorLayout, getProductByCategoryModelList, url);
                    recyclerViewGrid.setAdapter(gridAdapter);

                    // An empty array still installs the adapters, showing no rows, and reports the
                    // empty search in a Snackbar.
                    if (getProductByCategoryModelList.isEmpty()) {
                        Snackbar.make(coordinatorLayout, R.string.no_product_found, Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(final String errorMsg) {
                    // On error, only the message is shown. The searching label and the hidden
                    // result area are left as they are.
                    Snackbar.make(coordinatorLayout, errorMsg, Snackbar.LENGTH_LONG).show();
                }
            }, responseData);
        }
    }
}
