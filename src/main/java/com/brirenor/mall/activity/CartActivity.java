/*
 * Shows the customer's cart from the server and lets them change quantities, delete items, choose
 * payment options and start checkout. loadContent posts the customer, the currency and the two
 * payment selectors in a GetData task. The reply goes to the NetConnection listener, which for a
 * cart response runs setupPaymentType, setupCart and setupSummary in that order and then enables
 * or disables checkout. Quantity, delete and selector changes each send another GetData, and a
 * successful result calls loadContent again, so the screen is rebuilt from a fresh server cart.
 * mspSelector and msdSelector survive across reloads, and updateCartCount delays quantity updates
 * by 500 ms.
 */
package com.brirenor.mall.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.GetCartRecyclerAdapter;
import com.brirenor.mall.core.Constant;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetCartModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * The activity is its own click listener, but only the checkout button is registered with it, so
 * onClick handles just that id.
 */
public class CartActivity extends AppCompatActivity implements View.OnClickListener{
    private RadioGroup radioGroup, cashRadioGroup;
    Button checkout;
    private GridLayout gridLayout;
    private LinearLayout bottomLayout, payCashUsingLayout;
    Gson gson;
    private SwipeRefreshLayout refresh;

    /**
     * The adapter's backing list. It is cleared and refilled in place and never reassigned, so the
     * adapter built in onCreate keeps seeing the current items.
     */
    private List<GetCartModel.CartModel> cartModelList;
    private GetCartRecyclerAdapter adapter;

    /**
     * Codes of the chosen options, null until the first cart response picks its default. They go
     * with every cart load and with the checkout extras.
     */
    private String mspSelector, msdSelector;
    /**
     * Of these flags, only isFromActivityResult is read below. onActivityResult sets it on a
     * successful checkout, and setupCart clears it once the next cart arrives.
     */
    private boolean isCashAllCash, isAllCash, isFromActivityResult;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set when a delete is confirmed, so that the success reply can name the removed product.
     */
    private int deleteItemPosition;
    /**
     * The one pending delayed quantity update. Each increment or decrement cancels it and
     * schedules a new one, so only the last value within 500 ms is sent.
     */
    private UpdateCartCount updateCartCount;
    private Handler updateCartHandler;
    /**
     * The latest cart response, null until a cart load succeeds. Checkout, the delete message and
     * getCurrencySymbol read it.
     */
    GetCartModel getCartModel;

    /**
     * Drives the repeating steps of a long press on plus or minus. The two flags below say which
     * direction is running.
     */
    private Handler repeatUpdateHandler;
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Milliseconds between repeated steps, so a held button moves about 20 steps per second.
     */
    private static final long REP_DELAY = 50;


    /**
     * Returns an empty string until the first cart response has been stored.
     */
    public String getCurrencySymbol (){
        return getCartModel != null ? getCartModel.currency_symbol : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        // Both handlers are created in onCreate on the main thread, so their posted runnables run
        // on the UI thread and can touch views.
        repeatUpdateHandler = new Handler();
        updateCartHandler = new Handler();

        setContentView(R.layout.activity_cart);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.cart));
        }

        Core.getInstance().getLanguageSelector().setLanguage(this,getResources());
        coordinatorLayout = findViewById(R.id.activity_cart_coordinator_layout);
        refresh = findViewById(R.id.activity_cart_refresh);
        bottomLayout = findViewById(R.id.activity_cart_bottom_layout);
        checkout = findViewById(R.id.activity_cart_checkout);
        radioGroup = findViewById(R.id.activity_cart_pay_using_radio_group);
        payCashUsingLayout = findViewById(R.id.activity_cart_pay_cash_using_layout);
        cashRadioGroup = findViewById(R.id.activity_cart_pay_cash_using_radio_group);
        RecyclerView recyclerView = findViewById(R.id.activity_cart_recycler_view);
        gridLayout = findViewById(R.id.activity_cart_grid_layout);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The list must exist before the adapter is built, because the adapter receives this same
        // instance, which setupCart later refills.
        if (cartModelList == null){
            cartModelList = new ArrayList<>();
        }

        adapter = new GetCartRecyclerAdapter(this,coordinatorLayout, cartModelList);
        recyclerView.setAdapter(adapter);
        checkout.setOnClickListener(this);
        // A manual pull-to-refresh clears the checkout-return flag, so an empty cart then shows
        // the empty message and not the success dialog.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isFromActivityResult = false;
                loadContent();
            }
        });

        isFromActivityResult = false;
        loadContent();
    }

    void loadContent(){
        // Clears the list, the radio groups and the summary before the request, so a reload never
        // shows stale rows or options while it waits.
        refresh.setRefreshing(true);
        cartModelList.clear();
        adapter.notifyDataSetChanged();
        radioGroup.removeAllViews();
        cashRadioGroup.removeAllViews();
        gridLayout.removeAllViews();

        // This placeholder sits at index 0 of the summary's parent. setupSummary removes index 0
        // when the cart arrives, and a failed or empty load removes it too, so each call here is
        // paired with one removal.
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout)gridLayout.getParent()).addView(progressBar,0);

        final List<Pair<String, String>> list = new ArrayList<>();
        list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        list.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
        // On the first load both selectors are still null and are sent as empty strings. After
        // that, the chosen codes are sent so the server's totals match the selection.
        list.add(Pair.create("payment_type", mspSelector == null ? "" : mspSelector));
        list.add(Pair.create("payment_type_msdcash", msdSelector  == null ? "" : msdSelector));
        // The same URL goes to the constructor, where the field picks the dialog and the reply
        // handling, and to execute, where param[0] is the address requested.
        new GetData("https://shop.example/api/getCart_2.php", list).execute("https://shop.example/api/getCart_2.php");
    }

    @Override
    public void onClick(View v) {
        // The checks run in order: payment method, then the cash method only while its layout is
        // visible, then login, then an empty cart. The first one that fails shows a snackbar and
        // stops.
        if (v.getId() == R.id.activity_cart_checkout){

            // getCheckedRadioButtonId returns -1 when no button in the group is checked.
            if (radioGroup.getCheckedRadioButtonId() == -1) {
                Snackbar.make(coordinatorLayout, R.string.please_select_payment_method, Snackbar.LENGTH_LONG).setAction(R.string.ok, new View.OnClickListener()
                {
                    @Override public void onClick(View view) { }
                }).show();
            } else if (payCashUsingLayout.getVisibility() != View.GONE && cashRadioGroup.getCheckedRadioButtonId() == -1) {
                Snackbar.make(coordinatorLayout, R.string.please_select_pay_cash_method, Snackbar.LENGTH_LONG).setAction(R.string.ok, new View.OnClickListener()
                {
                    @Override public void onClick(View view) { }
                }).show();
            } else if (SharedPref.getInstance(this).getAccount().isEmpty()){
                Snackbar.make(coordinatorLayout, R.string.please_login_first_before_checkout, Snackbar.LENGTH_LONG).show();
            } else if (getCartModel.cart.size() == 0){
                Snackbar.make(coordinatorLayout, R.string.cart_is_empty, Snackbar.LENGTH_LONG).setAction(R.string.ok, new View.OnClickListener()
                {
                    @Override public void onClick(View view) { }
                }).show();
            } else {
                // The selected codes travel as extras. The result comes back to onActivityResult
                // under the request code Constant.CHECKOUT.
                List<Pair<String, String>> listExtra = new ArrayList<>();
                listExtra.add(Pair.create("pay_using", mspSelector));
                listExtra.add(Pair.create("pay_cash_using", msdSelector));

                Core.getInstance().getNavigator().startActivityForResult(this, CheckoutActivity.class, listExtra, Constant.CHECKOUT);
            }
        }
    }

    /**
     * Builds one grid row per total: column 0 is the title, column 1 a colon separator, column 2
     * the currency symbol, a space and the value formatted by Utils.twoDecimal. For example, two
     * totals give 2 rows of 3 cells.
     */
    private void setupSummary(String currency, List<GetCartModel.TotalModel> summaryList) {
        ((LinearLayout) gridLayout.getParent()).removeViewAt(0);
        gridLayout.removeAllViews();
        // The row count matches the list size, so every GridLayout.spec(i) used below falls inside
        // the grid.
        gridLayout.setRowCount(summaryList.size());
        for (int i = 0; i < summaryList.size(); i++) {
            GetCartModel.TotalModel summaryModel = summaryList.get(i);
            gridLayout.addView(newTextView(summaryModel.title), new GridLayout.LayoutParams(
                    GridLayout.spec(i, GridLayout.FILL),
                    GridLayout.spec(0, GridLayout.FILL)));
            gridLayout.addView(newTextView(" : "), new GridLayout.LayoutParams(
                    GridLayout.spec(i, GridLayout.FILL),
                    GridLayout.spec(1, GridLayout.FILL)));
            gridLayout.addView(newTextView(currency + ' ' + Utils.twoDecimal(summaryModel.value)), new GridLayout.LayoutParams(
                    GridLayout.spec(i, GridLayout.FILL),
                    GridLayout.spec(2, GridLayout.FILL)));
        }
    }

    /**
     * Every summary cell uses the same bold, black, vertically centred style.
     */
    private TextView newTextView(String text){
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(textView.getTypeface(),Typeface.BOLD);
        textView.setText(text);
        return textView;
    }

    /**
     * Each msp entry becomes one radio button whose id is its list index, so a checked id maps
     * straight back to payment_terms.msp. With no selection yet, the entry coded "cash" is checked
     * and recorded. Later loads re-check the button whose code matches the stored selector. If no
     * entry is "cash", nothing is checked and checkout asks for a method.
     */
    private void setupPaymentType (final GetCartModel.PaymentTermsModel payment_terms) {

        radioGroup.removeAllViews();
        for (int i = 0; i < payment_terms.msp.size(); i++) {
            GetCartModel.TotalModel totalModel = payment_terms.msp.get(i);
            RadioButton button = new RadioButton(this);
            // Example: the third option gets id 2, and the listener then reads
            // payment_terms.msp.get(2).code.
            button.setId(i);
            button.setText(totalModel.title);

            if (mspSelector == null && totalModel.code.equals("cash")) {
                mspSelector = totalModel.code;
                // These buttons are checked before the listener is attached below, so preselecting
                // a button does not fire onCheckedChanged or start another load.
                button.setChecked(true);
            } else {
                if (mspSelector != null && mspSelector.equals(totalModel.code)) {
                    button.setChecked(true);
                }
            }
            radioGroup.addView(button);
        }

        // A user change stores the new code and reloads the whole cart with it. The listener is
        // replaced on every setup and captures the payment terms from this response.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = group.findViewById(checkedId);
                // findViewById returns null for -1 or for an id no longer in the group, so such
                // callbacks are ignored.
                if (button != null) {
                    mspSelector = payment_terms.msp.get(checkedId).code;
                    loadContent();
                }
            }
        });

        // With no msdcash options the layout is hidden and msdSelector keeps its previous value.
        // A later response that offers them shows the layout again.
        if (payment_terms.msdcash == null || payment_terms.msdcash.isEmpty()) {
            payCashUsingLayout.setVisibility(View.GONE);
        } else {
            payCashUsingLayout.setVisibility(View.VISIBLE);
            cashRadioGroup.removeAllViews();
            // Same scheme as the msp list: ids are indexes, "cash" is the default, and a stored
            // msdSelector is re-checked by code.
            for (int i = 0; i < payment_terms.msdcash.size(); i++) {
                GetCartModel.TotalModel totalModel = payment_terms.msdcash.get(i);
                RadioButton button = new RadioButton(this);
                button.setId(i);
                button.setText(totalModel.title);

                if (msdSelector == null && totalModel.code.equals("cash")){
                    msdSelector = totalModel.code;
                    button.setChecked(true);
                } else {
                    if (msdSelector != null && msdSelector.equals(totalModel.code)) {
                        button.setChecked(true);
                    }
                }
                cashRadioGroup.addView(button);
            }

            // Attached after the buttons are added, for the same reason as above, and it reloads
            // the cart with the new msdcash code.
            cashRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton button = group.findViewById(checkedId);
                    if (button != null) {
                        msdSelector = payment_terms.msdcash.get(checkedId).code;
                        loadContent();
                    }
                }
            });
        }
    }

    /**
     * After returning from a completed checkout, an empty list means the order went through, so
     * the success dialog is shown. Otherwise it is just an empty cart. Only the first cart that
     * arrives after the return reads the flag.
     */
    private void setupCart(final List<GetCartModel.CartModel> list) {
        if (list.size() == 0){
            if (!isFromActivityResult) {
                Snackbar.make(coordinatorLayout, getString(R.string.cart_is_empty), Snackbar.LENGTH_LONG).setAction(getString(R.string.ok), new View.OnClickListener()
                {
                    @Override public void onClick(View view) { }
                }).show();
            } else {
                new AlertDialog.Builder(this).setMessage(R.string.checkout_success_message).
                        setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
        // Cleared whether or not the cart was empty, so only the first load after a checkout can
        // show the success dialog.
        isFromActivityResult = false;

        cartModelList.clear();
        cartModelList.addAll(list);
        adapter.notifyDataSetChanged();
        // The listeners are set again on every load and capture this load's list, so the adapter
        // positions index into the same items shown.
        adapter.SetOnItemClickListener(new GetCartRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final TextView quantityTextView, final int position) {
                final GetCartModel.CartModel model = list.get(position);
                int i = view.getId();
                // A delete asks for confirmation first. Only OK sends the delete request, keyed by
                // the item's key.
                if (i == R.id.get_cart_list_item_delete) {
                    new AlertDialog.Builder(CartActivity.this)
                            .setMessage(list.get(position).product_name + "\n" + getString(R.string.are_you_sure_want_to_delete))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    final List<Pair<String, String>> list = new ArrayList<>();
                                    list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                    list.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
                                    // cartModelList holds the same items as list after the refill
                                    // above, so the position gives the same entry.
                                    list.add(Pair.create("key",cartModelList.get(position).key));
                                    deleteItemPosition = position;
                                    new GetData("https://shop.example/api/deleteCart.php", list).execute("https://shop.example/api/deleteCart.php");
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).show();
                } else if (i == R.id.get_cart_list_item_quantity) {
                    int selectedIndex = Integer.parseInt(quantityTextView.getText().toString());
                    ScrollView layout = new ScrollView(CartActivity.this);
                    final RadioGroup radioGroup = new RadioGroup(CartActivity.this);
                    int j = 0;
                    int o = 0;
                    // Counts down from the current quantity and inserts each button at the top, so
                    // the buttons end in ascending order. Only the first 51 are added. Example:
                    // current 60 gives buttons 10 through 60.
                    for (int i1 = selectedIndex; i1 > 0; i1--) {
                        if (j < 51) {
                            RadioButton button = new RadioButton(CartActivity.this);
                            button.setId(i1);
                            button.setText(String.valueOf(i1));
                            radioGroup.addView(button, 0);
                        }
                        j++;
                    }

                    // Adds values above the current quantity up to stock, again at most 51.
                    // Example: current 60 and stock 200 give buttons 61 through 111.
                    for (int i2 = selectedIndex + 1; i2 <= Integer.parseInt(model.product_stock_quantity); i2++) {
                        if (o < 51) {
                            RadioButton button = new RadioButton(CartActivity.this);
                            button.setId(i2);
                            button.setText(String.valueOf(i2));
                            radioGroup.addView(button);
                        }
                        o++;
                    }

                    // Preselects the current quantity, which is always among the buttons because
                    // the first loop adds it before anything else.
                    radioGroup.check(selectedIndex);
                    layout.addView(radioGroup);

                    new AlertDialog.Builder(CartActivity.this)
                            .setTitle(getString(R.string.quantity))
                            .setView(layout)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Shows the chosen value at once. The cart is reloaded only
                                    // after the server answers "1".
                                    quantityTextView.setText(String.valueOf(radioGroup.getCheckedRadioButtonId()));
                                    List<Pair<String, String>> list = new ArrayList<>();
                                    list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                    list.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
                                    list.add(Pair.create("key", model.key));
                                    list.add(Pair.create("quantity", String.valueOf(radioGroup.getCheckedRadioButtonId())));
                                    new GetData("https://shop.example/api/updateCart.php", list).execute("https://shop.example/api/updateCart.php");
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else if (i == R.id.get_cart_list_item_plus) {
                    // A tap on plus steps only while the next value stays within stock. Example:
                    // stock 5 with 5 shown does nothing.
                    if (Integer.parseInt(quantityTextView.getText().toString()) + 1 <= Integer.parseInt(model.product_stock_quantity)) {
                        increment(quantityTextView, model);
                    }
                } else if (i == R.id.get_cart_list_item_minus) {
                    // A tap on minus stops at 1, because 1 - 1 equals 0 and is skipped.
                    if (Integer.parseInt(quantityTextView.getText().toString()) - 1 != 0) {
                        decrement(quantityTextView, model);
                    }
                }
            }
        });

        // A long press sets the direction flag and posts the first RptUpdater, which keeps
        // stepping until the touch listener clears the flag. The same stock and minimum checks
        // guard the start.
        adapter.SetOnItemLongClickListener(new GetCartRecyclerAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, TextView quantityTextView, int position) {
                GetCartModel.CartModel model = list.get(position);
                int i = view.getId();
                if (i == R.id.get_cart_list_item_plus) {
                    if (Integer.parseInt(quantityTextView.getText().toString()) + 1 <= Integer.parseInt(model.product_stock_quantity)) {
                        mAutoIncrement = true;
                        repeatUpdateHandler.post(new RptUpdater(quantityTextView, model));
                    }
                } else if (i == R.id.get_cart_list_item_minus) {
                    if (Integer.parseInt(quantityTextView.getText().toString()) - 1 != 0) {
                        mAutoDecrement = true;
                        repeatUpdateHandler.post(new RptUpdater(quantityTextView, model));
                    }
                }
            }
        });

        // Lifting the finger or cancelling the touch clears whichever flag is set, which ends the
        // RptUpdater chain on its next run.
        adapter.SetOnItemTouchListener(new GetCartRecyclerAdapter.OnItemTouchListener() {
            @Override
            public void onItemTouch(View view, TextView quantityTextView, int position, MotionEvent event) {
                if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) && mAutoIncrement){
                    mAutoIncrement = false;
                } else if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) && mAutoDecrement){
                    mAutoDecrement = false;
                }
            }
        });

    }

    /**
     * Each run does one step and posts a fresh instance after REP_DELAY while its flag is still
     * true. Every step restarts the 500 ms wait in increment or decrement, so no update is sent
     * while the button is held. Example: holding for one second makes about 20 steps and sends one
     * request, 500 ms after the last step.
     */
    private class RptUpdater implements Runnable {

        private TextView quantity;
        private GetCartModel.CartModel cartModel;

        RptUpdater (TextView quantity, GetCartModel.CartModel cartModel){
            this.quantity = quantity;
            this.cartModel = cartModel;
        }

        @Override
        public void run() {
            if( mAutoIncrement ){
                increment(quantity, cartModel);
                repeatUpdateHandler.postDelayed( new RptUpdater(quantity, cartModel), REP_DELAY );
            } else if( mAutoDecrement ){
                decrement(quantity, cartModel);
                repeatUpdateHandler.postDelayed( new RptUpdater(quantity, cartModel), REP_DELAY );
            }
        }
    }

    /**
     * Cancels any pending update, then shows the quantity plus 1 if stock allows and schedules
     * sending it. At the limit the text is unchanged and the current value is scheduled instead.
     * Example: stock 3 with 3 shown gives 4, which is over stock, so 3 is scheduled.
     */
    private void increment (TextView quantity, GetCartModel.CartModel cartModel) {
        if (updateCartCount != null) {
            updateCartHandler.removeCallbacks(updateCartCount);
        }
        int index = Integer.parseInt(quantity.getText().toString());
        index++;
        if (index <= Integer.parseInt(cartModel.product_stock_quantity)){
            quantity.setText(String.valueOf(index));
            updateCartCount = new UpdateCartCount(index,cartModel);
            updateCartHandler.postDelayed(updateCartCount,500);
        } else {
            updateCartCount = new UpdateCartCount(index - 1,cartModel);
            updateCartHandler.postDelayed(updateCartCount,500);
        }
    }

    /**
     * Mirrors increment at the lower bound. Example: with 1 shown, the result 0 is rejected and 1
     * is scheduled without changing the text.
     */
    private void decrement (TextView quantity, GetCartModel.CartModel cartModel) {
        if (updateCartCount != null) {
            updateCartHandler.removeCallbacks(updateCartCount);
        }
        int index = Integer.parseInt(quantity.getText().toString());
        index--;
        if (index != 0){
            quantity.setText(String.valueOf(index));
            updateCartCount = new UpdateCartCount(index,cartModel);
            updateCartHandler.postDelayed(updateCartCount,500);
        } else {
            updateCartCount = new UpdateCartCount(index + 1,cartModel);
            updateCartHandler.postDelayed(updateCartCount,500);
        }
    }

    /**
     * Holds the quantity fixed when it was scheduled. When run, it posts the update request, and a
     * "1" reply reloads the cart.
     */
    private class UpdateCartCount implements Runnable {
        private final int quantity;
        private final GetCartModel.CartModel cartModel;
        UpdateCartCount (int quantity, GetCartModel.CartModel cartModel) {
            this.quantity = quantity;
            this.cartModel = cartModel;
        }
        @Override
        public void run() {
            final List<Pair<String, String>> list = new ArrayList<>();
            list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
            list.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
            list.add(Pair.create("key", cartModel.key));
            list.add(Pair.create("quantity", String.valueOf(quantity)));
            new GetData("https://shop.example/api/updateCart.php", list).execute("https://shop.example/api/updateCart.php");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the checkout request is handled. The cart reloads on any result code, and the
        // success flag is set only for Constant.CHECKOUT_SUCCESS.
        if (requestCode == Constant.CHECKOUT) {
            if (resultCode == Constant.CHECKOUT_SUCCESS) {
                isFromActivityResult = true;
            }
            loadContent();
        }
    }

    /**
     * One task per request. Its result pairs the HTTP status code with the body text, and the URL
     * field decides the dialog and how the reply is handled.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        private ProgressDialog progressDialog;

        private String url;
        private List<Pair<String, String>> list;

        GetData (String url, List<Pair<String, String>> list) {
            this.url = url;
            this.list = list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cart loads show an inline progress bar instead of a dialog
            switch (url){
                case "https://shop.example/api/getCart.php":
                case "https://shop.example/api/getCart_2.php":
                    break;
                default:
                    // Requests other than cart loads block the screen with a non-cancellable
                    // dialog until onPostExecute dismisses it.
                    progressDialog = new ProgressDialog(CartActivity.this);
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
            }
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... param) {
            String url = param[0];
            Response response = Core.getInstance().getNetConnection().postRequestForm(url, list);
            // Any exception while reading the status or the body turns into
            // NetConnection.HTTP_UNKNOWN with an empty body.
            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> pair) {
            super.onPostExecute(pair);

            // The bottom layout is shown after every reply, whichever request it answers.
            bottomLayout.setVisibility(View.VISIBLE);
            if (progressDialog != null) progressDialog.dismiss();

            // The pair goes to NetConnection together with this listener, and NetConnection
            // decides whether onConnected or onError runs.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String message) {
                    switch (url) {
                        case "https://shop.example/api/getCart_2.php":
                            // The cart reply is a JSON array, and only its first element is used.
                            Type getCartType = new TypeToken<ArrayList<GetCartModel>>() {}.getType();
                            List<GetCartModel> getCartList = gson.fromJson(message, getCartType);

                            if (!getCartList.isEmpty()) {
                                // The Handler is bound to the current thread's looper, so stopping
                                // the spinner waits until the work already queued on that looper
                                // has run.
                                new Handler().post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        refresh.setRefreshing(false);
                                    }
                                });

                                GetCartModel getCartModel = getCartList.get(0);

                                CartActivity.this.getCartModel = getCartModel;

                                // setupSummary has to run once per cart that arrives, because
                                // here it is what removes the progress bar added by loadContent.
                                setupPaymentType(getCartModel.payment_terms);
                                setupCart(getCartModel.cart);
                                setupSummary(getCartModel.currency_symbol, getCartModel.total);

                                // An eligibility value of 0 greys out checkout and shows the first
                                // failure reason, or a generic error if there is none. Any other
                                // value enables it in the primary colour.
                                if (getCartModel.eligible_checkout2 == 0) {
                                    checkout.setEnabled(false);
                                    checkout.setBackgroundColor(ContextCompat.getColor(CartActivity.this, android.R.color.darker_gray));
                                    checkout.setTextColor(ContextCompat.getColor(CartActivity.this, android.R.color.holo_red_dark));

                                    if (getCartModel.failed_checkout_reason != null && !getCartModel.failed_checkout_reason.isEmpty()) {
                                        Snackbar.make(coordinatorLayout, getCartModel.failed_checkout_reason.get(0), Snackbar.LENGTH_LONG).setAction(getString(R.string.ok), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                            }
                                        }).show();
                                    } else {
                                        Snackbar.make(coordinatorLayout, getString(R.string.checkout_error), Snackbar.LENGTH_LONG).setAction(getString(R.string.ok), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                            }
                                        }).show();
                                    }
                                } else {
                                    checkout.setEnabled(true);
                                    checkout.setBackgroundColor(ContextCompat.getColor(CartActivity.this, R.color.colorPrimary));
                                    checkout.setTextColor(ContextCompat.getColor(CartActivity.this, android.R.color.white));
                                }
                            } else {
                                // An empty array still ends the spinner and clears the
                                // placeholder, like a failed load.
                                refresh.setRefreshing(false);
                                ((LinearLayout) gridLayout.getParent()).removeViewAt(0);
                                Snackbar.make(coordinatorLayout, getString(R.string.cart_is_empty), Snackbar.LENGTH_LONG).setAction(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                }).show();
                            }
                            break;

                        case "https://shop.example/api/updateCart.php":
                            // An update reply of "1" reloads the cart, "0" shows a failure, and
                            // any other text is shown as the server's message with up to 5 lines.
                            switch (message) {
                                case "1":
                                    loadContent();
                                    break;
                                case "0":
                                    Snackbar.make(coordinatorLayout, R.string.product_failed_to_update, Snackbar.LENGTH_LONG).show();
                                    break;
                                default:
                                    Snackbar updateCartSnackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
                                    TextView updateCartTextView = updateCartSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                                    updateCartTextView.setMaxLines(5);
                                    updateCartSnackbar.show();
                                    break;
                            }
                            break;

                        case "https://shop.example/api/deleteCart.php":
                            if (message.equals("1")) {
                                // The product name comes from the cart as it was before this
                                // reload, which holds the deleted item at the stored position.
                                Snackbar.make(coordinatorLayout, getCartModel.cart.get(deleteItemPosition).product_name + "\n" + getString(R.string.delete_item_successfully), Snackbar.LENGTH_LONG).setAction(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                }).show();
                                loadContent();
                            } else {
                                Snackbar.make(coordinatorLayout, R.string.delete_item_failed, Snackbar.LENGTH_LONG).setAction(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                }).show();
                            }
                            break;

                    }
                }

                @Override
                public void onError(String message) {
                    // A failed cart load ends its spinner and takes away its placeholder too.
                    if (url.equals("https://shop.example/api/getCart_2.php")) {
                        refresh.setRefreshing(false);
                        ((LinearLayout) gridLayout.getParent()).removeViewAt(0);
                    }
                    Snackbar.make(coordinatorLayout,message,Snackbar.LENGTH_LONG).show();
                }
            }, pair);
        }
    }

    @Override
    protected void onDestroy() {
        // A quantity still waiting out its 500 ms is not sent from a closed screen.
        if (updateCartCount != null) {
            updateCartHandler.removeCallbacks(updateCartCount);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
