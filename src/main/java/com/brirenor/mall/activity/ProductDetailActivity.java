/*
 * Shows one product and lets the user add it to the cart or, for an ms_coin product, check it out
 * directly. onCreate posts the product request. Its reply, handled in GetData's onConnected, fills
 * the labels and then starts the options request and, for conditional_promo_cash products, the
 * promotion request. Those two replies build the option controls and promotion rows, which write
 * into optionAnswers, mandatoryCheckMap and promotionProductAddToCartList. getUpdatedPrice and the
 * main button read that shared state. Every request goes through GetData, and its reply is
 * dispatched on the exact URL string it was executed with, so the execute() arguments and the case
 * labels in onConnected must stay identical.
 */
package com.brirenor.mall.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.ProductDetailPagerAdapter;
import com.brirenor.mall.adapters.ProductOptionsRecyclerAdapter;
import com.brirenor.mall.core.Constant;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.enums.Web;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetProductByIdModel;
import com.brirenor.mall.models.GetProductOptionModel;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.models.ProductImageModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

/**
 * One product: images, price, stock, options with a live price, quantity, promotion products and
 * the description. The main button adds the product to the cart, or for an ms_coin product
 * checks it out at once.
 */
public class ProductDetailActivity extends AppCompatActivity implements View.OnClickListener, ObservableScrollViewCallbacks
{
    /**
     * The key under which the promotion pick is tracked in mandatoryCheckMap, alongside the option
     * ids the option controls use.
     */
    private static final String PROMOTION_PRODUCTS = "0000";
    /**
     * The select dialog most recently opened by any select button. Each select's item listener
     * dismisses whatever dialog this field holds at the time of the tap, so it assumes the open
     * dialog is the one that select built.
     */
    private AlertDialog selectDialog;
    private ActionBar actionBar;
    private CoordinatorLayout coordinatorLayout;
    private ObservableScrollView scrollView;
    private ViewPager viewPager;
    private RelativeLayout topLayout;
    /**
     * Stays visible until a non-empty product reply arrives. An empty or unparseable product reply
     * never hides it.
     */
    private ProgressBar mainProgressBar;
    private LinearLayout mainLayout, productOptionsLayout, description, addLayout;
    private Gson gson;
    /**
     * Null until the first product reply sets it. The add and plus branches of onClick,
     * getUpdatedPrice, the option labels and the description listener all read it. The price and
     * promotion reply handlers declare locals with the same name, so they never change this field.
     */
    private GetProductByIdModel getProductByIdModel;
    /**
     * Index 0 is the image passed in the intent, and the server images are appended after it. The
     * product reply then calls notifyDataSetChanged on the pager's adapter rather than setting a
     * new adapter.
     */
    private ArrayList<ProductImageModel> imageList;
    private CirclePageIndicator circlePageIndicator;
    /**
     * The cash label shows the product's cash value and is overwritten by every reprice. The
     * promotion rows build their own local TextView named cash, which shadows this field inside
     * that loop.
     */
    private TextView title, availability, add, finalPrice, oriPrice, term, quantityTextView, code, coin, cash, geoZone, shipping;
    private CardView quantityCardView;
    /**
     * The product reply removes cells from this grid by child index, so the order of its children
     * in the layout is part of the contract with that code.
     */
    private GridLayout gridLayout;
    private ImageView availabilityStatus;
    /**
     * Dividers under the options, quantity and promotion sections, hidden together with their
     * sections.
     */
    private View productOptionsBottomView, quantityBottomView, promotionBottomView;
    private LinearLayout promotionLayout;
    /**
     * Option answers are keyed as product[options][i][field], where i is the option's position in
     * the option list; checkbox values add a further [j]. getUpdatedPrice turns each key into a
     * form field name, and the add-to-cart form sends the keys as they are.
     */
    private HashMap<String, String> optionAnswers;
    /**
     * Holds required inputs that are still unanswered, keyed by product_option_id (or
     * PROMOTION_PRODUCTS) and mapped to the label that shows their error. Answering removes the
     * entry. Clearing a text field or unticking every box puts it back. The main button sends
     * nothing while it is not empty.
     */
    private HashMap<String, TextView> mandatoryCheckMap;
    /**
     * The add-to-cart form for the chosen promotion product. It is rebuilt on each promotion pick
     * and sent once, after the main item has been added.
     */
    private List<Pair<String, String>> promotionProductAddToCartList;
    /**
     * Read once from the intent. "ms_coin" changes the button text here and, in onClick, sends the
     * form to the coin checkout endpoint instead of the cart. Any other value or null uses the
     * cart.
     */
    private String productType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Used both to parse every server reply and to read the stored login JSON when the menu is
        // prepared.
        gson = new Gson();
        // Both maps start empty and only the option and promotion replies add entries. So, for a
        // product with no required options and no promotion, the main button sends at once.
        optionAnswers = new HashMap<>();
        mandatoryCheckMap = new HashMap<>();

        setContentView(R.layout.activity_product_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // setSupportActionBar must run before getSupportActionBar, or actionBar would come back
        // null.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title comes from the intent so it shows before the product loads.
            actionBar.setTitle(Utils.replaceText(getIntent().getStringExtra("product_title")));
        }
        coordinatorLayout = findViewById(R.id.activity_product_detail_coordinator_layout);
        scrollView = findViewById(R.id.activity_product_detail_scroll_view);
        topLayout = findViewById(R.id.activity_product_detail_top_layout);
        mainProgressBar = findViewById(R.id.activity_product_detail_main_progress_bar);
        title = findViewById(R.id.activity_product_detail_title);
        finalPrice = findViewById(R.id.activity_product_detail_final_price);
        oriPrice = findViewById(R.id.activity_product_detail_ori_price);
        term = findViewById(R.id.activity_product_detail_term);
        gridLayout = findViewById(R.id.activity_product_detail_grid_layout);
        availabilityStatus = findViewById(R.id.activity_product_detail_availability_status);
        availability = findViewById(R.id.activity_product_detail_availability);
        code = findViewById(R.id.activity_product_detail_code);
        coin = findViewById(R.id.activity_product_detail_coin);
        cash = findViewById(R.id.activity_product_detail_cash);
        geoZone = findViewById(R.id.activity_product_detail_geo_zone);
        shipping = findViewById(R.id.activity_product_detail_shipping);
        description = findViewById(R.id.activity_product_detail_description);
        addLayout = findViewById(R.id.activity_product_detail_add_layout);
        add = findViewById(R.id.activity_product_detail_add);
        // minus and plus are needed only to attach click listeners, so they stay local, while the
        // quantity label is a field because several methods read it.
        Button minus = findViewById(R.id.activity_product_detail_minus);
        quantityTextView = findViewById(R.id.activity_product_detail_quantity);
        Button plus = findViewById(R.id.activity_product_detail_plus);
        viewPager = findViewById(R.id.activity_product_detail_viewpager);
        circlePageIndicator = findViewById(R.id.activity_product_detail_indicator);
        productOptionsLayout = findViewById(R.id.activity_product_detail_options_layout);
        productOptionsBottomView = findViewById(R.id.activity_product_detail_product_options_bottom_view);
        mainLayout = findViewById(R.id.activity_product_detail_main_layout);
        promotionLayout = findViewById(R.id.activity_product_detail_promotion_layout);
        promotionBottomView = findViewById(R.id.activity_product_detail_promotion_bottom_view);
        quantityCardView = findViewById(R.id.activity_product_detail_product_quantity_card_view);
        quantityBottomView = findViewById(R.id.activity_product_detail_product_quantity_bottom_view);

        // Routes every scroll change to onScrollChanged, which moves the header for the parallax
        // effect.
        scrollView.setScrollViewCallbacks(this);
        // add, minus and plus share this activity as their listener, and onClick tells them apart
        // by view id.
        add.setOnClickListener(this);
        minus.setOnClickListener(this);
        plus.setOnClickListener(this);

        // A missing product_type keeps the button text from the layout.
        productType = getIntent().getStringExtra("product_type");
        if (productType != null)
        {
            // Only the label changes here. onClick checks productType again when the button is
            // pressed to choose the endpoint.
            if (productType.equals("ms_coin"))
            {
                add.setText(getString(R.string.checkout));
            }
        }

        // The intent's image goes in first, so the pager has a page for the shared-element
        // transition before the product reply arrives. Server images are added after it.
        imageList = new ArrayList<>();
        // Only the image field of this placeholder model is set, so the pager can show the picture
        // the caller already had while the product loads.
        ProductImageModel productImageModel = new ProductImageModel();
        productImageModel.image = getIntent().getStringExtra("product_image");
        imageList.add(0, productImageModel);
        // The adapter is created once over imageList. Later pages arrive by appending to that same
        // list and notifying this adapter.
        ProductDetailPagerAdapter pagerAdapter = new ProductDetailPagerAdapter(this, imageList);
        viewPager.setAdapter(pagerAdapter);
        circlePageIndicator.setViewPager(viewPager);
        // Must match the transition name of the view the caller animated from, or no
        // shared-element transition plays.
        viewPager.setTransitionName(getIntent().getStringExtra("transition_name"));

        //get product
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(Pair.create("product_id", getIntent().getStringExtra("product_id")));
        // customer_id and currency_id come from the shared data holder. Every request on this
        // screen sends both, except the options request, which sends only the currency.
        nameValuePairs.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        nameValuePairs.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
        // The URL constructor means no blocking progress dialog for this background load.
        new GetData("https://shop.example/api/getProductByID.php", nameValuePairs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop.example/api/getProductByID.php");
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the id of the clicked view. Only the three ids below do anything.
        switch (v.getId())
        {
            case R.id.activity_product_detail_add:
            {
                // Each required option or promotion pick still unanswered shows its error label,
                // and nothing is sent.
                if (!mandatoryCheckMap.isEmpty())
                {
                    for (TextView errorText : mandatoryCheckMap.values())
                    {
                        // The same required-field message goes into every missing field's label at
                        // once, not just the first.
                        errorText.setText(R.string.this_field_is_required);
                    }
                } else
                {
                    // The button shows only after the product reply, so the model is in. The
                    // form is the one the promotion pick builds, with this quantity and the
                    // option answers added under their product[options][i][...] keys.
                    List<Pair<String, String>> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                    nameValuePairs.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
                    // Product fields use product[...] names from createString. customer_id and
                    // currency_id stay plain top-level names.
                    nameValuePairs.add(Pair.create(createString("product_id"), getProductByIdModel.product_id));
                    // special_id must not be null, since isEmpty is called on it. An empty value
                    // is sent as "0".
                    nameValuePairs.add(Pair.create(createString("special_id"), getProductByIdModel.special_id.isEmpty() ? "0" : getProductByIdModel.special_id));
                    // The quantity is read back from the label, which minus and plus keep between
                    // 1 and the stock count once the product has loaded.
                    nameValuePairs.add(Pair.create(createString("quantity"), quantityTextView.getText().toString()));
                    // HashMap iteration order is unspecified, so the option fields follow the
                    // fixed fields in no set order.
                    for (String key : optionAnswers.keySet())
                    {
                        nameValuePairs.add(Pair.create(key, optionAnswers.get(key)));
                    }
                    // An ms_coin product is checked out at once instead of going to the cart. The
                    // list-only constructor shows a blocking progress dialog for either request.
                    if ("ms_coin".equals(productType))
                    {
                        new GetData(nameValuePairs).execute("https://shop.example/api/getCheckoutMscoin.php");
                    } else
                    {
                        // The reply goes to the addCart case in onConnected, which then sends the
                        // chosen promotion product as a second request.
                        new GetData(nameValuePairs).execute("https://shop.example/api/addCart.php");
                    }
                }
            }
            break;
            case R.id.activity_product_detail_minus:
            {
                // Quantity never goes below 1: a step from 1 to 0 is ignored.
                int quantity = Integer.parseInt(quantityTextView.getText().toString()) - 1;
                // For example, at quantity 1 the computed value is 0 and nothing changes. At 3 it
                // becomes 2 and a reprice follows.
                if (quantity == 0)
                {
                    //do nothing
                } else
                {
                    quantityTextView.setText(String.valueOf(quantity));
                    // Reprices only when the quantity actually changed, so a rejected step sends
                    // no request.
                    getUpdatedPrice();
                }
            }
            break;
            case R.id.activity_product_detail_plus:
            {
                // The upper bound is the stock count from the product reply, so plus works only
                // after the product has loaded. Each accepted change reprices through the server.
                if (Integer.parseInt(quantityTextView.getText().toString()) < Integer.parseInt(getProductByIdModel.product_quantity))
                {
                    // Re-reads the label rather than reusing the value just compared, and both
                    // reads see the same text.
                    int quantity = Integer.parseInt(quantityTextView.getText().toString()) + 1;
                    quantityTextView.setText(String.valueOf(quantity));
                    getUpdatedPrice();
                } else
                {
                    // For example, with product_quantity "5", quantity 4 steps to 5. The next tap
                    // tests 5 < 5, which is false, so only this message shows and the quantity
                    // stays at 5.
                    Snackbar.make(coordinatorLayout, R.string.exceed_product_in_stock_quantity, Snackbar.LENGTH_LONG).show();
                }
            }
            break;
        }
    }

    /**
     * Asks the server for the price at the current quantity and option answers, and the reply
     * updates the price, coin and cash labels. It runs after every quantity change and every
     * option change except typed text.
     */
    void getUpdatedPrice()
    {
        // The price form uses plain names such as quantity, unlike the add-to-cart form's
        // product[quantity].
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
        nameValuePairs.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
        // Reads the loaded model, so this must not run before the product reply. Every caller is a
        // control that exists only after that reply.
        nameValuePairs.add(Pair.create("product_id", getProductByIdModel.product_id));
        nameValuePairs.add(Pair.create("quantity", quantityTextView.getText().toString()));

        // keySet() and values() of the same HashMap, with nothing changed in between, iterate in
        // the same order. So keys.get(i) pairs with values.get(i) in the loop below.
        List<String> keys = new ArrayList<>(optionAnswers.keySet());
        List<String> values = new ArrayList<>(optionAnswers.values());
        // Builds one form field per optionAnswers entry, including the [j] keys of ticked
        // checkboxes.
        for (int i = 0; i < keys.size(); i++)
        {
            // Strips the product[ prefix and the first ] so each key becomes a nested form field
            // name. For example, product[options][0][type] becomes options][0][type] and then
            // options[0][type]. A checkbox key, product[options][1][product_option_value_id][2],
            // becomes options[1][product_option_value_id][2].
            nameValuePairs.add(Pair.create(keys.get(i).replace("product[", "").replaceFirst("]", ""), values.get(i)));
        }
        // The list-only constructor is used, so each reprice shows a blocking progress dialog
        // until its reply. The reply lands in the getProductUpdatedPrice case.
        new GetData(nameValuePairs).execute("https://shop.example/api/getProductUpdatedPrice.php");
    }

    /**
     * For example, createString("quantity") gives product[quantity].
     */
    String createString(String input)
    {
        return "product[" + input + "]";
    }

    /**
     * For example, createStringExtra("options", "2", "type") gives product[options][2][type].
     */
    String createStringExtra(String input, String input2, String input3)
    {
        return "product[" + input + "][" + input2 + "][" + input3 + "]";
    }

    /**
     * Called by the ObservableScrollView for every scroll position change, including the one
     * replayed in onRestoreInstanceState.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
    {
        // Parallax: the header moves at half the scroll speed. With integer division, scrollY 301
        // moves it 150 px.
        topLayout.setTranslationY(scrollY / 2);
    }

    /**
     * Required by ObservableScrollViewCallbacks. Touch down and release need no action on this
     * screen.
     */
    @Override
    public void onDownMotionEvent()
    {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState)
    {

    }

    /**
     * Opens another product detail screen for a promotion product, with the tapped image as the
     * shared element. The image's own transition name is passed on so the new pager can match it.
     */
    private void goToProductDetail(String title, String product_id, String product_image, ImageView imageView)
    {
        // No product_type is passed, so the opened screen keeps the default add-to-cart path even
        // if the promotion product is sold for coins.
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(Pair.create("product_title", title));
        nameValuePairs.add(Pair.create("product_id", product_id));
        nameValuePairs.add(Pair.create("product_image", product_image));
        // The image's transition name goes both into the extras and into the shared-element pair
        // below, so the new screen's pager gets the name this image already has.
        nameValuePairs.add(Pair.create("transition_name", ViewCompat.getTransitionName(imageView)));

        // The pair is the support library Pair, not the android.util.Pair used for the form lists,
        // because makeSceneTransitionAnimation takes that type.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, android.support.v4.util.Pair.create((View) imageView, ViewCompat.getTransitionName(imageView)));
        // The options bundle carries the scene transition to the navigator together with the
        // extras.
        Core.getInstance().getNavigator().startActivityWithTransition(this, ProductDetailActivity.class, nameValuePairs, options.toBundle());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Cleared and rebuilt every time the menu is shown, so it follows the login state without
        // doubling any items.
        menu.clear();
        // An empty account string means logged out. getAccount is used here as if it never returns
        // null.
        String account = SharedPref.getInstance(this).getAccount();
        if (account.isEmpty())
        {
            // The login menu has no profile item, so findItem is only called on the logout branch.
            getMenuInflater().inflate(R.menu.login, menu);
        } else
        {
            getMenuInflater().inflate(R.menu.logout, menu);
            MenuItem item = menu.findItem(R.id.action_profile);
            // The stored account is login JSON, and the profile title uses its first customer
            // entry.
            LoginModel loginModel = gson.fromJson(account, LoginModel.class);
            // The title is built as the view string, the account name from the first customer
            // entry and the profile string, joined by spaces. The stored JSON therefore needs at
            // least one customer, or get(0) throws.
            item.setTitle(getString(R.string.view) + " " + Utils.getAccountName(loginModel.customer.get(0)) + " " + getString(R.string.profile));
        }
        // The menu is rebuilt on every prepare, so after login or logout the next time it is shown
        // it matches the stored account.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Picks the same menu as onPrepareOptionsMenu but leaves the profile title alone, because
        // onPrepareOptionsMenu clears and refills the menu anyway before it is shown.
        if (SharedPref.getInstance(this).getAccount().isEmpty())
        {
            getMenuInflater().inflate(R.menu.login, menu);
        } else
        {
            getMenuInflater().inflate(R.menu.logout, menu);
        }
        // Returning true is what makes the menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up is handled exactly like Back, so the shared-element return transition applies
                // to both.
                onBackPressed();
                // Returns here, so home is the one item that does not reach the superclass call at
                // the end.
                return true;
            }
            case R.id.action_cart:
            {
                // The cart, login, profile and settings items each open their screen through the
                // navigator and then fall through to the superclass call.
                Core.getInstance().getNavigator().startActivity(this, CartActivity.class, "", "");
            }
            break;
            case R.id.action_login:
            {
                Core.getInstance().getNavigator().startActivity(this, LoginActivity.class, "", "");
            }
            break;
            case R.id.action_logout:
            {
                // Logout clears the stored account and barcode, then reopens this product screen
                // with the same extras so the menu is rebuilt for a logged-out user. No
                // transition_name is passed, so the new pager's transition name is null.
                SharedPref.getInstance(this).deleteAccount();
                // Both stored values go before the restart, so the new screen sees a logged-out
                // state when it builds its menu.
                SharedPref.getInstance(this).deleteBarcode();

                List<Pair<String, String>> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(Pair.create("product_title", getIntent().getStringExtra("product_title")));
                nameValuePairs.add(Pair.create("product_id", getIntent().getStringExtra("product_id")));
                nameValuePairs.add(Pair.create("product_image", getIntent().getStringExtra("product_image")));
                // product_type is forwarded so an ms_coin product keeps its checkout button after
                // logout.
                nameValuePairs.add(Pair.create("product_type", getIntent().getStringExtra("product_type")));

                // Starts a fresh instance with the same extras, which reloads the product for the
                // logged-out customer id.
                Core.getInstance().getNavigator().startActivityWithoutBack(this, ProductDetailActivity.class, nameValuePairs);
            }
            break;
            case R.id.action_profile:
            {
                Core.getInstance().getNavigator().startActivity(this, ProfileActivity.class, "", "");
            }
            break;
            case R.id.action_settings:
            {
                Core.getInstance().getNavigator().startActivity(this, SettingActivity.class, "", "");
            }
            break;
        }
        // Every selected item is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // onRestoreInstanceState runs after onCreate, so scrollView is already bound when the
        // offset is reapplied below.
        super.onRestoreInstanceState(savedInstanceState);

        // re-apply the parallax offset for the restored scroll position
        onScrollChanged(scrollView.getCurrentScrollY(), false, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 comes from opening checkout after the getCheckoutMscoin reply. Result
        // code 3 is the one this screen treats as a completed checkout.
        if (requestCode == Constant.CHECKOUT)
        {
            // Only the success code shows the message. A cancel or any other result returns
            // without feedback.
            if (resultCode == Constant.CHECKOUT_SUCCESS)
            {
                // The dialog is informational only: its one button just dismisses it and changes
                // no state on this screen.
                new AlertDialog.Builder(this).setMessage(R.string.checkout_success_message).setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Posts a form to one endpoint and routes the reply by URL. The URL constructor runs quietly
     * in the background. The list-only constructor shows a blocking progress dialog and takes its
     * URL from execute().
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>>
    {
        /**
         * The form to post. Each caller builds a new list, and the addCart follow-up posts a copy,
         * so clearing promotionProductAddToCartList cannot change a request already started.
         */
        private List<Pair<String, String>> list;
        /**
         * Ends up equal to the execute() argument for both constructors, and onPostExecute
         * switches on it. Before doInBackground it is non-null only for the URL constructor, which
         * onPreExecute uses to decide on a dialog.
         */
        private String url;
        /**
         * Non-null only when onPreExecute showed a dialog, which is how onPostExecute knows to
         * dismiss it.
         */
        private ProgressDialog progressDialog;

        GetData(List<Pair<String, String>> list)
        {
            this.list = list;
        }

        GetData(String url, List<Pair<String, String>> list)
        {
            this.url = url;
            this.list = list;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // url is still null here only for the list-only constructor, because doInBackground
            // sets it later.
            if (url == null)
            {
                // The dialog is not cancelable, so the screen is blocked until onPostExecute
                // dismisses it, whether the request succeeded or failed.
                progressDialog = new ProgressDialog(ProductDetailActivity.this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... params)
        {
            // Set from the execute() argument so onPostExecute can switch on it for both
            // constructors. The argument must match one of the case labels exactly.
            url = params[0];
            // postRequestForm returns the Response object, so the network wait happens here on the
            // background thread and not on the main thread.
            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], list);
            // The try also covers the case where postRequestForm returned null, because calling
            // code() on null throws and lands in the catch.
            try
            {
                // Any failure reading the status or body, including a null response, becomes
                // status 520 with an empty body. string() reads the whole body and can be called
                // only once.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e)
            {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> pair)
        {
            // Runs on the main thread, so every view change in the listener below is allowed.
            super.onPostExecute(pair);
            // Only requests that showed a dialog have one to dismiss.
            if (progressDialog != null)
                progressDialog.dismiss();

            // Hands the status and body to the network helper, which calls back onConnected or
            // onError. All reply handling below runs inside that callback.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener()
            {
                @Override
                public void onConnected(String result)
                {
                    // Each case is matched against the exact URL string passed to execute().
                    switch (url)
                    {
                        // The first reply on the screen. A non-empty result fills everything and
                        // starts the options request and, when conditional_promo_cash is 1, the
                        // promotion request.
                        case "https://shop.example/api/getProductByID.php":
                        {
                            // Made visible before the list is checked, so even an empty reply
                            // reveals the scroll view.
                            scrollView.setVisibility(View.VISIBLE);
                            // Expects a JSON array, and only its first entry is used.
                            List<GetProductByIdModel> getProductByIdList = gson.fromJson(result, new TypeToken<ArrayList<GetProductByIdModel>>()
                            {
                            }.getType());
                            // A null or empty list leaves the main spinner showing and only
                            // displays a message.
                            if (getProductByIdList != null && !getProductByIdList.isEmpty())
                            {
                                mainProgressBar.setVisibility(View.GONE);
                                mainLayout.setVisibility(View.VISIBLE);

                                // From here on the field is set, which is what onClick, plus and
                                // getUpdatedPrice rely on.
                                getProductByIdModel = getProductByIdList.get(0);
                                // Server images are appended after the intent image already at
                                // index 0.
                                imageList.addAll(getProductByIdModel.product_image);
                                // The adapter set in onCreate is still attached, so getAdapter()
                                // is not null here.
                                viewPager.getAdapter().notifyDataSetChanged();
                                // Only replaces an empty title. A title from the intent takes
                                // priority.
                                if (actionBar != null && actionBar.getTitle() != null && actionBar.getTitle().toString().isEmpty())
                                {
                                    actionBar.setTitle(Utils.replaceText(getProductByIdModel.product_name));
                                }
                                // The body title always shows the server's name, even when the
                                // action bar kept the intent title.
                                title.setText(Utils.replaceText(getProductByIdModel.product_name));
                                double productTotalPrice;
                                // An empty special_price means no discount, so only the total
                                // price is shown. Otherwise the special price is shown, with the
                                // total struck through beside it.
                                if (getProductByIdModel.special_price.isEmpty())
                                {
                                    productTotalPrice = getProductByIdModel.product_total_price;
                                    oriPrice.setVisibility(View.GONE);
                                } else
                                {
                                    // special_price must parse as a double. For example, "79.9"
                                    // becomes the final price, with product_total_price shown
                                    // beside it and struck through.
                                    productTotalPrice = Double.parseDouble(getProductByIdModel.special_price);
                                    oriPrice.setText(getProductByIdModel.product_symbol + Utils.twoDecimal(getProductByIdModel.product_total_price));
                                    // The OR keeps the label's existing paint flags and adds only
                                    // the strike-through bit.
                                    oriPrice.setPaintFlags(oriPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                }
                                finalPrice.setText(getProductByIdModel.product_symbol + Utils.twoDecimal(productTotalPrice));
                                // A row of the auction winners hands in the winning price, shown
                                // here in place of the catalogue price.
                                if (getIntent().getStringExtra("bid_price") != null)
                                {
                                    // The bid price is shown exactly as passed, only trimmed,
                                    // without the currency symbol or two-decimal formatting used
                                    // above.
                                    finalPrice.setText(getIntent().getStringExtra("bid_price").trim());
                                }
                                term.setText(getProductByIdModel.product_payment_terms_id);
                                // product_quantity must be an integer string. The same value is
                                // the upper bound for the plus button.
                                if (Integer.parseInt(getProductByIdModel.product_quantity) > 0)
                                {
                                    // Context.getDrawable(int) needs API 21 or newer.
                                    availabilityStatus.setImageDrawable(getDrawable(R.drawable.app_icon_pink_tick));
                                } else
                                {
                                    availabilityStatus.setImageDrawable(getDrawable(R.drawable.app_icon_pink_x));
                                }
                                availability.setText(getProductByIdModel.product_stock_status_desc);
                                code.setText(getProductByIdModel.product_model);
                                // coin and cash start from the product reply. Each reprice
                                // overwrites them with the values from its own reply.
                                coin.setText(Utils.twoDecimal(getProductByIdModel.product_points));
                                cash.setText(Utils.twoDecimal(getProductByIdModel.cash));
                                // A null or empty geo zone removes that row. Otherwise the value
                                // is shown as text.
                                if (getProductByIdModel.geo_zone == null || getProductByIdModel.geo_zone.isEmpty())
                                {
                                    // Depends on the order of children in the grid layout: the geo
                                    // zone row is children 16 to 19. Adding or moving cells before
                                    // it changes which cells are removed.
                                    gridLayout.removeViews(16, 4);
                                } else
                                    geoZone.setText(String.valueOf(getProductByIdModel.geo_zone));
                                // For example, if the grid held 24 cells and the geo zone row was
                                // removed, 20 remain and this removes cells 16 to 19. With the geo
                                // row kept, it removes cells 20 to 23.
                                if (getProductByIdModel.shipping_info == null || getProductByIdModel.shipping_info.isEmpty())
                                {
                                    // Uses the live child count, so it removes the last four cells
                                    // whether or not the geo zone cells were already removed.
                                    // Shipping must stay the grid's last row.
                                    gridLayout.removeViews(gridLayout.getChildCount() - 4, 4);
                                } else
                                    shipping.setText(String.valueOf(getProductByIdModel.shipping_info));

                                // If the product is out of stock or conditional_promo_msp is 1,
                                // there is no quantity or promotion section and the button is
                                // disabled. This check comes first, so it wins over
                                // conditional_promo_cash.
                                if (Integer.parseInt(getProductByIdModel.product_quantity) < 1 || getProductByIdModel.conditional_promo_msp == 1)
                                {
                                    // All four views go together: the promotion section, its
                                    // divider, the quantity card and its divider.
                                    promotionLayout.setVisibility(View.GONE);
                                    promotionBottomView.setVisibility(View.GONE);
                                    quantityCardView.setVisibility(View.GONE);
                                    quantityBottomView.setVisibility(View.GONE);
                                    add.setText(R.string.out_of_stock);
                                    // Disabled, so the add branch of onClick never runs for this
                                    // product and quantity stays at the layout's starting value.
                                    add.setEnabled(false);
                                    // The grey background marks the button as unavailable.
                                    add.setBackground(ContextCompat.getDrawable(ProductDetailActivity.this, R.drawable.background_gray_border_gray_rounded_corner));
                                } else if (getProductByIdModel.conditional_promo_cash == 1)
                                {
                                    // When conditional_promo_cash is 1, quantity stays fixed and
                                    // the promotion products are fetched. Only this branch leaves
                                    // the promotion section visible.
                                    quantityCardView.setVisibility(View.GONE);
                                    // Without the quantity card the user cannot change the
                                    // quantity, so a reprice comes only from option changes.
                                    quantityBottomView.setVisibility(View.GONE);

                                    //get promotion products
                                    List<Pair<String, String>> nameValuePairs = new ArrayList<>();
                                    nameValuePairs.add(Pair.create("product_id", getProductByIdModel.product_id));
                                    nameValuePairs.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                    nameValuePairs.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
                                    // Runs alongside the options request started below, so either
                                    // reply may be handled first. The two write to separate
                                    // layouts and share only mandatoryCheckMap.
                                    new GetData("https://shop.example/api/getProductPromotion.php", nameValuePairs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop.example/api/getProductPromotion.php");
                                } else
                                {
                                    // Neither condition holds: quantity stays adjustable, and the
                                    // promotion section and its divider are hidden.
                                    promotionLayout.setVisibility(View.GONE);
                                    promotionBottomView.setVisibility(View.GONE);
                                }

                                // The listener is set only once the model exists, because it reads
                                // the description and name when tapped.
                                description.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
                                        nameValuePairs.add(Pair.create("web_content", getProductByIdModel.product_description));
                                        // The title is the product name with the description
                                        // string appended directly, with no space added.
                                        nameValuePairs.add(Pair.create("title", getProductByIdModel.product_name + getString(R.string.description)));
                                        // The type tells the description screen what kind of
                                        // content it is showing, passed as the enum's name.
                                        nameValuePairs.add(Pair.create("type", Web.PRODUCT_DESCRIPTION.name()));
                                        Core.getInstance().getNavigator().startActivity(ProductDetailActivity.this, ProductDetailDescriptionActivity.class, nameValuePairs);
                                    }
                                });

                                // Shows the bottom add area only after a non-empty product reply.
                                addLayout.setVisibility(View.VISIBLE);

                                //get options
                                List<Pair<String, String>> nameValuePairs = new ArrayList<>();
                                nameValuePairs.add(Pair.create("product_id", getProductByIdModel.product_id));
                                // Only the currency is sent with the product id, so option prices
                                // come back in the same currency as the product.
                                nameValuePairs.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
                                // Options load only after the product has loaded, because their
                                // price labels use the product's currency symbol.
                                new GetData("https://shop.example/api/getProductOption.php", nameValuePairs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop.example/api/getProductOption.php");
                            } else
                            {
                                // Shown when the reply parsed to null or to an empty list. The
                                // main spinner stays on screen.
                                Snackbar.make(coordinatorLayout, R.string.no_product_information_found, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        break;
                        case "https://shop.example/api/getProductOption.php":
                        {
                            // Expects a JSON array reply, since isEmpty below is called on the
                            // parsed result without a null check.
                            List<GetProductOptionModel> getProductOptionList = gson.fromJson(result, new TypeToken<ArrayList<GetProductOptionModel>>()
                            {
                            }.getType());
                            // An empty option list hides the whole section.
                            if (getProductOptionList.isEmpty())
                            {
                                // Both the section and its divider go, so no empty options card is
                                // left on screen.
                                productOptionsLayout.setVisibility(View.GONE);
                                productOptionsBottomView.setVisibility(View.GONE);
                            } else
                            {
                                // Cleared first so a repeated reply does not duplicate the
                                // controls.
                                productOptionsLayout.removeAllViews();
                                // Controls are appended to productOptionsLayout in option order,
                                // each as a title row followed by its input.
                                for (int i = 0; i < getProductOptionList.size(); i++)
                                {
                                    final GetProductOptionModel getProductOptionModel = getProductOptionList.get(i);
                                    // This is the model's own list, not a copy. The select branch
                                    // inserts into it and rewrites its prices, and the dialog
                                    // adapter later reads those changed entries.
                                    final List<GetProductOptionModel.ValuesModel> valuesList = getProductOptionModel.values;
                                    // type decides the control: select, checkbox, text, radio or
                                    // image. Any other type adds nothing.
                                    final String type = getProductOptionModel.type;

                                    // switch on a null string throws, so every option from the
                                    // server must carry a type.
                                    switch (type)
                                    {
                                        case "select":
                                        {
                                            // Every branch builds the same title row: a red
                                            // asterisk for required options, the option name and
                                            // an error label that onClick fills when the option is
                                            // missing.
                                            LinearLayout titleLayout = new LinearLayout(ProductDetailActivity.this);
                                            titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                            titleLayout.setOrientation(LinearLayout.HORIZONTAL);

                                            // Added to the row only when the option is required.
                                            TextView mandatory = new TextView(ProductDetailActivity.this);
                                            mandatory.setTextColor(Color.RED);
                                            mandatory.setText("*");
                                            mandatory.setAllCaps(true);

                                            final TextView optionTitle = new TextView(ProductDetailActivity.this);
                                            optionTitle.setText(getProductOptionModel.name);
                                            optionTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                            optionTitle.setPadding(0, Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0);
                                            optionTitle.setTextColor(ContextCompat.getColor(ProductDetailActivity.this, R.color.colorAccent));
                                            optionTitle.setAllCaps(true);

                                            // This label is the value stored in mandatoryCheckMap.
                                            // onClick writes the required message into it, and
                                            // answering the option clears it.
                                            final TextView errorText = new TextView(ProductDetailActivity.this);
                                            errorText.setTextColor(Color.RED);
                                            errorText.setPadding(Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0, 0);
                                            errorText.setAllCaps(true);

                                            // Shows the current choice and opens the picker dialog
                                            // when tapped.
                                            final Button button = new Button(ProductDetailActivity.this);
                                            button.setBackgroundColor(ContextCompat.getColor(ProductDetailActivity.this, android.R.color.white));
                                            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                            button.setTextColor(ContextCompat.getColor(ProductDetailActivity.this, android.R.color.black));
                                            button.setPadding(Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0, 0);

                                            // An optional select gets a "please select" entry at
                                            // index 0 of its own value list, so the dialog offers
                                            // a way to clear the choice. Inserting it shifts every
                                            // real value up by one position in that list.
                                            if (!getProductOptionModel.required.equals("1"))
                                            {
                                                // A fresh model with no product_option_value_id. It
                                                // is inserted only for optional selects, and its
                                                // position-0 tap removes the answer instead of
                                                // storing one.
                                                GetProductOptionModel.ValuesModel valuesModel = new GetProductOptionModel.ValuesModel();
                                                valuesModel.name = getString(R.string.please_select);
                                                // Gives the placeholder a parseable quantity, since
                                                // every value's quantity is parsed as an int.
                                                valuesModel.quantity = "1";
                                                valuesModel.price = "";
                                                valuesList.add(0, valuesModel);
                                            }

                                            // Rewrites each value's price into display text once,
                                            // when the option is built. For example, price "5"
                                            // with symbol "RM" becomes " - RM" followed by
                                            // twoDecimal(5.0), and a quantity below 1 adds the
                                            // bracketed out-of-stock note.
                                            for (int j = 0; j < valuesList.size(); j++)
                                            {
                                                final GetProductOptionModel.ValuesModel valuesModel = valuesList.get(j);
                                                // For an optional select, index 0 is that
                                                // placeholder. Its price is empty and is left alone,
                                                // because parsing an empty string as a number would
                                                // throw.
                                                if (j == 0)
                                                {
                                                    // A required select has no placeholder, so its index
                                                    // 0 is a real value and is formatted like the rest.
                                                    if (getProductOptionModel.required.equals("1"))
                                                    {
                                                        // Quantity must parse as an int for every value.
                                                        // Below 1 counts as out of stock.
                                                        if (Integer.parseInt(valuesModel.quantity) < 1)
                                                        {
                                                            // price is overwritten with display text: a dash,
                                                            // the product's currency symbol, two decimals and,
                                                            // for no stock, an out-of-stock note. After this
                                                            // loop it no longer holds a number, so nothing may
                                                            // parse it again.
                                                            valuesModel.price = " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)) + " (" + getString(R.string.out_of_stock) + ")";
                                                        } else
                                                        {
                                                            valuesModel.price = " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price));
                                                        }
                                                    }
                                                } else
                                                {
                                                    // All later indices are real values for both kinds
                                                    // of select.
                                                    if (Integer.parseInt(valuesModel.quantity) < 1)
                                                    {
                                                        valuesModel.price = " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)) + " (" + getString(R.string.out_of_stock) + ")";
                                                    } else
                                                    {
                                                        valuesModel.price = " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price));
                                                    }
                                                }
                                            }

                                            // The option's index in the option list goes into the
                                            // optionAnswers keys, so each option has its own slot. Values
                                            // from different options never overwrite each other.
                                            final int finalI = i;
                                            // A new dialog and adapter are built on every tap,
                                            // both over the same valuesList whose prices were
                                            // formatted above.
                                            button.setOnClickListener(new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    // The dialog body is a RecyclerView of the values,
                                                    // built in code rather than from a layout.
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailActivity.this);
                                                    builder.setTitle(getString(R.string.select_one));
                                                    RecyclerView recyclerView = new RecyclerView(ProductDetailActivity.this);
                                                    recyclerView.setLayoutManager(new LinearLayoutManager(ProductDetailActivity.this));
                                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                                    // The adapter receives the values and reports taps
                                                    // back by position, which the listener below maps
                                                    // onto valuesList.
                                                    ProductOptionsRecyclerAdapter recyclerAdapter = new ProductOptionsRecyclerAdapter(ProductDetailActivity.this, valuesList);
                                                    recyclerAdapter.SetOnItemClickListener(new ProductOptionsRecyclerAdapter.OnItemClickListener()
                                                    {
                                                        @Override
                                                        public void onItemClick(int position)
                                                        {
                                                            // For a required select there is no placeholder, so
                                                            // the tapped position indexes valuesList directly.
                                                            if (getProductOptionModel.required.equals("1"))
                                                            {
                                                                // Any tap in the dialog counts as answering a
                                                                // required select and clears its error label.
                                                                mandatoryCheckMap.remove(getProductOptionModel.product_option_id);
                                                                // The error label is cleared even when the tapped
                                                                // value is out of stock.
                                                                errorText.setText("");
                                                                // The position indexes valuesList directly because a
                                                                // required select has no inserted entry.
                                                                GetProductOptionModel.ValuesModel valuesModel = valuesList.get(position);
                                                                // Only a value with stock closes the dialog and
                                                                // shows on the button.
                                                                if (Integer.parseInt(valuesModel.quantity) > 0)
                                                                {
                                                                    selectDialog.dismiss();
                                                                    // The button shows the value's name followed by its
                                                                    // formatted price text, for example "Red - RM" and
                                                                    // the two-decimal price.
                                                                    button.setText(valuesModel.name + valuesModel.price);
                                                                }
                                                                //put data
                                                                optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "type"), type);
                                                                // The three keys are written even when the tapped
                                                                // value is out of stock and the dialog stays open,
                                                                // so the stored answer and the reprice follow the
                                                                // last tapped value.
                                                                optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_id"), getProductOptionModel.product_option_id);
                                                                // A key written again for the same option replaces
                                                                // the previous answer, so one select always holds at
                                                                // most one value.
                                                                optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_value_id"), valuesModel.product_option_value_id);
                                                            } else
                                                            {
                                                                // Position 0 is the placeholder. Tapping it closes
                                                                // the dialog and removes all three keys of this
                                                                // option, so the next price request carries no value
                                                                // for it.
                                                                if (position == 0)
                                                                {
                                                                    // The placeholder needs no stock check, so this tap
                                                                    // always closes the dialog.
                                                                    selectDialog.dismiss();
                                                                    // Removing an absent key does nothing. An optional
                                                                    // select never has an entry in mandatoryCheckMap.
                                                                    mandatoryCheckMap.remove(getProductOptionModel.product_option_id);
                                                                    //remove data
                                                                    optionAnswers.remove(createStringExtra("options", String.valueOf(finalI), "type"));
                                                                    // Keys that were never set are ignored, so tapping
                                                                    // the placeholder twice in a row is harmless.
                                                                    optionAnswers.remove(createStringExtra("options", String.valueOf(finalI), "product_option_id"));
                                                                    optionAnswers.remove(createStringExtra("options", String.valueOf(finalI), "product_option_value_id"));
                                                                } else
                                                                {
                                                                    mandatoryCheckMap.remove(getProductOptionModel.product_option_id);
                                                                    errorText.setText("");
                                                                    // Position 0 is the placeholder, so the real values
                                                                    // here start at position 1 of the same list.
                                                                    GetProductOptionModel.ValuesModel valuesModel = valuesList.get(position);
                                                                    if (Integer.parseInt(valuesModel.quantity) > 0)
                                                                    {
                                                                        selectDialog.dismiss();
                                                                        button.setText(valuesModel.name + valuesModel.price);
                                                                    }
                                                                    // Uses the same key names as the required branch, so
                                                                    // an optional select's answer reaches the server the
                                                                    // same way.
                                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "type"), type);
                                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_id"), getProductOptionModel.product_option_id);
                                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_value_id"), valuesModel.product_option_value_id);
                                                                }
                                                            }
                                                            // Reprices after every tap in the dialog, including
                                                            // a tap on the placeholder.
                                                            getUpdatedPrice();
                                                        }
                                                    });
                                                    // The adapter is attached after its item listener,
                                                    // so the first tap already reaches the listener.
                                                    recyclerView.setAdapter(recyclerAdapter);
                                                    builder.setView(recyclerView);
                                                    // Cancel only closes the dialog. The previous
                                                    // answer, button text and price stay as they were.
                                                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    // Kept in a field so the item listener can dismiss
                                                    // whichever dialog is open. It is reassigned each
                                                    // time the button opens a new dialog.
                                                    selectDialog = builder.create();
                                                    // The dialog is kept in selectDialog before it is
                                                    // shown, so a tap inside it can dismiss it.
                                                    selectDialog.show();
                                                }
                                            });

                                            // Starts at the please-select text whether or not the
                                            // option is required.
                                            button.setText(getString(R.string.please_select));

                                            // The title row and the mandatoryCheckMap entry differ
                                            // only by the asterisk and the entry.
                                            if (getProductOptionModel.required.equals("1"))
                                            {
                                                titleLayout.addView(mandatory);
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                                // A required option starts out unanswered.
                                                mandatoryCheckMap.put(getProductOptionModel.product_option_id, errorText);
                                            } else
                                            {
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                            }

                                            // The button goes directly below its title row.
                                            productOptionsLayout.addView(button);
                                        }
                                        break;
                                        case "checkbox":
                                        {
                                            // Same title row as the select branch.
                                            LinearLayout titleLayout = new LinearLayout(ProductDetailActivity.this);
                                            titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                            titleLayout.setOrientation(LinearLayout.HORIZONTAL);

                                            TextView mandatory = new TextView(ProductDetailActivity.this);
                                            mandatory.setTextColor(Color.RED);
                                            mandatory.setText("*");
                                            mandatory.setAllCaps(true);

                                            final TextView optionTitle = new TextView(ProductDetailActivity.this);
                                            optionTitle.setText(getProductOptionModel.name);
                                            optionTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                            optionTitle.setPadding(0, Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0);
                                            optionTitle.setTextColor(ContextCompat.getColor(ProductDetailActivity.this, R.color.colorAccent));
                                            optionTitle.setAllCaps(true);

                                            final TextView errorText = new TextView(ProductDetailActivity.this);
                                            errorText.setTextColor(Color.RED);
                                            errorText.setPadding(Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0, 0);
                                            errorText.setAllCaps(true);

                                            if (getProductOptionModel.required.equals("1"))
                                            {
                                                titleLayout.addView(mandatory);
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                                // The option starts unanswered until a box is
                                                // ticked.
                                                mandatoryCheckMap.put(getProductOptionModel.product_option_id, errorText);
                                            } else
                                            {
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                            }

                                            // finalI and checkBoxList are captured by every box's
                                            // listener in this option.
                                            final int finalI = i;
                                            final List<CheckBox> checkBoxList = new ArrayList<>();
                                            for (int j = 0; j < valuesList.size(); j++)
                                            {
                                                GetProductOptionModel.ValuesModel valuesModel = valuesList.get(j);
                                                final CheckBox checkBox = new CheckBox(ProductDetailActivity.this);
                                                // The checkbox id is the option value id, and that
                                                // id is what gets sent when the box is ticked. So
                                                // value ids must parse as int.
                                                checkBox.setId(Integer.parseInt(valuesModel.product_option_value_id));
                                                // A box with no stock is disabled, so it cannot be
                                                // ticked and its value id is never sent.
                                                if (Integer.parseInt(valuesModel.quantity) < 1)
                                                {
                                                    checkBox.setEnabled(false);
                                                    // Each price is parsed directly here, so checkbox
                                                    // values need numeric price strings.
                                                    checkBox.setText(valuesModel.name + " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)) + " (" + getString(R.string.out_of_stock) + ")");
                                                } else
                                                {
                                                    checkBox.setText(valuesModel.name + " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)));
                                                }
                                                // Boxes go straight into productOptionsLayout, one
                                                // per value, below the title row.
                                                productOptionsLayout.addView(checkBox);

                                                final int finalJ = j;
                                                // Fires for both ticking and unticking, so the same
                                                // handler adds and removes the box's key.
                                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                                {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                    {
                                                        // The type and option id are written on every
                                                        // change, even when the last box is unticked. So
                                                        // they can stay in optionAnswers with no value id beside
                                                        // them.
                                                        errorText.setText("");

                                                        //put option type and id
                                                        optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "type"), type);
                                                        // Written on every change, with the same keys a
                                                        // single-value option uses, so each option holds one
                                                        // type and one option id.
                                                        optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_id"), getProductOptionModel.product_option_id);

                                                        // Each ticked box gets its own key with a [j]
                                                        // suffix, so several values of one option can be
                                                        // sent together, for example
                                                        // product[options][1][product_option_value_id][2].
                                                        // Unticking removes only that box's key.
                                                        if (isChecked)
                                                        {
                                                            //put data dynamically
                                                            optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_value_id") + "[" + finalJ + "]", String.valueOf(buttonView.getId()));
                                                        } else
                                                        {
                                                            //remove
                                                            optionAnswers.remove(createStringExtra("options", String.valueOf(finalI), "product_option_value_id") + "[" + finalJ + "]");
                                                        }
                                                        // Reprices on every tick and untick, before
                                                        // mandatoryCheckMap is updated below.
                                                        getUpdatedPrice();

                                                        // Counts the ticked boxes. The option goes back into
                                                        // the unanswered set only when no box is ticked and it is required.
                                                        // checkBoxList is filled after this listener is
                                                        // attached but before any box can be clicked, so by
                                                        // the time this runs it holds every box of the
                                                        // option.
                                                        int check = 0;
                                                        //remove or update mandatorycheckmap
                                                        for (int k = 0; k < checkBoxList.size(); k++)
                                                        {
                                                            // remove runs once per ticked box. Repeated removals
                                                            // are harmless, since the key is gone after the
                                                            // first.
                                                            if (checkBoxList.get(k).isChecked())
                                                            {
                                                                mandatoryCheckMap.remove(getProductOptionModel.product_option_id);
                                                                check++;
                                                            }
                                                        }
                                                        // For example, ticking boxes 0 and 2 and then
                                                        // unticking 0 leaves check at 1, and the option
                                                        // stays answered. Unticking 2 too gives check 0, and
                                                        // a required option goes back in with its label.
                                                        if (check == 0 && getProductOptionModel.required.equals("1"))
                                                        {
                                                            // put with the same key replaces the entry, so an
                                                            // option is never listed twice.
                                                            mandatoryCheckMap.put(getProductOptionModel.product_option_id, errorText);
                                                        }
                                                    }
                                                });

                                                // Boxes are added in value order, so index k in
                                                // checkBoxList is the k-th value.
                                                checkBoxList.add(checkBox);
                                            }
                                        }
                                        break;
                                        case "text":
                                        {
                                            // Same title row layout as the other option types.
                                            LinearLayout titleLayout = new LinearLayout(ProductDetailActivity.this);
                                            titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                            titleLayout.setOrientation(LinearLayout.HORIZONTAL);

                                            TextView mandatory = new TextView(ProductDetailActivity.this);
                                            mandatory.setTextColor(Color.RED);
                                            mandatory.setText("*");
                                            mandatory.setAllCaps(true);

                                            final TextView optionTitle = new TextView(ProductDetailActivity.this);
                                            optionTitle.setText(getProductOptionModel.name);
                                            optionTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                            optionTitle.setPadding(0, Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0);
                                            optionTitle.setTextColor(ContextCompat.getColor(ProductDetailActivity.this, R.color.colorAccent));
                                            optionTitle.setAllCaps(true);

                                            // Created before the error label but added to the
                                            // layout after the title row.
                                            final EditText editText = new EditText(ProductDetailActivity.this);

                                            final TextView errorText = new TextView(ProductDetailActivity.this);
                                            errorText.setTextColor(Color.RED);
                                            errorText.setPadding(Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0, 0);
                                            errorText.setAllCaps(true);

                                            editText.setHint(getProductOptionModel.name);
                                            // The field stays on one line, so Enter does not put
                                            // line breaks into the sent value.
                                            editText.setMaxLines(1);
                                            editText.setSingleLine();
                                            editText.setHint(getProductOptionModel.name);

                                            if (getProductOptionModel.required.equals("1"))
                                            {
                                                titleLayout.addView(mandatory);
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                                // A required text option starts unanswered until
                                                // something is typed.
                                                mandatoryCheckMap.put(getProductOptionModel.product_option_id, errorText);
                                            } else
                                            {
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                            }

                                            // The input sits directly below its title row.
                                            productOptionsLayout.addView(editText);

                                            final int finalI = i;
                                            // Only afterTextChanged does work. The other two
                                            // callbacks are required by TextWatcher.
                                            editText.addTextChangedListener(new TextWatcher()
                                            {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                                {

                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                                {

                                                }

                                                @Override
                                                public void afterTextChanged(Editable s)
                                                {
                                                    // An empty required field puts the option back in the
                                                    // unanswered set. The typed text itself is stored as
                                                    // the value, and typing does not trigger a reprice.
                                                    if (s.toString().isEmpty() && getProductOptionModel.required.equals("1"))
                                                    {
                                                        // For example, typing "A" and then deleting it
                                                        // leaves an empty string. A required option goes
                                                        // back into the map with its label, and its three
                                                        // keys stay with an empty value.
                                                        mandatoryCheckMap.put(getProductOptionModel.product_option_id, errorText);
                                                    } else
                                                    {
                                                        mandatoryCheckMap.remove(getProductOptionModel.product_option_id);
                                                        // Any non-empty text, or any text at all for an
                                                        // optional field, counts as answered and clears the
                                                        // label.
                                                        errorText.setText("");
                                                    }
                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "type"), type);
                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_id"), getProductOptionModel.product_option_id);
                                                    // The typed text goes into the
                                                    // product_option_value_id slot, so a text answer
                                                    // travels under the same key name other types use
                                                    // for a value id.
                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_value_id"), String.valueOf(s));
                                                }
                                            });
                                        }
                                        break;
                                        case "radio":
                                        {
                                            // Same title row layout as the other option types.
                                            LinearLayout titleLayout = new LinearLayout(ProductDetailActivity.this);
                                            titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                            titleLayout.setOrientation(LinearLayout.HORIZONTAL);

                                            TextView mandatory = new TextView(ProductDetailActivity.this);
                                            mandatory.setTextColor(Color.RED);
                                            mandatory.setText("*");
                                            mandatory.setAllCaps(true);

                                            final TextView optionTitle = new TextView(ProductDetailActivity.this);
                                            optionTitle.setText(getProductOptionModel.name);
                                            optionTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                            optionTitle.setPadding(0, Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0);
                                            optionTitle.setTextColor(ContextCompat.getColor(ProductDetailActivity.this, R.color.colorAccent));
                                            optionTitle.setAllCaps(true);

                                            final TextView errorText = new TextView(ProductDetailActivity.this);
                                            errorText.setTextColor(Color.RED);
                                            errorText.setPadding(Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0, 0);
                                            errorText.setAllCaps(true);

                                            // One RadioGroup per option keeps its buttons mutually
                                            // exclusive.
                                            final RadioGroup radioGroup = new RadioGroup(ProductDetailActivity.this);

                                            for (int j = 0; j < valuesList.size(); j++)
                                            {
                                                GetProductOptionModel.ValuesModel valuesModel = valuesList.get(j);
                                                RadioButton radioButton = new RadioButton(ProductDetailActivity.this);
                                                radioButton.setText(valuesModel.name + " (" + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)) + ")");
                                                // The radio id is the option value id, so
                                                // getCheckedRadioButtonId returns the id to send.
                                                // Value ids must parse as int and be unique within
                                                // the group.
                                                radioButton.setId(Integer.parseInt(valuesModel.product_option_value_id));

                                                // Reads quantity through valuesList.get(j), the same
                                                // object as valuesModel.
                                                if (Integer.parseInt(valuesList.get(j).quantity) < 1)
                                                {
                                                    // A disabled radio cannot be checked, so an
                                                    // out-of-stock value id never reaches optionAnswers.
                                                    radioButton.setEnabled(false);
                                                    radioButton.setText(valuesModel.name + " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)) + " (" + getString(R.string.out_of_stock) + ")");
                                                } else
                                                {
                                                    radioButton.setText(valuesModel.name + " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)));
                                                }

                                                // Buttons are added in value order, directly into
                                                // the group.
                                                radioGroup.addView(radioButton);
                                            }

                                            if (getProductOptionModel.required.equals("1"))
                                            {
                                                titleLayout.addView(mandatory);
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                                // A required radio option starts unanswered until a
                                                // button is checked.
                                                mandatoryCheckMap.put(getProductOptionModel.product_option_id, errorText);
                                            } else
                                            {
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                            }

                                            // The group goes directly below its title row.
                                            productOptionsLayout.addView(radioGroup);

                                            final int finalI = i;
                                            // Attached after all buttons are added, and no button
                                            // starts checked, so it fires only on the user's
                                            // picks.
                                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                                            {
                                                @Override
                                                public void onCheckedChanged(RadioGroup group, int checkedId)
                                                {
                                                    // Any check answers the option. A RadioGroup cannot
                                                    // return to no selection through a user tap.
                                                    mandatoryCheckMap.remove(getProductOptionModel.product_option_id);
                                                    errorText.setText("");
                                                    //put data
                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "type"), type);
                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_id"), getProductOptionModel.product_option_id);
                                                    // The sent value is the checked button's id, which
                                                    // was set from product_option_value_id.
                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_value_id"), String.valueOf(group.getCheckedRadioButtonId()));
                                                    // Every new pick reprices, like the select and
                                                    // checkbox options.
                                                    getUpdatedPrice();
                                                }
                                            });
                                        }
                                        break;
                                        case "image":
                                        {
                                            // Same title row layout as the other option types.
                                            LinearLayout titleLayout = new LinearLayout(ProductDetailActivity.this);
                                            titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                            titleLayout.setOrientation(LinearLayout.HORIZONTAL);

                                            TextView mandatory = new TextView(ProductDetailActivity.this);
                                            mandatory.setTextColor(Color.RED);
                                            mandatory.setText("*");
                                            mandatory.setAllCaps(true);

                                            final TextView optionTitle = new TextView(ProductDetailActivity.this);
                                            optionTitle.setText(getProductOptionModel.name);
                                            optionTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                            optionTitle.setPadding(0, Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0);
                                            optionTitle.setTextColor(ContextCompat.getColor(ProductDetailActivity.this, R.color.colorAccent));
                                            optionTitle.setAllCaps(true);

                                            final TextView errorText = new TextView(ProductDetailActivity.this);
                                            errorText.setTextColor(Color.RED);
                                            errorText.setPadding(Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0, 0);
                                            errorText.setAllCaps(true);

                                            // Three side-by-side columns hold the radio buttons,
                                            // the images and the labels, each with one 100 dp row
                                            // per value. Row j lines up across all three columns.
                                            final LinearLayout horizontalLayout = new LinearLayout(ProductDetailActivity.this);
                                            // The row that holds the three columns side by side.
                                            horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

                                            // The image column, with one 100 dp image per value.
                                            final LinearLayout verticalLayout = new LinearLayout(ProductDetailActivity.this);
                                            verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                            verticalLayout.setOrientation(LinearLayout.VERTICAL);

                                            // The label column.
                                            final LinearLayout verticalLayout2 = new LinearLayout(ProductDetailActivity.this);
                                            verticalLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                            verticalLayout2.setOrientation(LinearLayout.VERTICAL);

                                            // The radio column, with MATCH_PARENT height so it
                                            // spans the full row of images.
                                            final RadioGroup radioGroup = new RadioGroup(ProductDetailActivity.this);
                                            radioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                                            for (int j = 0; j < valuesList.size(); j++)
                                            {
                                                GetProductOptionModel.ValuesModel valuesModel = valuesList.get(j);
                                                RadioButton radioButton = new RadioButton(ProductDetailActivity.this);
                                                // The fixed 100 dp height matches the image height,
                                                // so each radio sits beside its image.
                                                radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(100, ProductDetailActivity.this), 1));
                                                // As with the plain radio option, the button id
                                                // carries the value id that gets sent.
                                                radioButton.setId(Integer.parseInt(valuesList.get(j).product_option_value_id));

                                                ImageView imageView = new ImageView(ProductDetailActivity.this);
                                                // A 100 dp square, the same height as each radio
                                                // row.
                                                imageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.convertDpToPixel(100, ProductDetailActivity.this), Utils.convertDpToPixel(100, ProductDetailActivity.this)));

                                                // Glide loads into the view without blocking, and
                                                // the square placeholder shows until the image
                                                // arrives.
                                                Glide.with(ProductDetailActivity.this)
                                                        .load(valuesModel.option_image)
                                                        .placeholder(R.drawable.app_placeholder_square)
                                                        .animate(android.R.anim.fade_in)
                                                        .into(imageView);

                                                TextView label = new TextView(ProductDetailActivity.this);
                                                // Zero height with weight 1 shares the column height
                                                // equally among the labels, keeping them level with
                                                // their images.
                                                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
                                                // Centred vertically within its share of the column,
                                                // beside its image.
                                                label.setGravity(Gravity.CENTER_VERTICAL);
                                                label.setText(valuesModel.name + " (" + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)) + ")");
                                                // The left padding keeps the text clear of the image
                                                // column.
                                                label.setPadding(Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0, 0);

                                                // Quantity must parse as an int. Below 1 marks the
                                                // row as out of stock.
                                                if (Integer.parseInt(valuesList.get(j).quantity) < 1)
                                                {
                                                    // Here only the label is disabled, and the radio
                                                    // button keeps its default state.
                                                    label.setEnabled(false);
                                                    label.setText(valuesModel.name + " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)) + " (" + getString(R.string.out_of_stock) + ")");
                                                } else
                                                {
                                                    label.setText(valuesModel.name + " - " + getProductByIdModel.product_symbol + Utils.twoDecimal(Double.parseDouble(valuesModel.price)));
                                                }

                                                radioGroup.addView(radioButton);
                                                verticalLayout2.addView(label);
                                                // Each pass adds one radio, one label and one image,
                                                // so row j stays level across the three columns.
                                                verticalLayout.addView(imageView);
                                            }

                                            if (getProductOptionModel.required.equals("1"))
                                            {
                                                titleLayout.addView(mandatory);
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                                // A required image option starts unanswered until a
                                                // radio is checked.
                                                mandatoryCheckMap.put(getProductOptionModel.product_option_id, errorText);
                                            } else
                                            {
                                                titleLayout.addView(optionTitle);
                                                titleLayout.addView(errorText);
                                                productOptionsLayout.addView(titleLayout);
                                            }

                                            // Columns from left to right: radios, images, labels.
                                            horizontalLayout.addView(radioGroup);
                                            horizontalLayout.addView(verticalLayout);
                                            horizontalLayout.addView(verticalLayout2);

                                            // The three-column row goes below the title row.
                                            productOptionsLayout.addView(horizontalLayout);

                                            final int finalI = i;
                                            // The same handling as the plain radio option, writing
                                            // the same three keys for this option's index.
                                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                                            {
                                                @Override
                                                public void onCheckedChanged(RadioGroup group, int checkedId)
                                                {
                                                    // Any checked radio answers the option and clears
                                                    // its label.
                                                    mandatoryCheckMap.remove(getProductOptionModel.product_option_id);
                                                    errorText.setText("");
                                                    //put data
                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "type"), type);
                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_id"), getProductOptionModel.product_option_id);
                                                    // As with the plain radio, the button id set from
                                                    // product_option_value_id is the value sent.
                                                    optionAnswers.put(createStringExtra("options", String.valueOf(finalI), "product_option_value_id"), String.valueOf(group.getCheckedRadioButtonId()));
                                                    // Each pick reprices through the server.
                                                    getUpdatedPrice();
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                        case "https://shop.example/api/getProductPromotion.php":
                        {
                            // final so the radio listener can index it when a row is picked later.
                            final List<GetProductByIdModel> getProductByIdList = gson.fromJson(result, new TypeToken<ArrayList<GetProductByIdModel>>()
                            {
                            }.getType());
                            // A null or empty list leaves the promotion section as it is.
                            if (getProductByIdList == null || getProductByIdList.isEmpty())
                            {
                                //do nothing
                            } else
                            {
                                // Cleared first, so a repeat reply replaces the rows instead of
                                // adding to them.
                                promotionLayout.removeAllViews();

                                LinearLayout titleLayout = new LinearLayout(ProductDetailActivity.this);
                                titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                titleLayout.setOrientation(LinearLayout.HORIZONTAL);

                                TextView mandatory = new TextView(ProductDetailActivity.this);
                                mandatory.setTextColor(Color.RED);
                                mandatory.setText("*");
                                mandatory.setAllCaps(true);

                                TextView optionTitle = new TextView(ProductDetailActivity.this);
                                // The title uses a fixed string resource instead of a name from
                                // the reply.
                                optionTitle.setText(R.string.promition_products);
                                optionTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                optionTitle.setTextColor(ContextCompat.getColor(ProductDetailActivity.this, R.color.colorAccent));
                                optionTitle.setAllCaps(true);

                                final TextView errorText = new TextView(ProductDetailActivity.this);
                                errorText.setTextColor(Color.RED);
                                errorText.setPadding(Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0, 0);
                                errorText.setAllCaps(true);

                                // The row that holds the radio, image and label columns side by
                                // side.
                                final LinearLayout horizontalLayout = new LinearLayout(ProductDetailActivity.this);
                                horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

                                // The image column.
                                LinearLayout verticalLayout = new LinearLayout(ProductDetailActivity.this);
                                verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                verticalLayout.setOrientation(LinearLayout.VERTICAL);

                                // The label column, filling the remaining width.
                                LinearLayout verticalLayout2 = new LinearLayout(ProductDetailActivity.this);
                                verticalLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                verticalLayout2.setOrientation(LinearLayout.VERTICAL);

                                // The radio column. Its button ids 0..n-1 drive the pick.
                                RadioGroup radioGroup = new RadioGroup(ProductDetailActivity.this);
                                radioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                                for (int i = 0; i < getProductByIdList.size(); i++)
                                {
                                    // This local shadows the getProductByIdModel field. It is the
                                    // promotion product for this row, and the two click listeners
                                    // below capture it, not the main product.
                                    final GetProductByIdModel getProductByIdModel = getProductByIdList.get(i);
                                    RadioButton radioButton = new RadioButton(ProductDetailActivity.this);
                                    // A 100 dp row with weight 1, level with its 100 dp image.
                                    radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(100, ProductDetailActivity.this), 1));
                                    // Ids 0..n-1 let the checked id index getProductByIdList
                                    // directly, as the listener below relies on.
                                    radioButton.setId(i);

                                    // Takes the borderless ripple from the theme as the background
                                    // of the image and label, so taps show feedback. The
                                    // TypedArray is recycled at the end of each pass.
                                    int[] attrs = new int[]{R.attr.selectableItemBackgroundBorderless};
                                    // The TypedArray is read once per row and recycled at the end
                                    // of the same pass.
                                    TypedArray typedArray = obtainStyledAttributes(attrs);
                                    // The default of 0 means no background if the theme lacks the
                                    // attribute, because setBackgroundResource(0) clears it.
                                    int ripple = typedArray.getResourceId(0, 0);

                                    final ImageView imageView = new ImageView(ProductDetailActivity.this);
                                    imageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.convertDpToPixel(100, ProductDetailActivity.this), Utils.convertDpToPixel(100, ProductDetailActivity.this)));
                                    // The ripple shows on the image because the image is tappable.
                                    imageView.setBackgroundResource(ripple);
                                    // All promotion images share one transition name, and
                                    // goToProductDetail passes that name on to the next screen.
                                    imageView.setTransitionName(getResources().getString(R.string.transition_image_2));

                                    // Loads the promotion product's default image, with the square
                                    // placeholder meanwhile.
                                    Glide.with(ProductDetailActivity.this)
                                            .load(getProductByIdModel.product_image_def)
                                            .placeholder(R.drawable.app_placeholder_square)
                                            .animate(android.R.anim.fade_in)
                                            .into(imageView);

                                    // A vertical block of four lines: name, coin value, cash price
                                    // and payment terms.
                                    LinearLayout label = new LinearLayout(ProductDetailActivity.this);
                                    label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                                    label.setOrientation(LinearLayout.VERTICAL);
                                    label.setGravity(Gravity.CENTER_VERTICAL);
                                    // The whole label block is tappable and shows the same ripple
                                    // as the image.
                                    label.setBackgroundResource(ripple);
                                    label.setPadding(Utils.convertDpToPixel(10, ProductDetailActivity.this), 0, 0, 0);

                                    TextView productName = new TextView(ProductDetailActivity.this);
                                    TextView ms_coin = new TextView(ProductDetailActivity.this);
                                    TextView cash = new TextView(ProductDetailActivity.this);
                                    TextView paymentTerms = new TextView(ProductDetailActivity.this);

                                    // Long names are cut at two lines with an ellipsis at the end.
                                    productName.setMaxLines(2);
                                    productName.setEllipsize(TextUtils.TruncateAt.END);

                                    productName.setText(getProductByIdModel.product_name);
                                    // The coin string is placed directly before the points value,
                                    // with no space added.
                                    ms_coin.setText(getString(R.string.ms_coin) + Utils.twoDecimal(getProductByIdModel.product_points));
                                    // Here a space separates the symbol from the price.
                                    cash.setText(getProductByIdModel.product_symbol + " " + Utils.twoDecimal(getProductByIdModel.product_total_price));
                                    paymentTerms.setText(getProductByIdModel.product_payment_terms_id);

                                    label.addView(productName);
                                    label.addView(ms_coin);
                                    label.addView(cash);
                                    label.addView(paymentTerms);

                                    // Each pass adds one radio, one image and one label, so row i
                                    // lines up across the three columns.
                                    radioGroup.addView(radioButton);
                                    verticalLayout.addView(imageView);
                                    verticalLayout2.addView(label);

                                    //go to product details
                                    imageView.setOnClickListener(new View.OnClickListener()
                                    {
                                        // Tapping the image or the label opens that product's
                                        // screen. Only the radio picks it for the cart.
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // imageView is passed so the opened screen can animate
                                            // from this row's image.
                                            goToProductDetail(getProductByIdModel.product_name, getProductByIdModel.product_id, getProductByIdModel.product_image_def, imageView);
                                        }
                                    });
                                    //go to product details
                                    label.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // Passes this row's imageView too, so a tap on the
                                            // label still animates from the image.
                                            goToProductDetail(getProductByIdModel.product_name, getProductByIdModel.product_id, getProductByIdModel.product_image_def, imageView);
                                        }
                                    });
                                    typedArray.recycle();
                                }

                                // The asterisk is always added here, since a shown promotion list
                                // always needs a pick.
                                titleLayout.addView(mandatory);
                                titleLayout.addView(optionTitle);
                                titleLayout.addView(errorText);

                                // The title row goes first, above the three-column row added
                                // below.
                                promotionLayout.addView(titleLayout);
                                // Once the list is shown, picking a promotion product counts as
                                // required.
                                mandatoryCheckMap.put(PROMOTION_PRODUCTS, errorText);

                                // Columns from left to right: radios, images, labels.
                                horizontalLayout.addView(radioGroup);
                                horizontalLayout.addView(verticalLayout);
                                horizontalLayout.addView(verticalLayout2);

                                // Added after the title row, so the title sits above the rows.
                                promotionLayout.addView(horizontalLayout);

                                // The listener is set after the rows exist, and no radio starts
                                // checked, so it fires only on the user's pick.
                                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                                {
                                    @Override
                                    public void onCheckedChanged(RadioGroup group, int checkedId)
                                    {
                                        // Any pick clears the error label and answers the
                                        // promotion requirement.
                                        errorText.setText("");
                                        mandatoryCheckMap.remove(PROMOTION_PRODUCTS);
                                        // Radio ids were set to 0..n-1 when the rows were built,
                                        // so the checked id is the index into getProductByIdList.
                                        // The local here shadows the field, and the main product
                                        // is left untouched.
                                        GetProductByIdModel getProductByIdModel = getProductByIdList.get(group.getCheckedRadioButtonId());
                                        // Each pick replaces the previous list, so only the last
                                        // pick goes to the cart.
                                        promotionProductAddToCartList = new ArrayList<>();
                                        promotionProductAddToCartList.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                        promotionProductAddToCartList.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
                                        // Uses the same product[...] field names as the main
                                        // add-to-cart form.
                                        promotionProductAddToCartList.add(Pair.create(createString("product_id"), getProductByIdModel.product_id));
                                        // An empty special_id is sent as "0". The promotion
                                        // product always goes in with quantity 1.
                                        promotionProductAddToCartList.add(Pair.create(createString("special_id"), getProductByIdModel.special_id.isEmpty() ? "0" : getProductByIdModel.special_id));
                                        // Always quantity 1, whatever quantity was chosen for the
                                        // main product.
                                        promotionProductAddToCartList.add(Pair.create(createString("quantity"), "1"));
                                    }
                                });
                            }
                        }
                        break;
                        case "https://shop.example/api/getProductUpdatedPrice.php":
                        {
                            // Expects the same array shape as the product reply.
                            List<GetProductByIdModel> getProductByIdList = gson.fromJson(result, new TypeToken<ArrayList<GetProductByIdModel>>()
                            {
                            }.getType());
                            // A null or empty reply leaves the labels at their last values.
                            if (getProductByIdList != null && !getProductByIdList.isEmpty())
                            {
                                // This local shadows the field. The field keeps the product from
                                // the first load, and only the labels change here.
                                GetProductByIdModel getProductByIdModel = getProductByIdList.get(0);
                                // The final price shows product_total_price from this reply, and
                                // oriPrice is not touched.
                                finalPrice.setText(getProductByIdModel.product_symbol + Utils.twoDecimal(getProductByIdModel.product_total_price));
                                coin.setText(Utils.twoDecimal(getProductByIdModel.product_points));
                                // The cash label takes product_price from this reply, where the
                                // first load used the cash field.
                                cash.setText(Utils.twoDecimal(getProductByIdModel.product_price));
                            }
                        }
                        break;
                        case "https://shop.example/api/getCheckoutMscoin.php":
                        {
                            // The raw reply text is handed to the checkout screen without parsing.
                            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
                            // Marks the checkout as a coin purchase for the checkout screen.
                            nameValuePairs.add(Pair.create("product_type", "ms_coin"));
                            nameValuePairs.add(Pair.create("checkout_result", result));
                            // Request code 2 is the one onActivityResult checks for.
                            Core.getInstance().getNavigator().startActivityForResult(ProductDetailActivity.this, CheckoutActivity.class, nameValuePairs, Constant.CHECKOUT);
                        }
                        break;
                        case "https://shop.example/api/addCart.php":
                        {
                            // The reply is compared as exact text, so any surrounding whitespace
                            // sends it to the default case.
                            switch (result)
                            {
                                case "1": //add
                                {
                                    // The confirmation shows for the main item and again for the
                                    // promotion follow-up, since both replies land in this case.
                                    Snackbar.make(coordinatorLayout, R.string.product_added_to_cart, Snackbar.LENGTH_LONG).show();

                                    // Once the main item is in the cart, the chosen promotion
                                    // product goes in with a second addCart request. A copy of the
                                    // list is sent and the list is emptied straight away. When
                                    // that second request also answers "1", the list is empty and
                                    // nothing more is sent.
                                    if (promotionProductAddToCartList != null)
                                    {
                                        // Null when no promotion was picked. Empty after the
                                        // follow-up has been sent.
                                        if (promotionProductAddToCartList.size() != 0)
                                        {
                                            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
                                            nameValuePairs.addAll(promotionProductAddToCartList);
                                            // The follow-up uses the list-only constructor, so it
                                            // shows its own progress dialog, and its reply comes
                                            // back to this same case.
                                            new GetData(nameValuePairs).execute("https://shop.example/api/addCart.php");
                                            promotionProductAddToCartList.clear();
                                        }
                                    }
                                }
                                break;
                                case "0":
                                {
                                    // A "0" reply shows the failure message and skips the
                                    // promotion follow-up.
                                    Snackbar.make(coordinatorLayout, R.string.product_failed_add_to_cart, Snackbar.LENGTH_LONG).show();
                                }
                                break;
                                default:
                                {
                                    // Any other reply is a server message, shown with up to five
                                    // lines.
                                    Snackbar snackbar = Snackbar.make(coordinatorLayout, result, Snackbar.LENGTH_LONG);
                                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
                                    // The default case covers any text other than "1" or "0",
                                    // including an empty body.
                                    snackbar.show();
                                }
                                break;
                            }
                        }
                        break;
                    }
                }

                @Override
                public void onError(String message)
                {
                    // Errors from every request land here with the helper's message. The progress
                    // dialog was already dismissed above, so the screen stays usable.
                    Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                }
            }, pair);
        }
    }
}
