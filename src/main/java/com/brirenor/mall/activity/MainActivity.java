/*
 * The shop's home screen. onCreate builds a four-tab pager of one HomeFragment and three
 * MainFragment lists, giving each the category JSON from the intent and an endpoint string. It
 * fills the drawer's category list from that same JSON, with an auction entry added at the front,
 * and may open a popup screen when banner JSON is passed in. Toolbar clicks and options-menu items
 * go to other screens through Core's navigator, and the choice between login entries and
 * profile/logout entries depends on whether SharedPref holds a non-empty account string. onResume
 * shows either the QR/balance area or the login area, and for a signed-in user it posts a
 * background request whose reply fills the balance text.
 */
package com.brirenor.mall.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.MainExpandableRecyclerAdapter;
import com.brirenor.mall.core.Constant;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.fragments.HomeFragment;
import com.brirenor.mall.fragments.MainFragment;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetBannerModel;
import com.brirenor.mall.models.GetCategoryModel;
import com.brirenor.mall.models.GetMscoinDetailsModel;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * Serves as its own click listener for the toolbar and drawer views, and as the NavigationView
 * item listener.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    LinearLayout searchLayout;
    private DrawerLayout drawerLayout;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout mainLayout;

    /**
     * Returns the view that every Snackbar on this screen is anchored to, so other code can show
     * messages here too.
     */
    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    /**
     * The theme's selectable-item background, read once in onCreate and applied to rows by
     * settingViewSetStyle.
     */
    private Drawable selectableItemBackground;
    /**
     * dismissView is shown behind a settings panel. Hiding it, by a tap or by back, also removes
     * settingView from mainLayout, and that removal is guarded against a null settingView.
     */
    private View dismissView, settingView;
    /**
     * Set by the first back press and cleared 2 seconds later. A second press while it is still
     * set finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce;

    // qr code
    private LinearLayout qrLayout;
    /**
     * Shows the balance, formatted with commas, from the GetData reply.
     */
    private TextView msp;
    /**
     * Holds the QR bitmap encoded from the stored barcode string in onResume.
     */
    private ImageView imageQr;
    /**
     * Visible only when no account is stored. onResume swaps it with qrLayout.
     */
    private LinearLayout loginLayout;

    // permission
    private final int PERMISSION_ACCESS_LOCATION = 1;

    //gson
    Gson gson;

    /**
     * tabLayout must be assigned before setupViewPager runs, because setupViewPager calls
     * tabLayout.setupWithViewPager.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new Gson();

        // The TypedArray is recycled right after the one drawable is read, because the resources
        // system pools these arrays.
        final TypedArray array = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        selectableItemBackground = array.getDrawable(0);
        array.recycle();

        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.app_bar_main_coordinator_layout);
        mainLayout = (RelativeLayout) findViewById(R.id.app_bar_main_layout);

        ViewPager viewPager = (ViewPager) findViewById(R.id.app_bar_main_view_pager);
        tabLayout = (TabLayout) findViewById(R.id.app_bar_main_tabs);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activity_main_category);

        qrLayout = (LinearLayout) findViewById(R.id.activity_main_qr_layout);
        msp = (TextView) findViewById(R.id.activity_main_msp);
        imageQr = (ImageView) findViewById(R.id.activity_main_qr);
        TextView wallet = (TextView) findViewById(R.id.activity_main_wallet);
        loginLayout = (LinearLayout) findViewById(R.id.activity_main_login_layout);
        TextView login = (TextView) findViewById(R.id.activity_main_login);

        // Lays the category rows out as a plain vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Relies on the layout giving mainLayout a LayoutTransition, because getLayoutTransition
        // returns null otherwise. The 100 ms duration shortens the animation when child views are
        // added or removed.
        mainLayout.getLayoutTransition().setDuration(100);

        // Looks up the layout view that carries the platform home id. Its click opens or closes
        // the drawer in onClick.
        final LinearLayout homeIcon = (LinearLayout) findViewById(android.R.id.home);

        final ImageView indicator = (ImageView) findViewById(R.id.app_bar_main_indicator);
        final ImageView nearby = (ImageView) findViewById(R.id.app_bar_main_nearby);
        RelativeLayout search = (RelativeLayout) findViewById(R.id.app_bar_main_search_layout);
        final ImageView cart = (ImageView) findViewById(R.id.app_bar_main_cart);
        final ImageView setting = (ImageView) findViewById(R.id.app_bar_main_setting);
        dismissView = findViewById(R.id.app_bar_main_dismiss_setting);

        // Draws the drawer indicator icon in white.
        final DrawerArrowDrawable drawable = new DrawerArrowDrawable(this);
        drawable.setColor(Color.WHITE);
        indicator.setImageDrawable(drawable);

        // All of these views share one onClick, which picks the action by view id.
        homeIcon.setOnClickListener(this);
        nearby.setOnClickListener(this);
        search.setOnClickListener(this);
        cart.setOnClickListener(this);
        setting.setOnClickListener(this);
        dismissView.setOnClickListener(this);
        qrLayout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        wallet.setOnClickListener(this);
        login.setOnClickListener(this);

        // intent cat id
        cat = getIntent().getStringExtra("category");

        // Holds banner JSON, and is null when the extra is missing.
        String popup = getIntent().getStringExtra("popup");

        // Each tab fragment receives the raw category JSON, not the parsed list.
        setupViewPager(viewPager, cat);
        tabLayout.setupWithViewPager(viewPager);

        // The anonymous TypeToken subclass keeps the generic type ArrayList<GetCategoryModel>, so
        // Gson builds model objects instead of maps.
        Type listType = new TypeToken<ArrayList<GetCategoryModel>>() {}.getType();

        // Gson fills an ArrayList here, so the add(0, …) below can insert into it.
        List<GetCategoryModel> categories = gson.fromJson(cat, listType);

        // With an empty list no adapter is set, and the drawer list stays blank.
        if(!categories.isEmpty()){

            // A category without subcategories gets one child that copies its own id and name, so
            // every expandable row has a child to tap. For example, {id "5", name "Shoes", sub []}
            // becomes sub [{id "5", name "Shoes"}]. This needs sub_category to be non-null.
            for(int i = 0; i < categories.size(); i++){
                GetCategoryModel category = categories.get(i);
                if(category.sub_category.isEmpty()){
                    GetCategoryModel.SubCategoryModel sub = new GetCategoryModel.SubCategoryModel();
                    sub.category_id = category.category_id;
                    sub.name = category.name;
                    category.sub_category.add(sub);
                }
            }

            // The auction child carries a null category id, unlike every child built from the
            // server data.
            GetCategoryModel.SubCategoryModel auctionSubCategory = new GetCategoryModel.SubCategoryModel();
            auctionSubCategory.category_id = null;
            auctionSubCategory.name = getString(R.string.auction);

            GetCategoryModel category = new GetCategoryModel();
            category.name = getString(R.string.auction);
            category. sub_category = new ArrayList<>();
            category.sub_category.add(auctionSubCategory);
            // Index 0 puts auction in the first row and moves each server category down one place.
            categories.add(0, category);


            recyclerView.setAdapter(new MainExpandableRecyclerAdapter(this, categories));
        }

        // An empty account string means signed out. Every branch on this screen tests for
        // emptiness, not for null.
        String auth = SharedPref.getInstance(this).getAccount();

        if(!auth.isEmpty()){

            // Only the first customer record supplies the name in the greeting.
            LoginModel loginModel = gson.fromJson(auth, LoginModel.class);

            Snackbar.make(coordinatorLayout, getString(R.string.welcome) + " "
                    + Utils.getAccountName(loginModel.customer.get(0)), Snackbar.LENGTH_LONG).show();

        }

        // Parsing sits inside the try, so malformed banner JSON is logged and the screen goes on.
        // The raw JSON string, not the parsed list, is forwarded to HomePopupActivity under
        // "popup", and only when it holds at least one banner.
        if(popup != null){
            if(!popup.isEmpty()){
                try {
                    Type arrayType = new TypeToken<ArrayList<GetBannerModel>>() {}.getType();

                    List<GetBannerModel> banners = gson.fromJson(popup, arrayType);

                    if(!banners.isEmpty()){
                        Core.getInstance().getNavigator().startActivity(MainActivity.this, HomePopupActivity.class, "popup", popup);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Assigned in onCreate before setupViewPager, which reads it.
     */
    private TabLayout tabLayout;

    /**
     * The raw category JSON from the intent. It is parsed for the drawer and also passed to every
     * tab.
     */
    private String cat;

    /**
     * Converts dp to pixels, and adding 0.5 before the int cast rounds to the nearest pixel. For
     * example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28 px.
     */
    public int GetPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Keeps the pages in the order they were added. Position i maps to mFragmentList[i] for the
     * fragment and to tabTitles[i] for the label, so tabTitles needs at least as many entries as
     * pages added.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends a page. Pages must be added before the adapter is set on the pager.
         */
        void addFrag(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from the string resource at the same index as the page.
            return getString(tabTitles[position]);
        }
    }


    // tab titles
    int[] tabTitles = {R.string.home, R.string.most_viewed, R.string.best_seller, R.string.featured};

    // api url
    String[] urls = {
            "",
            "https://shop.example/shop_api/getMostViewedProduct.php",
            "https://shop.example/shop_api/getBestSeller.php",
            "https://shop.example/shop_api/getSpecial.php"
    };


    /**
     * Builds one page per entry of urls, so urls.length sets the tab count. Index 0 gets the empty
     * url and becomes a HomeFragment. Indexes 1 to 3 get the three endpoints and become
     * MainFragment lists, in step with tabTitles.
     */
    private void setupViewPager(ViewPager viewPager, String category) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getFragmentManager());

        for(int i = 0; i < urls.length; i++){
            // A new Bundle for each page, so each fragment keeps its own url next to the shared
            // category JSON.
            Bundle bundle = new Bundle();
            bundle.putString("category", cat);
            bundle.putString("url", urls[i]);

            Fragment fragment;
            if(i == 0){
                fragment = new HomeFragment();
                fragment.setArguments(bundle);
            }else {
                fragment = new MainFragment();
                fragment.setArguments(bundle);
            }

            adapter.addFrag(fragment);
        }


        viewPager.setAdapter(adapter);
        // The limit equals the page count, 4, so once pages are created none is destroyed for
        // being too far from the current tab.
        viewPager.setOffscreenPageLimit(urls.length);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Picks the action by the id of the clicked view.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.home:
                // Opens the drawer from the start edge when it is closed, and closes it otherwise.
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }else {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                break;
            case R.id.app_bar_main_nearby:
                locationPermission();
                break;
            case R.id.app_bar_main_search_layout:
                Core.getInstance().getNavigator().startActivity(this, SearchActivity.class,
                        "", "");
                break;
            case R.id.app_bar_main_cart:
                Core.getInstance().getNavigator().startActivity(this, CartActivity.class, "", "");
                break;
            case R.id.app_bar_main_setting:
                // The account is read on every click, so the popup matches the current sign-in
                // state. Gson returns null for an empty string, but login is only used in the
                // signed-in branch.
                final String auth = SharedPref.getInstance(this).getAccount();
                final LoginModel login = gson.fromJson(auth, LoginModel.class);

                String name;
                int layoutId;
                if(auth.isEmpty()){
                    name = getString(R.string.login);
                    layoutId = R.menu.main_login_2;
                }else {
                    name = getString(R.string.view) + " " + Utils.getAccountName(login.customer.get(0)) + " " + getString(R.string.profile);
                    layoutId = R.menu.main_logout_2;
                }

                // The popup is anchored to the tapped icon. Both menu resources must contain
                // action_login, because its title is set whichever one is inflated.
                PopupMenu popupMenu = new PopupMenu(this, v);
                popupMenu.getMenuInflater().inflate(layoutId, popupMenu.getMenu());
                popupMenu.getMenu().findItem(R.id.action_login).setTitle(name);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.action_login:
                                // auth is the value captured when the popup opened, so the tap
                                // goes to login or to profile by that state.
                                if(auth.isEmpty()){
                                    Core.getInstance().getNavigator().startActivity(MainActivity.this, LoginActivity.class, "", "");
                                }else {
                                    Core.getInstance().getNavigator().startActivity(MainActivity.this, ProfileActivity.class, "", "");
                                }
                                break;
                            case R.id.action_logout:
                                // Logout clears the stored account and barcode, then restarts this
                                // activity with no back entry. It passes the category and popup
                                // JSON held by the data holder, because onCreate reads both from
                                // the intent extras.
                                SharedPref.getInstance(MainActivity.this).deleteAccount();
                                SharedPref.getInstance(MainActivity.this).deleteBarcode();

                                List<Pair<String, String>> list = new ArrayList<>();
                                list.add(Pair.create("category", Core.getInstance().getDataHolder().getMasterCategory()));
                                list.add(Pair.create("popup", Core.getInstance().getDataHolder().getPopup()));
                                Core.getInstance().getNavigator().startActivityWithoutBack(MainActivity.this, MainActivity.class, list);
                                break;
                            case R.id.action_settings:
                                Core.getInstance().getNavigator().startActivity(MainActivity.this, SettingActivity.class, "", "");
                        }
                        return true;
                    }
                });
                popupMenu.show();
                break;
            // Hides the overlay and takes the settings panel off the screen, the same steps the
            // back key uses.
            case R.id.app_bar_main_dismiss_setting:
                dismissView.setVisibility(View.INVISIBLE);
                if(settingView != null) {
                    mainLayout.removeView(settingView);
                }

                break;
            case R.id.activity_main_login:
                Core.getInstance().getNavigator().startActivity(this, LoginActivity.class, "", "");
                break;
            case R.id.activity_main_wallet:
                Core.getInstance().getNavigator().startActivity(this, WalletActivity.class, "", "");
                break;
        }
    }

    /**
     * Styles a row with 16-unit text, black colour and the theme's selectable background. The
     * padding is 15 dp on the left, 30 dp on the right and 10 dp on the top and bottom, each
     * converted to pixels through Utils.
     */
    void settingViewSetStyle(TextView textView) {
        textView.setTextSize(16);
        textView.setTextColor(Color.BLACK);
        textView.setBackground(selectableItemBackground);
        textView.setPadding(
                Utils.convertDpToPixel(15, this),
                Utils.convertDpToPixel(10, this),
                Utils.convertDpToPixel(30, this),
                Utils.convertDpToPixel(10, this));
    }

    /**
     * Back is handled in order: close an open drawer first, then dismiss the settings overlay, and
     * only then use the two-press exit.
     */
    @Override public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (dismissView.getVisibility() == View.VISIBLE) {
            dismissView.setVisibility(View.INVISIBLE);
            if(settingView != null) {
                mainLayout.removeView(settingView);
            }

        } else {
            if (doubleBackToExitPressedOnce) {
                finish();
                return;
            }

            this.doubleBackToExitPressedOnce = true;

            Snackbar.make(coordinatorLayout, R.string.press_back_again_to_exit,
                    Snackbar.LENGTH_LONG).show();

            // The Handler posts on the main thread and clears the flag after 2000 ms. Presses at 0
            // s and 1.5 s exit. Presses at 0 s and 2.5 s show the snackbar again.
            new Handler().postDelayed(new Runnable() {

                @Override public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Accepts any drawer item without further action.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return true;
    }

    /**
     * Clears and re-inflates the menu each time it is prepared, so the login or logout items
     * follow the current sign-in state and replace what onCreateOptionsMenu inflated.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        menu.clear();
        // setup user data
        String auth = SharedPref.getInstance(this).getAccount();

        // Signed out gives the login menu. Signed in gives the logout menu with a personalised
        // profile title.
        if(auth.isEmpty()){
            getMenuInflater().inflate(R.menu.main_login, menu);
        }else {

            try {
                getMenuInflater().inflate(R.menu.main_logout, menu);

                MenuItem itemProfile = menu.findItem(R.id.action_profile);
                LoginModel loginModel = gson.fromJson(auth, LoginModel.class);
                itemProfile.setTitle(getString(R.string.view) + " " + Utils.getAccountName(loginModel.customer.get(0)) + " " + getString(R.string.profile));
            }catch (Exception e) {
                Toast.makeText(getApplicationContext(), "menu item error!", Toast.LENGTH_LONG).show();

                e.printStackTrace();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Makes the same login/logout choice on first creation. Returning true makes the menu show.
     */
    @Override public boolean onCreateOptionsMenu(final Menu menu) {

        // setup user data
        String auth = SharedPref.getInstance(this).getAccount();
        if(auth.isEmpty()){
            getMenuInflater().inflate(R.menu.main_login, menu);
        }else {
            getMenuInflater().inflate(R.menu.main_logout, menu);
        }
        return true;
    }

    /**
     * Acts on the tapped item, then still returns the superclass result.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_nearby:
                locationPermission();
                break;
            case R.id.action_cart:
                Core.getInstance().getNavigator().startActivity(this, CartActivity.class, "", "");
                break;
            case R.id.action_settings:
                Core.getInstance().getNavigator().startActivity(this, SettingActivity.class, "", "");
                break;
            case R.id.action_login:
                Core.getInstance().getNavigator().startActivity(this, LoginActivity.class, "", "");
                break;
            // The same logout steps as the settings popup: clear the stored data, then restart
            // this activity without a back entry.
            case R.id.action_logout:
                SharedPref.getInstance(this).deleteAccount();
                SharedPref.getInstance(this).deleteBarcode();

                List<Pair<String, String>> list = new ArrayList<>();
                list.add(Pair.create("category", Core.getInstance().getDataHolder().getMasterCategory()));
                list.add(Pair.create("popup", Core.getInstance().getDataHolder().getPopup()));
                Core.getInstance().getNavigator().startActivityWithoutBack(this, MainActivity.class, list);
                break;
            case R.id.action_profile:
                Core.getInstance().getNavigator().startActivity(this, ProfileActivity.class, "", "");

                break;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Starts the nearby flow. Holding either location permission is enough to go on. When neither
     * is held, both are requested, but only on API 23 and up, because runtime requests exist only
     * from M on. Below that nothing happens here.
     */
    private void locationPermission() {

        List<String> permissionsNeeded = new ArrayList<>();

        final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
        final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

        permissionsNeeded.add(ACCESS_FINE_LOCATION);
        permissionsNeeded.add(ACCESS_COARSE_LOCATION);

        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getApplicationContext(),
                        ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        PERMISSION_ACCESS_LOCATION);
            }
        } else {

            // Checks Play services before opening the map. A user-resolvable error shows the
            // library's dialog with request code 2404, and every failing code also shows a
            // snackbar.
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int code = api.isGooglePlayServicesAvailable(this);

            if (code != ConnectionResult.SUCCESS) {

                if (api.isUserResolvableError(code)) {
                    Dialog dialog = api.getErrorDialog(this, code, 2404);
                    dialog.show();
                }

                Snackbar.make(coordinatorLayout, R.string.google_service_unavailable,
                        Snackbar.LENGTH_LONG).show();
            } else {
                // With a permission and Play services both present, opens the nearby map screen
                // for a result under Constant.MAP.
                Core.getInstance().getNavigator().startActivityForResult(this,
                        NearbyLocationActivity.class, "", "", Constant.MAP);
            }
        }
    }

    /**
     * Handles the answer to the request made in locationPermission. Any other request code is
     * passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {

        // An interrupted request delivers empty arrays, so the names are read only when both came.
        String fineName = permissions.length < 2 ? "" : permissions[0].substring(permissions[0].lastIndexOf(".") + 1, permissions[0].length());
        // Keeps the text after the last dot. For example,
        // "android.permission.ACCESS_COARSE_LOCATION" gives "ACCESS_COARSE_LOCATION".
        String coarseName = permissions.length < 2 ? "" : permissions[1].substring(permissions[1].lastIndexOf(".") + 1, permissions[1].length());

        switch (requestCode) {

            case PERMISSION_ACCESS_LOCATION:
                // Fine or coarse is enough, as in locationPermission. On success it runs again
                // and now takes the Play services branch.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    locationPermission();
                } else {

                    // On a denial, a rationale dialog is shown when the system says to explain
                    // either permission. OK asks again through locationPermission, and Cancel
                    // shows a denial snackbar. When the system says no rationale is needed,
                    // nothing further is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            "android.permission.ACCESS_FINE_LOCATION")
                            || ActivityCompat.shouldShowRequestPermissionRationale(this,
                            "android.permission.ACCESS_COARSE_LOCATION")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.you_need_to_allow_access_to_locaion)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @TargetApi(Build.VERSION_CODES.M) @Override public void onClick(
                                            DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            locationPermission();
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                Snackbar.make(coordinatorLayout, getString(R.string.permission_denied),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        }).create().show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs each time the screen comes to the front, so a login or logout made on another screen
     * updates the QR/login areas and the balance.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override protected void onResume() {
        super.onResume();
        // get user data from server and update

        if (!SharedPref.getInstance(MainActivity.this).getAccount().isEmpty()) {

            qrLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.INVISIBLE);
            // A null or empty barcode leaves the image and its click handler as they were. If the
            // encoding throws WriterException, the exception is caught and logged.
            final String barcode = SharedPref.getInstance(MainActivity.this).getBarcode();
            if (barcode != null) {
                try {
                    if(!barcode.isEmpty()) {
                        Bitmap bitmap = Utils.encodeAsBitmap(this, barcode);
                        imageQr.setImageBitmap(bitmap);

                        // A tap opens the full-screen viewer with the barcode string under "qr".
                        imageQr.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Core.getInstance().getNavigator().startActivity(MainActivity.this, ImageViewPagerActivity.class,
                                        "qr", barcode);
                            }
                        });
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }

            // Form fields for the balance request: the customer id from the data holder and page
            // "0".
            List<Pair<String, String>> list = new ArrayList<>();
            list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
            list.add(Pair.create("page", String.valueOf(0)));
            new GetData(list).execute("https://shop.example/shop_api/getMscoinDetails.php");
        }else {
            qrLayout.setVisibility(View.INVISIBLE);
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A one-shot task. doInBackground posts the form off the main thread and returns the HTTP code
     * with the body text, and onPostExecute hands that pair to NetConnection on the UI thread.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        private String url;
        private List<Pair<String, String>> postList;

        GetData(List<Pair<String, String>> postList) {
            this.postList = postList;
        }


        @Override protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override protected Pair<Integer, String> doInBackground(String... strings) {

            this.url = strings[0];

            // Any exception while reading the reply, including a null response or body, becomes
            // (HTTP_UNKNOWN, ""). OkHttp's string() reads the whole body and closes it.
            Response response = Core.getInstance().getNetConnection().postRequestForm(strings[0], postList);

            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }

        }

        @Override protected void onPostExecute(Pair<Integer, String> pair) {
            super.onPostExecute(pair);

            // The listener and the result pair are handed over together. onConnected receives JSON
            // that is parsed into the balance model.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override public void onConnected(String json) {

                        GetMscoinDetailsModel mscoinDetailsModel = new Gson().fromJson(json, GetMscoinDetailsModel.class);

                        // Gson returns null for empty input, so an empty reply leaves msp
                        // unchanged. Otherwise total_ms_coin is parsed as a double and formatted
                        // with commas by Utils.addComma.
                        if(mscoinDetailsModel != null) {
                            msp.setText(Utils.addComma(Double.parseDouble(mscoinDetailsModel.total_ms_coin)));
                        }
                }

                // Errors are ignored, and msp keeps whatever it showed before.
                @Override public void onError(String message) {

                }
            }, pair);

        }
    }
}
