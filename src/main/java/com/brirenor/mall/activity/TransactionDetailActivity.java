/*
 * Fetches one order by id and shows it read-only inside the checkout layout. onCreate binds the
 * views and hides the checkout-only parts: coupon entry, pay-using card, order button and the
 * second child of the payment and delivery header rows. It then posts the intent's order_id
 * through GetData. GetData shows a spinner that cannot be cancelled and runs the form POST off the
 * main thread, yielding a status code and body string. Back on the main thread it passes them to
 * the shared connection with a listener that parses GetOrderByIdModel and fills the toolbar title,
 * addresses, methods, product list, totals and comment. Amounts are prefixed with the intent's
 * currency symbol.
 */
package com.brirenor.mall.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.TransactionDetailRecyclerAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetOrderByIdModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

/**
 * Holds its views as fields because GetData's callback fills them only after the request returns,
 * not during onCreate.
 */
public class TransactionDetailActivity extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout;
    private NestedScrollView scrollView;
    /**
     * Label/amount pairs for each order total row (for example msdText with msd, coinText with
     * coin); a label keeps its layout text unless the matching total supplies a title.
     */
    private TextView payment, delivery, paymentTitle, shippingTitle, subtotal, msdText, msd, coinText, coin, total, couponText, couponValue, shippingText, shipping, subtotalText, totalText;
    private RecyclerView recyclerView;
    private CardView paymentCardView, shippingCardView;
    private LinearLayout paymentChooserLayout, shippingLayout, topPaymentLayout, topDeliveryLayout;
    private EditText comment;
    private Gson gson;
    /**
     * Kept so onDestroy can cancel the running request and reach its spinner; assigned at the end
     * of onCreate.
     */
    private GetData getData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        // The checkout layout is reused, so every view id below is a checkout id, and several
        // checkout-only views are hidden rather than removed.
        setContentView(R.layout.activity_checkout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_checkout_coordinator_layout);
        scrollView = (NestedScrollView) findViewById(R.id.activity_checkout_scroll_view);
        payment = (TextView) findViewById(R.id.activity_checkout_payment);
        delivery = (TextView) findViewById(R.id.activity_checkout_delivery);
        paymentTitle = (TextView) findViewById(R.id.activity_checkout_payment_title);
        shippingTitle = (TextView) findViewById(R.id.activity_checkout_shipping_title);
        recyclerView = (RecyclerView) findViewById(R.id.activity_checkout_recycler_view);
        subtotal = (TextView) findViewById(R.id.activity_checkout_subtotal);
        msdText = (TextView) findViewById(R.id.activity_checkout_msd_text);
        msd = (TextView) findViewById(R.id.activity_checkout_msd);
        coinText = (TextView) findViewById(R.id.activity_checkout_coin_text);
        coin = (TextView) findViewById(R.id.activity_checkout_coin);
        total = (TextView) findViewById(R.id.activity_checkout_total);
        comment = (EditText) findViewById(R.id.activity_checkout_comment);
        EditText couponEditText = (EditText) findViewById(R.id.activity_checkout_coupon);
        couponText = (TextView) findViewById(R.id.activity_checkout_coupon_text);
        couponValue = (TextView) findViewById(R.id.activity_checkout_coupon_value);
        shippingText = (TextView) findViewById(R.id.activity_checkout_shipping_text);
        shipping = (TextView) findViewById(R.id.activity_checkout_shipping);
        subtotalText = (TextView) findViewById(R.id.activity_checkout_subtotal_text);
        totalText = (TextView) findViewById(R.id.activity_checkout_total_text);
        paymentCardView = (CardView) findViewById(R.id.activity_checkout_payment_card_view);
        paymentChooserLayout = (LinearLayout) findViewById(R.id.activity_checkout_payment_chooser_layout);
        shippingCardView = (CardView) findViewById(R.id.activity_checkout_shipping_card_view);
        shippingLayout = (LinearLayout) findViewById(R.id.activity_checkout_shipping_layout);
        TextView payUsing = (TextView) findViewById(R.id.activity_checkout_pay_using);
        LinearLayout paymentLinearLayout = (LinearLayout) findViewById(R.id.activity_checkout_payment_layout);
        LinearLayout deliveryLinearLayout = (LinearLayout) findViewById(R.id.activity_checkout_delivery_layout);
        ((LinearLayout) paymentLinearLayout.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
        ((LinearLayout) deliveryLinearLayout.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
        // The coupon card is found by walking three parents up from the coupon field, so this cast
        // depends on the exact nesting in activity_checkout; adding or removing a wrapper layout
        // there makes it throw ClassCastException.
        CardView couponCardView = (CardView) couponEditText.getParent().getParent().getParent();
        couponCardView.setVisibility(View.GONE);
        // Same reliance on layout nesting, here two levels above the pay-using label.
        CardView payUsingCardView = (CardView) payUsing.getParent().getParent();
        payUsingCardView.setVisibility(View.GONE);

        TextView order = (TextView) findViewById(R.id.activity_checkout_order);
        order.setVisibility(View.GONE);

        List<Pair<String, String>> postList = new ArrayList<>();
        postList.add(Pair.create("order_id", getIntent().getStringExtra("order_id")));
        // post data (method POST)
        getData = new GetData(postList);
        // The URL becomes params[0] in doInBackground; the post list was captured by the
        // constructor.
        getData.execute("https://shop.example/shop_api/getOrderById.php");
    }

    @Override
    protected void onDestroy() {
        // A request still running ends with the screen: its spinner is closed and its result is
        // dropped; a recreated screen asks again in onCreate.
        getData.cancel(true);
        getData.progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); // close this activity and return
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        private String url;

        /**
         * Created in onPreExecute, so it stays null until the task has started; onPostExecute
         * checks for null before dismissing.
         */
        private ProgressDialog progressDialog;
        private List<Pair<String, String>> postList;

        GetData(List<Pair<String, String>> postList) {
            this.postList = postList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(TransactionDetailActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot interact until onPostExecute (or onDestroy)
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            url = params[0];

            // A null response is mapped below to HTTP_UNKNOWN with an empty body, so onPostExecute
            // always receives a non-null pair.
            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], postList); // get response.

            // if response is null - return 520 - network error: unexpected error.
            if (response == null) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            } else {
                try {
                    // Reading the body with string() can throw, for example on an interrupted
                    // stream; any exception gives the same unknown-code, empty-body pair as a null
                    // response.
                    return Pair.create(response.code(), response.body().string());
                } catch (Exception e) {
                    return Pair.create(NetConnection.HTTP_UNKNOWN, "");
                }
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> responsePair) {
            super.onPostExecute(responsePair);

            // The spinner is dismissed before the result is handed on, so it also closes when the
            // listener takes the error path.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The status and body pair goes to the shared connection together with this listener;
            // onConnected works with a response string and onError with a message.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String response) {
                    if (response != null) {
                        // Gson returns null for an empty body, and the check below then skips all
                        // the view updates.
                        GetOrderByIdModel getOrderByIdModel = gson.fromJson(response, GetOrderByIdModel.class);
                        if (getOrderByIdModel != null) {
                            if (getOrderByIdModel.order_details != null) {
                                // The currency symbol is prefixed, followed by a space, to every
                                // amount below and to each product row via the adapter.
                                String currency = getIntent().getStringExtra("currency_symbol");

                                GetOrderByIdModel.OrderDetailsModel orderDetailsModel = getOrderByIdModel.order_details; // store order details

                                // action bar
                                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                                setSupportActionBar(toolbar);
                                ActionBar actionBar = getSupportActionBar(); // get action bar.
                                if (actionBar != null) {
                                    actionBar.setDisplayHomeAsUpEnabled(true); // set display on upper left corner for action bar (back/close button).
                                    actionBar.setTitle(getString(R.string.order_id) + ": " + getOrderByIdModel.order_details.order_id); // set title of action bar.
                                }

                                // Each address part goes on its own line, with first and last name
                                // sharing the first line.
                                payment.setText(
                                        orderDetailsModel.payment_firstname + " " + orderDetailsModel.payment_lastname + "\n" +
                                                orderDetailsModel.payment_address_1 + "\n" +
                                                orderDetailsModel.payment_address_2 + "\n" +
                                                orderDetailsModel.payment_city + "\n" +
                                                orderDetailsModel.payment_postcode + "\n" +
                                                orderDetailsModel.payment_zone + "\n" +
                                                orderDetailsModel.payment_country
                                );

                                delivery.setText(
                                        orderDetailsModel.shipping_firstname + " " + orderDetailsModel.shipping_lastname + "\n" +
                                                orderDetailsModel.shipping_address_1 + "\n" +
                                                orderDetailsModel.shipping_address_2 + "\n" +
                                                orderDetailsModel.shipping_city + "\n" +
                                                orderDetailsModel.shipping_postcode + "\n" +
                                                orderDetailsModel.shipping_zone + "\n" +
                                                orderDetailsModel.shipping_country
                                );
                                // shipping method
                                TextView shippingMethod = new TextView(TransactionDetailActivity.this);
                                shippingMethod.setTextColor(Color.BLACK);
                                shippingMethod.setText(orderDetailsModel.shipping_method);
                                shippingLayout.addView(shippingMethod);
                                // payment method
                                TextView paymentMethod = new TextView(TransactionDetailActivity.this);
                                paymentMethod.setTextColor(Color.BLACK);
                                paymentMethod.setText(orderDetailsModel.payment_method);
                                paymentChooserLayout.addView(paymentMethod);

                                // set data order product to the adapter.
                                List<GetOrderByIdModel.OrderProductModel> orderProductModels = getOrderByIdModel.order_product;
                                TransactionDetailRecyclerAdapter adapter = new TransactionDetailRecyclerAdapter(TransactionDetailActivity.this, currency, orderProductModels);
                                // set display of the list (vertical, horizontal, grid, custom layout).
                                recyclerView.setLayoutManager(new LinearLayoutManager(TransactionDetailActivity.this));
                                // set animation of the list
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                // Turning off the list's own nested scrolling lets it scroll as
                                // part of the outer NestedScrollView along with the totals.
                                recyclerView.setNestedScrollingEnabled(false);
                                // assign adapter
                                recyclerView.setAdapter(adapter);

                                // Totals are indexed by their code so each row can be looked up by
                                // name. If a code appears twice, the later entry wins. For
                                // example, codes sub_total, shipping and total fill those three
                                // rows, and the coupon row falls back to the coupon string with
                                // "-0.00".
                                HashMap<String, GetOrderByIdModel.OrderTotalModel> orderTotalMap = new HashMap<>();
                                for (GetOrderByIdModel.OrderTotalModel orderTotalModel : getOrderByIdModel.order_total) {
                                    orderTotalMap.put(orderTotalModel.code, orderTotalModel);
                                }

                                // A missing total leaves its field at the layout text; only the
                                // coupon and MSD rows below get a fallback.
                                if (orderTotalMap.get("sub_total") != null) {
                                    subtotal.setText(currency + " " + Utils.twoDecimal(orderTotalMap.get("sub_total").value));
                                }

                                if (orderTotalMap.get("payment_terms") != null) {
                                    coinText.setText(orderTotalMap.get("payment_terms").title);
                                    double coinValue = orderTotalMap.get("payment_terms").mscoin_value;
                                    // A zero value is shown as the fixed text "-0.00", matching
                                    // the fallback rows. With "$", a value of 0 gives "$ -0.00",
                                    // while 1.5 goes through Utils.twoDecimal.
                                    if (coinValue == 0) {
                                        coin.setText(currency + " -0.00");
                                    } else {
                                        coin.setText(currency + " " + Utils.twoDecimal(coinValue));
                                    }
                                }

                                if (orderTotalMap.get("coupon") != null) {
                                    couponText.setText(orderTotalMap.get("coupon").title);
                                    couponValue.setText(currency + " " + Utils.twoDecimal(orderTotalMap.get("coupon").value));
                                } else {
                                    couponText.setText(getString(R.string.coupon));
                                    couponValue.setText(currency + " -0.00");
                                }

                                // Without an msd_cash total, msdText keeps its layout label and
                                // only the amount is set to "-0.00".
                                if (orderTotalMap.get("msd_cash") != null) {
                                    msdText.setText(orderTotalMap.get("msd_cash").title);
                                    msd.setText(currency + " " + Utils.twoDecimal(orderTotalMap.get("msd_cash").value));
                                } else {
                                    msd.setText(currency + " -0.00");
                                }

                                if (orderTotalMap.get("shipping") != null) {
                                    shippingText.setText(orderTotalMap.get("shipping").title);
                                    shipping.setText(currency + " " + Utils.twoDecimal(orderTotalMap.get("shipping").value));
                                }

                                if (orderTotalMap.get("total") != null) {
                                    total.setText(currency + " " + Utils.twoDecimal(orderTotalMap.get("total").value));
                                }

                                // With a comment, the input field is swapped for a plain text view
                                // in the same parent, making it read-only. Without one, the whole
                                // card two levels above the field is hidden.
                                if (getOrderByIdModel.comment != null && !getOrderByIdModel.comment.isEmpty()) {
                                    LinearLayout commentLayout = (LinearLayout) comment.getParent();
                                    commentLayout.removeView(comment);
                                    TextView textView = new TextView(TransactionDetailActivity.this);
                                    textView.setTextColor(Color.BLACK);
                                    textView.setText(getOrderByIdModel.comment);
                                    commentLayout.addView(textView);
                                } else {
                                    CardView commentCardView = (CardView) comment.getParent().getParent();
                                    commentCardView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(String message) {
                    // The server or connection message is shown in a snackbar with an OK action,
                    // and the screen stays as the layout left it.
                    Core.getInstance().getSnackbarController().make(coordinatorLayout, message, R.string.ok).show();
                }
            }, responsePair);
        }
    }
}
