/*
 * Shows a customer's point balance, a paged history of point transactions and the personal QR code
 * kept in preferences, and can send that code to a connected wearable. History pages are fetched
 * by the GetData AsyncTask: onCreateView and pull-to-refresh ask for page 1 through loadContent,
 * and reaching the bottom of the NestedScrollView asks for the next page. The scroll listener and
 * the response callbacks share the fields page, taskRunning and isFinishLoading, which keep one
 * scroll request in flight and stop paging once an empty page arrives. A Google API client with
 * the Wearable API is connected in onStart and looks up a node once it connects, and wearTask
 * sends the barcode to that node.
 */
package com.brirenor.mall.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.ImageViewPagerActivity;
import com.brirenor.mall.activity.WalletActivity;
import com.brirenor.mall.adapters.MscoinHistoryRecyclerAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetMscoinDetailsModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * The fragment is its own click listener for the scroll-to-top button and its own connection
 * callback for the Google API client, so it passes itself to both.
 */
@SuppressWarnings("ConstantConditions")
public class MspFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Every history request, first page or later, is a form POST to this endpoint with the fields
     * customer_id and page.
     */
    private static final String GET_MS_COIN_DETAILS_URL = "https://shop.example/api/getMscoinDetails.php";

    /**
     * Set in whichever onAttach overload the platform calls. It is the context for the API client,
     * the layout manager, the adapter and the snackbars.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    @Nullable
    MscoinHistoryRecyclerAdapter adapter;
    /**
     * Null until the first response arrives, then the list handed to the adapter, to which later
     * pages are appended. Refresh clears it but keeps the object, so responses after a refresh go
     * through the append branch.
     */
    List<GetMscoinDetailsModel.MscoinModel> mscoinModels;

    private SwipeRefreshLayout refresh;
    private ProgressBar progressBar;
    private LinearLayout barcodeLayout;
    private NestedScrollView scrollView;
    private TextView msp;

    private Gson gson;
    /**
     * True while a scroll-triggered page request is outstanding. loadContent never sets it, so
     * onError rolls page back only for scroll requests.
     */
    private boolean taskRunning;
    /**
     * Number of the last page requested. It starts at 1 and the scroll listener pre-increments it,
     * so the first scroll load asks for page 2.
     */
    private int page;
    /**
     * Set when a later page comes back empty. It blocks further scroll loads until a refresh or a
     * new view resets it.
     */
    private boolean isFinishLoading;

    /**
     * QR payload read from preferences in onCreateView. It is drawn as the code image, passed to
     * the image viewer and sent to the wearable by wearTask.
     */
    private String barcode;
    private GoogleApiClient mApiClient;
    /**
     * Last node reported by resolveNode. It stays null until a node is found, and wearTask refuses
     * to send while it is null.
     */
    private Node mNode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Before API 23 the platform Fragment has no onAttach(Context), so this overload stores the
     * activity there. From API 23 the version check leaves that to the Context overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            this.activity=activity;
    }

    /**
     * Requires the host to be a WalletActivity; with any other host the cast throws
     * ClassCastException as soon as a snackbar is shown.
     */
    CoordinatorLayout getCoordinatorLayout(){
        return ((WalletActivity)activity).getCoordinatorLayout();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Built with the first view and connected in onStart, which runs after onCreateView, so the
        // client always exists by then. It is disconnected only in onDestroy, so it stays connected
        // while the fragment is stopped; a recreated view keeps the same client.
        if (mApiClient == null)
            mApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        gson = new Gson();
        // Each new view restarts paging from the first page.
        page = 1;

        View view = inflater.inflate(R.layout.fragment_msp, container, false);
        scrollView = (NestedScrollView) view.findViewById(R.id.fragment_msp_scroll_view);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_msp_refresh);
        barcodeLayout = (LinearLayout) view.findViewById(R.id.fragment_msp_barcode_layout);
        ImageView barcodeImage = (ImageView)view.findViewById(R.id.fragment_msp_barcode);
        msp = (TextView) view.findViewById(R.id.fragment_msp_msp);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_msp_progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_msp_recycler_view);
        final FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fragment_msp_fab);

        linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // With its own nested scrolling off, the list scrolls as part of the NestedScrollView, so
        // that view's listener is the one that sees the end of the list.
        recyclerView.setNestedScrollingEnabled(false);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, final int oldScrollY) {
                // Scrolling down hides the button and scrolling up shows it again.
                if (scrollY>oldScrollY && fab.isShown())
                    fab.hide();
                else if (scrollY<oldScrollY)
                    fab.show();

                // load the next page once the bottom of the content is reached
                int bottomScroll = v.getChildAt(v.getChildCount()-1).getBottom();
                // Zero means the last child's bottom edge meets the bottom of the visible area.
                // For example, a child ending at 2400 in an 800-high view scrolled to 1600 gives
                // 2400 - (800 + 1600) = 0.
                if (bottomScroll-(v.getHeight()+v.getScrollY())==0 && !taskRunning && !isFinishLoading){
                    // Set before the request starts so further scroll events at the bottom do not
                    // fire it again. It is cleared when a response is parsed in onConnected, or when
                    // the request fails in onError.
                    taskRunning = true;

                    List<Pair<String, String>> postList = new ArrayList<>();
                    postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                    // The pre-increment advances page before it is sent: after page 1 has loaded,
                    // this sends 2 and leaves page at 2.
                    postList.add(Pair.create("page", String.valueOf(++page)));
                    new GetData(postList).execute(GET_MS_COIN_DETAILS_URL);
                }
            }
        });

        fab.setOnClickListener(this);

        try {
            barcode = SharedPref.getInstance(activity).getBarcode();
            // A missing or empty barcode leaves the image unset and only shows the relogin
            // snackbar; wearTask later rejects the same empty value.
            if (barcode==null || barcode.isEmpty())
                Snackbar.make(getCoordinatorLayout(), R.string.please_relogin_to_obtain_your_personal_qr_code, Snackbar.LENGTH_LONG).show();
            else {
                // Encoding may throw WriterException, caught below, and in that case the image
                // keeps its layout default and no click handler is attached.
                barcodeImage.setImageBitmap(Utils.encodeAsBitmap(activity, barcode));
                barcodeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the image viewer with the raw barcode string under the key qr.
                        Core.getInstance().getNavigator().startActivity(activity, ImageViewPagerActivity.class, "qr", barcode);
                    }
                });
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the list instead of setting it to null keeps later responses on the
                // append path, where the existing adapter is notified.
                if (mscoinModels!=null)
                    mscoinModels.clear();
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
                // Resets paging, so the first scroll load after a refresh asks for page 2 again.
                page = 1;
                isFinishLoading = false;
                loadContent(1);
            }
        });

        isFinishLoading = false;
        loadContent(1);
        return view;
    }

    /**
     * Loads the given page with the refresh spinner showing. Unlike the scroll path it leaves
     * taskRunning false, so a failure here does not change page.
     */
    void loadContent(int Page){
        refresh.setRefreshing(true);
        List<Pair<String,String>> postList = new ArrayList<>();
        postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        postList.add(Pair.create("page", String.valueOf(Page)));
        new GetData(postList).execute(GET_MS_COIN_DETAILS_URL);
    }

    @Override
    public void onClick(View v) {
        // Only the floating button is registered with this listener, and it scrolls the content
        // back to the top.
        switch (v.getId()){
            case R.id.fragment_msp_fab:
                scrollView.smoothScrollTo(0,0);
                break;
        }
    }

    /**
     * Posts the form on a background thread, then on the main thread passes the HTTP status and
     * the body to a listener that updates the list.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer,String>>{

        private List<Pair<String, String>> postList;
        private String url;

        GetData(List<Pair<String, String>> postList){
            this.postList = postList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... strings) {
            url = strings[0];
            Response response = Core.getInstance().getNetConnection().postRequestForm(strings[0], postList);
            try {
                // Any exception, including one from a null response, becomes the unknown status
                // with an empty body, so the background thread does not crash.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e){
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> statusPair) {
            super.onPostExecute(statusPair);
            // onPostExecute runs on the main thread, so this handler queues the spinner stop on
            // the main looper, where it runs after this callback returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });
            // The progress bar is hidden after the first response of any kind, and nothing in this
            // class shows it again.
            progressBar.setVisibility(View.GONE);
            OnConnectionListener listener = new OnConnectionListener() {
                @Override
                public void onConnected(@NonNull String resultBody) {
                    //parse json data
                    GetMscoinDetailsModel response = new Gson().fromJson(resultBody, GetMscoinDetailsModel.class);
                    taskRunning = false;
                    // The first response's list becomes the backing list even when it is empty, so
                    // every later response takes the append branch. The adapter is created by the
                    // first response that has rows.
                    if (mscoinModels==null){
                        mscoinModels = response.ms_coin;
                        // total_records is compared as a string. A value of "0" shows the empty
                        // snackbar and creates no adapter, so the first later page with rows
                        // creates the adapter in the append branch.
                        if (!response.total_records.equals("0")){
                            if (!mscoinModels.isEmpty()) {
                                adapter = new MscoinHistoryRecyclerAdapter(activity, mscoinModels);
                                recyclerView.setAdapter(adapter);
                                // The balance label shows total_ms_coin parsed as a double and
                                // formatted by Utils.addComma.
                                msp.setText(Utils.addComma(Double.parseDouble(response.total_ms_coin)));
                            } else
                                Snackbar.make(getCoordinatorLayout(), R.string.transaction_is_empty, Snackbar.LENGTH_LONG).show();
                        } else
                            Snackbar.make(getCoordinatorLayout(), activity.getString(R.string.empty), Snackbar.LENGTH_LONG).show();
                    }
                    else{
                        // A later page with rows is appended to the list, and the balance is
                        // updated from this response.
                        if (!response.ms_coin.isEmpty()){
                            mscoinModels.addAll(response.ms_coin);
                            if (adapter == null) {
                                adapter = new MscoinHistoryRecyclerAdapter(activity, mscoinModels);
                                recyclerView.setAdapter(adapter);
                            } else
                                adapter.notifyDataSetChanged();
                            msp.setText(Utils.addComma(Double.parseDouble(response.total_ms_coin)));
                        }
                        else{
                            // An empty later page marks the end of the history. page goes back to
                            // 1, and the scroll listener stops requesting until a refresh clears
                            // the flag.
                            page = 1;
                            isFinishLoading = true;
                        }
                    }
                }

                @Override
                public void onError(@NonNull String errorMessage) {
                    // a failed scroll-triggered page is asked for again by the next scroll
                    if (taskRunning) {
                        taskRunning = false;
                        page--;
                    }
                    Snackbar.make(getCoordinatorLayout(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            };
            // The callbacks above are not called directly here; the listener is handed to the
            // network helper together with the status pair.
            Core.getInstance().getNetConnection().setOnConnectionListener(listener, statusPair);
        }
    }

    /**
     * Picks a connected Wear node to send messages to
     *
     */
    private void resolveNode() {

        // The lookup is asynchronous and mNode is set only when the result arrives, so a wearTask
        // call right after connecting may still find it null.
        Wearable.NodeApi.getConnectedNodes(mApiClient)
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(final NodeApi.GetConnectedNodesResult nodes) {
                        // Each node overwrites the previous one, so the last node in the result is
                        // kept; an empty result leaves mNode as it was.
                        for (Node node : nodes.getNodes()) {
                            mNode = node;
                        }
                    }
                });
    }

    /**
     * Does nothing unless a node is known and the client is connected. The barcode is sent as the
     * message path with no payload, and a failed send is only logged.
     */
    private void sendMessage(String barcode) {
        if (mNode != null && (mApiClient != null && mApiClient.isConnected())) {
            Wearable.MessageApi.sendMessage(mApiClient, mNode.getId(), barcode, null)
                    .setResultCallback(
                            new ResultCallback<MessageApi.SendMessageResult>() {
                                @Override
                                public void onResult(@NonNull MessageApi.SendMessageResult sendMessageResult) {

                                    if (!sendMessageResult.getStatus().isSuccess()) {
                                        Log.e("check", "Failed to send message with status code: "
                                                + sendMessageResult.getStatus().getStatusCode());
                                    }
                                }
                            }
                    );
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Every successful connection looks up the node again.
        resolveNode();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Checks first that a barcode exists, then that a node and a connected client are available,
     * and shows a snackbar for the first check that fails; it sends only when both pass.
     */
    public void wearTask() {
        if(barcode==null || barcode.isEmpty()) {
            Snackbar.make(getCoordinatorLayout(), R.string.invalid_qr_code, Snackbar.LENGTH_LONG).show();
        } else {
            if(mNode==null || (mApiClient==null || !mApiClient.isConnected()))
                Snackbar.make(getCoordinatorLayout(), R.string.please_connect_android_wear, Snackbar.LENGTH_LONG).show();
            else {
                sendMessage(barcode);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects the client built in onCreateView; a successful connection leads to onConnected
        // and the node lookup.
        mApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mApiClient.disconnect();
    }
}
