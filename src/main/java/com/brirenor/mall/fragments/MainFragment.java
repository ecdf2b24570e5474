/*
 * Loads a product list and shows it in two RecyclerViews, a list and a grid, that share one model
 * list. The first time the fragment becomes visible, or on a swipe refresh, GetData posts the
 * customer id and currency id to the URL in the fragment's arguments on a background thread. The
 * response is then handed with a listener to the shared network connection, which parses the JSON
 * into the shared list and builds both adapters. The sort icons reorder that list in place, and
 * the view icon switches which RecyclerView is visible. Loading uses views bound in onCreateView,
 * so it is expected to run after that.
 */
package com.brirenor.mall.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.MainActivity;
import com.brirenor.mall.adapters.GetProductByCategoryRecyclerGridAdapter;
import com.brirenor.mall.adapters.GetProductByCategoryRecyclerListAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetProductByCategoryModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.GridAutofitLayoutManager;
import com.brirenor.mall.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity taken in onAttach. It is the context for drawables, layout managers and
     * adapters, and it is cast to MainActivity when the adapters are built.
     */
    private Activity activity;
    private SwipeRefreshLayout refresh;
    private TextView text;
    private ImageView sortA;
    private ImageView sortZ;
    private ImageView sort1;
    private ImageView sort9;
    private RecyclerView recyclerViewList;
    private RecyclerView recyclerViewGrid;
    ImageView imageView;

    /**
     * Set when the first visibility-triggered load starts, so later visibility changes do not
     * reload. A swipe refresh calls loadContent directly and ignores this flag.
     */
    boolean isLoaded;

    /**
     * Shared by both adapters and by sortData. It stays null until the first response is parsed,
     * and sort clicks do nothing while it is null.
     */
    List<GetProductByCategoryModel> getProductByCategoryModelList;
    GetProductByCategoryRecyclerListAdapter listAdapter;
    GetProductByCategoryRecyclerGridAdapter gridAdapter;

    /**
     * API 23 and later deliver the Context overload, where the activity is taken if the context is
     * one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Older platforms only call this overload, so it sets the activity just below API 23 and
        // leaves newer versions to the Context overload.
        if (Build.VERSION.SDK_INT < 23) {
            this.activity = activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_main_refresh);
        text = (TextView) view.findViewById(R.id.fragment_main_text);
        sortA = (ImageView) view.findViewById(R.id.fragment_main_sort_a);
        sortZ = (ImageView) view.findViewById(R.id.fragment_main_sort_z);
        sort1 = (ImageView) view.findViewById(R.id.fragment_main_sort_1);
        sort9 = (ImageView) view.findViewById(R.id.fragment_main_sort_9);
        imageView = (ImageView) view.findViewById(R.id.fragment_main_view);
        recyclerViewList = (RecyclerView) view.findViewById(R.id.fragment_main_recycler_view_list);
        recyclerViewGrid = (RecyclerView) view.findViewById(R.id.fragment_main_recycler_view_grid);
        recyclerViewList.setLayoutManager(new LinearLayoutManager(activity));
        // The grid's layout manager gets a size of 180dp converted to pixels for the current
        // screen density.
        recyclerViewGrid.setLayoutManager(new GridAutofitLayoutManager(this.activity, Utils.convertDpToPixel(180.0F, this.activity)));
        recyclerViewList.setItemAnimator(new DefaultItemAnimator());
        recyclerViewGrid.setItemAnimator(new DefaultItemAnimator());
        // The list is the view shown first. onClick decides which view to show next from the
        // toggle icon's current drawable, not from these visibility flags.
        recyclerViewGrid.setVisibility(View.INVISIBLE);

        imageView.setOnClickListener(this);
        sortA.setOnClickListener(this);
        sortZ.setOnClickListener(this);
        sort1.setOnClickListener(this);
        sort9.setOnClickListener(this);
        // A reload replaces the list with the server's order, so the swipe handler whitens all
        // four sort icons before loading.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onRefresh() {
                refresh.setRefreshing(true);
                sortA.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_a));
                sortZ.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_z));
                sort1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_1));
                sort9.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_9));
                loadContent();
            }
        });

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first time the fragment becomes visible to the user starts a load.
        if (isVisibleToUser && !isLoaded) {
            isLoaded = true;
            refresh.setRefreshing(true);
            loadContent();
        }
    }

    /**
     * Builds the form fields from the shared data holder and posts them to the "url" argument. If
     * that argument is missing, an empty string is passed as the URL.
     */
    void loadContent() {
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        list.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
        // A new task is created on each call because one AsyncTask instance can execute only once.
        new GetData(list).execute(getArguments().getString("url", ""));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // Each sort icon turns its own drawable pink, whitens the other three and passes its code
        // to sortData: A gives 2, Z gives 3, 1 gives 0 and 9 gives 1.
        switch (v.getId()) {
            case R.id.fragment_main_sort_a:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_9));
                    sortData(2, getProductByCategoryModelList);
                }
                break;
            case R.id.fragment_main_sort_z:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_9));
                    sortData(3, getProductByCategoryModelList);
                }
                break;
            case R.id.fragment_main_sort_1:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_9));
                    sortData(0, getProductByCategoryModelList);
                }
                break;
            case R.id.fragment_main_sort_9:
                if (getProductByCategoryModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_sort_9));
                    sortData(1, getProductByCategoryModelList);
                }
                break;
            case R.id.fragment_main_view:
                // The constant states are compared to tell which icon is showing. If the
                // grid-lines icon is shown, the grid is visible, so the code switches to the list
                // and shows the grid-view icon. Any other icon switches to the grid and shows the
                // grid-lines icon.
                if (imageView.getDrawable().getConstantState().equals(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_grid_lines).getConstantState())) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_grid_view));
                    recyclerViewList.setVisibility(View.VISIBLE);
                    recyclerViewGrid.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_grid_lines));
                    recyclerViewList.setVisibility(View.INVISIBLE);
                    recyclerViewGrid.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Sort codes are 0 for price low to high, 1 for price high to low, 2 for name A to Z and 3
     * for name Z to A. The list is sorted in place and both adapters are then notified.
     */
    private void sortData(int sortType, List<GetProductByCategoryModel> list) {
        switch (sortType) {
            case 0:
                Collections.sort(list, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(GetProductByCategoryModel o1, GetProductByCategoryModel o2) {
                        // The price used is special_price parsed as a double when it is non-empty,
                        // otherwise product_total_price. For example, "" with a total of 25.0
                        // gives 25.0, and "19.99" gives 19.99 whatever the total is. A non-numeric
                        // special_price makes parseDouble throw.
                        double p1 = o1.special_price.isEmpty() ? o1.product_total_price : Double.parseDouble(o1.special_price);
                        double p2 = o2.special_price.isEmpty() ? o2.product_total_price : Double.parseDouble(o2.special_price);
                        return Double.compare(p1, p2);
                    }
                });
                break;
            case 1:
                Collections.sort(list, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(GetProductByCategoryModel o1, GetProductByCategoryModel o2) {
                        double p1 = o1.special_price.isEmpty() ? o1.product_total_price : Double.parseDouble(o1.special_price);
                        double p2 = o2.special_price.isEmpty() ? o2.product_total_price : Double.parseDouble(o2.special_price);
                        // The arguments are swapped compared with case 0, which gives the
                        // descending order.
                        return Double.compare(p2, p1);
                    }
                });
                break;
            case 2:
                Collections.sort(list, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(GetProductByCategoryModel o1, GetProductByCategoryModel o2) {
                        // The comparison ignores case, so "apple" sorts before "Banana" even
                        // though uppercase letters come first by plain char value.
                        return o1.product_name.compareToIgnoreCase(o2.product_name);
                    }
                });
                break;
            case 3:
                Collections.sort(list, new Comparator<GetProductByCategoryModel>() {
                    @Override
                    public int compare(GetProductByCategoryModel o1, GetProductByCategoryModel o2) {
                        // The arguments are reversed, which gives Z to A under the same
                        // case-insensitive rule.
                        return o2.product_name.compareToIgnoreCase(o1.product_name);
                    }
                });
                break;
        }
        // Either adapter can be null before the first non-empty response. Both were built with
        // this list object, so a notification asks them to redraw it.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts the form on a background thread and returns the HTTP status and body text as a pair
     * for the main thread.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        private List<Pair<String, String>> list;
        /**
         * Kept so that onPostExecute can pass the requested URL to both adapters.
         */
        private String url;

        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            url = params[0];
            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], list);
            try {
                // Any exception while reading the code or body is swallowed, including one from a
                // null response. In that case the task falls through to HTTP_UNKNOWN with an empty
                // body.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception ignored) {
            }
            return Pair.create(NetConnection.HTTP_UNKNOWN, "");
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> integerStringPair) {
            super.onPostExecute(integerStringPair);
            // onPostExecute runs on the main thread, so this handler uses the main looper.
            // Stopping the refresh indicator is deferred to a later pass of the message loop.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });
            // The status and body pair is passed together with the listener. Which callback runs
            // is decided inside NetConnection.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String response) {
                    Type listType = new TypeToken<ArrayList<GetProductByCategoryModel>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // Gson builds a new list that replaces the previous one, which drops any
                    // earlier sort order.
                    getProductByCategoryModelList = gson.fromJson(response, listType);
                    // On an empty result only the message is shown, and adapters from an earlier
                    // load stay attached.
                    if (getProductByCategoryModelList.isEmpty()) {
                        text.setVisibility(View.VISIBLE);
                        text.setText(R.string.no_product);
                    } else {
                        text.setVisibility(View.INVISIBLE);
                        // Both adapters receive the same list and the coordinator layout from the
                        // host, so the host must be a MainActivity.
                        listAdapter = new GetProductByCategoryRecyclerListAdapter(activity, ((MainActivity) activity).getCoordinatorLayout(), getProductByCategoryModelList, url);
                        recyclerViewList.setAdapter(listAdapter);
                        gridAdapter = new GetProductByCategoryRecyclerGridAdapter(activity, ((MainActivity) activity).getCoordinatorLayout(), getProductByCategoryModelList, url);
                        recyclerViewGrid.setAdapter(gridAdapter);
                    }
                }

                @Override
                public void onError(String error) {
                    // The error text reuses the view that shows the no-product message.
                    text.setVisibility(View.VISIBLE);
                    text.setText(error);
                }
            }, integerStringPair);
        }
    }
}
