/*
 * Lists the customer's orders page by page. onCreate sets up the toolbar and list and posts
 * customer id, currency and page 1 through GetData. GetData runs the POST off the main thread,
 * then hides the progress bar and hands the result to the shared connection with a listener. The
 * first successful response creates the adapter over the returned list and attaches an
 * endless-scroll listener that asks for further pages. Later responses append to that same list
 * and refresh the adapter. The taskRunning flag, shared by the scroll listener and both callbacks,
 * keeps scroll-triggered page requests from overlapping.
 */
package com.brirenor.mall.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.TransactionHistoryRecyclerAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetTransactionModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class TransactionHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    LinearLayoutManager linearLayoutManager;
    /**
     * Set true just before a scroll-triggered request and cleared in both onConnected and onError;
     * while it is true, onLoadMore asks for nothing.
     */
    private boolean taskRunning;
    Gson gson;
    /**
     * Used only for the first request; later pages use the page number the scroll listener passes
     * to onLoadMore.
     */
    int page;
    TransactionHistoryRecyclerAdapter adapter;
    EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Stays null until the first response arrives, so a null value marks the next response as the
     * first page.
     */
    List<GetTransactionModel.OrdersModel> ordersModels;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        page = 1;
        setContentView(R.layout.activity_transaction_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar(); // Get action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // Set display on upper left corner for action bar (back/close button).
            actionBar.setTitle(getString(R.string.transaction_history)); // Set title of action bar.
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_transaction_history_coordinator_layout);
        progressBar = (ProgressBar) findViewById(R.id.activity_transaction_history_progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.activity_transaction_history_recycler_view);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager); // Set display of the list (vertical, horizontal, grid, custom layout).
        recyclerView.setItemAnimator(new DefaultItemAnimator()); // Set animation of the list.
        List<Pair<String, String>> postList = new ArrayList<>();
        postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        postList.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
        postList.add(Pair.create("page", String.valueOf(page)));
        new GetData(postList).execute("https://shop.example/shop_api/getTransaction.php");
    }

    /**
     * No view id is handled, so clicks do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); // Close this activity and return...
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        private String url;

        private List<Pair<String, String>> postList;

        GetData(List<Pair<String, String>> postList) {
            this.postList = postList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            url = params[0];

            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], postList); // Get response.

            // If response is null - return 520 - network error: unexpected error.
            if (response == null) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            } else {
                try {
                    return Pair.create(response.code(), response.body().string()); // Input status code and server answer.
                } catch (Exception e) {
                    return Pair.create(NetConnection.HTTP_UNKNOWN, ""); // 520 - network error: unexpected error.
                }
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> responsePair) {
            super.onPostExecute(responsePair);
            // Hidden after every result, success or error, including for later pages.
            progressBar.setVisibility(View.GONE);

            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String response) {
                    // Every response, first page or later, is parsed the same way into
                    // GetTransactionModel.
                    GetTransactionModel getTransactionModel = new Gson().fromJson(response, GetTransactionModel.class);
                    taskRunning = false;
                    if (ordersModels == null) {
                        // This is the same list object given to the adapter below, so a later
                        // addAll on ordersModels is what the adapter then shows.
                        ordersModels = getTransactionModel.orders;
                        // total_records is compared as the string "0". A non-zero count with an
                        // empty orders list still shows the transaction-empty message, and the
                        // scroll listener is not attached.
                        if (!getTransactionModel.total_records.equals("0")) {
                            if (ordersModels.isEmpty()) {
                                Snackbar.make(coordinatorLayout, R.string.transaction_is_empty, Snackbar.LENGTH_LONG).show();
                            } else {
                                // Pass order model data to the adapter.
                                adapter = new TransactionHistoryRecyclerAdapter(TransactionHistoryActivity.this, getTransactionModel.orders);
                                // Assign adapter to recycler view.
                                recyclerView.setAdapter(adapter);
                                // The scroll listener is attached only after a non-empty first
                                // page, so no further pages are requested before that.
                                scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                                    @Override
                                    public void onLoadMore(int page, int totalItemsCount) {
                                        if (!taskRunning) {
                                            taskRunning = true;
                                            List<Pair<String, String>> postList = new ArrayList<>();
                                            postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                            postList.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
                                            // Asks for the listener's page plus one; for example,
                                            // a page of 1 from the listener posts "2".
                                            postList.add(Pair.create("page", String.valueOf(page + 1)));
                                            // Post data (method POST)
                                            new GetData(postList).execute("https://shop.example/shop_api/getTransaction.php");
                                        }
                                    }
                                };
                                recyclerView.addOnScrollListener(scrollListener);
                            }
                        } else{
                            Snackbar.make(coordinatorLayout, getString(R.string.empty), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // A later page without orders leaves the list unchanged, and taskRunning
                        // is already cleared, so the next scroll can ask again.
                        if (getTransactionModel.orders != null){
                            ordersModels.addAll(getTransactionModel.orders);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onError(String message) {
                    // A failed page is asked for again on the next scroll toward the end.
                    taskRunning = false;
                    if (scrollListener != null) {
                        scrollListener.loadFailed();
                    }
                    Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                }
            }, responsePair);
        }
    }
}
