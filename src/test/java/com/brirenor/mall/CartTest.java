/*
 * Robolectric tests drive the cart, its checkout checks and the transaction history and detail
 * screens against the stub server. Shared helpers put a product in the cart through its detail
 * screen, read the totals grid, find a visible TextView by its exact text and wait for a string
 * resource to appear on screen. Most tests log in, change StubServer.data() before the screen that
 * reads it is launched, and then wait with Host.until for the reloaded totals or rows. Tests about
 * leaving a screen build it with an ActivityController, so they can destroy it at a chosen moment
 * and check that late replies or delayed sends change nothing.
 */
package com.brirenor.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brirenor.mall.activity.CartActivity;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.activity.TransactionDetailActivity;
import com.brirenor.mall.activity.TransactionHistoryActivity;
import com.brirenor.mall.core.Constant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test's edits to StubServer.data() come after the server
        // is set up.
        Host.server();
    }

    /** Puts a product in the cart through its detail screen's add button. */
    static void addFromDetail(String productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
        intent.putExtra("product_id", productId);
        // Only the product id matters to the checks; the title and image extras are given empty.
        intent.putExtra("product_title", "");
        intent.putExtra("product_image", "");
        Activity detail = Host.launch(intent);
        View add = detail.findViewById(R.id.activity_product_detail_add_layout);
        // The add layout becomes visible once the product has loaded, and only then is the add
        // button clicked.
        Host.until(() -> add.getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.activity_product_detail_add).performClick();
        String added = detail.getString(R.string.product_added_to_cart);
        // The confirmation text comes from the string resource, so the wait follows whatever text
        // the resource holds.
        Host.until(() -> Host.text(detail).contains(added));
    }

    /** The cart's totals grid as shown. */
    static String totals(Activity cart) {
        return Host.text(cart.findViewById(R.id.activity_cart_grid_layout));
    }

    /** The first view under root showing exactly this text. */
    static View find(View root, String text) {
        // Only the matching view itself must be visible; a hidden parent is still searched, and
        // contentEquals also compares styled (non-String) text.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // The position must already be laid out, or the holder lookup returns null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog dialog() {
        // This is the most recently shown alert dialog, which here is the one opened by the click
        // just before.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(CartActivity cart, int id) {
        String text = cart.getString(id);
        // The helper waits for the message and returns it, so a caller can also use it as an
        // assertion.
        Host.until(() -> Host.text(cart).contains(text));
        return text;
    }

    /** An added product shows with its total; plus, the picker and the terms change it; delete removes it. */
    @Test
    public void cartShowsChangesAndRemovesItems() {
        Host.login("alice", "alice123");
        addFromDetail("47");
        CartActivity cart = Host.launch(CartActivity.class);
        // Product 47 is one Lip Balm Set at RM 35.00.
        Host.until(() -> totals(cart).contains("RM 35.00"));
        View item = row(cart, R.id.activity_cart_recycler_view, 0);
        assertTrue(Host.text(item).contains("Lip Balm Set"));

        // plus sends the new quantity after half a second, then the cart reloads
        item.findViewById(R.id.get_cart_list_item_plus).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Quantity 2 gives 2 × 35.00 = 70.00.
        Host.until(() -> totals(cart).contains("RM 70.00"));

        row(cart, R.id.activity_cart_recycler_view, 0).findViewById(R.id.get_cart_list_item_quantity).performClick();
        AlertDialog picker = dialog();
        ((RadioGroup) ((ScrollView) shadowOf(picker).getView()).getChildAt(0)).check(3);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> totals(cart).contains("RM 105.00"));

        // another payment term reloads the totals: 420 coins pay RM 42 of it
        find(cart.findViewById(R.id.activity_cart_pay_using_radio_group), "Cash + MS Coin (420 available)").performClick();
        // 105.00 less the RM 42 that the coins cover gives 63.00.
        Host.until(() -> totals(cart).contains("RM 63.00"));

        row(cart, R.id.activity_cart_recycler_view, 0).findViewById(R.id.get_cart_list_item_delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog deletes the row; the totals fall to zero and the adapter empties.
        Host.until(() -> totals(cart).contains("RM 0.00"));
        RecyclerView list = cart.findViewById(R.id.activity_cart_recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
        message(cart, R.string.cart_is_empty);
    }

    /** Checkout needs a chosen payment term, then a logged-in account. */
    @Test
    public void checkoutRefusedWithoutTermOrLogin() {
        // Host.start without a login, so checkout reaches the login check.
        Host.start();
        addFromDetail("47");
        CartActivity cart = Host.launch(CartActivity.class);
        Host.until(() -> totals(cart).contains("RM 35.00"));
        View checkout = cart.findViewById(R.id.activity_cart_checkout);
        // The button stays enabled; the term and login checks run only when it is clicked.
        assertTrue(checkout.isEnabled());

        // "cash" is chosen for the user when offered; terms that offer none leave the group unchecked
        RadioGroup terms = cart.findViewById(R.id.activity_cart_pay_using_radio_group);
        // Clearing the check leaves no term chosen, which is the first thing checkout refuses.
        terms.clearCheck();
        checkout.performClick();
        message(cart, R.string.please_select_payment_method);

        Host.until(() -> find(terms, "Cash") != null);
        find(terms, "Cash").performClick();
        // Picking a term reloads the totals, so the wait is for both the checked term and the
        // reloaded total.
        Host.until(() -> terms.getCheckedRadioButtonId() != -1 && totals(cart).contains("RM 35.00"));
        checkout.performClick();
        message(cart, R.string.please_login_first_before_checkout);
        ShadowActivity.IntentForResult started = shadowOf(cart).peekNextStartedActivityForResult();
        // Checkout may start nothing, or something else, but never the screen with the CHECKOUT
        // request code.
        assertTrue(started == null || started.requestCode != Constant.CHECKOUT);
    }

    /** An item the server cannot sell (out of stock) turns checkout off with the server's reason. */
    @Test
    public void checkoutRefusedWhenServerSaysNotEligible() {
        Host.login("alice", "alice123");
        addFromDetail("42");
        CartActivity cart = Host.launch(CartActivity.class);
        // Product 42 has no stock, and the server's reason is shown as given.
        Host.until(() -> Host.text(cart).contains("Bluetooth Speaker: only 0 in stock"));
        assertFalse(cart.findViewById(R.id.activity_cart_checkout).isEnabled());
        View item = row(cart, R.id.activity_cart_recycler_view, 0);
        // The row shows its in-stock count next to the refusal.
        assertEquals(View.VISIBLE, item.findViewById(R.id.get_cart_list_item_in_stock_quantity).getVisibility());
    }

    /** The history loads the next page on scroll; Detail shows the order. */
    @Test
    public void historyPagesAndShowsOrderDetail() {
        Host.login("alice", "alice123");
        // one order a page, so alice's second order comes with the next page
        StubServer.data().addProperty("transaction_page_size", 1);
        TransactionHistoryActivity history = Host.launch(TransactionHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.activity_transaction_history_recycler_view);
        Host.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Orders come newest first, so order #2 fills the first page alone.
        assertTrue(Host.text(list.getChildAt(0)).contains("#2"));
        // A small scroll is enough to ask for the next page.
        list.scrollBy(0, 10);
        Host.until(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        String first = Host.text(list.getChildAt(1));
        // Order #1 is the older one, with total 209.00 = 199.00 of products plus 10.00 flat
        // shipping, as its detail shows below.
        assertTrue(first.contains("#1") && first.contains("Complete") && first.contains("MYR 209.00") && first.contains("MY1000234567"));

        list.getChildAt(1).findViewById(R.id.transaction_history_list_item_detail).performClick();
        Intent open = Host.awaitNext();
        assertEquals(TransactionDetailActivity.class.getName(), open.getComponent().getClassName());
        Activity detail = Host.launch(open);
        Host.until(() -> Host.text(detail).contains("Wireless Earbuds"));
        String shown = Host.text(detail);
        for (String s : new String[]{"21 Jalan Raja Chulan", "Flat Shipping Rate", "eGHL (Online Banking / Credit Card)", "MYR 199.00",
                "MYR 10.00", "MYR 209.00", "Please call before delivery."}) {
            assertTrue(s, shown.contains(s));
        }
    }
    /** An order paid partly with MSD cash shows that amount on the detail's MSD row. */
    @Test
    public void orderDetailShowsMsdCash() {
        Host.login("alice", "alice123");
        TransactionHistoryActivity history = Host.launch(TransactionHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.activity_transaction_history_recycler_view);
        Host.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Row 0 is the newest order, #2, with the Cotton Shirt.
        list.getChildAt(0).findViewById(R.id.transaction_history_list_item_detail).performClick();
        Activity detail = Host.launch(Host.awaitNext());
        Host.until(() -> Host.text(detail).contains("Cotton Shirt"));
        assertEquals("MSD Cash", ((TextView) detail.findViewById(R.id.activity_checkout_msd_text)).getText().toString());
        // The MSD cash share is shown as a deduction, with a minus sign.
        assertEquals("MYR -25.90", ((TextView) detail.findViewById(R.id.activity_checkout_msd)).getText().toString());
    }

    /** A cart load the server fails ends the spinner and takes the summary's placeholder away. */
    @Test
    public void failedCartLoadStopsSpinner() {
        Host.start();
        // a cart row the server cannot read makes every cart request fail
        StubServer.data().getAsJsonArray("cart_items").add("broken");
        CartActivity cart = Host.launch(CartActivity.class);
        // The failure shows the status code 500 on screen, which is what the wait looks for.
        Host.until(() -> Host.text(cart).contains("500"));
        assertFalse(((SwipeRefreshLayout) cart.findViewById(R.id.activity_cart_refresh)).isRefreshing());
        ViewGroup summary = (ViewGroup) cart.findViewById(R.id.activity_cart_grid_layout).getParent();
        // On failure the summary's first child is no longer the ProgressBar placeholder.
        assertFalse(summary.getChildAt(0) instanceof ProgressBar);
    }

    /** Cash options hidden by a reply without them show again when a later reply offers them. */
    @Test
    public void cashOptionsShowAgainWhenOffered() {
        Host.login("alice", "alice123");
        addFromDetail("47");
        JsonArray history = StubServer.data().getAsJsonArray("msd_cash_history");
        // The history array is kept aside so it can be put back later; an empty one makes the cart
        // reply offer no cash options.
        StubServer.data().add("msd_cash_history", new JsonArray());
        CartActivity cart = Host.launch(CartActivity.class);
        Host.until(() -> totals(cart).contains("RM 35.00"));
        View cash = cart.findViewById(R.id.activity_cart_pay_cash_using_layout);
        // Without cash options the whole cash layout is gone, not just empty.
        assertEquals(View.GONE, cash.getVisibility());

        // MSD cash again: the reload after another term offers the cash options
        StubServer.data().add("msd_cash_history", history);
        find(cart.findViewById(R.id.activity_cart_pay_using_radio_group), "Cash + MS Coin (420 available)").performClick();
        RadioGroup cashTerms = cart.findViewById(R.id.activity_cart_pay_cash_using_radio_group);
        // Two cash terms come back, which makes the layout visible again.
        Host.until(() -> cashTerms.getChildCount() == 2);
        assertEquals(View.VISIBLE, cash.getVisibility());
    }

    /** Leaving the cart right after a plus tap sends nothing from the closed screen. */
    @Test
    public void plusThenLeaveSendsNothing() {
        Host.login("alice", "alice123");
        addFromDetail("47");
        // A controller is used instead of Host.launch, so the screen can be destroyed by hand.
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class).setup();
        CartActivity cart = controller.get();
        Host.until(() -> totals(cart).contains("RM 35.00"));
        row(cart, R.id.activity_cart_recycler_view, 0).findViewById(R.id.get_cart_list_item_plus).performClick();
        // The latest dialog before leaving; any send after this point would show a newer one.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(cart).clickMenuItem(android.R.id.home);
        controller.pause().stop().destroy();
        // The clock moves past the half-second delay that the plus tap waits before it sends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The same dialog is still the latest, so nothing ran its send after the screen was
        // destroyed.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** A row shown without MSD cash shows its MSD cash once another payment term gives it some. */
    @Test
    public void msdCashShowsOnRowReloadedWithIt() {
        Host.login("alice", "alice123");
        addFromDetail("47");
        CartActivity cart = Host.launch(CartActivity.class);
        Host.until(() -> totals(cart).contains("RM 35.00"));
        // Under the default term the row has no MSD cash, so its MSD field is hidden.
        assertEquals(View.GONE, row(cart, R.id.activity_cart_recycler_view, 0).findViewById(R.id.get_cart_list_item_msd).getVisibility());
        // 74.10 available is more than the item's 35.00, so the whole item can be paid with it.
        find(cart.findViewById(R.id.activity_cart_pay_cash_using_radio_group), "MSD Cash (74.10 available)").performClick();
        RecyclerView list = cart.findViewById(R.id.activity_cart_recycler_view);
        // A one-element array lets the lambda store the view it found, since a lambda can only
        // capture effectively final locals.
        TextView[] msd = new TextView[1];
        // During the reload the holder can be briefly missing, so the test checks it before row()
        // is called.
        Host.until(() -> list.findViewHolderForAdapterPosition(0) != null
                && (msd[0] = row(cart, R.id.activity_cart_recycler_view, 0).findViewById(R.id.get_cart_list_item_msd)).getText().toString().equals("MSD 35.00"));
        assertEquals(View.VISIBLE, msd[0].getVisibility());
    }

    /** A later history page that fails is asked for again on the next scroll. */
    @Test
    public void historyAsksAgainForAFailedPage() {
        Host.login("alice", "alice123");
        // ten more orders like alice's newest fill the first page; her oldest comes on page 2,
        // and the server fails while its products are unreadable
        JsonObject newest = Data.find("orders", "order_id", "2");
        for (int i = 0; i < 10; i++) {
            JsonObject copy = newest.deepCopy();
            // Ids 100 to 109 keep the copies apart; with order #2 they make the eleven orders
            // newer than order #1 that fill the first page.
            copy.addProperty("order_id", String.valueOf(100 + i));
            Data.arr("orders").add(copy);
        }
        JsonObject oldest = Data.find("orders", "order_id", "1");
        JsonElement products = oldest.remove("products");
        // A string in place of the products array makes the server fail while it builds page 2.
        oldest.addProperty("products", "unreadable");
        TransactionHistoryActivity history = Host.launch(TransactionHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.activity_transaction_history_recycler_view);
        Host.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Scrolling far down asks for page 2, which fails with a 500.
        list.scrollBy(0, 100000);
        Host.until(() -> Host.text(history).contains("500"));

        // The original products go back, so the next request for page 2 succeeds.
        oldest.add("products", products);
        list.scrollBy(0, -100);
        // Scrolling up and then down again fires a new scroll, and it must ask for the failed page
        // again.
        list.scrollBy(0, 100);
        // Twelve items: the eleven from page 1 plus order #1 from the page that was asked for
        // again.
        Host.until(() -> list.getAdapter().getItemCount() == 12);
    }

    /** Leaving an order's detail while it loads closes its spinner, and the late reply fills nothing. */
    @Test
    public void orderDetailLeftWhileLoadingClosesSpinner() {
        Host.login("alice", "alice123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailActivity.class)
                .putExtra("order_id", "1").putExtra("currency_symbol", "MYR");
        ActivityController<TransactionDetailActivity> detail;
        Dialog spinner;
        // the server answers only once the screen is gone
        synchronized (StubServer.class) {
            // setup() takes the screen through create, start and resume, so its spinner is already
            // up while the reply is held back.
            detail = Robolectric.buildActivity(TransactionDetailActivity.class, intent).setup();
            spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());
            // The screen is destroyed before the lock is let go, so the reply comes only after the
            // screen has gone.
            detail.pause().stop().destroy();
        }
        // Destroying the screen closes the spinner itself, without waiting for the reply.
        assertFalse(spinner.isShowing());
        TextView payment = detail.get().findViewById(R.id.activity_checkout_payment);
        String before = payment.getText().toString();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The load runs on AsyncTask's thread pool, so the test waits until no task is running or
        // queued.
        Host.until(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // Idling the main looper delivers any result that the finished task posted back.
        shadowOf(Looper.getMainLooper()).idle();
        // The payment text is unchanged, so the late reply filled nothing on the destroyed screen.
        assertEquals(before, payment.getText().toString());
    }

    /** Rows bound again show only their own order: tracking rows come back, option rows do not pile up. */
    @Test
    public void reboundRowsShowOnlyTheirOwnOrder() {
        Host.login("alice", "alice123");
        TransactionHistoryActivity history = Host.launch(TransactionHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.activity_transaction_history_recycler_view);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // the newest order (#2) has no tracking, the older (#1) has
        RecyclerView.Adapter orders = list.getAdapter();
        RecyclerView.ViewHolder row = orders.createViewHolder(list, 0);
        // Binding order #2 first, which has no tracking, hides the tracking rows in this holder.
        orders.bindViewHolder(row, 0);
        orders.bindViewHolder(row, 1);
        // Binding order #1 afterwards must show its tracking number again in the same holder.
        assertTrue(Host.text(row.itemView).contains("MY1000234567"));

        // order #2's shirt has one option, Size M
        list.getChildAt(0).findViewById(R.id.transaction_history_list_item_detail).performClick();
        Activity detail = Host.launch(Host.awaitNext());
        RecyclerView products = detail.findViewById(R.id.activity_checkout_recycler_view);
        Host.until(() -> products.getAdapter() != null);
        RecyclerView.Adapter adapter = products.getAdapter();
        RecyclerView.ViewHolder product = adapter.createViewHolder(products, 0);
        adapter.bindViewHolder(product, 0);
        // Binding the same product twice must not add its option rows a second time.
        adapter.bindViewHolder(product, 0);
        ViewGroup options = product.itemView.findViewById(R.id.get_cart_list_item_options_layout);
        // One child means the Size M option appears once after the rebind.
        assertEquals(1, options.getChildCount());
    }
}
