/*
 * Robolectric tests drive the mall's auction screens against the stub server: the live, winners
 * and mine tabs with their sorts, grid view and pull-to-refresh, the auction detail with options,
 * quantity, bids and countdown, and the bid history. Each test starts the server in setUp, then
 * either logs in or starts anonymously through Host and launches AuctionActivity with a
 * "tab_title" extra. The private helpers reach a tab's page through the ViewPager adapter, wait
 * for a given row count, read row titles and open a detail by its title. Tests that edit
 * StubServer.data() or a fragment's list do so before the load, refresh or sort that must see the
 * change. The tall w360dp-h1600dp screen lets every row of a list be laid out at once, which the
 * helpers need because they count and read child views, not adapter items.
 */
package com.brirenor.mall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenor.mall.activity.AuctionActivity;
import com.brirenor.mall.activity.AuctionDetailActivity;
import com.brirenor.mall.activity.BidDetailActivity;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.fragments.AuctionFragment;
import com.brirenor.mall.models.AuctionModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AuctionTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test edits StubServer.data() only after the server is
        // set up.
        Host.server();
    }

    /**
     * The drawer's auction entry opens the three tabs (live, winners, mine) with sort, grid
     * and refresh; a winner opens the product, an auction its detail.
     */
    @Test
    public void auctionListsFromDrawer() throws Exception {
        Intent main = Host.start();
        Host.login("alice", "alice123");
        // Launching home queues the intents it starts; the loop that follows discards all of them,
        // so the awaitNext after the drawer click returns the auction screen's intent and not one
        // left from home.
        Activity home = Host.launch(main);
        while (Host.next() != null) ;
        RecyclerView drawer = home.findViewById(R.id.activity_main_category);
        Host.until(() -> drawer.getChildCount() > 0);
        // The first drawer row expands its category; only after that does its child item with
        // lblListItem exist, hence the second wait.
        drawer.getChildAt(0).performClick();
        Host.until(() -> drawer.findViewById(R.id.lblListItem) != null);
        drawer.findViewById(R.id.lblListItem).performClick();
        Intent open = Host.awaitNext();
        assertEquals(AuctionActivity.class.getName(), open.getComponent().getClassName());

        AuctionActivity auctions = Host.launch(open);
        // The title comes from the "tab_title" extra that the drawer puts on the intent.
        assertEquals("Auction", auctions.getSupportActionBar().getTitle().toString());
        View live = page(auctions, 0);
        RecyclerView list = rows(live, 3);
        // This is the server's order, before any sort is applied.
        assertEquals("Women's Handbag,Smartphone X1,Wireless Earbuds", titles(list));
        live.findViewById(R.id.fragment_auction_sort_a).performClick();
        // sort_a orders the titles alphabetically.
        assertEquals("Smartphone X1,Wireless Earbuds,Women's Handbag", titles(list));
        live.findViewById(R.id.fragment_auction_sort_1).performClick();
        // sort_1 orders by shown price, low to high: the earbuds come below the handbag's
        // RM100.00, and the handbag below the phone's RM560.00 (the prices the detail tests read).
        assertEquals("Wireless Earbuds,Women's Handbag,Smartphone X1", titles(list));
        live.findViewById(R.id.fragment_auction_view).performClick();
        // Switching to the grid relays out the list, so the wait makes sure all three rows are
        // children again before the layout manager is checked.
        Host.until(() -> list.getChildCount() == 3);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        swipeDown(live.findViewById(R.id.fragment_auction_refresh));
        // A refresh reloads from the server and drops the sort, so the server's order comes back.
        Host.until(() -> titles(list).equals("Women's Handbag,Smartphone X1,Wireless Earbuds"));

        tab(auctions, 2);
        RecyclerView mine = rows(page(auctions, 2), 3);
        // With (?s) each .+ may span lines, so only the title and price of each row, and their
        // order, are pinned down.
        assertTrue(Host.text(mine).matches("(?s)Men's Cotton Shirt\nRM40\\.00\n.+\nNon-stick Frying Pan\nRM25\\.00\n.+\nSmartphone X1\nRM540\\.00\n.+"));
        tab(auctions, 1);
        RecyclerView winners = rows(page(auctions, 1), 2);
        // Winner rows show the winning bid, not the product's own price.
        assertEquals("Non-stick Frying Pan\nWinning bid:\nRM30.00\nMen's Cotton Shirt\nWinning bid:\nRM40.00\n", Host.text(winners));

        // a row opens its screen with a shared-element transition, which freezes this screen
        winners.getChildAt(0).performClick();
        Intent product = Host.awaitNext();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // A winner row opens the product screen with the product's id, not the auction detail.
        assertEquals("45", product.getStringExtra("product_id"));
        mine.getChildAt(2).performClick();
        Intent detail = Host.awaitNext();
        assertEquals(AuctionDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The third mine row is Smartphone X1, and it opens the auction detail.
        assertEquals("40", detail.getStringExtra("product_id"));
    }

    /** The price sorts of the live tab follow the prices the rows show, bids included. */
    @Test
    public void priceSortsFollowShownPrices() {
        Host.start();
        JsonObject bid = new JsonObject();
        bid.addProperty("bid_id", "9");
        bid.addProperty("customer_id", "2");
        bid.addProperty("bid_amount", 600.0);
        // The new bid lifts auction 1 (the Women's Handbag, as the sorted order below shows) to
        // RM600.00, above the phone's RM560.00.
        bid.addProperty("offset_seconds", -60);
        StubServer.data().getAsJsonArray("auctions").get(1).getAsJsonObject().getAsJsonArray("bids").add(bid);
        View live = page(Host.launch(new Intent(RuntimeEnvironment.getApplication(), AuctionActivity.class).putExtra("tab_title", "Auction")), 0);
        RecyclerView list = rows(live, 3);
        live.findViewById(R.id.fragment_auction_sort_1).performClick();
        // Ascending: the handbag now sorts last because its 600 bid is ranked, not its RM100.00
        // start price.
        assertEquals("Wireless Earbuds,Smartphone X1,Women's Handbag", titles(list));
        live.findViewById(R.id.fragment_auction_sort_9).performClick();
        // sort_9 is the descending order: handbag at 600, then phone at 560, then earbuds.
        assertEquals("Women's Handbag,Smartphone X1,Wireless Earbuds", titles(list));
    }

    /** A winner row's product screen shows the winning price. */
    @Test
    public void winnerProductShowsWinningPrice() {
        Host.start();
        AuctionActivity auctions = Host.launch(new Intent(RuntimeEnvironment.getApplication(), AuctionActivity.class).putExtra("tab_title", "Auction"));
        tab(auctions, 1);
        rows(page(auctions, 1), 2).getChildAt(0).performClick();
        // The first winner row is the Non-stick Frying Pan.
        Activity product = Host.launch(Host.awaitNext());
        TextView price = product.findViewById(R.id.activity_product_detail_final_price);
        // The product loads asynchronously, so the test waits for a price before it compares.
        Host.until(() -> !price.getText().toString().isEmpty());
        // RM30.00 is the winning bid from the winners list, shown here in place of the product's
        // own price.
        assertEquals("RM30.00", price.getText().toString());
    }

    /** The detail shows product and auction; an option and the quantity reprice it. */
    @Test
    public void detailShowsAuctionAndReprices() {
        Host.login("alice", "alice123");
        AuctionDetailActivity a = detail(0, "Smartphone X1");
        TextView price = a.findViewById(R.id.activity_auction_detail_final_price);
        TextView ori = a.findViewById(R.id.activity_auction_detail_ori_price);
        assertEquals("RM1199.00", price.getText().toString());
        assertEquals("RM1299.00", ori.getText().toString());
        // Only the original price is struck through; the final price has no strike flag.
        assertTrue((ori.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(0, price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // Three bids lead to the highest bid of RM560.00, the same three that the bid history
        // lists.
        assertEquals("3 bids", text(a, R.id.activity_auction_detail_no_of_bids));
        assertEquals("RM560.00", text(a, R.id.activity_auction_detail_auction_price));
        assertTrue(text(a, R.id.activity_auction_detail_stop_time).matches("Ends at 20\\d\\d-.+"));
        // The countdown fields are two-digit strings, so one day shows as "01".
        assertEquals("01", text(a, R.id.activity_auction_detail_days));
        assertEquals("23", text(a, R.id.activity_auction_detail_hours));

        // the optional Storage select: "Please select" first, then its values
        ViewGroup options = a.findViewById(R.id.activity_auction_detail_options_layout);
        // The fourth child of the options layout is the Storage select; the wait covers the
        // options that are added after load.
        Host.until(() -> options.getChildCount() == 4);
        TextView storage = (TextView) options.getChildAt(3);
        storage.performClick();
        // The choices sit in a RecyclerView inside the alert dialog, found by walking its decor
        // view with find().
        RecyclerView choices = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), RecyclerView.class);
        Host.until(() -> choices.getChildCount() == 3);
        assertEquals("Please select\n128GB - RM0.00\n256GB - RM200.00\n", Host.text(choices));
        choices.getChildAt(2).findViewById(R.id.product_option_row_text).performClick();
        assertEquals("256GB - RM200.00", storage.getText().toString());
        // 1199.00 plus the 256GB option's 200.00 gives 1399.00.
        Host.until(() -> price.getText().toString().equals("RM1399.00"));
        a.findViewById(R.id.activity_auction_detail_plus).performClick();
        // Quantity 2 doubles the optioned price: 2 × 1399.00 = 2798.00.
        Host.until(() -> price.getText().toString().equals("RM2798.00"));
        assertEquals("2", text(a, R.id.activity_auction_detail_quantity));
    }

    /**
     * An empty, a low, an accepted and a not-highest bid; the next poll shows the new price
     * and bid count, and the customer's auctions list it.
     */
    @Test
    public void bidRefusedThenAcceptedShowsOnNextPoll() {
        Host.login("alice", "alice123");
        AuctionDetailActivity a = detail(0, "Women's Handbag");
        EditText bid = a.findViewById(R.id.activity_auction_detail_bid_amount);
        View add = a.findViewById(R.id.activity_auction_detail_add);
        assertEquals("0 bids", text(a, R.id.activity_auction_detail_no_of_bids));
        assertEquals("RM100.00", text(a, R.id.activity_auction_detail_auction_price));
        a.findViewById(R.id.activity_auction_detail_bid_list).performClick();
        // With no bids, the bid-list row starts nothing.
        assertNull(Host.next());

        add.performClick();
        // An empty field counts as 0 and is refused first.
        Host.until(() -> Host.text(a).contains("The bid amount cannot be 0"));
        bid.setText("90");
        add.performClick();
        // 90 is below the RM100.00 starting price.
        Host.until(() -> Host.text(a).contains("Your bid cannot be less than 100.0"));
        bid.setText("120");
        add.performClick();
        Host.until(() -> Host.text(a).contains("Bid placed successfully"));
        // An accepted bid updates the shown price at once and clears the field.
        assertEquals("RM120.00", text(a, R.id.activity_auction_detail_auction_price));
        assertEquals("", bid.getText().toString());
        bid.setText("120");
        add.performClick();
        // A second 120 equals the current highest bid and is refused, so a bid must be strictly
        // higher.
        Host.until(() -> Host.text(a).contains("Your bid cannot be less than the highest bid price"));

        // The bid count is not updated by placing a bid; it stays at 0 until the next poll.
        assertEquals("0 bids", text(a, R.id.activity_auction_detail_no_of_bids));
        // Moving the clock on five seconds lets the detail's periodic reload run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.until(() -> text(a, R.id.activity_auction_detail_no_of_bids).equals("1 bids"));
        assertEquals("RM120.00", text(a, R.id.activity_auction_detail_auction_price));

        // the bid is the customer's: My auctions lists it
        AuctionActivity auctions = Host.launch(new Intent(a, AuctionActivity.class).putExtra("tab_title", "Auction"));
        tab(auctions, 2);
        // Mine now has four rows: the three from the first test plus the handbag at its new
        // RM120.00.
        assertTrue(Host.text(rows(page(auctions, 2), 4)).contains("Women's Handbag\nRM120.00\n"));
    }

    /** A bid time the server cannot read (local digits of the device's language) is refused. */
    @Test
    @Config(qualifiers = "ar")
    public void bidTimeInLocalDigitsIsRefused() {
        // Only the locale differs from the accepted 120 bid in the previous test, so the time
        // string sent with the bid is what gets refused.
        Host.login("alice", "alice123");
        AuctionDetailActivity a = detail(0, "Women's Handbag");
        ((EditText) a.findViewById(R.id.activity_auction_detail_bid_amount)).setText("120");
        a.findViewById(R.id.activity_auction_detail_add).performClick();
        Host.until(() -> Host.text(a).contains("Incorrect time format"));
    }

    /** The bid-list row opens the bids: bidder, amount and time, newest first. */
    @Test
    public void bidHistoryListsBids() {
        Host.login("alice", "alice123");
        AuctionDetailActivity a = detail(0, "Smartphone X1");
        a.findViewById(R.id.activity_auction_detail_bid_list).performClick();
        Intent open = Host.awaitNext();
        assertEquals(BidDetailActivity.class.getName(), open.getComponent().getClassName());
        Activity bids = Host.launch(open);
        RecyclerView list = bids.findViewById(R.id.activity_bid_detail_recycler_view);
        // Three bids, matching the "3 bids" on the phone's detail.
        Host.until(() -> list.getChildCount() == 3);
        // Rows run newest and highest first, 560, 540, 520; each shows bidder, amount and a time
        // starting with the century.
        assertTrue(Host.text(list).matches("Wei C\\.\nRM560\\.00\n20.+\nAlice T\\.\nRM540\\.00\n20.+\nWei C\\.\nRM520\\.00\n20.+\n"));
    }

    /** An ended auction says expired and takes no bid. */
    @Test
    public void endedAuctionSaysExpired() {
        Host.login("alice", "alice123");
        // The frying pan is reached through the mine tab (tab 2), where it is listed with the
        // customer's bids.
        AuctionDetailActivity a = detail(2, "Non-stick Frying Pan");
        Host.until(() -> text(a, R.id.activity_auction_detail_add).equals("Expired"));
        assertFalse(a.findViewById(R.id.activity_auction_detail_add).isEnabled());
        assertFalse(a.findViewById(R.id.activity_auction_detail_bid_amount).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_auction_detail_expired_text).getVisibility());
        // An ended auction hides the countdown and shows the expired text instead.
        assertEquals(View.GONE, a.findViewById(R.id.activity_auction_detail_countdown_layout).getVisibility());
    }

    /** Logged out, the bid field and button are disabled and ask to log in. */
    @Test
    public void loggedOutBiddingIsDisabled() {
        Host.start();
        AuctionDetailActivity a = detail(0, "Women's Handbag");
        // Logged out, the add button's label carries the log-in prompt in place of a bid action.
        assertEquals("Please log in before bidding", text(a, R.id.activity_auction_detail_add));
        assertFalse(a.findViewById(R.id.activity_auction_detail_add).isEnabled());
        assertFalse(a.findViewById(R.id.activity_auction_detail_bid_amount).isEnabled());
    }

    // --- helpers

    /** Opens AuctionActivity, picks the tab and opens the auction row with that title. */
    private static AuctionDetailActivity detail(int tab, String title) {
        // The "tab_title" extra is given directly, as the drawer's intent carries it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AuctionActivity.class).putExtra("tab_title", "Auction");
        AuctionActivity auctions = Host.launch(open);
        // Tab 0 is already selected on launch, so only the other tabs need a click.
        if (tab > 0) tab(auctions, tab);
        View page = page(auctions, tab);
        RecyclerView list = page.findViewById(R.id.fragment_auction_recycler_view);
        // Loading is asynchronous, so the test waits until the title appears among the rows.
        Host.until(() -> titles(list).contains(title));
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches only when its first line is exactly the title, because the title is
            // followed by a newline.
            if (Host.text(list.getChildAt(i)).startsWith(title + "\n")) list.getChildAt(i).performClick();
        }
        // The matching row's click starts the detail, and that intent is launched here.
        AuctionDetailActivity a = Host.launch(Host.awaitNext());
        // Both layouts turn visible once the detail has loaded, and the days field fills once the
        // countdown has run, so the callers can read every field straight away.
        Host.until(() -> a.findViewById(R.id.activity_auction_detail_main_layout).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.activity_auction_detail_layout).getVisibility() == View.VISIBLE
                && !text(a, R.id.activity_auction_detail_days).isEmpty());
        return a;
    }

    private static View page(AuctionActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.activity_auction_view_pager);
        // The page's view comes from the fragment that the adapter's getItem returns, so this
        // works only when getItem hands back the fragment the pager already shows.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private static void tab(AuctionActivity a, int i) {
        // The first child of the tabs view holds one view per tab, and clicking the i-th one
        // selects page i.
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.activity_auction_tabs)).getChildAt(0);
        strip.getChildAt(i).performClick();
    }

    private static RecyclerView rows(View page, int n) {
        RecyclerView list = page.findViewById(R.id.fragment_auction_recycler_view);
        // The wait is for an exact child count, so a list that is still loading, or that has a
        // different number of rows, never passes.
        Host.until(() -> list.getChildCount() == n);
        return list;
    }

    /** The row titles, top to bottom. */
    private static String titles(RecyclerView list) {
        // Sort clicks post their relayout to the main looper; idling first makes the child views
        // reflect the new order.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The title is the first line of each row's text, so titles themselves must not
            // contain a newline.
            sb.append(i > 0 ? "," : "").append(Host.text(list.getChildAt(i)).split("\n")[0]);
        }
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // The search is depth-first and returns the first view of the class; it returns null when
        // nothing matches.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * A finger pulls the list down; the spinner (brought to front, the last child) moves into
     * place and, as Android does when a view's animation ends while drawing (Robolectric runs it
     * without drawing), its end starts the refresh.
     */
    private static void swipeDown(ViewGroup refresh) throws Exception {
        // All events share one down time and event time; the pull runs from y = 10 down to 1000 in
        // twenty steps of 50, well past the height that triggers a refresh.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 1000; y += 50) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        // One second of idle lets the spinner's move into place run before its end is fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onAnimationEnd is protected on View, so it is reached through reflection with
        // setAccessible.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(refresh.getChildAt(refresh.getChildCount() - 1));
    }

    /** A price sort over auctions with and without a bid ranks each by the price its row shows. */
    @Test
    public void priceSortMixesBidsAndCurrentPrices() throws Exception {
        Host.start();
        AuctionActivity auctions = Host.launch(new Intent(RuntimeEnvironment.getApplication(), AuctionActivity.class).putExtra("tab_title", "Auction"));
        View live = page(auctions, 0);
        RecyclerView list = rows(live, 3);
        // the server gives a bid amount for one auction only
        Field field = AuctionFragment.class.getDeclaredField("auctionModelList");
        field.setAccessible(true);
        for (Object o : (List<?>) field.get(pager(auctions).getItem(0))) {
            // Setting "1.00" makes the phone's shown price, its bid, the lowest, although its
            // current price is the highest.
            if (((AuctionModel) o).name.equals("Smartphone X1")) ((AuctionModel) o).bid_amount = "1.00";
        }
        live.findViewById(R.id.fragment_auction_sort_1).performClick();
        // Ascending: the phone at 1.00 now ranks first, ahead of the earbuds and the handbag's
        // 100.00.
        assertEquals("Smartphone X1,Wireless Earbuds,Women's Handbag", titles(list));
        live.findViewById(R.id.fragment_auction_sort_9).performClick();
        // Descending is the exact reverse, so both sorts use the same shown price.
        assertEquals("Women's Handbag,Wireless Earbuds,Smartphone X1", titles(list));
    }

    /** A refresh that finds no auctions and no winners leaves no old row on either tab. */
    @Test
    public void refreshToNothingDropsOldRows() throws Exception {
        Host.start();
        AuctionActivity auctions = Host.launch(new Intent(RuntimeEnvironment.getApplication(), AuctionActivity.class).putExtra("tab_title", "Auction"));
        RecyclerView live = rows(page(auctions, 0), 3);
        tab(auctions, 1);
        RecyclerView winners = rows(page(auctions, 1), 2);
        // One empty auctions array is enough to empty both tabs, since the winners tab ends up
        // with no rows after its refresh too.
        StubServer.data().add("auctions", new JsonArray());
        for (int i = 0; i < 2; i++) {
            View page = page(auctions, i);
            swipeDown(page.findViewById(R.id.fragment_auction_refresh));
            // The wait is for the refresh to end and for the empty-list text to show, so the child
            // counts below are read after the new, empty data is bound.
            Host.until(() -> !((SwipeRefreshLayout) page.findViewById(R.id.fragment_auction_refresh)).isRefreshing()
                    && page.findViewById(R.id.fragment_auction_text).getVisibility() == View.VISIBLE);
        }
        assertEquals(0, live.getChildCount());
        assertEquals(0, winners.getChildCount());
    }

    private static FragmentPagerAdapter pager(AuctionActivity a) {
        return (FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.activity_auction_view_pager)).getAdapter();
    }
}
