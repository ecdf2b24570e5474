/*
 * Shows the auctions returned by the address in the fragment's url argument as a pull-to-refresh
 * list with four sort buttons and a list/grid toggle. On first visibility and on each swipe
 * refresh, loadContent posts the customer and currency ids off the main thread. The reply's code
 * and body then go to NetConnection with a listener that parses a JSON array into AuctionModel
 * objects and appends them. auctionModelList is the very list the adapter renders, so loading,
 * clearing and sorting all change it in place and then call notifyDataSetChanged.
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
import com.brirenor.mall.adapters.GetAuctionRecyclerAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.AuctionModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.GridAutofitLayoutManager;
import com.brirenor.mall.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

public class AuctionFragment extends Fragment implements View.OnClickListener{

    private RecyclerView recyclerView;

    private TextView text;

    private GetAuctionRecyclerAdapter adapter;

    private ImageView imageView, sortA, sortZ, sort1, sort9;

    /**
     * Host activity, set by whichever onAttach overload the platform calls. It is the Context for
     * drawables, layout managers and the adapter, and it is null until attachment.
     */
    private Activity activity;

    /**
     * isGrid starts false to match the linear manager set in onCreateView. isLoaded lets the
     * visibility hook load only once; later loads come from swipe refresh.
     */
    private boolean isGrid, isLoaded;

    private SwipeRefreshLayout refresh;

    private Gson gson;

    /**
     * Shared by reference with the adapter made in onCreateView. It must be changed in place,
     * because assigning a new list here would leave the adapter showing the old one.
     */
    private List<AuctionModel> auctionModelList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    /**
     * Platforms below API 23 call only this overload, so this is where activity is set there. On
     * API 23 and later the Context overload sets it, and the check keeps this one from assigning
     * as well.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.activity = activity;
        }
    }

    /**
     * Casts the host to MainActivity, so it throws ClassCastException under any other host.
     */
    CoordinatorLayout getCoordinatorLayout() {
        return ((MainActivity) activity).getCoordinatorLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gson = new Gson();
        auctionModelList = new ArrayList<>();

        View view = inflater.inflate(R.layout.fragment_auction, container, false);
        text = (TextView) view.findViewById(R.id.fragment_auction_text);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_auction_refresh);
        sortA = (ImageView) view.findViewById(R.id.fragment_auction_sort_a);
        sortZ = (ImageView) view.findViewById(R.id.fragment_auction_sort_z);
        sort1 = (ImageView) view.findViewById(R.id.fragment_auction_sort_1);
        sort9 = (ImageView) view.findViewById(R.id.fragment_auction_sort_9);
        imageView = (ImageView) view.findViewById(R.id.fragment_auction_view);
        imageView.setOnClickListener(this);
        sortA.setOnClickListener(this);
        sortZ.setOnClickListener(this);
        sort1.setOnClickListener(this);
        sort9.setOnClickListener(this);

        //RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_auction_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GetAuctionRecyclerAdapter(activity, auctionModelList);
        recyclerView.setAdapter(adapter);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared first because results are appended, not replaced. Without
                // this, a refresh would duplicate every auction. The adapter is told at once, so no
                // row of the old list stays shown or is bound while the reply is awaited.
                auctionModelList.clear();
                adapter.notifyDataSetChanged();

                // All sort icons go back to white because the reloaded rows arrive in the server's
                // order, not in any chosen sort.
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

        // isLoaded is set before loading so later visible hints start no further loads.
        if (isVisibleToUser && !isLoaded) {
            isLoaded = true;
            loadContent();
        }
    }

    void loadContent() {
        // refresh is null when the hint arrives before onCreateView, hence the check;
        // onPostExecute turns the spinner off again.
        if (refresh != null) refresh.setRefreshing(true);

        // Form fields for the request. For example, customer id 12 and currency id 3 post
        // customer_id=12 and currency_id=3, both read from the data holder at the moment of
        // loading.
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));

        list.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));

        // The thread-pool executor lets this task run beside other AsyncTasks instead of queueing
        // on the default serial executor. The arguments bundle must hold a url string.
        new GetData(list).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString("url"));
    }

    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        private List<Pair<String, String>> list;

        private String url;

        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        /**
         * Any exception, such as a null response or a failed body read, becomes
         * NetConnection.HTTP_UNKNOWN with an empty body, so onPostExecute always receives a pair.
         */
        @Override
        protected Pair<Integer, String> doInBackground(String... strings) {
            url = strings[0];
            Response response = Core.getInstance().getNetConnection().postRequestForm(strings[0], list);

            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        /**
         * Runs on the main thread. The spinner stop is posted to this thread's looper, so it
         * happens after the current message. The code and body pair goes to NetConnection with the
         * listener, and the choice of callback is made there.
         */
        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            super.onPostExecute(result);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });

            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String string) {
                    // The anonymous TypeToken subclass keeps the element type AuctionModel, which
                    // erasure would drop, so Gson builds AuctionModel objects rather than maps.
                    Type listType = new TypeToken<ArrayList<AuctionModel>>() {
                    }.getType();
                    List<AuctionModel> list = new Gson().fromJson(string, listType);

                    // An empty array shows the placeholder text; a refresh has already emptied
                    // the rows.
                    if (list.isEmpty()) {
                        text.setVisibility(View.VISIBLE);
                    } else {
                        text.setVisibility(View.INVISIBLE);
                        auctionModelList.addAll(list);

                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }

                // Shows the error text in the placeholder view; rows already in the list stay on
                // screen.
                @Override
                public void onError(String string) {
                    text.setVisibility(View.VISIBLE);
                    text.setText(string);
                }
            }, result);
        }
    }

    /**
     * Each sort button turns its own icon pink and the other three white, then sorts with a fixed
     * code: A gives 2, Z gives 3, 1 gives 0 and 9 gives 1.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_auction_sort_a:
                if (auctionModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_9));
                    sortData(2, auctionModelList);
                }
                break;
            case R.id.fragment_auction_sort_z:
                if (auctionModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_9));
                    sortData(3, auctionModelList);
                }
                break;
            case R.id.fragment_auction_sort_1:
                if (auctionModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_9));
                    sortData(0, auctionModelList);
                }
                break;
            case R.id.fragment_auction_sort_9:
                if (auctionModelList != null) {
                    sortA.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_a));
                    sortZ.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_z));
                    sort1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_white_sort_1));
                    sort9.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_sort_9));
                    sortData(1, auctionModelList);
                }
                break;
            case R.id.fragment_auction_view:
                // Finds the current icon by comparing drawable constant states with a freshly
                // loaded pink grid-lines drawable. The icon flips here and switchListOrGrid flips
                // isGrid, so both change on each click.
                if (imageView.getDrawable().getConstantState().equals(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_grid_lines).getConstantState())) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_grid_view));
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.app_icon_pink_grid_lines));
                }
                switchListOrGrid();
                break;
        }
    }

    /**
     * Each call toggles isGrid, and grid mode uses GridAutofitLayoutManager with a 180 dp column
     * width converted to pixels. The adapter is told to switch its item layout and is set again,
     * so RecyclerView drops its row views and binds new ones.
     */
    public void switchListOrGrid() {
        isGrid = !isGrid;
        if (isGrid) {
            recyclerView.setLayoutManager(new GridAutofitLayoutManager(activity, Utils.convertDpToPixel(180.0F, activity)));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        }
        adapter.switchListOrGrid();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sorts the shared list in place, so the adapter shows the new order once notified. Any code
     * other than 0 to 3 keeps the order but still notifies. Collections.sort is stable, so entries
     * that compare equal keep their earlier relative order.
     */
    private void sortData(int sortType, List<AuctionModel> data) {
        switch (sortType) {
            case 0: {//price low to high
                // Each entry is ranked by the price its row shows: its bid_amount, or
                // auction_current_price when it has none. bid_amount must be a numeric string, or
                // parseDouble throws.
                Collections.sort(data, new Comparator<AuctionModel>() {
                    @Override
                    public int compare(AuctionModel o1, AuctionModel o2) {
                        double p1 = o1.bid_amount == null ? o1.auction_current_price : Double.parseDouble(o1.bid_amount);
                        double p2 = o2.bid_amount == null ? o2.auction_current_price : Double.parseDouble(o2.bid_amount);
                        // Example: an entry with bid_amount "15.5" against one with no bid and
                        // auction_current_price 12 gives p1 = 15.5 and p2 = 12, so the entry with
                        // no bid comes first.
                        return Double.compare(p1, p2);
                    }
                });
            }
            break;
            case 1: {//price high to low
                Collections.sort(data, new Comparator<AuctionModel>() {
                    @Override
                    public int compare(AuctionModel o1, AuctionModel o2) {
                        double p1 = o1.bid_amount == null ? o1.auction_current_price : Double.parseDouble(o1.bid_amount);
                        double p2 = o2.bid_amount == null ? o2.auction_current_price : Double.parseDouble(o2.bid_amount);
                        // Same prices as the ascending case with the arguments swapped, so the
                        // higher price comes first.
                        return Double.compare(p2, p1);
                    }
                });
            }
            break;
            case 2: {//a to z

                Collections.sort(data, new Comparator<AuctionModel>() {
                    @Override
                    public int compare(AuctionModel o1, AuctionModel o2) {
                        // Case-insensitive, so apple sorts before Banana.
                        return o1.name.compareToIgnoreCase(o2.name);
                    }
                });
            }
            break;
            case 3: {//z to a
                Collections.sort(data, new Comparator<AuctionModel>() {
                    @Override
                    public int compare(AuctionModel o1, AuctionModel o2) {
                        return o2.name.compareToIgnoreCase(o1.name);

                    }
                });
            }
            break;
        }
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }
}
