/*
 * Shows auction-winner records fetched by a form POST to the URL in the fragment's "url" argument,
 * with sorting by amount or name and a toggle between list and grid layout. The first time the
 * page becomes visible it loads automatically, and a swipe refresh clears the list and loads
 * again. loadContent starts GetData on a worker thread, and onPostExecute hands the resulting
 * status and body pair to NetConnection along with a listener. That listener parses the JSON with
 * Gson and appends it to AuctionWinnerModelList, the same list instance the adapter holds. Sort
 * clicks reorder that shared list in place and notify the adapter; onCreateView must run first
 * because it creates the adapter, views and list.
 */
package com.brirenor.mall.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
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
import com.brirenor.mall.adapters.GetAuctionWinnerRecyclerAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.AuctionWinnerModel;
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
 * Acts as the click listener for the four sort icons and the layout toggle icon, all dispatched
 * through onClick by view id.
 */
public class AuctionWinnerFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity captured on attach; used as the Context for drawables, layout managers, the
     * adapter and SharedPref.
     */
    private Activity activity;
    private TextView text;
    private SwipeRefreshLayout refresh;
    private ImageView sortA, sortZ, sort1, sort9, imageView;
    /**
     * isLoaded limits the automatic load to the first time the page becomes visible; isGrid tracks
     * the current layout and starts false, matching the linear manager set in onCreateView.
     */
    private boolean isLoaded, isGrid;
    private Gson gson;
    /**
     * The adapter is given this exact instance, so clear, addAll and sorts show up after
     * notifyDataSetChanged without passing a new list; onCreateView replaces it on each call.
     */
    private List<AuctionWinnerModel> AuctionWinnerModelList;
    private GetAuctionWinnerRecyclerAdapter adapter;

    private RecyclerView recyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A Context that is not an Activity leaves the field unchanged.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    // Older platforms only call the Activity variant
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // android.app.Fragment's Context variant also calls this one, so on M and newer the field
        // is already set there; the check limits this assignment to older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.activity = activity;
        }
    }

    /**
     * The cast throws ClassCastException if the host is not a MainActivity.
     */
    CoordinatorLayout getCoordinatorLayout() {
        return ((MainActivity) activity).getCoordinatorLayout();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        gson = new Gson();
        AuctionWinnerModelList = new ArrayList<AuctionWinnerModel>();
        View view = inflater.inflate(R.layout.fragment_auction, container, false);
        text = view.findViewById(R.id.fragment_auction_text);
        refresh = view.findViewById(R.id.fragment_auction_refresh);
        sortA = view.findViewById(R.id.fragment_auction_sort_a);
        sortZ = view.findViewById(R.id.fragment_auction_sort_z);
        sort1 = view.findViewById(R.id.fragment_auction_sort_1);
        sort9 = view.findViewById(R.id.fragment_auction_sort_9);
        imageView = view.findViewById(R.id.fragment_auction_view);

        imageView.setOnClickListener(this);
        sortA.setOnClickListener(this);
        sortZ.setOnClickListener(this);
        sort1.setOnClickListener(this);
        sort9.setOnClickListener(this);

        recyclerView = (RecyclerView)view.findViewById(R.id.fragment_auction_recycler_view);
        // Starts as a vertical list, which is the state isGrid false stands for.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new GetAuctionWinnerRecyclerAdapter(activity,AuctionWinnerModelList);
        recyclerView.setAdapter(adapter);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Results are appended in onConnected, so the list must be emptied first or a
                // refresh would duplicate every item, and the adapter told at once so that no old
                // row stays shown or is bound meanwhile. The sort icons go back to white because
                // freshly loaded data has no chosen order.
                AuctionWinnerModelList.clear();
                adapter.notifyDataSetChanged();
                sortA.setImageDrawable(ContextCompat.getDrawable(activity,
                        R.drawable.app_icon_white_sort_a));
                sortZ.setImageDrawable(ContextCompat.getDrawable(activity,
                        R.drawable.app_icon_white_sort_z));
                sort1.setImageDrawable(ContextCompat.getDrawable(activity,
                        R.drawable.app_icon_white_sort_1));
                sort9.setImageDrawable(ContextCompat.getDrawable(activity,
                        R.drawable.app_icon_white_sort_9));
                loadContent();
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Later visibility changes do not reload; only the refresh gesture does.
        if (isVisibleToUser && !isLoaded) {
            isLoaded = true;
            loadContent();
        }
    }

    @SuppressWarnings({"unchecked"})
    void loadContent() {
        // Sets the stored account on the adapter before the request so rows bound after the load
        // see the current customer.
        adapter.setCustomer(SharedPref.getInstance(activity).getAccount());
        if (refresh != null) {
            // The spinner stays on until onPostExecute turns it off.
            refresh.setRefreshing(true);
        }
        List<Pair<String, String>> list = new ArrayList<>();
        // Both form values are read from Core's data holder at call time, so a changed customer or
        // currency takes effect on the next load.
        list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        list.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));

        // The thread pool lets this task run alongside other AsyncTasks instead of waiting on the
        // default serial executor; getArguments must contain "url" or this call fails.
        new GetData(list).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                getArguments().getString("url"));
    }

    /**
     * Does the network call off the main thread and returns the status code with the raw body;
     * parsing and view updates happen in onPostExecute on the main thread.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        private String url;
        private List<Pair<String, String>> list;

        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            url = params[0];
            Response response = Core.getInstance().getNetConnection()
                    .postRequestForm(params[0], list);
            try {
                // Reading the body consumes the whole response as a string; any exception here
                // yields the fallback pair with an empty body.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                // 520 marks a failed request or unreadable body
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> pair) {
            super.onPostExecute(pair);
            // onPostExecute runs on the main thread, so this Handler posts to the main looper and
            // the spinner stops after the current callback returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });
            // The status and body pair is passed with a listener that has one callback for a
            // parsed body and one for an error message.
            Core.getInstance().getNetConnection().setOnConnectionListener(
                    new OnConnectionListener() {
                        @Override
                        public void onConnected(String body) {
                            // The TypeToken subclass keeps the generic element type that erasure
                            // would drop, so Gson builds AuctionWinnerModel objects rather than
                            // maps.
                            Type listType = new TypeToken<ArrayList<AuctionWinnerModel>>() {}.getType();
                            List<AuctionWinnerModel> list = new Gson().fromJson(body, listType);
                            // An empty result only shows the placeholder text; a refresh has
                            // already emptied the list.
                            if (list.isEmpty()) {
                                text.setVisibility(View.VISIBLE);
                            } else {
                                text.setVisibility(View.INVISIBLE);
                                // Appends in server order, so any sort chosen earlier must be
                                // picked again; for example, a refresh empties 3 rows to 0, then a
                                // response of 3 shows 3 again.
                                AuctionWinnerModelList.addAll(list);
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            // The error text reuses the placeholder view; the list itself is left
                            // as it was.
                            text.setVisibility(View.VISIBLE);
                            text.setText(message);
                        }
                    }, pair);
        }
    }

    @Override
    public void onClick(View v) {
        // Each sort icon turns itself pink and the other three white, then sorts: A maps to type
        // 2, Z to 3, 1 to 0 and 9 to 1.
        switch (v.getId()) {
            case R.id.fragment_auction_sort_a:
                if (AuctionWinnerModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_pink_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_9));
                    sortData(2, AuctionWinnerModelList);
                }
                break;
            case R.id.fragment_auction_sort_z:
                if (AuctionWinnerModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_pink_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_9));
                    sortData(3, AuctionWinnerModelList);
                }
                break;
            case R.id.fragment_auction_sort_1:
                if (AuctionWinnerModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_pink_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_9));
                    sortData(0, AuctionWinnerModelList);
                }
                break;
            case R.id.fragment_auction_sort_9:
                if (AuctionWinnerModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_pink_sort_9));
                    sortData(1, AuctionWinnerModelList);
                }
                break;
            case R.id.fragment_auction_view:
                // The current icon is identified by comparing drawable constant states; the
                // grid-lines icon switches to grid-view and any other switches to grid-lines,
                // while switchListOrGrid flips isGrid on its own.
                if(imageView.getDrawable().getConstantState().equals(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_grid_lines).getConstantState())) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_pink_grid_view));
                }else{
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity,
                            R.drawable.app_icon_pink_grid_lines));
                }

                switchListOrGrid();
                break;
        }
    }


    /**
     * Flips isGrid and swaps the layout manager; grid mode uses GridAutofitLayoutManager with 180
     * dp converted to pixels for the current screen density.
     */
    public void switchListOrGrid() {
        isGrid = !isGrid;
        if(isGrid)  {
            recyclerView.setLayoutManager(new GridAutofitLayoutManager(activity,
                    Utils.convertDpToPixel(180, activity)));
        }
        else {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        }
        adapter.switchListOrGrid();
        // Setting the same adapter again makes RecyclerView drop its current rows and bind new
        // ones, so the adapter's switched mode applies to every visible row.
        recyclerView.setAdapter(adapter);
    }

    // 0: amount ascending, 1: amount descending, 2: name A-Z, 3: name Z-A
    private void sortData(final int sortType, List<AuctionWinnerModel> list) {
        switch (sortType) {
            case 0:
                Collections.sort(list, new Comparator<AuctionWinnerModel>() {
                    public int compare(AuctionWinnerModel obj1, AuctionWinnerModel obj2) {
                        return Double.compare(Double.parseDouble(obj1.winning_amount),
                                Double.parseDouble(obj2.winning_amount));
                    }
                });
                break;
            case 1:
                // Descending order comes from swapping the arguments rather than negating the
                // result.
                Collections.sort(list, new Comparator<AuctionWinnerModel>() {
                    public int compare(AuctionWinnerModel obj1, AuctionWinnerModel obj2) {
                        return Double.compare(Double.parseDouble(obj2.winning_amount),
                                Double.parseDouble(obj1.winning_amount));
                    }
                });
                break;
            case 2:
                Collections.sort(list, new Comparator<AuctionWinnerModel>() {
                    public int compare(AuctionWinnerModel obj1, AuctionWinnerModel obj2) {
                        // Case is ignored, so "apple" sorts before "Banana", and names differing
                        // only in case count as equal.
                        return obj1.productName.compareToIgnoreCase(obj2.productName);
                    }
                });
                break;
            case 3:
                Collections.sort(list, new Comparator<AuctionWinnerModel>() {
                    public int compare(AuctionWinnerModel obj1, AuctionWinnerModel obj2) {
                        return obj2.productName.compareToIgnoreCase(obj1.productName);
                    }
                });
                break;
        }

        // An unknown sortType leaves the order unchanged but still refreshes the rows.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
