/*
 * Tests the product list, search, description, image viewer, nearby-merchant and shop screens
 * under Robolectric. Each test starts from a fresh server and a completed first run. intent()
 * builds explicit intents from key/value pairs, and Host.launch() opens them. titles() reads a
 * list's content by binding every adapter position, while Host.text() and awaitNext() read what a
 * screen shows or starts. Some tests first change the server's product data through Data, so the
 * screen shows that edited data.
 */
package com.brirenor.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenor.mall.activity.ImageViewPagerActivity;
import com.brirenor.mall.activity.NearbyLocationActivity;
import com.brirenor.mall.activity.ProductDetailDescriptionActivity;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.activity.ProductListActivity;
import com.brirenor.mall.activity.SearchActivity;
import com.brirenor.mall.activity.SettingActivity;
import com.brirenor.mall.activity.ShopDetailActivity;
import com.brirenor.mall.widgets.TouchImageView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubserver.Data;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    private static final String CATEGORY_URL = "https://shop.example/api/getProductbyCategory.php";

    @Before
    public void setUp() {
        Host.server();
        // Only the first-run start is done here. These tests therefore run without a logged-in
        // user unless they call login() themselves.
        Host.start();
    }

    private static Intent intent(Class<?> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // extras is read as key, value pairs, two at a time; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    /** The product titles of the list's rows, top to bottom (binding each row, seen or not). */
    private static List<String> titles(RecyclerView rows) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter adapter = rows.getAdapter();
        // A null adapter, which is the state before the first load, yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for every position, so off-screen rows count and
            // the laid-out views are left untouched. Each row is expected to contain the category
            // list item title view.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            out.add(((TextView) row.itemView.findViewById(R.id.get_product_by_category_list_item_title)).getText().toString());
        }
        return out;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void waitFor(Activity a, String text) {
        Host.until(() -> Host.text(a).contains(text));
    }

    /** A category's products (its sub-categories too), sorted four ways, list/grid, refresh. */
    @Test
    public void categoryListSortsTogglesAndRefreshes() throws Exception {
        // the earbuds on special below the speaker: the price sorts must take the special price
        JsonObject special = new JsonObject();
        special.addProperty("special_id", "599");
        special.addProperty("price", 149.0);
        // A special price of 149.0 on product 41 puts it first in the ascending price order and
        // last in the descending one. Those expected orders show that sorting uses the special
        // price rather than the list price.
        Data.product("41").add("special", special);
        ProductListActivity list = Host.launch(intent(ProductListActivity.class, "url", CATEGORY_URL, "tab_title", "Electronics", "category", "20"));
        RecyclerView rows = list.findViewById(R.id.activity_list_recycler_view_list);
        List<String> serverOrder = Arrays.asList("Smartphone X1", "Wireless Earbuds", "Bluetooth Speaker");
        // The rows first appear in the server's order, and this wait also covers the initial load.
        Host.until(() -> titles(rows).equals(serverOrder));

        // sort_1 and sort_9 order by price up and down, and sort_a and sort_z order by title A to
        // Z and Z to A. Each sort reorders the rows already loaded.
        click(list, R.id.activity_list_sort_1);
        Host.until(() -> titles(rows).equals(Arrays.asList("Wireless Earbuds", "Bluetooth Speaker", "Smartphone X1")));
        click(list, R.id.activity_list_sort_9);
        Host.until(() -> titles(rows).equals(Arrays.asList("Smartphone X1", "Bluetooth Speaker", "Wireless Earbuds")));
        click(list, R.id.activity_list_sort_a);
        Host.until(() -> titles(rows).equals(Arrays.asList("Bluetooth Speaker", "Smartphone X1", "Wireless Earbuds")));
        click(list, R.id.activity_list_sort_z);
        Host.until(() -> titles(rows).equals(Arrays.asList("Wireless Earbuds", "Smartphone X1", "Bluetooth Speaker")));

        View grid = list.findViewById(R.id.activity_list_recycler_view_grid);
        click(list, R.id.activity_list_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The list is made INVISIBLE rather than GONE while the grid shows, and a second tap
        // brings it back.
        assertEquals(View.INVISIBLE, rows.getVisibility());
        click(list, R.id.activity_list_view);
        assertEquals(View.VISIBLE, rows.getVisibility());

        // pull to refresh: the swipe's listener reloads in the server's order
        SwipeRefreshLayout refresh = list.findViewById(R.id.activity_list_refresh);
        // SwipeRefreshLayout has no public call that fires its listener, so the private mListener
        // field is read and called directly, as a pull would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The last sort left the rows in Z to A order. Seeing the server's order again therefore
        // proves a reload, and the spinner must also have stopped.
        Host.until(() -> titles(rows).equals(serverOrder) && !refresh.isRefreshing());
    }

    /** An empty category and a search that matches nothing both say no_product_found; the search also clears the earlier rows. */
    @Test
    public void nothingFoundSaysNoProductFound() {
        ProductListActivity list = Host.launch(intent(ProductListActivity.class, "url", "https://shop-api.example/shop_api/getProductbyCategory.php", "tab_title", "None", "category", "99"));
        // The empty category, id 99, is loaded from a different api host than the other lists.
        waitFor(list, list.getString(R.string.no_product_found));

        SearchActivity search = Host.launch(SearchActivity.class);
        RecyclerView rows = search.findViewById(R.id.activity_search_recycler_view_list);
        RecyclerView grid = search.findViewById(R.id.activity_search_recycler_view_grid);
        ((EditText) search.findViewById(R.id.custom_action_bar_search)).setText("speaker");
        Host.until(() -> titles(rows).equals(Arrays.asList("Bluetooth Speaker")));
        ((EditText) search.findViewById(R.id.custom_action_bar_search)).setText("zzz");
        waitFor(search, search.getString(R.string.no_product_found));
        // Both the list and the grid adapters must be emptied, so the earlier search's row cannot
        // linger in either view.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    /** Typing a name searches by it; the rows show the products found. */
    @Test
    public void searchFindsProductsByName() {
        SearchActivity search = Host.launch(SearchActivity.class);
        ((EditText) search.findViewById(R.id.custom_action_bar_search)).setText("speaker");
        RecyclerView rows = search.findViewById(R.id.activity_search_recycler_view_list);
        Host.until(() -> titles(rows).equals(Arrays.asList("Bluetooth Speaker")));
    }

    /** A Han-script query also sends language_id 3, so it matches and shows the Chinese names. */
    @Test
    public void hanQuerySearchesInChinese() {
        SearchActivity search = Host.launch(SearchActivity.class);
        ((EditText) search.findViewById(R.id.custom_action_bar_search)).setText("耳机");
        RecyclerView rows = search.findViewById(R.id.activity_search_recycler_view_list);
        Host.until(() -> titles(rows).equals(Arrays.asList("无线耳机")));
    }

    private static ProductDetailActivity detail(String id, String title) {
        // The detail screen is launched directly with the extras a list row would pass. The wait
        // on the add layout marks the end of loading.
        ProductDetailActivity detail = Host.launch(intent(ProductDetailActivity.class, "product_title", title, "product_id", id,
                "product_image", "https://shop.example/image/catalog/products/wireless-earbuds.jpg"));
        Host.until(() -> detail.findViewById(R.id.activity_product_detail_add_layout).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** The product description (HTML) and the help centre (a URL) load in the WebView. */
    @Test
    public void descriptionAndHelpCentreShowInWebView() {
        click(detail("41", "Wireless Earbuds"), R.id.activity_product_detail_description);
        Activity description = Host.launch(Host.awaitNext());
        WebView web = description.findViewById(R.id.activity_product_detail_description_web_view);
        // getLastLoadData() returns what was given to loadData. The checks only need some markup
        // and the product's own text to be present.
        String html = shadowOf(web).getLastLoadData().data;
        assertTrue(html, html.contains("<") && html.contains("earbuds"));

        Activity settings = Host.launch(SettingActivity.class);
        click(settings, R.id.activity_setting_faq_layout);
        Activity help = Host.launch(Host.awaitNext());
        assertEquals("https://help.shop.example/", shadowOf((WebView) help.findViewById(R.id.activity_product_detail_description_web_view)).getLastLoadedUrl());
    }

    /** A tapped product image opens full screen at its position and zooms by pinch. */
    @Test
    public void imageOpensFullScreenAtTappedPositionAndZooms() {
        ProductDetailActivity detail = detail("41", "Wireless Earbuds");
        ViewPager pager = detail.findViewById(R.id.activity_product_detail_viewpager);
        // Product 41 has three images. setCurrentItem(2, false) jumps to the last one without
        // animation, so scrollX changes as soon as the looper runs.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        Host.until(() -> pager.getScrollX() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The shown page is the child whose left edge equals the pager's scroll offset.
            // Children are not in adapter order, so their index cannot be used.
            if (page.getLeft() == pager.getScrollX()) page.findViewById(R.id.product_detail_view_pager_item_image).performClick();
        }
        Intent full = Host.awaitNext();
        // The position travels as a String extra, "2", and the viewer must turn it back into item
        // 2.
        assertEquals("2", full.getStringExtra("position"));
        Activity viewer = Host.launch(full);
        ViewPager images = viewer.findViewById(R.id.view_pager);
        assertEquals(2, images.getCurrentItem());
        TouchImageView image = null;
        for (int i = 0; i < images.getChildCount(); i++) {
            if (images.getChildAt(i).getLeft() == images.getScrollX()) image = (TouchImageView) images.getChildAt(i);
        }
        // Unzoomed, the image fits the view and cannot scroll right. After the pinch it can scroll
        // both ways, which shows that it zoomed.
        assertFalse(image.canScrollHorizontallyFroyo(1));
        pinch(image);
        assertTrue(image.canScrollHorizontallyFroyo(1) && image.canScrollHorizontallyFroyo(-1));
    }

    /** Two fingers spread apart across the view's middle. */
    private static void pinch(View v) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, mid = v.getWidth() / 2f;
        // The first finger goes down 20 px left of the centre, and the second goes down as pointer
        // index 1, 20 px right of it.
        v.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, y, mid - 20));
        v.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, mid - 20, mid + 20));
        for (int step = 1; step <= 10; step++) {
            // Each of the 10 moves, 20 ms apart, pushes both fingers a further 10 px outward. The
            // spread grows from 40 px to 240 px, six times the start.
            v.dispatchTouchEvent(event(t + step * 20, MotionEvent.ACTION_MOVE, y, mid - 20 - step * 10, mid + 20 + step * 10));
        }
        // Pointer 1 lifts first, and then the last finger's ACTION_UP ends the gesture with a
        // single pointer.
        v.dispatchTouchEvent(event(t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, mid - 120, mid + 120));
        v.dispatchTouchEvent(event(t + 260, MotionEvent.ACTION_UP, y, mid - 120));
    }

    private static MotionEvent event(long time, int action, float y, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pointer ids run from 0 to n-1 in the order of xs, and all pointers share one y. The
        // trailing arguments set meta and button state to 0, x and y precision to 1, and device,
        // edge flags, source and flags to 0.
        return MotionEvent.obtain(time, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** With a qr extra: the QR code and the customer's name. */
    @Test
    public void qrShowsCodeAndCustomerName() {
        // The QR screen shows the customer's name, so it needs a logged-in user.
        Host.login("alice", "alice123");
        Activity qr = Host.launch(intent(ImageViewPagerActivity.class, "qr", "CUST-0001"));
        // A BitmapDrawable shows that the code was rendered into a bitmap from the qr extra.
        assertTrue(((ImageView) qr.findViewById(R.id.image_view)).getDrawable() instanceof BitmapDrawable);
        waitFor(qr, "Alice");
    }

    /** A location fix posts NearbyLocation; map and list tabs; a list row opens the shop. */
    @Test
    public void locationFixShowsNearbyMerchants() {
        NearbyLocationActivity nearby = Host.launch(NearbyLocationActivity.class);
        Location fix = new Location("gps");
        fix.setLatitude(3.1579);
        fix.setLongitude(101.7123);
        // The fix is passed straight to onLocationChanged, so no location service or permission is
        // involved.
        nearby.onLocationChanged(fix);
        ViewPager pager = nearby.findViewById(R.id.activity_nearby_location_view_pager);
        // The pager's adapter is set only once the nearby response arrives, so its presence marks
        // the load.
        Host.until(() -> pager.getAdapter() != null);
        TabLayout tabs = nearby.findViewById(R.id.activity_nearby_location_tabs);
        assertEquals(nearby.getString(R.string.map), tabs.getTabAt(0).getText().toString());
        assertEquals(nearby.getString(R.string.list), tabs.getTabAt(1).getText().toString());
        pager.setCurrentItem(1);
        waitFor(nearby, "Damansara Bakery");
        String shown = Host.text(nearby);
        // The list tab shows the merchants near the fix and omits a merchant that is far away.
        assertTrue(shown, shown.contains("Sunrise Cafe") && !shown.contains("Penang"));
        RecyclerView rows = ProductDetailTest.first(pager, RecyclerView.class);
        rows.getChildAt(0).findViewById(R.id.nearby_list_item_card_view).performClick();
        Intent shop = Host.awaitNext();
        assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
        // The first row's card opens that merchant's shop detail, with its id passed as the String
        // "1".
        assertEquals("1", shop.getStringExtra("shop_id"));
    }

    /** A fix with no merchant in reach shows the server's message; a later fix near them shows the tabs. */
    @Test
    public void fixFarAwayFindsNoShop() {
        NearbyLocationActivity nearby = Host.launch(NearbyLocationActivity.class);
        Location fix = new Location("gps");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        nearby.onLocationChanged(fix);
        // A far fix yields the server's own message. The same Location object is then moved near
        // the merchants and sent again.
        waitFor(nearby, "No shop found");
        fix.setLatitude(3.1579);
        fix.setLongitude(101.7123);
        nearby.onLocationChanged(fix);
        ViewPager pager = nearby.findViewById(R.id.activity_nearby_location_view_pager);
        Host.until(() -> pager.getAdapter() != null);
        pager.setCurrentItem(1);
        waitFor(nearby, "Damansara Bakery");
    }

    /** Gallery with indicator, address, hours, e-mail and phone; the coordinates open a map. */
    @Test
    public void shopDetailShowsShopAndOpensMap() {
        ShopDetailActivity shop = Host.launch(intent(ShopDetailActivity.class, "shop_title", "Sunrise Cafe", "shop_id", "1"));
        waitFor(shop, "08:00 - 22:00");
        String shown = Host.text(shop);
        assertTrue(shown, shown.contains("12 Jalan Ampang") && shown.contains("hello@sunrise-cafe.example") && shown.contains("+60 3-2161 0001"));
        // The gallery holds four images. The opening-hours text marks the end of loading.
        assertEquals(4, ((ViewPager) shop.findViewById(R.id.activity_shop_detail_viewpager)).getAdapter().getCount());
        click(shop, R.id.activity_shop_detail_coordinate);
        Intent map = Host.awaitNext();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent uses a geo: query with the latitude written to six decimals.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=") && map.getDataString().contains("3.157900"));
    }

    /** A rotation rebuilds the pager from the next fix: its shops show, and a later fix refreshes them. */
    @Test
    public void nearbyAfterRotationShowsTheNewFix() {
        // An ActivityController is used instead of Host.launch so that recreate() can rebuild the
        // same activity later.
        ActivityController<NearbyLocationActivity> c = Robolectric.buildActivity(NearbyLocationActivity.class).setup();
        Location fix = new Location("gps");
        fix.setLatitude(3.1579);
        fix.setLongitude(101.7123);
        c.get().onLocationChanged(fix);
        Host.until(() -> ((ViewPager) c.get().findViewById(R.id.activity_nearby_location_view_pager)).getAdapter() != null);
        // After recreate() the controller returns the new instance; the old one's views are no
        // longer used.
        c.recreate();
        NearbyLocationActivity nearby = c.get();
        fix.setLatitude(5.4172);
        fix.setLongitude(100.3365);
        nearby.onLocationChanged(fix);
        ViewPager pager = nearby.findViewById(R.id.activity_nearby_location_view_pager);
        Host.until(() -> pager.getAdapter() != null);
        pager.setCurrentItem(1);
        // The first fix after the rebuild must show that region's merchants, not the ones from
        // before the rotation.
        waitFor(nearby, "Penang Noodle House");
        fix.setLatitude(3.1579);
        fix.setLongitude(101.7123);
        nearby.onLocationChanged(fix);
        // A later fix has to refresh the already-built pager's list in place.
        waitFor(nearby, "Damansara Bakery");
    }

    /** An interrupted location permission request (empty arrays) is taken as a denial. */
    @Test
    public void interruptedPermissionRequestIsADenial() {
        NearbyLocationActivity nearby = Host.launch(NearbyLocationActivity.class);
        // Empty permission and result arrays are passed for request code 1, which matches an
        // interrupted request. The screen must not finish.
        nearby.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(nearby.isFinishing());
    }

    /** A pull before any search has nothing to reload, so the spinner stops. */
    @Test
    public void searchPullWithNothingToReloadStopsSpinner() throws Exception {
        SearchActivity search = Host.launch(SearchActivity.class);
        SwipeRefreshLayout refresh = search.findViewById(R.id.activity_search_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // A condition that is always true just runs the main looper once, so any work the refresh
        // posted has finished before the check.
        Host.until(() -> true);
        assertFalse(refresh.isRefreshing());
    }

    /** Where the decimal separator is a comma: the map still gets the coordinates with points. */
    @Test
    public void shopMapCoordinatesIgnoreDeviceLanguage() {
        Locale before = Locale.getDefault();
        // The German locale writes decimals with a comma, so a locale-dependent format would break
        // the coordinates.
        Locale.setDefault(Locale.GERMANY);
        try {
            ShopDetailActivity shop = Host.launch(intent(ShopDetailActivity.class, "shop_title", "Sunrise Cafe", "shop_id", "1"));
            waitFor(shop, "08:00 - 22:00");
            click(shop, R.id.activity_shop_detail_coordinate);
            String map = Host.awaitNext().getDataString();
            // The comma between latitude and longitude arrives URL-encoded as %2C, while the
            // decimal points stay as points.
            assertTrue(map, map.contains("3.157900%2C101.712300"));
        } finally {
            // Restoring the default in finally keeps the German locale from leaking into later
            // tests in the same JVM.
            Locale.setDefault(before);
        }
    }

    /** A description holding '#' and '%' reaches the WebView whole, read as it reads non-base64 data: as a URL. */
    @Test
    public void descriptionKeepsHashAndPercent() {
        String html = "<p>100% cotton, colour #2 of 3</p>";
        JsonObject description = new JsonObject();
        description.addProperty("1", html);
        // The description is keyed "1" inside the product's description object, replacing whatever
        // product 41 shipped with.
        Data.product("41").add("description", description);
        click(detail("41", "Wireless Earbuds"), R.id.activity_product_detail_description);
        Activity page = Host.launch(Host.awaitNext());
        String data = shadowOf((WebView) page.findViewById(R.id.activity_product_detail_description_web_view)).getLastLoadData().data;
        // a '#' ends the page, and %xx stands for the byte xx
        assertEquals(html, Uri.decode(data.split("#", -1)[0]));
    }

    /** Leaving the FAQ page while it loads closes its spinner. */
    @Test
    public void faqPageLeftWhileLoadingClosesSpinner() {
        Intent faq = intent(ProductDetailDescriptionActivity.class, "type", "GET_DATA", "title", "FAQ", "url", "https://shop.example/shop_api/getFaq.php");
        Dialog spinner;
        // the server answers only once the page is gone
        synchronized (StubServer.class) {
            ActivityController<ProductDetailDescriptionActivity> page = Robolectric.buildActivity(ProductDetailDescriptionActivity.class, faq).setup();
            // The spinner is captured while it is showing, because once the page is gone
            // getLatestDialog could no longer be trusted to return it.
            spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());
            page.pause().stop().destroy();
        }
        assertFalse(spinner.isShowing());
    }
}
