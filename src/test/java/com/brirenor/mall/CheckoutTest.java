/*
 * Robolectric tests that drive checkout end to end against StubServer: a product is added and the
 * cart opened and checked out, and the checkout activity is launched from the intent the cart
 * started. Results that real Android would deliver are handed back with receiveResult, and the
 * orders, eGHL transactions, slips and bank confirmations the server recorded are read back
 * through last(). Several helpers store the cart and its checkout intent in fields so a test can
 * later return the checkout's result to the cart. The eGHL and bank-transfer flows need the same
 * call order: order, catch the started intent, launch it, act, forward the result.
 */
package com.brirenor.mall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenor.mall.activity.CartActivity;
import com.brirenor.mall.activity.CheckoutActivity;
import com.brirenor.mall.activity.EGHLStart;
import com.brirenor.mall.activity.IndoPaymentActivity;
import com.brirenor.mall.activity.TransactionHistoryActivity;
import com.brirenor.mall.core.Constant;
import com.vallanor.eghl.EGHLSerializableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Cart set by checkoutFromCart (or by the test itself); kept so a test can deliver the
     * checkout's result back to it.
     */
    private CartActivity cart;
    /**
     * Intent the cart started for the checkout, passed back to the cart's receiveResult so the
     * result matches that request.
     */
    private Intent checkoutIntent;

    @Before
    public void setUp() {
        // Runs before every test; every test then relies on the StubServer data that last() reads.
        Host.server();
    }

    /**
     * Returns the checkout's total exactly as displayed, for example "RM 45.00", so callers
     * compare formatted text.
     */
    private static String total(Activity checkout) {
        return ((TextView) checkout.findViewById(R.id.activity_checkout_total)).getText().toString();
    }

    /**
     * Polls until the text gathered from the whole activity contains the given string, so it
     * matches toasts or labels anywhere in the layout.
     */
    private static void waitFor(Activity activity, String text) {
        Host.until(() -> Host.text(activity).contains(text));
    }

    /** Logs alice in, puts one product (RM 35) in her cart and opens the checkout from the cart. */
    private CheckoutActivity checkoutFromCart() {
        // Logs in first because the checkout and the order history used by the tests are tied to
        // the logged-in account.
        Host.login("alice", "alice123");
        // the flat rate (RM 10) is the quote the server marks as chosen
        return checkoutFromCart("47", "RM 35.00", null, "RM 45.00");
    }

    /** Puts one product in the cart, picks the cart's payment term (if any) and opens the checkout. */
    private CheckoutActivity checkoutFromCart(String productId, String cartTotal, String payTerm, String checkoutTotal) {
        // Each step waits on what the server returns before the next click, since the cart and
        // checkout load their totals asynchronously.
        CartTest.addFromDetail(productId);
        cart = Host.launch(CartActivity.class);
        Host.until(() -> CartTest.totals(cart).contains(cartTotal));
        // With no term the cart keeps its cash total; with a coin term the wait below requires the
        // cart total to fall to RM 0.00.
        if (payTerm != null) {
            CartTest.find(cart.findViewById(R.id.activity_cart_pay_using_radio_group), payTerm).performClick();
            Host.until(() -> CartTest.totals(cart).contains("RM 0.00"));
        }
        cart.findViewById(R.id.activity_cart_checkout).performClick();
        // getNextStartedActivityForResult takes the intent off the queue, so the intent and
        // request code are read only once here.
        ShadowActivity.IntentForResult started = shadowOf(cart).getNextStartedActivityForResult();
        // The cart must start the checkout under Constant.CHECKOUT; a different request code fails
        // here before the checkout launches.
        assertEquals(Constant.CHECKOUT, started.requestCode);
        checkoutIntent = started.intent;
        CheckoutActivity checkout = Host.launch(started.intent);
        // Waits for an exact match, so a partly loaded total such as the RM 35.00 without shipping
        // does not pass.
        Host.until(() -> total(checkout).equals(checkoutTotal));
        return checkout;
    }

    /** Picks a payment method and places the order. */
    private static void order(CheckoutActivity checkout, String paymentMethod) {
        CartTest.find(checkout.findViewById(R.id.activity_checkout_payment_chooser_layout), paymentMethod).performClick();
        // Clicking order with no method chosen is allowed; couponAndPaymentMethodAreChecked relies
        // on that to see the warning.
        checkout.findViewById(R.id.activity_checkout_order).performClick();
    }

    /** The latest activity started for a result, once it is the target (a class name or an action). */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String target) {
        // Peeks without removing so the loop can poll repeatedly; the intent is removed only once
        // it matches.
        Host.until(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            // Chooser intents are matched by action (Intent.ACTION_CHOOSER), direct launches by
            // component class name; a null component is skipped.
            return next != null && (target.equals(next.intent.getAction())
                    || next.intent.getComponent() != null && target.equals(next.intent.getComponent().getClassName()));
        });
        // Consumes the intent the loop just peeked, so the next call sees a newer one.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Last element of a recorded array in StubServer's data; an empty array makes get(-1) throw,
     * failing the test rather than returning nothing.
     */
    private static JsonObject last(String key) {
        JsonArray a = StubServer.data().getAsJsonArray(key);
        return a.get(a.size() - 1).getAsJsonObject();
    }

    /** The cart checks out (cash on delivery) to a recorded order that the history lists. */
    @Test
    public void cartChecksOutToRecordedOrder() {
        // Starts at RM 45.00: the RM 35 product plus the RM 10 flat rate.
        CheckoutActivity checkout = checkoutFromCart();
        ((EditText) checkout.findViewById(R.id.activity_checkout_comment)).setText("Leave at the door");
        order(checkout, "Cash On Delivery");
        Host.until(checkout::isFinishing);
        // The checkout reports CHECKOUT_SUCCESS to its caller for a cash-on-delivery order.
        assertEquals(Constant.CHECKOUT_SUCCESS, shadowOf(checkout).getResultCode());

        // Hands the checkout's result to the cart as Android would, using the same intent the cart
        // started.
        shadowOf(cart).receiveResult(checkoutIntent, Constant.CHECKOUT_SUCCESS, null);
        String placed = cart.getString(R.string.checkout_success_message);
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && placed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        TransactionHistoryActivity history = Host.launch(TransactionHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.activity_transaction_history_recycler_view);
        Host.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        String row = Host.text(list.getChildAt(0));
        // The first history row must show the new order's number, its Pending state and the RM
        // 45.00 total as MYR 45.00.
        assertTrue(row, row.contains("#3") && row.contains("Pending") && row.contains("MYR 45.00"));
        // The comment typed before ordering must reach the server's latest order unchanged.
        assertEquals("Leave at the door", last("orders").get("comment").getAsString());
    }

    /** A wrong coupon is refused with its message, a good one comes off the total; an order needs a payment method. */
    @Test
    public void couponAndPaymentMethodAreChecked() {
        CheckoutActivity checkout = checkoutFromCart();
        EditText coupon = checkout.findViewById(R.id.activity_checkout_coupon);
        // An unknown code must leave the RM 45.00 total untouched.
        coupon.setText("NOSUCHCODE");
        checkout.findViewById(R.id.activity_checkout_coupon_apply).performClick();
        waitFor(checkout, checkout.getString(R.string.checkout_invalid_coupon));
        assertEquals("RM 45.00", total(checkout));

        coupon.setText("SKIN20");
        checkout.findViewById(R.id.activity_checkout_coupon_apply).performClick();
        // SKIN20 takes RM 20 off: 45.00 - 20.00 = 25.00.
        Host.until(() -> total(checkout).equals("RM 25.00"));

        checkout.findViewById(R.id.activity_checkout_order).performClick();
        waitFor(checkout, checkout.getString(R.string.please_select_payment_method));
        // Without a payment method the order is refused and the checkout stays open.
        assertFalse(checkout.isFinishing());
    }

    /** Applies a good coupon and waits until the summary names it. */
    private static void applyCoupon(CheckoutActivity checkout, String code) {
        ((EditText) checkout.findViewById(R.id.activity_checkout_coupon)).setText(code);
        // Apply runs a server round trip; the label below only changes once the coupon is
        // accepted.
        checkout.findViewById(R.id.activity_checkout_coupon_apply).performClick();
        TextView label = checkout.findViewById(R.id.activity_checkout_coupon_text);
        // Waits for the label ending in "(CODE)", so a refused coupon makes this wait fail.
        Host.until(() -> label.getText().toString().endsWith("(" + code + ")"));
    }

    /** The total shown and handed to eGHL is the placed order's, with a free-shipping coupon and with coins and a coupon. */
    @Test
    public void couponTotalsMatchThePlacedOrder() {
        Host.login("alice", "alice123");
        // Product 45 costs RM 59; with RM 10 shipping the checkout opens at RM 69.00.
        CheckoutActivity checkout = checkoutFromCart("45", "RM 59.00", null, "RM 69.00");
        applyCoupon(checkout, "FREESHIP");
        // FREESHIP drops the shipping, so 69.00 - 10.00 = 59.00 and the shipping line reads RM
        // 0.00.
        assertEquals("RM 59.00", total(checkout));
        assertEquals("RM 0.00", ((TextView) checkout.findViewById(R.id.activity_checkout_shipping)).getText().toString());
        order(checkout, "eGHL (Online Banking / Credit Card)");
        ShadowActivity.IntentForResult sale = startedForResult(checkout, EGHLStart.class.getName());
        EGHLSerializableMap params = (EGHLSerializableMap) sale.intent.getSerializableExtra("EGHL_User_Params");
        // eGHL receives the amount as a bare two-decimal string, which must equal both the shown
        // total and the recorded order's total.
        assertEquals("59.00", params.getMap().get("Amount"));
        assertEquals(59.0, last("orders").get("total").getAsDouble(), 0.001);

        // 420 coins cover RM 35; the coupon comes off before the coins, so RM 15 in coins plus shipping is left
        CheckoutActivity coins = checkoutFromCart("47", "RM 35.00", "Cash + MS Coin (420 available)", "RM 10.00");
        // With coins covering the RM 35 item and the coupon taken first, only the RM 10 shipping
        // remains, so the total stays RM 10.00.
        applyCoupon(coins, "SKIN20");
        assertEquals("RM 10.00", total(coins));
        order(coins, "Cash On Delivery");
        Host.until(coins::isFinishing);
        // The placed order records the same RM 10 the screen showed.
        assertEquals(10.0, last("orders").get("total").getAsDouble(), 0.001);
    }

    /** eGHL takes the sale; the gateway stand-in answers unpaid, so the order stays unpaid. */
    @Test
    public void eghlPaymentReportedUnpaidIsNotMarkedPaid() throws Exception {
        CheckoutActivity checkout = checkoutFromCart();
        order(checkout, "eGHL (Online Banking / Credit Card)");
        ShadowActivity.IntentForResult sale = startedForResult(checkout, EGHLStart.class.getName());
        // Launching the captured intent runs the EGHLStart that loads the sale URL into its
        // WebView.
        EGHLStart eghl = Host.launch(sale.intent);

        // the payment page's part: the WebView would load the sale URL and post the page's form back
        WebView web = webView(eghl.getWindow().getDecorView());
        OkHttpClient http = new OkHttpClient();
        // Fetches the page the WebView was told to load, since Robolectric's WebView renders
        // nothing.
        String page = http.newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute().body().string();
        // Takes the first form action; the assertion fails with the page text if no form is found.
        Matcher form = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, form.find());
        FormBody.Builder back = new FormBody.Builder();
        // Only fields written as name="..." followed directly by value="..." are picked up; other
        // attribute orders are missed.
        Matcher field = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (field.find()) back.add(field.group(1), field.group(2));
        // Posts the collected fields to the form action, then closes the response.
        http.newCall(new Request.Builder().url(form.group(1)).post(back.build()).build()).execute().close();
        // Tells the activity's WebViewClient the action URL finished loading, which is how the
        // activity learns the payment outcome.
        shadowOf(web).getWebViewClient().onPageFinished(web, form.group(1));
        // EGHLStart must finish once that page reports back.
        assertTrue(eghl.isFinishing());

        // Forwards EGHLStart's result code and data to the checkout, as Android would on return.
        shadowOf(checkout).receiveResult(sale.intent, shadowOf(eghl).getResultCode(), shadowOf(eghl).getResultIntent());
        waitFor(checkout, "Payment not received");
        // An unpaid result keeps the checkout open so the user can retry.
        assertFalse(checkout.isFinishing());
        assertEquals("Transaction Failed", last("eghl_transactions").get("txn_message").getAsString());
        JsonObject recorded = last("orders");
        assertFalse(recorded.get("paid").getAsBoolean());
        // The order's status id must stay as recorded at placement.
        assertEquals("1", recorded.get("order_status_id").getAsString());
    }

    /**
     * Depth-first search of the view tree; returns the first WebView in child order, or null if
     * the tree has none.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The gallery's part: one picked image, its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; the test sets it before the pick,
         * and a null path yields a row with no file path.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the URI and query arguments and always returns a single row with only the
            // DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * Every URI is reported as a JPEG; insert, delete and update do nothing.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Bank transfer with a slip places the order and records the payment confirmation. */
    @Test
    public void bankTransferWithSlipRecordsPayment() throws Exception {
        CheckoutActivity checkout = checkoutFromCart();
        order(checkout, "Bank Transfer");
        ShadowActivity.IntentForResult transfer = startedForResult(checkout, IndoPaymentActivity.class.getName());
        IndoPaymentActivity indo = Host.launch(transfer.intent);
        // The bank-transfer form is prefilled with the logged-in user's first name.
        assertEquals("Alice", ((TextView) indo.findViewById(R.id.activity_indo_payment_first_name)).getText().toString());

        indo.findViewById(R.id.activity_indo_payment_date_card_view).performClick();
        // Accepting the date picker's positive button keeps its preselected date.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) indo.findViewById(R.id.activity_indo_payment_from_bank)).setText("Maybank");
        ((EditText) indo.findViewById(R.id.activity_indo_payment_from_bank_account_name)).setText("Alice Tan");

        indo.findViewById(R.id.activity_indo_payment_to_bank_card_view).performClick();
        // Waits until the to-bank list dialog is showing before clicking its first entry.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);

        File slip = File.createTempFile("slip", ".jpg");
        // Four bytes, so the recorded slip size asserted at the end is 4.
        Files.write(slip.toPath(), new byte[]{1, 2, 3, 4});
        Gallery.path = slip.getPath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // Granted before the receipt button is clicked, so the image pick starts with the read
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        indo.findViewById(R.id.activity_indo_payment_receipt).performClick();
        ShadowActivity.IntentForResult pick = startedForResult(indo, Intent.ACTION_CHOOSER);
        // Returns a picked image whose query yields the temp file's path, as a gallery would.
        shadowOf(indo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        indo.findViewById(R.id.activity_indo_payment_submit).performClick();
        // Submitting asks for confirmation; the positive button sends the transfer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(indo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(indo).getResultCode());
        // Forwards RESULT_OK, after which the checkout itself reports CHECKOUT_SUCCESS.
        shadowOf(checkout).receiveResult(transfer.intent, Activity.RESULT_OK, null);
        assertEquals(Constant.CHECKOUT_SUCCESS, shadowOf(checkout).getResultCode());

        JsonObject confirmation = last("indobank_confirmations");
        // The confirmation names order 3 and the RM 45.00 total.
        assertEquals("3", confirmation.get("order_id").getAsString());
        assertEquals("45.00", confirmation.get("amount").getAsString());
        // The confirmation's attachment must be the URL the slip upload was stored under.
        assertEquals(last("payment_slips").get("url").getAsString(), confirmation.get("attachment").getAsString());
        assertEquals(4, last("payment_slips").get("size").getAsInt());
    }

    /** A picked image whose media row stores no file path leaves the slip unset. */
    @Test
    public void slipWithoutFilePathIsNotTaken() {
        // Launches the payment screen directly with only the order total and currency, without a
        // checkout.
        java.util.HashMap<String, String> order = new java.util.HashMap<>();
        order.put("data[final_order_price]", "45.00");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndoPaymentActivity.class)
                .putExtra("web_content", order).putExtra("currency_id", "MYR");
        IndoPaymentActivity indo = Host.launch(intent);
        // A null DATA value means the picked image has no file path.
        Gallery.path = null;
        Robolectric.buildContentProvider(Gallery.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        indo.findViewById(R.id.activity_indo_payment_receipt).performClick();
        ShadowActivity.IntentForResult pick = startedForResult(indo, Intent.ACTION_CHOOSER);
        shadowOf(indo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // With no usable slip the screen stays open.
        assertFalse(indo.isFinishing());
    }

    /** A checkout row whose coins covered it shows its MSD cash once a larger quantity needs some. */
    @Test
    public void msdCashShowsOnRowReloadedWithIt() {
        Host.login("alice", "alice123");
        CartTest.addFromDetail("47");
        cart = Host.launch(CartActivity.class);
        Host.until(() -> CartTest.totals(cart).contains("RM 35.00"));
        // MSD Cash must show in the totals before the coin term is chosen, so the next wait proves
        // the coin term cleared it.
        CartTest.find(cart.findViewById(R.id.activity_cart_pay_cash_using_radio_group), "MSD Cash (74.10 available)").performClick();
        Host.until(() -> CartTest.totals(cart).contains("MSD"));
        CartTest.find(cart.findViewById(R.id.activity_cart_pay_using_radio_group), "Cash + MS Coin (420 available)").performClick();
        Host.until(() -> !CartTest.totals(cart).contains("MSD") && CartTest.totals(cart).contains("RM 0.00"));
        cart.findViewById(R.id.activity_cart_checkout).performClick();
        // Here the request code is not checked; the checkout is launched straight from the started
        // intent.
        CheckoutActivity checkout = Host.launch(shadowOf(cart).getNextStartedActivityForResult().intent);
        Host.until(() -> total(checkout).equals("RM 10.00"));
        RecyclerView list = checkout.findViewById(R.id.activity_checkout_recycler_view);
        TextView msd = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.get_cart_list_item_msd);
        // At quantity one the coins cover the row, so its MSD line is hidden.
        assertEquals(View.GONE, msd.getVisibility());
        // Raising the quantity makes the coins insufficient, so the row must show MSD cash.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.get_cart_list_item_plus).performClick();
        // One-element array so the lambda can hand the found view out of the wait.
        TextView[] shown = new TextView[1];
        // The holder can be null while the list rebinds after the change, so it is checked before
        // use.
        Host.until(() -> list.findViewHolderForAdapterPosition(0) != null
                && (shown[0] = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.get_cart_list_item_msd)).getText().toString().equals("MSD 28.00"));
        assertEquals(View.VISIBLE, shown[0].getVisibility());
    }

    /** The sale page is created once, and a callback URL under a key the sale does not send is not hashed either. */
    @Test
    public void eghlSaleIsCreatedOnceAndHashesWhatItSends() throws Exception {
        CheckoutActivity checkout = checkoutFromCart();
        order(checkout, "eGHL (Online Banking / Credit Card)");
        ShadowActivity.IntentForResult sale = startedForResult(checkout, EGHLStart.class.getName());
        ((EGHLSerializableMap) sale.intent.getSerializableExtra("EGHL_User_Params")).getMap()
                .put("MerchantCallBackURL", "https://shop.example/shop_api/callbackGHL.php");
        int[] created = new int[1];
        // Counts EGHLStart creations during launch, to prove the sale activity is created once.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { if (a instanceof EGHLStart) created[0]++; }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        EGHLStart eghl = Host.launch(sale.intent);
        // Exactly one EGHLStart was created by the single launch.
        assertEquals(1, created[0]);
        WebView web = webView(eghl.getWindow().getDecorView());
        // Requesting the sale page makes the server record the sale's transaction, read back
        // below.
        new OkHttpClient().newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute().close();
        // The latest transaction reports a failed transaction.
        assertEquals("Transaction Failed", last("eghl_transactions").get("txn_message").getAsString());
    }
}
