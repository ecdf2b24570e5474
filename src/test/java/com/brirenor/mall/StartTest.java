/*
 * Checks the app's start and main screen against StubServer data, with each test driving real
 * activities and reading their views or the intents they hand over. Host launches screens, waits
 * on conditions and yields the next started intent, and the tests assert the target class of each
 * intent through is(). pref() reaches the saved account and barcode through Core's current
 * activity, so a screen must be started before it is used. Several tests change StubServer.data()
 * partway through to make the server reject a login or fail a page. main() and loggedIn() take the
 * popup intent, so a later Host.next() sees only what the test itself triggers.
 */
package com.brirenor.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brirenor.mall.activity.AuctionActivity;
import com.brirenor.mall.activity.CartActivity;
import com.brirenor.mall.activity.HomePopupActivity;
import com.brirenor.mall.activity.ImageViewPagerActivity;
import com.brirenor.mall.activity.LoginActivity;
import com.brirenor.mall.activity.MainActivity;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.activity.ProductListActivity;
import com.brirenor.mall.activity.ProfileActivity;
import com.brirenor.mall.activity.SearchActivity;
import com.brirenor.mall.activity.SettingActivity;
import com.brirenor.mall.activity.SplashActivity;
import com.brirenor.mall.activity.WalletActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.gelitenight.waveview.library.WaveView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Runs before every test, the same first call StartApp.run makes.
        Host.server();
    }

    /** First run asks for a store (mobile sites left out), loads and opens the main screen. */
    @Test
    public void firstRunPicksStoreAndOpensMain() {
        AlertDialog dialog = picker();
        // The picker's adapter holds exactly two entries. The second is checked by its name and
        // the first is the one picked, as StartApp does.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("China Store", dialog.getListView().getAdapter().getItem(1));
        dialog.getListView().performItemClick(null, 0, 0);
        Intent main = is(MainActivity.class, Host.awaitNext());
        // The splash hands its loaded category and popup data to the main screen as string extras,
        // so the loading has finished before the handover.
        assertTrue(main.getStringExtra("category").contains("Electronics"));
        assertTrue(main.getStringExtra("popup").contains("Handbag Gift Deal"));
    }

    /** A saved store skips the picker; the popup is asked for as store_id + 1. */
    @Test
    public void savedStoreSkipsPicker() {
        // Picking entry 1 saves the second store, which the second launch then reads.
        picker().getListView().performItemClick(null, 1, 1);
        Host.awaitNext();
        // Resetting the shadow clears the first run's picker, so the null check below only covers
        // dialogs from the second launch.
        ShadowAlertDialog.reset();
        Host.launch(SplashActivity.class);
        Intent main = is(MainActivity.class, Host.awaitNext());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The popup differs from the one in the first-run test because a different store was
        // saved.
        assertTrue(main.getStringExtra("popup").contains("Coin Voucher"));
    }

    /** A saved plain account logs in again at start and gets its barcode. */
    @Test
    public void savedAccountLogsInAgain() {
        Intent restart = Host.login("alice", "alice123");
        // Deleting the barcode before the restart shows that the restart fetches it again rather
        // than keeping the saved one.
        pref().deleteBarcode();
        Host.launch(restart);
        is(MainActivity.class, Host.awaitNext());
        assertEquals("1", Core.getInstance().getDataHolder().getCustomerId());
        assertEquals("880000000001", pref().getBarcode());
        assertTrue(pref().getAccount().contains("\"firstname\":\"Alice\""));
    }

    /** A saved social account runs oauthUserProcess, then generateBarcodeSocial, and leaves the splash. */
    @Test
    public void savedSocialAccountLeavesSplash() {
        // Host.start() comes first so that Core has an activity for pref() to read SharedPref
        // through.
        Host.start();
        // Saved as LoginActivity saves a social log in: the oauthUserProcess reply, flagged.
        pref().saveAccount("{\"status\":1,\"customer_id\":2,\"isSocialLogin\":true,"
                + "\"customer\":[{\"customer_id\":\"2\",\"email\":\"wei.chen@mail.example\"}]}");
        Host.launch(SplashActivity.class);
        is(MainActivity.class, Host.awaitNext());
        assertEquals("880000000002", pref().getBarcode());
        assertEquals("2", Core.getInstance().getDataHolder().getCustomerId());
    }

    /** A saved login the server now rejects drops the account, and the app goes on logged out. */
    @Test
    public void rejectedSavedLoginGoesOnLoggedOut() {
        Intent restart = Host.login("alice", "alice123");
        // The password was changed elsewhere.
        StubServer.data().getAsJsonArray("customers").get(0).getAsJsonObject().addProperty("password", "changed1");
        Host.launch(restart);
        Intent main = is(MainActivity.class, Host.awaitNext());
        // Concatenating the three values checks that all are empty at once. A null among them
        // would print as "null" and fail the check.
        assertEquals("", pref().getAccount() + pref().getBarcode() + Core.getInstance().getDataHolder().getCustomerId());
        assertEquals(View.VISIBLE, Host.launch(main).findViewById(R.id.activity_main_login_layout).getVisibility());
    }

    /** A product tab loads, sorts A-Z / Z-A / price up / down, toggles list and grid, refreshes. */
    @Test
    public void mainTabsLoadSortToggleAndRefresh() {
        MainActivity a = main();
        ((TabLayout) a.findViewById(R.id.app_bar_main_tabs)).getTabAt(1).select();
        View page = page(a, 1);
        RecyclerView list = page.findViewById(R.id.fragment_main_recycler_view_list);
        // The check waits until more than one row exists, so that the sorts below compare real
        // data.
        Host.until(() -> list.getChildCount() > 1);
        List<String> loaded = titles(list);
        List<String> sorted = new ArrayList<>(loaded);
        // A-Z is expected to ignore case, and Z-A is expected to be the exact reverse of that
        // order.
        sorted.sort(String::compareToIgnoreCase);
        tap(page, R.id.fragment_main_sort_a);
        assertEquals(sorted, titles(list));
        tap(page, R.id.fragment_main_sort_z);
        Collections.reverse(sorted);
        assertEquals(sorted, titles(list));
        tap(page, R.id.fragment_main_sort_1);
        List<Double> up = prices(list);
        tap(page, R.id.fragment_main_sort_9);
        List<Double> down = prices(list);
        // Adjacent pairs are compared in both lists at once. For example, up = [1.5, 2.0, 9.0]
        // passes, and so does down = [9.0, 2.0, 1.5].
        for (int i = 1; i < up.size(); i++) {
            assertTrue(up.get(i - 1) <= up.get(i) && down.get(i - 1) >= down.get(i));
        }
        View grid = page.findViewById(R.id.fragment_main_recycler_view_grid);
        tap(page, R.id.fragment_main_view);
        // The hidden list is INVISIBLE rather than GONE, in both directions of the toggle.
        assertTrue(grid.getVisibility() == View.VISIBLE && list.getVisibility() == View.INVISIBLE);
        tap(page, R.id.fragment_main_view);
        assertTrue(grid.getVisibility() == View.INVISIBLE && list.getVisibility() == View.VISIBLE);
        // Pull to refresh: the list comes back in the server's order.
        SwipeRefreshLayout refresh = page.findViewById(R.id.fragment_main_refresh);
        pull(refresh);
        // The wait ends only when refreshing has stopped and the list matches the first load,
        // which undoes the Z-A and price sorts applied above.
        Host.until(() -> !refresh.isRefreshing() && titles(list).equals(loaded));
    }

    /** Category circles with view more / less, banners, widgets and more products on scroll. */
    @Test
    public void homeTabShowsCategoriesBannersWidgetsAndPages() {
        JsonArray banners = StubServer.data().getAsJsonArray("banners");
        // The banner list is extended in the stub data before the home tab loads, so that the
        // highlight area gets its extra banner.
        banners.add(banners.get(3).deepCopy());
        View home = page(main(), 0);
        ViewGroup bottom = home.findViewById(R.id.fragment_home_bottom_layout);
        ViewGroup highlight = home.findViewById(R.id.fragment_home_highlight);
        // Each widget grid is a RecyclerView child of the bottom layout. Four appear on the first
        // load, and a scroll adds one more per page.
        Host.until(() -> highlight.getChildCount() == 3 && grids(bottom) == 4);
        // Banners after the first: one full width, two in a row, and the cycle starts again.
        assertTrue(highlight.getChildAt(0) instanceof ImageView && highlight.getChildAt(2) instanceof ImageView);
        assertEquals(2, ((ViewGroup) highlight.getChildAt(1)).getChildCount());
        String text = Host.text(home);
        assertTrue(text.contains("Health & Beauty") && text.contains("New Arrivals") && text.contains("Hot Deals"));
        TextView more = home.findViewById(R.id.fragment_home_view_more);
        View layout2 = home.findViewById(R.id.fragment_home_categories_layout_2);
        more.performClick();
        // The label changes at once, while the collapse of the second category row below is only
        // waited for.
        assertEquals(str(R.string.view_less), more.getText());
        assertTrue(Host.text(layout2).contains("Coin Deals"));
        more.performClick();
        assertEquals(str(R.string.view_more), more.getText());
        Host.until(() -> layout2.getVisibility() == View.GONE);
        // The first banner opens its product, a category circle its category.
        home.findViewById(R.id.fragment_home_main_image).performClick();
        assertEquals("40", is(ProductDetailActivity.class, Host.next()).getStringExtra("product_id"));
        find(home, "Fashion").get(0).performClick();
        assertEquals("18", is(ProductListActivity.class, Host.next()).getStringExtra("category"));
        // Scrolling to the bottom loads the next page.
        ((NestedScrollView) home.findViewById(R.id.fragment_home_scroll_view)).scrollTo(0, 1000000);
        Host.until(() -> grids(bottom) == 5);
    }

    /** The drawer's sub-category opens its product list, the auction entry the auctions. */
    @Test
    public void drawerOpensCategoryAndAuction() {
        MainActivity a = main();
        // android.R.id.home is the toolbar's home button, which opens the drawer.
        a.findViewById(android.R.id.home).performClick();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Frames are played so that the drawer's slide completes before its open state is read.
        frames(a);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView menu = a.findViewById(R.id.activity_main_category);
        row(menu, "Electronics").performClick();
        Host.until(() -> find(menu, "Phones").size() == 1);
        find(menu, "Phones").get(0).performClick();
        assertEquals("26", is(ProductListActivity.class, Host.next()).getStringExtra("category"));
        String auction = str(R.string.auction);
        row(menu, auction).performClick();
        // After expanding, the auction text appears twice: the header row first, then its entry,
        // in the depth-first order of find. Index 1 picks the entry.
        Host.until(() -> find(menu, auction).size() == 2);
        find(menu, auction).get(1).performClick();
        is(AuctionActivity.class, Host.next());
        // Back with the drawer open closes the drawer, and the frames below play out its slide.
        a.onBackPressed();
        frames(a);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** The home popup shows the first popup banner; a tap opens its product, the cross closes. */
    @Test
    public void homePopupOpensProduct() {
        Host.launch(Host.start());
        // Host.start() hands over the main intent, and launching it starts the popup screen.
        Intent popup = is(HomePopupActivity.class, Host.next());
        Activity p = Host.launch(popup);
        p.findViewById(R.id.activity_home_popup_image).performClick();
        assertEquals("44", is(ProductDetailActivity.class, Host.next()).getStringExtra("product_id"));
        assertTrue(p.isFinishing());
        // The same intent is launched again, so the close button is tested on a fresh popup.
        Activity q = Host.launch(popup);
        q.findViewById(R.id.activity_home_popup_close).performClick();
        assertTrue(q.isFinishing());
    }

    /** Login link when logged out; logged in, coins, wallet link and the QR full screen with the name. */
    @Test
    public void qrAndCoinPanel() {
        MainActivity out = main();
        assertEquals(View.VISIBLE, out.findViewById(R.id.activity_main_login_layout).getVisibility());
        tap(out, R.id.activity_main_login);
        is(LoginActivity.class, Host.next());
        MainActivity a = loggedIn("alice", "alice123");
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_main_qr_layout).getVisibility());
        TextView coins = a.findViewById(R.id.activity_main_msp);
        // The coin balance is loaded asynchronously and shown with two decimals, so it is waited
        // for.
        Host.until(() -> "420.00".contentEquals(coins.getText()));
        tap(a, R.id.activity_main_wallet);
        is(WalletActivity.class, Host.next());
        tap(a, R.id.activity_main_qr);
        Intent qr = is(ImageViewPagerActivity.class, Host.next());
        // The QR screen receives the saved barcode as its "qr" extra.
        assertEquals("880000000001", qr.getStringExtra("qr"));
        Activity full = Host.launch(qr);
        Host.until(() -> Host.text(full).contains("Alice Tan"));
    }

    /** Nearby, search, cart, the settings pop-up logged out, and back twice to exit. */
    @Test
    public void topBarAndBackTwiceToExit() {
        MainActivity a = main();
        tap(a, R.id.app_bar_main_search_layout);
        is(SearchActivity.class, Host.next());
        tap(a, R.id.app_bar_main_cart);
        is(CartActivity.class, Host.next());
        tap(a, R.id.app_bar_main_nearby);
        // The nearby button requests fine location, which the shadow records as the last requested
        // permission.
        assertEquals("android.permission.ACCESS_FINE_LOCATION", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        tap(a, R.id.app_bar_main_setting);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Logged out, the login item carries the login title and no logout item exists.
        assertEquals(str(R.string.login), menu.getMenu().findItem(R.id.action_login).getTitle());
        assertNull(menu.getMenu().findItem(R.id.action_logout));
        // click() calls the listener directly, so the same menu can be used again for the settings
        // item.
        click(menu, R.id.action_login);
        is(LoginActivity.class, Host.next());
        click(menu, R.id.action_settings);
        is(SettingActivity.class, Host.next());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // The first back only shows the exit hint, and only the second back finishes the screen.
        Host.until(() -> Host.text(a).contains(str(R.string.press_back_again_to_exit)));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Log out from the main screen's pop-up and from a screen's menu: account and barcode go, the screen restarts. */
    @Test
    public void logOutDropsAccountAndRestarts() {
        MainActivity a = loggedIn("weichen", "wei2018");
        String saved = pref().getAccount();
        tap(a, R.id.app_bar_main_setting);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Logged in, the login item's title carries the user's name, and it opens the profile
        // rather than the login screen.
        assertTrue(menu.getMenu().findItem(R.id.action_login).getTitle().toString().contains("Wei"));
        click(menu, R.id.action_login);
        is(ProfileActivity.class, Host.next());
        click(menu, R.id.action_logout);
        assertEquals("", pref().getAccount() + pref().getBarcode());
        assertTrue(a.isFinishing());
        MainActivity again = Host.launch(is(MainActivity.class, Host.next()));
        assertEquals(View.VISIBLE, again.findViewById(R.id.activity_main_login_layout).getVisibility());
        // The account and barcode are saved back directly, so logout can be tested again from
        // another screen's menu.
        pref().saveAccount(saved);
        pref().saveBarcode("880000000002");
        Activity search = Host.launch(SearchActivity.class);
        shadowOf(search).clickMenuItem(R.id.action_logout);
        assertEquals("", pref().getAccount() + pref().getBarcode());
        // The search screen restarts itself after logout, handing over its own intent while
        // finishing.
        is(SearchActivity.class, Host.next());
        assertTrue(search.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private static SharedPref pref() {
        // Depends on Core having a current activity, so it is only usable after a screen has
        // started.
        return SharedPref.getInstance(Core.getInstance().getActivity());
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Intent is(Class<?> screen, Intent intent) {
        // Compares class names of the intent's component and returns the intent for chaining. An
        // intent without a component, or a null intent, fails here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The store picker of a first run. */
    private static AlertDialog picker() {
        Host.launch(SplashActivity.class);
        // The picker appears after asynchronous loading, so the test waits for any alert dialog
        // and then takes the latest one.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The main screen after a first-run start; the popup's intent taken. */
    private static MainActivity main() {
        MainActivity a = Host.launch(Host.start());
        // The popup intent is consumed here, so that the caller's next Host.next() returns only
        // what it triggers itself.
        Host.next();
        return a;
    }

    /** The main screen after a log in and the restart through the splash; the popup's intent taken. */
    private static MainActivity loggedIn(String user, String password) {
        Host.launch(Host.login(user, password));
        // The login's restart runs through the splash, whose handed-over main intent is launched.
        MainActivity a = Host.launch(Host.awaitNext());
        Host.next();
        return a;
    }

    /** The view of the view pager's page at index, once shown. */
    private static View page(MainActivity a, int index) {
        ViewPager pager = a.findViewById(R.id.app_bar_main_view_pager);
        pager.setCurrentItem(index);
        // The pager is let settle after the page change, so the fragment for that index has its
        // view.
        Host.until(() -> true);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // Work that the click posts is let run before the caller reads any views.
        Host.until(() -> true);
    }

    private static void tap(Activity a, int id) {
        tap(a.getWindow().getDecorView(), id);
    }

    private static void click(PopupMenu menu, int id) {
        // The listener is called directly on the item, without the menu being shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** The text of view id in each row of the list, top to bottom, all rows laid out. */
    private static List<String> column(RecyclerView list, int id) {
        // A 480 by 5000 exact layout lets the RecyclerView create a child for every row, not only
        // for those inside a screen-sized area, so all rows are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static List<String> titles(RecyclerView list) {
        return column(list, R.id.get_product_by_category_list_item_title);
    }

    private static List<Double> prices(RecyclerView list) {
        List<Double> out = new ArrayList<>();
        for (String p : column(list, R.id.get_product_by_category_list_item_final_price)) {
            // Everything except digits and dots is removed before parsing, so "$1,299.00" becomes
            // 1299.0. Text with two dots would not parse.
            out.add(Double.parseDouble(p.replaceAll("[^0-9.]", "")));
        }
        return out;
    }

    /**
     * A user's pull on the list ends with the refresh view calling its listener, after a spinner
     * animation that only runs on a screen drawn at frame times; the test makes that call.
     */
    private static void pull(SwipeRefreshLayout refresh) {
        try {
            // The listener is read through reflection from the support library's private field. A
            // missing field fails the test as an AssertionError.
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Plays Android's frames for a while (the drawer slides as the screen is drawn). */
    private static void frames(Activity a) {
        View root = a.getWindow().getDecorView();
        // The bitmap matches the window's size, so the window must already be laid out, since
        // Bitmap.createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty 16 ms steps advance the main looper by 640 ms, with a draw after each step to
        // drive the drawer's movement.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static int grids(ViewGroup g) {
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            // Only direct RecyclerView children are counted, one per loaded widget grid.
            if (g.getChildAt(i) instanceof RecyclerView) n++;
        }
        return n;
    }

    /** The list row (the recycler's child) showing text. */
    private static View row(RecyclerView list, String text) {
        View v = find(list, text).get(0);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /** The visible TextViews under v showing exactly text. */
    private static List<View> find(View v, String text) {
        List<View> out = new ArrayList<>();
        // Hidden and gone subtrees are skipped whole, so text inside a collapsed layout is never
        // matched.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add(v);
        // Children are searched depth-first in child order, so matches come back top to bottom in
        // tree order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(find(((ViewGroup) v).getChildAt(i), text));
        }
        return out;
    }

    /** An interrupted location request (empty results) leaves the main screen as it was. */
    @Test
    public void interruptedLocationRequestKeepsMainScreen() {
        MainActivity a = main();
        tap(a, R.id.app_bar_main_nearby);
        // Discards the permission screen's intent, so the final check sees only what follows the
        // result.
        Host.next(); // the system's permission screen
        // Empty permission and result arrays are how an interrupted request reaches the activity.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        Host.until(() -> true);
        assertFalse(a.isFinishing());
        // Nothing else is started after the empty result.
        assertNull(Host.next());
    }

    /** A saved account whose credentials no longer decrypt is dropped, and the app goes on logged out. */
    @Test
    public void undecryptableSavedAccountGoesOnLoggedOut() {
        Host.start();
        // The saved login fields hold values the app cannot decrypt, which makes the restart drop
        // the account.
        pref().saveAccount("{\"customer\":[{\"customer_id\":\"1\",\"loginUsername\":\"bm34UPGvZ9O0cIMuFOIbhUGfsKvy\","
                + "\"loginPassword\":\"bm34UPGvZ9O0cIMuFOIbhUGfsKvy\"}]}");
        Host.launch(SplashActivity.class);
        is(MainActivity.class, Host.awaitNext());
        assertEquals("", pref().getAccount() + Core.getInstance().getDataHolder().getCustomerId());
    }

    /** After a rejected saved login the splash's wave fills again from empty, up to full. */
    @Test
    public void rejectedSavedLoginRefillsTheWave() {
        Intent restart = Host.login("alice", "alice123");
        StubServer.data().getAsJsonArray("customers").get(0).getAsJsonObject().addProperty("password", "changed1");
        Activity splash = Host.launch(restart);
        is(MainActivity.class, Host.awaitNext());
        // After the rejected login the splash goes on to the main screen, with the wave's level
        // back at 1 within 0.001.
        assertEquals(1f, ((WaveView) splash.findViewById(R.id.wave)).getWaterLevelRatio(), 0.001f);
    }

    /** A next page the server fails is asked for again, the same page, on the next scroll down. */
    @Test
    public void failedNextPageLoadsOnNextScroll() {
        MainActivity a = main();
        View home = page(a, 0);
        ViewGroup bottom = home.findViewById(R.id.fragment_home_bottom_layout);
        Host.until(() -> grids(bottom) == 4);
        // The widget page data is kept so it can be restored once the failure has been seen.
        JsonElement widget = StubServer.data().get("products_by_page_widget");
        // An empty array in place of the page data makes the server fail the next page request.
        StubServer.data().add("products_by_page_widget", new JsonArray());
        NestedScrollView scroll = home.findViewById(R.id.fragment_home_scroll_view);
        scroll.scrollTo(0, 1000000);
        // The wait ends when a visible view shows "500" anywhere in the window.
        Host.until(() -> !find(a.getWindow().getDecorView(), "500").isEmpty());
        StubServer.data().add("products_by_page_widget", widget);
        // the user scrolls up and down again, until the next page shows
        Host.until(() -> {
            if (grids(bottom) == 5) return true;
            scroll.scrollTo(0, 0);
            scroll.scrollTo(0, 1000000);
            return false;
        });
        RecyclerView last = (RecyclerView) bottom.getChildAt(bottom.getChildCount() - 1);
        // The last grid must hold the four products of the page that failed, showing the same page
        // was loaded on the retry.
        assertEquals(4, last.getAdapter().getItemCount());
    }
}
