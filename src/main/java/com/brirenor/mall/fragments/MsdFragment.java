/*
 * Shows the customer's MSD cash balance and transaction history, lets the customer top up through
 * a payment web view, and can push a stored barcode to a connected wearable. Two form POSTs run
 * through the inner GetData task. The balance request fills the list and the total; it starts when
 * the view is created, on swipe refresh and after a successful payment. The settings request
 * starts when the add dialog opens and sets that dialog up for either preset radio amounts or a
 * typed amount within a range. A Google API client is connected in onStart and disconnected in
 * onDestroy, and its connect callback records the node that wearTask needs.
 */
package com.brirenor.mall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.PaymentWebViewActivity;
import com.brirenor.mall.activity.WalletActivity;
import com.brirenor.mall.adapters.MsdHistoryRecyclerAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetMsdCashSettingModel;
import com.brirenor.mall.models.GetMsdDetailsModel;
import com.brirenor.mall.net.NetConnection;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class MsdFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code passed to startActivityForResult for the payment screen and matched again in
     * onActivityResult.
     */
    private final static int MSD_PAYMENT = 7;
    /**
     * Host activity captured in onAttach; it is the context for dialogs, views, strings and the
     * API client, and is cast to WalletActivity for the snackbar anchor.
     */
    private Activity activity;
    private SwipeRefreshLayout refresh;
    private TextView msd;
    private ProgressBar progressBar, dialogProgressBar;
    private RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    private int page;
    private boolean isFinishLoading, taskRunning = false;
    private Gson gson;
    /**
     * Latest settings response; it stays null until the first settings request completes, and the
     * dialog's positive button does nothing while it is null.
     */
    private GetMsdCashSettingModel getMsdCashSettingModel;
    private AlertDialog alertDialog;
    private RadioGroup radioGroup;
    private EditText editText;

    private GoogleApiClient mApiClient;
    /**
     * Node chosen by resolveNode; it stays null until a connect callback finds at least one
     * connected node.
     */
    private Node mNode;
    /**
     * Read from shared preferences each time the view is created, so wearTask sends the currently
     * stored value.
     */
    private String barcode;

    private LinearLayout barcodeLayout;
    private NestedScrollView scrollView;

    /**
     * Anchor for every snackbar here; the cast throws ClassCastException if the host is not a
     * WalletActivity.
     */
    CoordinatorLayout getCoordinatorLayout() {
        return ((WalletActivity) activity).getCoordinatorLayout();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity is kept, because the field is used where an Activity is required, such
        // as the dialog builder and the WalletActivity cast.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 the platform calls only this overload, so activity is set here on those
        // versions and in the Context overload otherwise.
        if (Build.VERSION.SDK_INT < 23) {
            this.activity = activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built with the first view and connected in onStart, which always runs after onCreateView,
        // so mApiClient is non-null by the time connect() is called. A recreated view keeps it.
        if (mApiClient == null)
            mApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        gson = new Gson();
        page = 1;
        barcode = SharedPref.getInstance(activity).getBarcode();
        View view = inflater.inflate(R.layout.fragment_msd, container, false);

        scrollView = (NestedScrollView) view.findViewById(R.id.fragment_msd_scroll_view);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_msd_refresh);
        barcodeLayout = (LinearLayout) view.findViewById(R.id.fragment_msd_barcode_layout);
        msd = (TextView) view.findViewById(R.id.fragment_msd_msd);
        ImageView add = (ImageView) view.findViewById(R.id.fragment_msd_add);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_msd_progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_msd_recycler_view);
        FloatingActionButton fabView = (FloatingActionButton) view.findViewById(R.id.fragment_msd_fab);

        linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list sits inside the NestedScrollView with nested scrolling off, so the outer view
        // does all the scrolling and its listener sees every move.
        recyclerView.setNestedScrollingEnabled(false);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Hides while scrolling down with the button visible, and shows it again only when
                // scrolling up.
                if (scrollY > oldScrollY && fabView.isShown()) {
                    fabView.hide();
                } else if (scrollY < oldScrollY) {
                    fabView.show();
                }
            }
        });

        fabView.setOnClickListener(this);

        add.setOnClickListener(this);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe always reloads from page 1, whatever page the fragment was on.
                isFinishLoading = false;
                loadContent(1);
            }
        });

        isFinishLoading = false;
        // The first load starts straight away, so the refresh spinner shows while the view is
        // still being attached.
        loadContent(page);
        return view;
    }

    /**
     * Only customer_id goes into the request; the page argument is not sent.
     */
    void loadContent(int page) {
        // The spinner stays on until GetData.onPostExecute posts a call that clears it.
        refresh.setRefreshing(true);
        List<Pair<String, String>> postList = new ArrayList<>();
        postList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        // The URL is given twice; doInBackground replaces url with the execute argument, and
        // onPostExecute switches on that exact string, so both must match a case label there.
        new GetData("https://shop.example/shop_api/getMSDCash.php", postList).execute("https://shop.example/shop_api/getMSDCash.php");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_msd_add:
                // A new dialog layout is inflated on each click, so dialogProgressBar, radioGroup
                // and editText always point at the newest dialog, which the settings response then
                // fills.
                View alertDialogLayout = LayoutInflater.from(activity).inflate(R.layout.layout_add_msd, null, false);
                dialogProgressBar = (ProgressBar) alertDialogLayout.findViewById(R.id.layout_add_msd_progress_bar);
                radioGroup = (RadioGroup) alertDialogLayout.findViewById(R.id.layout_add_msd_radio_group);
                editText = (EditText) alertDialogLayout.findViewById(R.id.layout_add_msd_edit_text);
                // The positive listener set here stays empty, because onShow puts its own click
                // handler on the button.
                alertDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.msd_cash_top_up)
                        .setView(alertDialogLayout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create();

                // Replace the positive button's handler so the dialog stays open on invalid input
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // getButton returns null until the dialog has been shown, which is why the
                        // handler is attached in the show listener.
                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (getMsdCashSettingModel != null) {
                                    // When select_amount_status is 1 the amount comes from a
                                    // checked radio button; any other value means a typed amount
                                    // checked against minimum and maximum.
                                    if (getMsdCashSettingModel.select_amount_status == 1) {
                                        // A checked id of -1 means no radio button is selected
                                        // yet, so a toast is shown and the dialog stays open.
                                        if (radioGroup.getCheckedRadioButtonId() == -1) {
                                            Toast.makeText(activity, R.string.select_one, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Intent intent = new Intent(activity, PaymentWebViewActivity.class);
                                            intent.putExtra("url", "https://shop.example/shop_api/addMoneyToMSDCash.php");
                                            intent.putExtra("source", "mobile");
                                            intent.putExtra("language_id", NetConnection.getLanguage());
                                            intent.putExtra("currency_id", Core.getInstance().getDataHolder().getCurrency());
                                            intent.putExtra("customer_id", Core.getInstance().getDataHolder().getCustomerId());
                                            intent.putExtra("store", NetConnection.getStore());
                                            // The checked id equals the list index because the
                                            // settings response set each button id to i; choosing
                                            // the third button gives id 2 and
                                            // select_amount_data.get(2).value.
                                            intent.putExtra("amount", getMsdCashSettingModel.select_amount_data.get(radioGroup.getCheckedRadioButtonId()).value);
                                            intent.putExtra("payment_type", "msd_add");
                                            // The payment result returns to onActivityResult with
                                            // MSD_PAYMENT, and the dialog is dismissed only once
                                            // the payment screen has been started.
                                            startActivityForResult(intent, MSD_PAYMENT);
                                            alertDialog.dismiss();
                                        }
                                    } else {
                                        // An empty field sets an error on the field instead of
                                        // closing the dialog.
                                        if (!editText.getText().toString().isEmpty()) {
                                            long amount;
                                            try {
                                                amount = Long.parseLong(editText.getText().toString());
                                            } catch (NumberFormatException e) {
                                                // more digits than a long holds: above any maximum
                                                amount = Long.MAX_VALUE;
                                            }
                                            // Both bounds are inclusive and are parsed from
                                            // strings on every click; with minimum "10" and
                                            // maximum "500", 10 and 500 pass while 9 and 501 get
                                            // the range error, and Long.MAX_VALUE never passes.
                                            if (amount >= Integer.parseInt(getMsdCashSettingModel.minimum) && amount <= Integer.parseInt(getMsdCashSettingModel.maximum)) {
                                                Intent intent = new Intent(activity, PaymentWebViewActivity.class);
                                                intent.putExtra("url", "https://shop.example/shop_api/addMoneyToMSDCash.php");
                                                intent.putExtra("source", "mobile");
                                                intent.putExtra("language_id", NetConnection.getLanguage());
                                                intent.putExtra("currency_id", Core.getInstance().getDataHolder().getCurrency());
                                                intent.putExtra("customer_id", Core.getInstance().getDataHolder().getCustomerId());
                                                intent.putExtra("store", NetConnection.getStore());
                                                // The parsed number is sent, not the raw text, so an
                                                // entry of "007" goes out as "7".
                                                intent.putExtra("amount", String.valueOf(amount));
                                                intent.putExtra("payment_type", "msd_add");
                                                startActivityForResult(intent, MSD_PAYMENT);
                                                alertDialog.dismiss();
                                            } else {
                                                editText.setError(getString(R.string.amount_must_be_within_the_range));
                                            }
                                        } else {
                                            editText.setError(getString(R.string.empty));
                                        }
                                    }
                                }
                            }
                        });
                    }
                });

                alertDialog.show();

                // The settings request is sent after show, so the dialog appears with its progress
                // bar while the request runs; the form body is empty.
                List<Pair<String, String>> postList = new ArrayList<>();
                new GetData("https://shop.example/shop_api/getMSDCashSetting.php", postList).execute("https://shop.example/shop_api/getMSDCashSetting.php");
                break;
            case R.id.fragment_msd_fab:
                // Returns the outer scroll view to the top; the floating button has no other
                // action.
                scrollView.smoothScrollTo(0, 0);
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs on every connect, so a node found before a suspension is looked up again after
        // reconnecting.
        resolveNode();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * The lookup is asynchronous and the loop overwrites mNode for each node, so it ends as the
     * last node in the list; an empty list leaves mNode as it was.
     */
    private void resolveNode() {
        Wearable.NodeApi.getConnectedNodes(mApiClient)
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        for (Node node : getConnectedNodesResult.getNodes()) {
                            mNode = node;
                        }
                    }
                });
    }

    // Send message to the connected wearable node
    private void sendMessage(final String barcode) {
        // If any of these checks fails, nothing is sent and nothing is reported; wearTask shows
        // the snackbar for that case.
        if (mNode != null && mApiClient != null && mApiClient.isConnected()) {
            // The barcode goes as the message path, with a null payload.
            Wearable.MessageApi.sendMessage(mApiClient, mNode.getId(), barcode, null).setResultCallback(
                    new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(@NonNull MessageApi.SendMessageResult sendMessageResult) {
                            // A failed send is only logged; the user gets no feedback.
                            if (!sendMessageResult.getStatus().isSuccess()) {
                                Log.e("check", "Failed to send message with status code: "
                                        + sendMessageResult.getStatus().getStatusCode());
                            }
                        }
                    }
            );
        }
    }

    /**
     * The barcode is checked first, so a missing or empty barcode shows the invalid code message
     * even when no watch is connected.
     */
    public void wearTask() {
        if (barcode != null && !barcode.isEmpty()) {
            if (mNode != null && mApiClient != null && mApiClient.isConnected()) {
                sendMessage(barcode);
            } else {
                Snackbar.make(getCoordinatorLayout(), R.string.please_connect_android_wear, Snackbar.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(getCoordinatorLayout(), R.string.invalid_qr_code, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Runs one form POST off the main thread and passes the status code and body to the shared
     * network connection with a listener that handles the reply by request URL.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        private String url;
        private List<Pair<String, String>> postList;

        GetData(String url, List<Pair<String, String>> postList) {
            super();
            this.url = url;
            this.postList = postList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            url = params[0];
            // The request is blocking, which is fine here because doInBackground runs on a worker
            // thread.
            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], postList);
            // A null response or body, or a failed body read, throws inside the try, so any
            // failure becomes HTTP_UNKNOWN with an empty body instead of crashing.
            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> pair) {
            super.onPostExecute(pair);

            // Clearing the refresh spinner is posted to the main thread, so it runs after the
            // current message rather than straight away.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });

            // The first-load progress bar is hidden after the first response of either kind.
            progressBar.setVisibility(View.GONE);

            // The listener captures url, so each task's reply is handled by the case for the
            // endpoint it actually called.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String response) {
                    GetMsdDetailsModel getMsdDetailsModel;
                    Gson gson = new Gson();
                    switch (url) {
                        case "https://shop.example/shop_api/getMSDCash.php":
                            getMsdDetailsModel = gson.fromJson(response, GetMsdDetailsModel.class);
                            // taskRunning is reset before parsing, so it is cleared even when the
                            // model is null.
                            taskRunning = false;
                            if (getMsdDetailsModel != null) {
                                if (getMsdDetailsModel.status == 1) {
                                    // An empty history only shows a snackbar, and the adapter and
                                    // total from the last load stay on screen.
                                    if (!getMsdDetailsModel.data.isEmpty()) {
                                        MsdHistoryRecyclerAdapter adapter = new MsdHistoryRecyclerAdapter(activity, getMsdDetailsModel.data);
                                        recyclerView.setAdapter(adapter);
                                        msd.setText(activity.getString(R.string.msd) + ": " + getMsdDetailsModel.total);
                                    } else {
                                        Snackbar.make(getCoordinatorLayout(), R.string.transaction_is_empty, Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    Snackbar.make(getCoordinatorLayout(), getMsdDetailsModel.message, Snackbar.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case "https://shop.example/shop_api/getMSDCashSetting.php":
                            getMsdCashSettingModel = gson.fromJson(response, GetMsdCashSettingModel.class);
                            if (getMsdCashSettingModel != null) {
                                // An add_money_status of 0 closes the dialog before any input can
                                // be made.
                                if (getMsdCashSettingModel.add_money_status == 0) {
                                    alertDialog.dismiss();
                                    Snackbar.make(getCoordinatorLayout(), R.string.reload_is_disabled, Snackbar.LENGTH_LONG).show();
                                } else {
                                    // The progress bar is hidden only on the enabled path; on the
                                    // other paths the dialog closes anyway.
                                    dialogProgressBar.setVisibility(View.GONE);
                                    if (getMsdCashSettingModel.select_amount_status == 1) {
                                        editText.setVisibility(View.GONE);
                                        // Radio button ids are the indexes into select_amount_data
                                        for (int i = 0; i < getMsdCashSettingModel.select_amount_data.size(); i++) {
                                            GetMsdCashSettingModel.SelectAmountDataModel selectAmountDataModel = getMsdCashSettingModel.select_amount_data.get(i);
                                            // The model id is set to the same index as the button
                                            // id, so button, model and list position all match.
                                            selectAmountDataModel.id = i;
                                            RadioButton button = new RadioButton(activity);
                                            button.setId(i);
                                            button.setText(selectAmountDataModel.name);
                                            radioGroup.addView(button);
                                        }
                                    } else {
                                        editText.setVisibility(View.VISIBLE);
                                        // The hint shows the range, for example "10 > label > 500"
                                        // for minimum 10 and maximum 500.
                                        editText.setHint(getMsdCashSettingModel.minimum + " > " + activity.getString(R.string.msd_cash) + " > " + getMsdCashSettingModel.maximum);
                                    }
                                }
                            } else {
                                // If the reply can't be turned into a settings model, the dialog
                                // is closed with no message.
                                alertDialog.dismiss();
                            }
                            break;
                    }
                }

                @Override
                public void onError(String error) {
                    // The same error handling serves both requests, so a failed settings call
                    // leaves the dialog open with its progress bar.
                    Snackbar.make(getCoordinatorLayout(), error, Snackbar.LENGTH_LONG).show();
                }
            }, pair);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client built in onCreateView is connected here; a successful connect calls
        // onConnected, which starts the node lookup.
        mApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is disconnected in onDestroy rather than onStop, so it stays connected while
        // the fragment is stopped.
        mApiClient.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MSD_PAYMENT:
                // A successful payment reloads the balance from page 1 so the new total and
                // history show.
                if (resultCode == Activity.RESULT_OK) {
                    Snackbar.make(getCoordinatorLayout(), R.string.transaction_completed, Snackbar.LENGTH_LONG).show();
                    isFinishLoading = false;
                    loadContent(1);
                } else {
                    // Any other result code, including a back press from the payment screen, is
                    // reported as cancelled.
                    Snackbar.make(getCoordinatorLayout(), R.string.transaction_cancelled, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }
}
