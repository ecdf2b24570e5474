/*
 * Runs a checkout screen as a chain of form posts, each made by a GetData task whose reply is
 * routed by url in its onPostExecute. In cart mode, every change of delivery address, shipping
 * quote, coupon or item goes back through loadContent, and setupCheckout rebuilds the whole screen
 * from the answer while keeping earlier choices by id or code. In MS coin mode, the one reply
 * passed in is kept and only redrawn. The fields holding the chosen addresses, quote, payment
 * method and coupon are shared by the dialogs, the reload request and the order form. The order of
 * calls is fixed: orderAdd must return an order id before payOrder, the eGHL branch needs
 * getPaymentSetting before startEGHL, and the gateway's return is confirmed with a callback post
 * before the screen closes with success.
 */
package com.brirenor.mall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.CheckoutRecyclerAdapter;
import com.brirenor.mall.core.Constant;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.core.Url;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.CoreModel;
import com.brirenor.mall.models.GetAddressModel;
import com.brirenor.mall.models.GetCartModel;
import com.brirenor.mall.models.GetCheckoutModel;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.models.OrderAddModel;
import com.brirenor.mall.models.PaymentMerchantModel;
import com.brirenor.mall.models.VerifyCouponModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;
import com.vallanor.eghl.EGHLAPI;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * Checkout for the cart (started by CartActivity with "pay_using" and "pay_cash_using") or for one
 * MS coin product (started with "product_type" "ms_coin" and "checkout_result", the raw
 * getCheckoutMscoin reply, which is shown as given and never reloaded). The user picks the
 * addresses, a shipping quote and a payment method, may apply a coupon and, for the cart, change
 * or remove items. Placing the order hands the payment to the screen the payment method names:
 * "ghl" goes through eGHL (EGHLStart), "bank_transfer" through IndoPaymentActivity, which places
 * the order itself. Any other method, or nothing left to pay, is finished on the server with
 * updateOrder. A placed and paid order returns Constant.CHECKOUT_SUCCESS (3).
 */
public class CheckoutActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes 1 and 8 are the ones Constant leaves free beside ADD_ADDRESS (4).
     */
    private static final int EGHL_PAYMENT = 1;
    private static final int INDO_PAYMENT = 8;

    /**
     * Compared with the chosen payment method's code in placeOrder; a match sends the order form
     * to IndoPaymentActivity instead of posting orderAdd from here.
     */
    private static final String BANK_TRANSFER = "bank_transfer";
    /**
     * Passed unchanged to EGHLAPI as the PaymentGateway parameter in startEGHL.
     */
    private static final String EGHL_GATEWAY = "https://payment.example/eghl/eghlPayment.php";

    /**
     * Parent view for every snackbar on this screen; it is also handed to the adapter so rows can
     * show their own messages.
     */
    private CoordinatorLayout coordinatorLayout;
    private TextView payment, delivery, payUsing, order;
    /**
     * Summary views, all rewritten by setupSummary from the stored checkout reply each time a
     * reply arrives or a choice is redrawn.
     */
    private TextView subtotal, couponText, couponValue, msd, coinText, coin, shippingText, shipping, total;
    /**
     * Both containers are emptied and filled with a fresh RadioGroup on every checkout reply, so
     * no listener from an earlier reply survives.
     */
    private LinearLayout paymentChooserLayout, shippingLayout;
    /**
     * The coupon field is read twice: once when verifyCoupon is sent and again when its reply
     * arrives, and the text present at reply time becomes couponCode.
     */
    private EditText couponEditText, comment;
    /**
     * One Gson instance parses every reply, the MS coin extra and the stored account JSON.
     */
    private Gson gson;

    /**
     * The adapter keeps this exact list; it is only cleared and refilled, never replaced, so
     * notifyDataSetChanged shows the new rows.
     */
    private List<GetCheckoutModel.ProductsModel> productsList;
    private CheckoutRecyclerAdapter adapter;
    /**
     * Null until the first reply is parsed; the address click handlers check for this, and
     * checkoutTotal, setupSummary and createOrderForm assume it is set.
     */
    private GetCheckoutModel getCheckoutModel;

    /**
     * Taken from the intent extras and sent unchanged with every reload and order form; a missing
     * extra is null here and is posted as an empty string.
     */
    private String payUsingCode, payCashUsingCode;
    /**
     * Decides the path taken: no reloads, the MS coin order and update addresses, an extra
     * product_type form field and a separate address fetch after adding an address.
     */
    private boolean isMsCoin;
    /**
     * paymentAddressList can be the same list instance as deliveryAddressList when a reply has no
     * payment_address, and after GET_ADDRESS it always is.
     */
    private List<GetCheckoutModel.Address> paymentAddressList, deliveryAddressList;
    /**
     * The chosen addresses survive reloads because findAddress looks up their address_id in each
     * new list.
     */
    private GetCheckoutModel.Address paymentAddress, deliveryAddress;
    /**
     * All quotes of all shipping methods, flattened in display order; a quote's index here is also
     * its radio button id. Empty when the reply offers no methods.
     */
    private List<GetCheckoutModel.QuoteModel> quoteList;
    private GetCheckoutModel.QuoteModel selectedQuote;
    /**
     * Reset to null on each reply and restored only if the new list still has a method with the
     * same code.
     */
    private GetCheckoutModel.PaymentMethod selectedPaymentMethod;
    // The applied coupon's code; null while none is applied.
    private String couponCode;
    /**
     * Index of the row whose delete was confirmed, read by the DELETE_CART reply handler to name
     * the removed product.
     */
    private int deleteItemPosition;

    // Set once orderAdd answers, and read by the payment step that follows it.
    private String orderId;
    /**
     * Made by EGHLAPI from orderId in startEGHL and posted back with the callback after the
     * gateway returns.
     */
    private String paymentId;

    /**
     * Returns an empty string until a checkout has been parsed.
     */
    public String getCurrencySymbol() {
        return getCheckoutModel != null && getCheckoutModel.cart != null ? getCheckoutModel.cart.currency_symbol : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before setupCheckout runs, since the MS coin branch parses the intent extra
        // directly in onCreate.
        gson = new Gson();

        setContentView(R.layout.activity_checkout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.checkout));
        }

        Core.getInstance().getLanguageSelector().setLanguage(this, getResources());
        coordinatorLayout = findViewById(R.id.activity_checkout_coordinator_layout);
        payment = findViewById(R.id.activity_checkout_payment);
        delivery = findViewById(R.id.activity_checkout_delivery);
        paymentChooserLayout = findViewById(R.id.activity_checkout_payment_chooser_layout);
        shippingLayout = findViewById(R.id.activity_checkout_shipping_layout);
        RecyclerView recyclerView = findViewById(R.id.activity_checkout_recycler_view);
        couponEditText = findViewById(R.id.activity_checkout_coupon);
        Button couponApply = findViewById(R.id.activity_checkout_coupon_apply);
        payUsing = findViewById(R.id.activity_checkout_pay_using);
        subtotal = findViewById(R.id.activity_checkout_subtotal);
        couponText = findViewById(R.id.activity_checkout_coupon_text);
        couponValue = findViewById(R.id.activity_checkout_coupon_value);
        msd = findViewById(R.id.activity_checkout_msd);
        coinText = findViewById(R.id.activity_checkout_coin_text);
        coin = findViewById(R.id.activity_checkout_coin);
        shippingText = findViewById(R.id.activity_checkout_shipping_text);
        shipping = findViewById(R.id.activity_checkout_shipping);
        total = findViewById(R.id.activity_checkout_total);
        comment = findViewById(R.id.activity_checkout_comment);
        order = findViewById(R.id.activity_checkout_order);

        // All four clickable views share this activity as listener and are told apart by view id
        // in onClick.
        findViewById(R.id.activity_checkout_payment_layout).setOnClickListener(this);
        findViewById(R.id.activity_checkout_delivery_layout).setOnClickListener(this);
        couponApply.setOnClickListener(this);
        order.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds this list instance, which setupProducts refills in place.
        productsList = new ArrayList<>();
        adapter = new CheckoutRecyclerAdapter(this, coordinatorLayout, productsList);
        recyclerView.setAdapter(adapter);

        // A missing extra gives null here; loadContent and createOrderForm turn it into an empty
        // string before posting.
        payUsingCode = getIntent().getStringExtra(Constant.PAY_USING);
        payCashUsingCode = getIntent().getStringExtra(Constant.PAY_CASH_USING);
        // Calling equals on the constant means a missing product_type extra simply gives false,
        // which selects cart mode.
        isMsCoin = Constant.MS_COIN.equals(getIntent().getStringExtra(Constant.PRODUCT_TYPE));

        // The order button stays off until a checkout is shown.
        setOrderEnabled(false);

        if (isMsCoin) {
            // The extra holds the whole reply as JSON and is parsed with the same model as a
            // getCheckout reply, so setupCheckout handles both modes alike.
            setupCheckout(gson.fromJson(getIntent().getStringExtra(Constant.CHECKOUT_RESULT), GetCheckoutModel.class));
        } else {
            // Only cart items can be changed here; the MS coin product is not in the cart.
            adapter.SetOnItemClickListener(new CheckoutRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, TextView quantity, int position) {
                    // A row that is being removed or animated can report NO_POSITION, and
                    // productsList.get would fail on it.
                    if (position != RecyclerView.NO_POSITION) {
                        onProductClick(view, quantity, position);
                    }
                }
            });
            // On the first request no address, quote or coupon has been chosen, so those fields go
            // out empty; findAddress then picks the defaults from the reply.
            loadContent();
        }
    }

    /**
     * Asks for the checkout of the chosen payment terms. The chosen delivery address, shipping quote
     * and coupon go with it, since the server prices the order's totals from them; empty until chosen.
     */
    private void loadContent() {
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(Pair.create(Constant.CUSTOMER_ID, Core.getInstance().getDataHolder().getCustomerId()));
        list.add(Pair.create(Constant.CURRENCY_ID, Core.getInstance().getDataHolder().getCurrency()));
        list.add(Pair.create(Constant.PAYMENT_TYPE, payUsingCode == null ? "" : payUsingCode));
        list.add(Pair.create(Constant.PAYMENT_TYPE_MSD_CASH, payCashUsingCode == null ? "" : payCashUsingCode));
        // Reading the current choices here is what lets a new delivery address, quote or coupon
        // change the prices in the next reply.
        list.add(Pair.create(Constant.SHIPPING_ADDRESS_ID, deliveryAddress == null ? "" : deliveryAddress.address_id));
        list.add(Pair.create(Constant.PAYMENT_ADDRESS_ID, paymentAddress == null ? "" : paymentAddress.address_id));
        list.add(Pair.create(Constant.SHIPPING_METHOD, selectedQuote == null ? "" : selectedQuote.code));
        list.add(Pair.create(Constant.COUPON_CODE, couponCode == null ? "" : couponCode));
        // The same address is given twice: the constructor's copy picks the reply handler and the
        // execute argument is where the form is posted.
        new GetData(Url.GET_CHECKOUT, list).execute(Url.GET_CHECKOUT);
    }

    /**
     * Rebuilds the screen from one checkout reply. Choices already made (addresses, shipping quote,
     * payment method) are kept when the reply still offers them.
     */
    private void setupCheckout(GetCheckoutModel model) {
        // Stored before anything else, since checkoutTotal, setupSummary and createOrderForm all
        // read getCheckoutModel rather than the argument.
        getCheckoutModel = model;

        deliveryAddressList = model.address != null ? model.address : new ArrayList<GetCheckoutModel.Address>();
        // Falls back to the delivery list itself, so both dialogs then show the same addresses.
        paymentAddressList = model.payment_address != null ? model.payment_address : deliveryAddressList;
        // For example, if the previous delivery address had id "12" and the new list still holds
        // id "12", that new object is chosen; otherwise the account default or the first entry is.
        deliveryAddress = findAddress(deliveryAddressList, deliveryAddress);
        paymentAddress = findAddress(paymentAddressList, paymentAddress);
        showAddresses();

        // Shipping must be set up before setupSummary, because the summary shows selectedQuote's
        // title; products must be refilled before the emptiness check below.
        setupPaymentMethods(model.payment_method);
        setupShippingMethods(model.shipping_method);
        setupPayUsing(model.payment_terms);
        setupProducts(model.cart.products);
        setupSummary();

        // Zero means the server refuses this checkout; its first reason is shown, as in the cart.
        if (model.eligible_checkout2 == 0) {
            setOrderEnabled(false);
            if (model.failed_checkout_reason != null && !model.failed_checkout_reason.isEmpty()) {
                Core.getInstance().getSnackbarController().make(coordinatorLayout, model.failed_checkout_reason.get(0), R.string.ok).show();
            } else {
                Core.getInstance().getSnackbarController().make(coordinatorLayout, R.string.checkout_error, R.string.ok).show();
            }
        } else if (productsList.isEmpty()) {
            setOrderEnabled(false);
            Core.getInstance().getSnackbarController().make(coordinatorLayout, R.string.cart_is_empty, R.string.ok).show();
        } else {
            setOrderEnabled(true);
        }
    }

    private void setOrderEnabled(boolean enabled) {
        // The colour change only shows the state; onClick still checks isEnabled before placing
        // the order.
        order.setEnabled(enabled);
        order.setBackgroundColor(ContextCompat.getColor(this, enabled ? R.color.colorPrimary : android.R.color.darker_gray));
    }

    /**
     * The same address by id when the list still has it, otherwise the account's default address,
     * otherwise the first one; null for an empty list.
     */
    private GetCheckoutModel.Address findAddress(List<GetCheckoutModel.Address> list, GetCheckoutModel.Address current) {
        // current is null on the first reply and whenever no address was available before.
        String addressId = current != null ? current.address_id : null;
        if (addressId == null) {
            // The stored account is JSON; its first customer record's address_id serves as the
            // default address.
            String loginPrefs = SharedPref.getInstance(this).getAccount();
            if (!loginPrefs.isEmpty()) {
                LoginModel loginModel = gson.fromJson(loginPrefs, LoginModel.class);
                if (loginModel.customer != null && !loginModel.customer.isEmpty()) {
                    addressId = loginModel.customer.get(0).address_id;
                }
            }
        }
        // Ids are compared as strings; entries with a null id never match, and a null addressId
        // matches nothing.
        for (GetCheckoutModel.Address address : list) {
            if (address.address_id != null && address.address_id.equals(addressId)) {
                return address;
            }
        }
        // For example, with no earlier choice and no stored default, a list of three addresses
        // gives the first; an empty list gives null, which showAddresses reports as having no
        // address.
        return list.isEmpty() ? null : list.get(0);
    }

    private String addressText(GetCheckoutModel.Address address) {
        return address.firstname + " " + address.lastname + "\n" +
                address.address_1 + "\n" +
                address.address_2 + "\n" +
                address.city + "\n" +
                address.postcode + "\n" +
                address.zone + "\n" +
                address.country;
    }

    private void showAddresses() {
        if (paymentAddress != null) {
            payment.setText(addressText(paymentAddress));
        } else {
            payment.setText(R.string.you_dont_have_any_address);
        }
        if (deliveryAddress != null) {
            delivery.setText(addressText(deliveryAddress));
        } else {
            delivery.setText(R.string.you_dont_have_any_address);
        }
    }

    /**
     * Lists the addresses to choose from, with a button to add a new one. A new delivery address
     * reloads the cart checkout, because the shipping quotes depend on it.
     */
    private void chooseAddress(final boolean isDelivery) {
        // The list is captured when the dialog opens, so a click always indexes the list the
        // dialog shows, even if a reply replaces the field meanwhile.
        final List<GetCheckoutModel.Address> list = isDelivery ? deliveryAddressList : paymentAddressList;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_one));
        // Items are added in list order, so the dialog's which is the index into list.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        for (GetCheckoutModel.Address address : list) {
            arrayAdapter.add(addressText(address));
        }
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the delivery address changes the shipping quotes; a new payment address is
                // just kept for the order form.
                if (isDelivery) {
                    deliveryAddress = list.get(which);
                    if (!isMsCoin) {
                        loadContent();
                    }
                } else {
                    paymentAddress = list.get(which);
                }
                showAddresses();
            }
        });
        builder.setNeutralButton(R.string.add_address_2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result comes back to onActivityResult with ADD_ADDRESS, which fetches the
                // addresses again.
                Core.getInstance().getNavigator().startActivityForResult(CheckoutActivity.this, AddEditAddressActivity.class, "", "", Constant.ADD_ADDRESS);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Button ids are list indexes. The chosen method is kept by code across reloads.
     */
    private void setupPaymentMethods(final List<GetCheckoutModel.PaymentMethod> list) {
        paymentChooserLayout.removeAllViews();
        // The code is saved before the field is cleared, because the new list holds new objects
        // and only the code can match them.
        String selectedCode = selectedPaymentMethod != null ? selectedPaymentMethod.code : null;
        selectedPaymentMethod = null;
        if (list == null) {
            return;
        }
        RadioGroup radioGroup = new RadioGroup(this);
        for (int i = 0; i < list.size(); i++) {
            RadioButton button = new RadioButton(this);
            // The button id is the list index, which lets the listener turn checkedId back into a
            // method with list.get.
            button.setId(i);
            button.setText(list.get(i).title);
            radioGroup.addView(button);
            // When nothing was chosen, selectedCode is null and equals gives false, so no button
            // starts checked.
            if (list.get(i).code.equals(selectedCode)) {
                // Checked before the listener is attached, so this restore does not fire it; the
                // field is set on the next line instead.
                button.setChecked(true);
                selectedPaymentMethod = list.get(i);
            }
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the field changes; the choice matters when the order is placed and in
                // payOrder.
                selectedPaymentMethod = list.get(checkedId);
            }
        });
        paymentChooserLayout.addView(radioGroup);
    }

    /**
     * One radio group for the quotes of every method, each method's title above its quotes. A
     * method without quotes shows its error instead. Button ids are indexes into quoteList. The
     * quote chosen before is kept by code, otherwise the one the server marks as selected.
     */
    private void setupShippingMethods(List<GetCheckoutModel.ShippingMethod> list) {
        shippingLayout.removeAllViews();
        String selectedCode = selectedQuote != null ? selectedQuote.code : null;
        selectedQuote = null;
        // A new list each time, so quote indexes from an older reply never mix with this one.
        quoteList = new ArrayList<>();
        if (list == null) {
            return;
        }
        RadioGroup radioGroup = new RadioGroup(this);
        GetCheckoutModel.QuoteModel serverSelected = null;
        for (GetCheckoutModel.ShippingMethod shippingMethod : list) {
            // Titles and errors are plain TextViews inside the RadioGroup with no id; only the
            // quote buttons carry ids.
            TextView title = new TextView(this);
            title.setTextColor(Color.BLACK);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setText(shippingMethod.title);
            radioGroup.addView(title);
            if (shippingMethod.quote == null) {
                TextView error = new TextView(this);
                error.setTextColor(Color.RED);
                error.setText(shippingMethod.error);
                radioGroup.addView(error);
                continue;
            }
            for (GetCheckoutModel.QuoteModel quote : shippingMethod.quote) {
                RadioButton button = new RadioButton(this);
                // The id is taken before the quote is added, so it equals the quote's index: a
                // first method with two quotes gives ids 0 and 1, and the next method's first
                // quote gets 2.
                button.setId(quoteList.size());
                button.setText(quote.title + " - " + quote.text);
                radioGroup.addView(button);
                // A quote chosen earlier wins over the server's selected flag, because the flag is
                // used only when this finds nothing.
                if (quote.code.equals(selectedCode)) {
                    selectedQuote = quote;
                }
                // Only the first quote flagged 1 is kept, even if several are flagged.
                if (quote.selected == 1 && serverSelected == null) {
                    serverSelected = quote;
                }
                quoteList.add(quote);
            }
        }
        if (selectedQuote == null) {
            selectedQuote = serverSelected;
        }
        if (selectedQuote != null) {
            // selectedQuote is always one of quoteList's own elements here, so indexOf returns its
            // button id.
            radioGroup.check(quoteList.indexOf(selectedQuote));
        }
        // Attached after the preselection, so only the user's choice updates the totals here.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // In cart mode updateSummary then reloads, sending this quote's code so the server
                // prices the new shipping.
                selectedQuote = quoteList.get(checkedId);
                updateSummary();
            }
        });
        shippingLayout.addView(radioGroup);
    }

    /**
     * Shows the titles of the chosen payment terms; the card is hidden when none is named.
     */
    private void setupPayUsing(GetCheckoutModel.PaymentTermsModel paymentTerms) {
        String text = "";
        if (paymentTerms != null) {
            // With an msp title "A" and an MSD cash title "B", the text becomes "A" then "B" on
            // the next line; with only one of them, just that title.
            text = termTitle(paymentTerms.msp, payUsingCode);
            String cashTitle = termTitle(paymentTerms.msdcash, payCashUsingCode);
            if (!cashTitle.isEmpty()) {
                text = text.isEmpty() ? cashTitle : text + "\n" + cashTitle;
            }
        }
        payUsing.setText(text);
        ((CardView) payUsing.getParent().getParent()).setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Finds the title of the term whose code matches; an unknown or null code gives an empty
     * string, which setupPayUsing treats as absent.
     */
    private String termTitle(List<GetCartModel.TotalModel> list, String code) {
        if (list != null && code != null) {
            for (GetCartModel.TotalModel totalModel : list) {
                if (code.equals(totalModel.code)) {
                    return totalModel.title;
                }
            }
        }
        return "";
    }

    private void setupProducts(List<GetCheckoutModel.ProductsModel> list) {
        // The list is cleared and refilled in place so the adapter, which holds this same
        // instance, sees the new rows.
        productsList.clear();
        if (list != null) {
            productsList.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * One of the order totals the server priced (shipping, coupon, total); 0 when it gives none.
     */
    private double checkoutTotal(String code) {
        // Looks up the server's total lines by code; nothing is added up on the device.
        if (getCheckoutModel.total != null) {
            for (GetCheckoutModel.TotalModel totalModel : getCheckoutModel.total) {
                if (code.equals(totalModel.code)) {
                    return totalModel.value;
                }
            }
        }
        return 0;
    }

    private double shippingCost() {
        return checkoutTotal("shipping");
    }

    private double couponDiscount() {
        // The sign is flipped: a coupon line of -5.00 gives 5.00 here, and setupSummary flips it
        // again to show -5.00.
        return -checkoutTotal("coupon");
    }

    /**
     * The money to pay, as the server prices the order: the sub-total less the coupon, coins and
     * MSD cash, plus the chosen shipping quote unless the coupon makes it free.
     */
    private double finalOrderPrice() {
        return checkoutTotal("total");
    }

    /**
     * The cart checkout is priced again for a new shipping quote or coupon; the MS coin checkout
     * is never reloaded.
     */
    private void updateSummary() {
        // The MS coin reply is never refetched, so redrawing changes only the labels, such as the
        // quote title and coupon code, not the amounts.
        if (isMsCoin) {
            setupSummary();
        } else {
            loadContent();
        }
    }

    /**
     * Coins and MSD cash are shown as deductions, like the coupon.
     */
    private void setupSummary() {
        String currency = getCurrencySymbol();
        // cart is read without a null check, as setupCheckout already relies on it when refilling
        // the products.
        GetCheckoutModel.CartModel cart = getCheckoutModel.cart;
        subtotal.setText(currency + " " + Utils.twoDecimal(cart.order_subtotal_price));
        // For example, an MSD cash value of 3.00 is shown as -3.00.
        msd.setText(currency + " " + Utils.twoDecimal(-cart.order_final_msd_cash_value));
        // The label carries the number of coins used; the next line shows their money value.
        coinText.setText(getString(R.string.ms_coin) + Utils.twoDecimal(cart.order_final_ms));
        coin.setText(currency + " " + Utils.twoDecimal(-cart.order_final_ms_value));
        // With no quote chosen, the shipping label keeps whatever text it had before.
        if (selectedQuote != null) {
            shippingText.setText(selectedQuote.title);
        }
        // Both the shipping and total lines come from the server's totals, so they match what the
        // reply priced.
        shipping.setText(currency + " " + Utils.twoDecimal(shippingCost()));
        couponText.setText(couponCode != null ? getString(R.string.coupon) + " (" + couponCode + ")" : getString(R.string.coupon));
        couponValue.setText(currency + " " + Utils.twoDecimal(-couponDiscount()));
        total.setText(currency + " " + Utils.twoDecimal(finalOrderPrice()));
    }

    /**
     * Delete asks first; plus and minus send the new quantity at once, and minus stops at 1. A
     * successful change reloads the checkout.
     */
    private void onProductClick(View view, TextView quantityTextView, final int position) {
        // position comes from the adapter and indexes productsList, which holds the same rows.
        final GetCheckoutModel.ProductsModel model = productsList.get(position);
        // The count comes from the row's text, which updateQuantity changes before its request;
        // with 3 shown, plus sends 4, and a second quick tap sends 5.
        int quantity = Integer.parseInt(quantityTextView.getText().toString());
        int id = view.getId();
        if (id == R.id.get_cart_list_item_delete) {
            new AlertDialog.Builder(this)
                    .setMessage(model.product_name + "\n" + getString(R.string.are_you_sure_want_to_delete))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<Pair<String, String>> list = new ArrayList<>();
                            list.add(Pair.create(Constant.CUSTOMER_ID, Core.getInstance().getDataHolder().getCustomerId()));
                            list.add(Pair.create(Constant.CURRENCY_ID, Core.getInstance().getDataHolder().getCurrency()));
                            list.add(Pair.create(Constant.KEY, model.key));
                            // Stored only once the user confirms, so cancelling leaves the
                            // previous index untouched.
                            deleteItemPosition = position;
                            new GetData(Url.DELETE_CART, list).execute(Url.DELETE_CART);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else if (id == R.id.get_cart_list_item_plus) {
            updateQuantity(quantityTextView, model, quantity + 1);
        } else if (id == R.id.get_cart_list_item_minus && quantity - 1 != 0) {
            updateQuantity(quantityTextView, model, quantity - 1);
        }
    }

    private void updateQuantity(TextView quantityTextView, GetCheckoutModel.ProductsModel model, int quantity) {
        // The new count is shown at once; the UPDATE_CART reply then reloads the checkout in every
        // case.
        quantityTextView.setText(String.valueOf(quantity));
        List<Pair<String, String>> list = new ArrayList<>();
        list.add(Pair.create(Constant.CUSTOMER_ID, Core.getInstance().getDataHolder().getCustomerId()));
        list.add(Pair.create(Constant.CURRENCY_ID, Core.getInstance().getDataHolder().getCurrency()));
        list.add(Pair.create(Constant.KEY, model.key));
        list.add(Pair.create(Constant.QUANTITY, String.valueOf(quantity)));
        new GetData(Url.UPDATE_CART, list).execute(Url.UPDATE_CART);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_checkout_payment_layout:
                if (getCheckoutModel != null) {
                    chooseAddress(false);
                }
                break;
            case R.id.activity_checkout_delivery_layout:
                if (getCheckoutModel != null) {
                    chooseAddress(true);
                }
                break;
            case R.id.activity_checkout_coupon_apply:
                // The text is trimmed, so a field with only spaces is treated as empty and no
                // request is sent.
                if (couponEditText.getText().toString().trim().isEmpty()) {
                    couponEditText.setError(getString(R.string.this_field_is_required));
                } else {
                    couponEditText.setError(null);
                    List<Pair<String, String>> list = new ArrayList<>();
                    list.add(Pair.create(Constant.CUSTOMER_ID, Core.getInstance().getDataHolder().getCustomerId()));
                    list.add(Pair.create(Constant.CURRENCY_ID, Core.getInstance().getDataHolder().getCurrency()));
                    // The trimmed text is verified; the reply handler reads the field again to
                    // decide what couponCode becomes.
                    list.add(Pair.create(Constant.COUPON_CODE, couponEditText.getText().toString().trim()));
                    new GetData(Url.VERIFY_COUPON, list).execute(Url.VERIFY_COUPON);
                }
                break;
            case R.id.activity_checkout_order:
                // The button may be disabled, and this check keeps a disabled button from placing
                // an order.
                if (order.isEnabled()) {
                    placeOrder();
                }
                break;
        }
    }

    /**
     * Checks the choices, then either hands the order form to the bank transfer screen (which
     * places the order itself) or places the order here.
     */
    private void placeOrder() {
        // A final price of 0.00, for example when coins and the coupon cover everything, skips the
        // payment method check and the bank transfer hand-off and goes to orderAdd.
        boolean needsPayment = finalOrderPrice() > 0;
        // Checks run in order, so only the first missing choice is reported.
        if (paymentAddress == null || deliveryAddress == null) {
            Core.getInstance().getSnackbarController().make(coordinatorLayout, R.string.checkout_please_select_address, R.string.ok).show();
        } else if (!quoteList.isEmpty() && selectedQuote == null) {
            Core.getInstance().getSnackbarController().make(coordinatorLayout, R.string.checkout_please_select_shipping_method, R.string.ok).show();
        } else if (needsPayment && selectedPaymentMethod == null) {
            Core.getInstance().getSnackbarController().make(coordinatorLayout, R.string.please_select_payment_method, R.string.ok).show();
        } else if (needsPayment && BANK_TRANSFER.equals(selectedPaymentMethod.code)) {
            // The form goes as a map extra along with the currency; the result returns through
            // onActivityResult with INDO_PAYMENT.
            Intent intent = new Intent(this, IndoPaymentActivity.class);
            intent.putExtra(Constant.WEB_CONTENT, createOrderForm());
            intent.putExtra(Constant.CURRENCY_ID, Core.getInstance().getDataHolder().getCurrency());
            startActivityForResult(intent, INDO_PAYMENT);
        } else {
            // The pairs are posted in this order: customer and currency first, then the form
            // entries in the order they were put.
            List<Pair<String, String>> list = new ArrayList<>();
            list.add(Pair.create(Constant.CUSTOMER_ID, Core.getInstance().getDataHolder().getCustomerId()));
            list.add(Pair.create(Constant.CURRENCY_ID, Core.getInstance().getDataHolder().getCurrency()));
            for (Map.Entry<String, String> entry : createOrderForm().entrySet()) {
                list.add(Pair.create(entry.getKey(), entry.getValue()));
            }
            // The MS coin order goes to its own address; both replies are handled by the same
            // case.
            String url = isMsCoin ? Url.ORDER_ADD_MS_COIN : Url.ORDER_ADD;
            new GetData(url, list).execute(url);
        }
    }

    /**
     * The order form, every key wrapped as data[...] the way IndoPaymentActivity reads it. No value
     * is null, since a null value cuts the posted form short.
     */
    private HashMap<String, String> createOrderForm() {
        GetCheckoutModel.CartModel cart = getCheckoutModel.cart;
        // A LinkedHashMap keeps insertion order, so the posted form lists its fields as they are
        // put below; the HashMap type is what the intent extra receives.
        HashMap<String, String> form = new LinkedHashMap<>();
        // Both addresses are non-null here because placeOrder refuses to continue without them.
        form.put(createString(Constant.PAYMENT_ADDRESS_ID), paymentAddress.address_id);
        form.put(createString(Constant.SHIPPING_ADDRESS_ID), deliveryAddress.address_id);
        form.put(createString(Constant.PAYMENT_METHOD), selectedPaymentMethod != null ? selectedPaymentMethod.code : "");
        form.put(createString(Constant.SHIPPING_METHOD), selectedQuote != null ? selectedQuote.code : "");
        form.put(createString(Constant.SHIPPING_METHOD_NAME), selectedQuote != null ? selectedQuote.title : "");
        // The shipping cost is the server's shipping total, formatted with two decimals like every
        // other amount in the form.
        form.put(createString(Constant.SHIPPING_COST), Utils.twoDecimal(shippingCost()));
        form.put(createString(Constant.COUPON_CODE), couponCode != null ? couponCode : "");
        form.put(createString(Constant.COMMENT), comment.getText().toString());
        form.put(createString(Constant.PAYMENT_TYPE), payUsingCode == null ? "" : payUsingCode);
        form.put(createString(Constant.PAYMENT_TYPE_MSD_CASH), payCashUsingCode == null ? "" : payCashUsingCode);
        if (isMsCoin) {
            form.put(createString(Constant.PRODUCT_TYPE), Constant.MS_COIN);
        }
        form.put(createString(Constant.ORDER_SUBTOTAL_PRICE), Utils.twoDecimal(cart.order_subtotal_price));
        form.put(createString(Constant.ORDER_FINAL_MS), Utils.twoDecimal(cart.order_final_ms));
        form.put(createString(Constant.ORDER_FINAL_MS_VALUE), Utils.twoDecimal(cart.order_final_ms_value));
        form.put(createString(Constant.ORDER_TOTAL_PRICE), Utils.twoDecimal(cart.order_total_price));
        // The same value that decided needsPayment in placeOrder and that is later sent as the
        // eGHL amount.
        form.put(createString(Constant.FINAL_ORDER_PRICE), Utils.twoDecimal(finalOrderPrice()));
        for (int i = 0; i < productsList.size(); i++) {
            GetCheckoutModel.ProductsModel product = productsList.get(i);
            // i is the row's index in productsList, so all fields of the second row share a prefix
            // ending in [1].
            String prefix = "data[" + Constant.PRODUCT + "][" + i + "]";
            form.put(prefix + "[" + Constant.KEY + "]", product.key == null ? "" : product.key);
            form.put(prefix + "[" + Constant.PRODUCT_ID + "]", product.product_id);
            form.put(prefix + "[" + Constant.QUANTITY + "]", String.valueOf(product.product_quantity));
            // One entry per chosen option value, so a checkbox option with two values gives two.
            int n = 0;
            if (product.option != null) {
                for (GetCheckoutModel.OptionModel option : product.option) {
                    for (GetCheckoutModel.ValueModel value : option.value) {
                        form.put(prefix + "[" + Constant.OPTIONS + "][" + n + "][" + Constant.PRODUCT_OPTION_ID + "]", option.product_option_id);
                        form.put(prefix + "[" + Constant.OPTIONS + "][" + n + "][" + Constant.PRODUCT_OPTION_VALUE_ID + "]", value.product_option_value_id);
                        n++;
                    }
                }
            }
        }
        return form;
    }

    /**
     * For example, "final_order_price" becomes "data[final_order_price]".
     */
    private String createString(String key) {
        // Every top-level form key goes through here; product keys build the same data[...]
        // nesting by hand.
        return "data[" + key + "]";
    }

    /**
     * After orderAdd: eGHL needs the merchant settings first; every other case is finished on the
     * server.
     */
    private void payOrder() {
        // Only the eGHL method, with something left to pay, needs the merchant settings;
        // getPaymentSetting's reply goes on to startEGHL.
        if (finalOrderPrice() > 0 && Constant.GHL.equals(selectedPaymentMethod.code)) {
            List<Pair<String, String>> list = new ArrayList<>();
            list.add(Pair.create(Constant.CUSTOMER_ID, Core.getInstance().getDataHolder().getCustomerId()));
            new GetData(Url.GET_PAYMENT_SETTING, list).execute(Url.GET_PAYMENT_SETTING);
        } else {
            List<Pair<String, String>> list = new ArrayList<>();
            list.add(Pair.create(Constant.CUSTOMER_ID, Core.getInstance().getDataHolder().getCustomerId()));
            // orderId was set from the orderAdd reply just before payOrder was called.
            list.add(Pair.create(Constant.ORDER_ID, orderId));
            list.add(Pair.create(Constant.PAYMENT_METHOD, selectedPaymentMethod != null ? selectedPaymentMethod.code : ""));
            // The update is sent with status "1" in every case that reaches this branch.
            list.add(Pair.create(Constant.STATUS, "1"));
            // UPDATE_ORDER and UPDATE_ORDER_MS_COIN share one reply handler with the gateway
            // callbacks.
            String url = isMsCoin ? Url.UPDATE_ORDER_MS_COIN : Url.UPDATE_ORDER;
            new GetData(url, list).execute(url);
        }
    }

    /**
     * Builds the eGHL sale through EGHLAPI and opens the gateway page in EGHLStart. The gateway
     * returns to the callbackGHL address, which ends EGHLStart with result 0.
     */
    private void startEGHL(PaymentMerchantModel paymentMerchantModel) {
        EGHLAPI eghlapi = new EGHLAPI();
        // The payment id is produced by EGHLAPI from the order id and kept so the callback can
        // send it back.
        paymentId = eghlapi.getEGHLRandomID(orderId);
        eghlapi.setEGHLParams("TransactionType", "SALE");
        eghlapi.setEGHLParams("PymtMethod", "ANY");
        // The merchant credentials come from the getPaymentSetting reply each time.
        eghlapi.setEGHLParams("ServiceID", paymentMerchantModel.ghl_merchant);
        eghlapi.setEGHLParams("Password", paymentMerchantModel.ghl_password);
        eghlapi.setEGHLParams("PaymentID", paymentId);
        eghlapi.setEGHLParams("OrderNumber", orderId);
        eghlapi.setEGHLParams("PaymentDesc", getString(R.string.order_id) + ": " + orderId);
        // Formatted with two decimals, the same as the final price in the order form and the
        // callback amount.
        eghlapi.setEGHLParams("Amount", Utils.twoDecimal(finalOrderPrice()));
        eghlapi.setEGHLParams("CurrencyCode", getCheckoutModel.cart.currency_code);
        eghlapi.setEGHLParams("MerchantName", getString(R.string.app_name));
        eghlapi.setEGHLParams("LanguageCode", "EN");
        eghlapi.setEGHLParams("PageTimeout", "600");
        // The return address depends on the mode and matches the address onActivityResult posts
        // the callback to.
        eghlapi.setEGHLParams("MerchantReturnURL", isMsCoin ? Url.CALLBACK_GHL_MS_COIN : Url.CALLBACK_GHL);
        eghlapi.setEGHLParams("PaymentGateway", EGHL_GATEWAY);
        // The customer's name, email and phone are added only when a stored account with a
        // customer record exists; otherwise the sale goes without them.
        String loginPrefs = SharedPref.getInstance(this).getAccount();
        if (!loginPrefs.isEmpty()) {
            LoginModel loginModel = gson.fromJson(loginPrefs, LoginModel.class);
            if (loginModel.customer != null && !loginModel.customer.isEmpty()) {
                LoginModel.CustomerModel customerModel = loginModel.customer.get(0);
                eghlapi.setEGHLParams("CustName", customerModel.firstname + " " + customerModel.lastname);
                eghlapi.setEGHLParams("CustEmail", customerModel.email);
                eghlapi.setEGHLParams("CustPhone", customerModel.telephone);
            }
        }
        Intent intent = new Intent(this, EGHLStart.class);
        // All parameters collected above travel to EGHLStart as one extra.
        intent.putExtra("EGHL_User_Params", eghlapi.getEGHLPaymentParams());
        startActivityForResult(intent, EGHL_PAYMENT);
    }

    private void checkoutSuccess() {
        // The caller receives Constant.CHECKOUT_SUCCESS as the result code, not RESULT_OK.
        setResult(Constant.CHECKOUT_SUCCESS);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EGHL_PAYMENT) {
            // EGHLStart gives 0 when the gateway came back to the return address, and 1 with "msg"
            // on an error. The server settles the payment in callbackGHL.
            if (resultCode == 0) {
                List<Pair<String, String>> list = new ArrayList<>();
                list.add(Pair.create(Constant.CUSTOMER_ID, Core.getInstance().getDataHolder().getCustomerId()));
                list.add(Pair.create(Constant.ORDER_ID, orderId));
                // A literal key is used here; the other keys come from Constant.
                list.add(Pair.create("payment_id", paymentId));
                list.add(Pair.create(Constant.AMOUNT, Utils.twoDecimal(finalOrderPrice())));
                list.add(Pair.create(Constant.STATUS, "1"));
                // The CALLBACK_GHL reply goes to the shared handler, which finishes with success
                // only on status 1.
                String url = isMsCoin ? Url.CALLBACK_GHL_MS_COIN : Url.CALLBACK_GHL;
                new GetData(url, list).execute(url);
            } else if (data != null && data.getStringExtra("msg") != null) {
                Snackbar.make(coordinatorLayout, data.getStringExtra("msg"), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(coordinatorLayout, R.string.checkout_payment_not_completed, Snackbar.LENGTH_LONG).show();
            }
        } else if (requestCode == INDO_PAYMENT) {
            // Any other result leaves the checkout open with no message.
            if (resultCode == Activity.RESULT_OK) {
                checkoutSuccess();
            }
        } else if (requestCode == Constant.ADD_ADDRESS && resultCode == Constant.ADD_ADDRESS_SUCCESS) {
            // The MS coin checkout is never reloaded, so only its address lists are fetched again.
            List<Pair<String, String>> list = new ArrayList<>();
            list.add(Pair.create(Constant.CUSTOMER_ID, Core.getInstance().getDataHolder().getCustomerId()));
            if (isMsCoin) {
                new GetData(Url.GET_ADDRESS, list).execute(Url.GET_ADDRESS);
            } else {
                loadContent();
            }
        }
    }

    /**
     * The url given to the constructor picks the reply's branch; the execute argument is the address
     * posted to.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        /**
         * Shown for the whole request and not cancelable, so the user cannot start another action
         * until the reply is handled.
         */
        private ProgressDialog progressDialog;

        /**
         * Compared against the Url constants in onConnected; the switch works because those case
         * labels are constant strings.
         */
        private String url;
        private List<Pair<String, String>> list;

        GetData(String url, List<Pair<String, String>> list) {
            this.url = url;
            this.list = list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CheckoutActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... param) {
            // param[0] is the execute argument, the address the form list is posted to.
            Response response = Core.getInstance().getNetConnection().postRequestForm(param[0], list);
            try {
                // Any exception while reading the response, including a missing body, gives
                // HTTP_UNKNOWN with an empty text instead of a crash on the worker thread.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> pair) {
            super.onPostExecute(pair);
            // The dialog is dismissed before any handler runs, so a handler that starts a new
            // request shows its own dialog.
            if (progressDialog != null) progressDialog.dismiss();

            // A new listener is set for each reply, so the handlers below always see this task's
            // url.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String message) {
                    switch (url) {
                        case Url.GET_CHECKOUT:
                            // Each reply rebuilds the screen; the choices kept are the ones
                            // setupCheckout can match again.
                            setupCheckout(gson.fromJson(message, GetCheckoutModel.class));
                            break;

                        case Url.UPDATE_CART:
                            // "1" is done and "0" failed; any other text is the server's message.
                            switch (message) {
                                case "1":
                                    // Reloading after success brings the new line prices and
                                    // totals from the server.
                                    loadContent();
                                    break;
                                case "0":
                                    Snackbar.make(coordinatorLayout, R.string.product_failed_to_update, Snackbar.LENGTH_LONG).show();
                                    // Reloading even on failure rebuilds the rows from the
                                    // server's cart, replacing the count updateQuantity wrote into
                                    // the row.
                                    loadContent();
                                    break;
                                default:
                                    Snackbar updateCartSnackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
                                    TextView updateCartTextView = updateCartSnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                                    // Server messages can be long, so the snackbar text may wrap
                                    // to five lines.
                                    updateCartTextView.setMaxLines(5);
                                    updateCartSnackbar.show();
                                    loadContent();
                                    break;
                            }
                            break;

                        case Url.DELETE_CART:
                            // Only "1" counts as deleted; on any other reply the list is left as
                            // it was and not reloaded.
                            if (message.equals("1")) {
                                // The product is named from the old list before loadContent
                                // replaces its rows.
                                Snackbar.make(coordinatorLayout, productsList.get(deleteItemPosition).product_name + "\n" + getString(R.string.delete_item_successfully), Snackbar.LENGTH_LONG).show();
                                loadContent();
                            } else {
                                Snackbar.make(coordinatorLayout, R.string.delete_item_failed, Snackbar.LENGTH_LONG).show();
                            }
                            break;

                        case Url.VERIFY_COUPON:
                            VerifyCouponModel verifyCouponModel = gson.fromJson(message, VerifyCouponModel.class);
                            // A reply that does not parse gives null and is treated like an
                            // invalid coupon.
                            if (verifyCouponModel != null && verifyCouponModel.validity) {
                                couponCode = couponEditText.getText().toString().trim();
                            } else {
                                // An invalid code also drops a coupon applied earlier, so the
                                // reload below prices the order without any coupon.
                                couponCode = null;
                                Snackbar.make(coordinatorLayout, R.string.checkout_invalid_coupon, Snackbar.LENGTH_LONG).show();
                            }
                            // Cart mode reloads so the server prices the coupon; MS coin mode only
                            // redraws the label.
                            updateSummary();
                            break;

                        case Url.ORDER_ADD:
                        case Url.ORDER_ADD_MS_COIN:
                            OrderAddModel orderAddModel = gson.fromJson(message, OrderAddModel.class);
                            // status is compared as a string; any value other than "1" or
                            // "insufficient_mscoin" shows the general checkout error.
                            if ("1".equals(orderAddModel.status)) {
                                // The order id is stored before payOrder, which sends it in
                                // updateOrder or passes it on through startEGHL.
                                orderId = orderAddModel.order_id;
                                payOrder();
                            } else if ("insufficient_mscoin".equals(orderAddModel.status)) {
                                Snackbar.make(coordinatorLayout, R.string.insufficient_mscoin, Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(coordinatorLayout, R.string.checkout_error, Snackbar.LENGTH_LONG).show();
                            }
                            break;

                        case Url.GET_PAYMENT_SETTING:
                            // The parsed settings go straight to startEGHL, which opens the
                            // gateway page.
                            startEGHL(gson.fromJson(message, PaymentMerchantModel.class));
                            break;

                        case Url.UPDATE_ORDER:
                        case Url.UPDATE_ORDER_MS_COIN:
                        case Url.CALLBACK_GHL:
                        case Url.CALLBACK_GHL_MS_COIN:
                            // All four replies share the CoreModel layout, so one check covers
                            // direct completion and the gateway callback.
                            CoreModel coreModel = gson.fromJson(message, CoreModel.class);
                            // Status 1 closes the screen with the success result; otherwise the
                            // server's message is shown if it gave one.
                            if (coreModel != null && coreModel.status == 1) {
                                checkoutSuccess();
                            } else if (coreModel != null && coreModel.message != null) {
                                Snackbar.make(coordinatorLayout, coreModel.message, Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(coordinatorLayout, R.string.checkout_payment_not_completed, Snackbar.LENGTH_LONG).show();
                            }
                            break;

                        case Url.GET_ADDRESS:
                            // getAddress names the zone and country zone_name and country_name.
                            Type listType = new TypeToken<ArrayList<GetAddressModel>>() {}.getType();
                            List<GetAddressModel> getAddressList = gson.fromJson(message, listType);
                            List<GetCheckoutModel.Address> addressList = new ArrayList<>();
                            // Each address is copied field by field into the checkout's own
                            // Address type, so showAddresses and findAddress work on it unchanged.
                            for (GetAddressModel getAddressModel : getAddressList) {
                                GetCheckoutModel.Address address = new GetCheckoutModel.Address();
                                address.address_id = getAddressModel.address_id;
                                address.firstname = getAddressModel.firstname;
                                address.lastname = getAddressModel.lastname;
                                address.address_1 = getAddressModel.address_1;
                                address.address_2 = getAddressModel.address_2;
                                address.postcode = getAddressModel.postcode;
                                address.city = getAddressModel.city;
                                address.zone_id = getAddressModel.zone_id;
                                address.zone = getAddressModel.zone_name;
                                address.country_id = getAddressModel.country_id;
                                address.country = getAddressModel.country_name;
                                addressList.add(address);
                            }
                            // Both lists become the same instance, so the payment and delivery
                            // dialogs offer the same addresses.
                            deliveryAddressList = addressList;
                            paymentAddressList = addressList;
                            // Earlier choices are kept by id if they still exist, otherwise the
                            // default or first address is picked, the same as after a checkout
                            // reply.
                            deliveryAddress = findAddress(addressList, deliveryAddress);
                            paymentAddress = findAddress(addressList, paymentAddress);
                            showAddresses();
                            break;
                    }
                }

                @Override
                public void onError(String message) {
                    // Every failed request ends here with the message given for it; no handler
                    // above runs and no state is changed.
                    Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                }
            }, pair);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen without setting a result, so the caller never
            // receives CHECKOUT_SUCCESS from this path.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
