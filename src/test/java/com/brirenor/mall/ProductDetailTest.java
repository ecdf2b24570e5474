/*
 * Tests the product detail screen end to end under Robolectric. Each test starts from a fresh
 * server and a logged-in user. list() opens a category list or the coin list, open() taps a row
 * and waits for the detail, and choose() drives the option dialogs. Checks read the shown price,
 * the screen text and the server's cart_items. first() finds the dialog's list and the promotion
 * radio button, and ProductsTest uses it too.
 */
package com.brirenor.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brirenor.mall.activity.CartActivity;
import com.brirenor.mall.activity.CheckoutActivity;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.activity.ProductListActivity;
import com.brirenor.mall.core.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

    private static final String CATEGORY_URL = "https://shop.example/api/getProductbyCategory.php";

    @Before
    public void setUp() {
        // server() clears Core, so the login() call below runs the first-run start itself before
        // it signs in.
        Host.server();
        Host.login("alice", "alice123");
    }

    /** The list screen as the category drawer (or, for the coin url, an ms-coin list) opens it. */
    private static ProductListActivity list(String url, String category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)
                .putExtra("url", url).putExtra("tab_title", "List").putExtra("category", category);
        ProductListActivity activity = Host.launch(intent);
        RecyclerView rows = activity.findViewById(R.id.activity_list_recycler_view_list);
        // Waiting for at least one laid-out row means a category with no products would time out
        // here rather than return.
        Host.until(() -> rows.getChildCount() > 0);
        return activity;
    }

    /** Taps the row showing title and opens the detail screen it starts, once its options are in. */
    private static ProductDetailActivity open(ProductListActivity list, String title) {
        RecyclerView rows = list.findViewById(R.id.activity_list_recycler_view_list);
        // Only rows that are currently laid out are searched, so the title must appear on the
        // list's first screenful.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (Host.text(row).contains(title)) {
                row.findViewById(R.id.get_product_by_category_list_item_card_view).performClick();
                // The row's tap only starts an intent; launching that intent here builds the
                // detail screen with the extras the list put into it.
                ProductDetailActivity detail = Host.launch(Host.awaitNext());
                Host.until(() -> detail.findViewById(R.id.activity_product_detail_add_layout).getVisibility() == View.VISIBLE);
                return detail;
            }
        }
        throw new AssertionError("no row " + title + " in " + Host.text(list));
    }

    private static String price(Activity a) {
        return ((TextView) a.findViewById(R.id.activity_product_detail_final_price)).getText().toString();
    }

    /** Opens the select button of option index and taps the dialog row at position. */
    private static void choose(Activity a, int index, int position) {
        LinearLayout options = a.findViewById(R.id.activity_product_detail_options_layout);
        Host.until(() -> options.getChildCount() > 0);
        int seen = 0;
        for (int i = 0; i < options.getChildCount(); i++) {
            // seen advances only for Button children, because && skips the increment otherwise.
            // index therefore counts option buttons and ignores other views between them; index 1
            // clicks the second button.
            if (options.getChildAt(i) instanceof Button && seen++ == index) {
                options.getChildAt(i).performClick();
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The option dialog lists its values in a RecyclerView, which is found as the first one
        // under the dialog's window.
        RecyclerView values = first(dialog.getWindow().getDecorView(), RecyclerView.class);
        // Rows bind after the dialog shows, so the test waits until the row at position exists
        // before tapping its text.
        Host.until(() -> values.getChildCount() > position);
        values.getChildAt(position).findViewById(R.id.product_option_row_text).performClick();
    }

    /** The first view of the type in the tree under v, or null. */
    static <T extends View> T first(View v, Class<T> type) {
        // v itself counts as a match. Children are then searched depth-first in order, so the
        // first match in that walk is returned.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A list row opens the product; options and quantity reprice it; adding fills the cart. */
    @Test
    public void listRowToDetailOptionsPriceAndCart() {
        ProductDetailActivity detail = open(list(CATEGORY_URL, "26"), "Smartphone X1");
        Host.until(() -> Host.text(detail).contains("Colour"));
        String shown = Host.text(detail);
        // Before any choice the price is the base 1199.00, and both the model code and the option
        // label are shown.
        assertTrue(shown, shown.contains("PH-X1") && shown.contains("Colour") && price(detail).endsWith("1199.00"));
        choose(detail, 0, 1);
        Host.until(() -> Host.text(detail).contains("Silver"));
        // Picking the third value of the second option raises the price to 1399.00. The plus tap
        // then sets the quantity to 2, and 2 × 1399.00 = 2798.00 shows that the displayed price is
        // the line total.
        choose(detail, 1, 2);
        Host.until(() -> price(detail).endsWith("1399.00"));
        detail.findViewById(R.id.activity_product_detail_plus).performClick();
        Host.until(() -> price(detail).endsWith("2798.00"));
        detail.findViewById(R.id.activity_product_detail_add).performClick();
        Host.until(() -> Host.text(detail).contains(detail.getString(R.string.product_added_to_cart)));

        // A freshly launched cart screen reads the cart back from the server, so seeing the chosen
        // option value there proves the option was stored with the item.
        CartActivity cart = Host.launch(CartActivity.class);
        Host.until(() -> Host.text(cart).contains("Smartphone X1") && Host.text(cart).contains("256GB"));
    }

    /** Adding is refused while a required option is unanswered, and for a product out of stock. */
    @Test
    public void addingRefusedWithoutRequiredOptionOrStock() {
        ProductDetailActivity detail = open(list(CATEGORY_URL, "28"), "Men's Cotton Shirt");
        LinearLayout options = detail.findViewById(R.id.activity_product_detail_options_layout);
        Host.until(() -> options.getChildCount() > 0);
        detail.findViewById(R.id.activity_product_detail_add).performClick();
        Host.until(() -> Host.text(detail).contains(detail.getString(R.string.this_field_is_required)));
        // Reading the server's data directly proves that no cart row was written, not only that
        // the screen complained.
        assertEquals(0, stubserver.Data.arr("cart_items").size());

        ProductDetailActivity speaker = open(list(CATEGORY_URL, "27"), "Bluetooth Speaker");
        TextView add = speaker.findViewById(R.id.activity_product_detail_add);
        // An out-of-stock product turns the add button into a disabled out_of_stock label, so no
        // tap is attempted.
        assertEquals(speaker.getString(R.string.out_of_stock), add.getText().toString());
        assertFalse(add.isEnabled());
    }

    /** A product with a cash promotion asks for a promotion pick; the pick then follows it into the cart. */
    @Test
    public void promotionPickIsRequiredAndFollowsIntoCart() {
        ProductDetailActivity detail = open(list(CATEGORY_URL, "29"), "Women's Handbag");
        LinearLayout promotion = detail.findViewById(R.id.activity_product_detail_promotion_layout);
        Host.until(() -> Host.text(promotion).contains("Hydrating Face Cream"));
        detail.findViewById(R.id.activity_product_detail_add).performClick();
        Host.until(() -> Host.text(promotion).contains(detail.getString(R.string.this_field_is_required)));
        assertEquals(0, stubserver.Data.arr("cart_items").size());
        first(promotion, RadioButton.class).performClick();
        detail.findViewById(R.id.activity_product_detail_add).performClick();
        // Two rows are expected after the pick: the product itself and the chosen promotion item.
        Host.until(() -> stubserver.Data.arr("cart_items").size() == 2);
        CartActivity cart = Host.launch(CartActivity.class);
        Host.until(() -> Host.text(cart).contains("Women's Handbag") && Host.text(cart).contains("Hydrating Face Cream"));
    }

    /** An ms-coin row checks out at once: getCheckoutMscoin, then CheckoutActivity; result 3 says so. */
    @Test
    public void msCoinProductChecksOut() {
        // A null category together with the coin list url opens the list the way the coin screen
        // does.
        ProductDetailActivity detail = open(list("https://shop.example/api/getMccoinProduct.php", null), "500 Coin Voucher");
        TextView add = detail.findViewById(R.id.activity_product_detail_add);
        assertEquals(detail.getString(R.string.checkout), add.getText().toString());
        add.performClick();
        Intent checkout = Host.awaitNext();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("ms_coin", checkout.getStringExtra("product_type"));
        assertTrue(checkout.getStringExtra("checkout_result").contains("500 Coin Voucher"));
        // receiveResult delivers CHECKOUT_SUCCESS to the detail screen's onActivityResult, as if
        // the checkout screen had finished with it. That result is what raises the success dialog
        // checked below.
        shadowOf(detail).receiveResult(checkout, Constant.CHECKOUT_SUCCESS, null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        assertTrue(Host.text(done.getWindow().getDecorView()).contains(detail.getString(R.string.checkout_success_message)));
    }
}
