/*
 * Drives the wallet screen end to end under Robolectric against StubServer. Each test logs in as
 * alice, walks from the main screen to WalletActivity, and reads the coin page (MspFragment) and
 * the cash page (MsdFragment) out of the activity's fragment manager. A top-up goes from the cash
 * page's dialog to PaymentWebViewActivity. The RecordingWebView shadow catches that screen's
 * WebView post, and the test then replays it over HTTP, because Robolectric's WebView loads
 * nothing. The payment result is handed back to the wallet by hand through receiveResult. Other
 * tests cover coin history paging, the watch menu action, and replies that arrive after the screen
 * is destroyed.
 */
package com.brirenor.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenor.mall.activity.PaymentWebViewActivity;
import com.brirenor.mall.activity.WalletActivity;
import com.brirenor.mall.fragments.MsdFragment;
import com.brirenor.mall.fragments.MspFragment;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the shadow here makes every WebView created in these tests, the one inside
 * PaymentWebViewActivity included, record its postUrl call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WalletTest.RecordingWebView.class)
public class WalletTest {

    /** The WebView as Robolectric gives it, also keeping the last postUrl (which it drops). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Both fields are overwritten on each call, so only the latest post is kept; they stay
         * null until postUrl runs, and pay expects them set by the time the activity's setup()
         * returns.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Before
    public void setUp() {
        Host.server();
    }

    /** Logs in as alice and opens the wallet from the main screen's wallet entry. */
    private static WalletActivity wallet() {
        Host.launch(Host.login("alice", "alice123"));
        Activity main = Host.launch(Host.awaitNext());
        main.findViewById(R.id.activity_main_wallet).performClick();
        Intent intent = Host.awaitNext();
        // Starts of other screens may come first, so intents are skipped until one targets
        // WalletActivity.
        while (!WalletActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = Host.awaitNext();
        }
        return Host.launch(intent);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(Activity activity, Class<T> cls) {
        // Searches only the fragments the activity holds now (framework
        // FragmentManager.getFragments needs API 26) and returns the first of the class; a page
        // not yet added fails with an AssertionError naming the class.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Coin balance, QR and history (a second page on scroll); MSD cash balance and history. */
    @Test
    public void walletShowsCoinsQrAndMsdCash() {
        WalletActivity wallet = wallet();
        View msp = page(wallet, MspFragment.class).getView();
        View msd = page(wallet, MsdFragment.class).getView();
        TextView coins = msp.findViewById(R.id.fragment_msp_msp);
        RecyclerView coinList = msp.findViewById(R.id.fragment_msp_recycler_view);
        TextView cash = msd.findViewById(R.id.fragment_msd_msd);
        // The two balances load separately, so the test waits for both texts: 420.00 coins and
        // MSD: 74.10 cash.
        Host.until(() -> coins.getText().toString().equals("420.00") && cash.getText().toString().equals("MSD: 74.10"));
        assertNotNull(((ImageView) msp.findViewById(R.id.fragment_msp_barcode)).getDrawable());
        // The first history page holds two rows; the third comes only after the scroll below
        // reaches the end.
        assertEquals(2, coinList.getAdapter().getItemCount());
        String text = Host.text(wallet);
        assertTrue(text, text.contains("Paid with MS Coin for order #2") && text.contains("Price: -25.90"));
        NestedScrollView scroll = msp.findViewById(R.id.fragment_msp_scroll_view);
        // The child's bottom minus the viewport's height is the furthest scroll position, i.e. the
        // end of the content, which should ask for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        Host.until(() -> coinList.getAdapter().getItemCount() == 3);
        assertTrue(Host.text(wallet).contains("Welcome bonus"));
    }

    /** Opens the top-up dialog, enters the amount and taps OK; returns the dialog's amount field. */
    private static EditText topUp(WalletActivity wallet, String amount) {
        View msd = page(wallet, MsdFragment.class).getView();
        Host.until(() -> ((TextView) msd.findViewById(R.id.fragment_msd_msd)).getText().toString().startsWith("MSD:"));
        msd.findViewById(R.id.fragment_msd_add).performClick();
        // The dialog is taken as the latest AlertDialog Robolectric recorded, so the click above
        // must have shown it synchronously.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.layout_add_msd_edit_text);
        Host.until(() -> field.getVisibility() == View.VISIBLE);
        field.setText(amount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The field is returned rather than the dialog so callers can read the validation error
        // set on it; the dialog itself is found again through ShadowAlertDialog.
        return field;
    }

    /** The latest start of a screen of the class (drains the record of started screens), or null. */
    private static Intent started(Class<?> cls) {
        Intent found = null;
        // Every recorded start is taken out, so a later call sees only screens started after this
        // one; the first match handed back by Host.next is kept, and null means none of the class
        // was started.
        for (Intent i = Host.next(); i != null; i = Host.next()) {
            if (cls.getName().equals(i.getComponent().getClassName()) && found == null) found = i;
        }
        return found;
    }

    /** The page's form post to the stand-in; returns the reply. */
    private static String post(String url, String form) throws Exception {
        // The form is written exactly as given, so the caller must pass it already encoded.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on getInputStream for an error status, so a failed request
        // fails the test instead of returning an error page.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    /**
     * Runs the top-up page as the WebView would: the form PaymentWebViewActivity posted, then the
     * page's Pay form, then the return page the reply leads to. Returns the payment screen.
     */
    private static PaymentWebViewActivity pay(Intent request) throws Exception {
        PaymentWebViewActivity payment = Robolectric.buildActivity(PaymentWebViewActivity.class, request).setup().get();
        // The WebView is taken as the first child of the content frame, which holds only while the
        // activity makes the WebView its whole content view.
        WebView web = (WebView) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0);
        RecordingWebView shadow = Shadow.extract(web);
        // postUrl must already have run during setup(); otherwise postedUrl is still null and this
        // assertion fails.
        assertEquals("https://shop.example/shop_api/addMoneyToMSDCash.php", shadow.postedUrl);
        String form = new String(shadow.postedData, StandardCharsets.UTF_8);
        assertTrue(form, form.contains("customer_id=1") && form.contains("amount=50") && form.contains("payment_type=msd_add"));
        // The test sends the caught form itself, since the shadow WebView sends nothing.
        String page = post(shadow.postedUrl, form);
        StringBuilder pay = new StringBuilder();
        // Collects every name/value attribute pair in page order and joins them as a form, e.g.
        // name="a" value="1" then name="b" value="2" gives a=1&b=2. An input whose value comes
        // before its name is not matched, and values go in without encoding.
        Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) pay.append(pay.length() == 0 ? "" : "&").append(m.group(1)).append('=').append(m.group(2));
        // The Pay reply leads on through a location.replace script; its quoted target is the page
        // the WebView would open next.
        Matcher target = Pattern.compile("location.replace\\(\"([^\"]+)\"\\)").matcher(post(shadow.postedUrl, pay.toString()));
        assertTrue(target.find());
        // Passing that URL to the activity's own WebViewClient.onPageStarted is what makes
        // PaymentWebViewActivity finish with a result, which the callers then assert.
        shadow.getWebViewClient().onPageStarted(web, target.group(1), null);
        return payment;
    }

    /** A paid top-up in range posts the form, completes, and the wallet reloads the balance. */
    @Test
    public void topUpInRangeCompletesAndReloads() throws Exception {
        WalletActivity wallet = wallet();
        // The gateway is set to report the payment as paid before the top-up starts;
        // unpaidTopUpIsCancelled leaves this call out.
        stubserver.Orders.setGatewayPaid(true);
        topUp(wallet, "50");
        Intent request = started(PaymentWebViewActivity.class);
        PaymentWebViewActivity payment = pay(request);
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // Robolectric does not deliver the result by itself, so the test hands it to the wallet
        // along with the same request intent.
        shadowOf(wallet).receiveResult(request, shadowOf(payment).getResultCode(), null);
        TextView cash = page(wallet, MsdFragment.class).getView().findViewById(R.id.fragment_msd_msd);
        // The new cash balance is the old one plus the amount: 74.10 + 50 = 124.10.
        Host.until(() -> cash.getText().toString().equals("MSD: 124.10"));
        assertTrue(Host.text(wallet).contains(wallet.getString(R.string.transaction_completed)));
    }

    /** The amount must lie within the settings' minimum and maximum, both inclusive. */
    @Test
    public void topUpOutsideRangeIsRefused() {
        WalletActivity wallet = wallet();
        // 9 is just below 10, the lowest amount this test sees accepted, so the dialog sets the
        // range error on the field.
        EditText field = topUp(wallet, "9");
        String refused = wallet.getString(R.string.amount_must_be_within_the_range);
        assertEquals(refused, String.valueOf(field.getError()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        field.setText("1001");
        // Clearing the error first proves the next assertion sees a new refusal for 1001, not the
        // error left over from 9.
        field.setError(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(refused, String.valueOf(field.getError()));
        // A refused amount starts no payment screen, and the positive button leaves the dialog
        // open.
        assertNull(started(PaymentWebViewActivity.class));
        assertTrue(dialog.isShowing());
        field.setText("10");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 10 sits on the lower edge and passes; it reaches the payment screen as the amount extra
        // in its text form.
        assertEquals("10", started(PaymentWebViewActivity.class).getStringExtra("amount"));
    }

    /** Unpaid, the top-up page credits nothing and returns with status 0: the wallet says cancelled. */
    @Test
    public void unpaidTopUpIsCancelled() throws Exception {
        WalletActivity wallet = wallet();
        topUp(wallet, "50");
        Intent request = started(PaymentWebViewActivity.class);
        PaymentWebViewActivity payment = pay(request);
        // This test never calls setGatewayPaid(true), and the payment ends as RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        shadowOf(wallet).receiveResult(request, shadowOf(payment).getResultCode(), null);
        Host.until(() -> Host.text(wallet).contains(wallet.getString(R.string.transaction_cancelled)));
        TextView cash = page(wallet, MsdFragment.class).getView().findViewById(R.id.fragment_msd_msd);
        // The balance is still 74.10, so the cancelled top-up credited nothing.
        assertEquals("MSD: 74.10", cash.getText().toString());
    }

    private static TextView snackbar(Activity activity) {
        // Null until a Snackbar is shown; the id comes from the design support library's Snackbar
        // layout.
        return activity.findViewById(android.support.design.R.id.snackbar_text);
    }

    /** With no watch paired, the toolbar's send on either wallet page says to connect one (the QR is there to send). */
    @Test
    public void wearTaskAsksForAWatch() {
        WalletActivity wallet = wallet();
        String connect = wallet.getString(R.string.please_connect_android_wear);
        Menu menu = ((Toolbar) wallet.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is filled in after launch, so the test waits for the item before
        // triggering it.
        Host.until(() -> menu.findItem(R.id.action_send_to_watch) != null);
        menu.performIdentifierAction(R.id.action_send_to_watch, 0);
        Host.until(() -> snackbar(wallet) != null && connect.equals(snackbar(wallet).getText().toString()));
        TextView first = snackbar(wallet);
        ((ViewPager) wallet.findViewById(R.id.activity_wallet_view_pager)).setCurrentItem(1);
        menu.performIdentifierAction(R.id.action_send_to_watch, 0);
        // The identity check makes sure the message read next comes from a new Snackbar raised on
        // the other page, not the first one still showing.
        Host.until(() -> snackbar(wallet) != null && snackbar(wallet) != first);
        assertEquals(connect, snackbar(wallet).getText().toString());
    }

    private static void scrollToEnd(NestedScrollView scroll) {
        // Scrolling to the top first makes the second scrollTo a real change even when the view
        // already sits at the end; a scrollTo to the unchanged position reports no scroll, so no
        // next page would be asked for.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
    }

    /**
     * Coin history paging: empty at first, it fills on a pull to refresh; a page that fails
     * comes with the next scroll; after a refresh the scroll starts again at page 2.
     */
    @Test
    public void coinHistoryPagesThroughEmptyFailedAndRefreshed() {
        // The JsonArray itself is kept. Gson's JsonObject.add stores the element, not a copy, so
        // once it is put back, adding or removing rows on history changes what StubServer serves.
        JsonArray history = StubServer.data().getAsJsonArray("mscoin_history");
        StubServer.data().add("mscoin_history", new JsonArray());
        WalletActivity wallet = wallet();
        View msp = page(wallet, MspFragment.class).getView();
        RecyclerView coinList = msp.findViewById(R.id.fragment_msp_recycler_view);
        NestedScrollView scroll = msp.findViewById(R.id.fragment_msp_scroll_view);
        SwipeRefreshLayout refresh = msp.findViewById(R.id.fragment_msp_refresh);
        // SwipeRefreshLayout keeps its listener in this private field; calling it directly acts as
        // a user's pull.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refresh, "mListener");
        String empty = wallet.getString(R.string.empty);
        // With no history rows, the page shows the empty text in a Snackbar.
        Host.until(() -> snackbar(wallet) != null && empty.equals(snackbar(wallet).getText().toString()));
        StubServer.data().add("mscoin_history", history);
        pull.onRefresh();
        Host.until(() -> coinList.getAdapter() != null && coinList.getAdapter().getItemCount() == 2);

        // An extra row that is a plain string makes the next page fail, which the test expects to
        // show as 500 in a Snackbar.
        history.add("not a row");
        scrollToEnd(scroll);
        Host.until(() -> snackbar(wallet) != null && "500".equals(snackbar(wallet).getText().toString()));
        // With the bad row gone, the same scroll asks again for the page that failed, and the list
        // grows to 3.
        history.remove(history.size() - 1);
        scrollToEnd(scroll);
        Host.until(() -> coinList.getAdapter().getItemCount() == 3);

        pull.onRefresh();
        // The test waits for the refresh to end so the scroll below starts from the reloaded first
        // page.
        Host.until(() -> !refresh.isRefreshing());
        scrollToEnd(scroll);
        // Reaching 3 again shows that the scroll after a refresh asks for page 2; asking for a
        // later page would leave only the two refreshed rows.
        Host.until(() -> coinList.getAdapter().getItemCount() == 3);
    }

    /** A wallet left before its replies come (an empty coin history among them) takes them without a crash. */
    @Test
    public void walletLeftWhileLoadingTakesTheReplies() {
        // This wallet only serves to log in; the screen under test is the one built below.
        wallet();
        // Set only after the first wallet has opened, so that the screen built below loads an
        // empty coin history.
        StubServer.data().add("mscoin_history", new JsonArray());
        TextView cash;
        // the stand-in answers only once the screen is gone
        synchronized (StubServer.class) {
            ActivityController<WalletActivity> left = Robolectric.buildActivity(WalletActivity.class).setup();
            // The cash TextView is kept past destroy; its later text shows that the reply still
            // reached the destroyed page's views.
            cash = page(left.get(), MsdFragment.class).getView().findViewById(R.id.fragment_msd_msd);
            left.pause().stop().destroy();
        }
        // Reaching MSD: 74.10 means the reply was taken after destroy without an exception ending
        // the test.
        Host.until(() -> cash.getText().toString().equals("MSD: 74.10"));
    }
}
