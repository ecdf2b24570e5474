/*
 * Shows a tabbed auction screen whose toolbar title comes from the "tab_title" extra.
 * setupViewPager builds one fragment per entry of urls, hands each its URL as the "url" argument,
 * and TabLayout then mirrors the pager's pages. The winners URL gets AuctionWinnerFragment and
 * every other URL gets AuctionFragment. Page titles are looked up in tabTitles by the same index,
 * so the two arrays must stay in step. The options menu depends on whether SharedPref holds an
 * account, and logout clears that state and reopens this screen.
 */
package com.brirenor.mall.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.fragments.AuctionFragment;
import com.brirenor.mall.fragments.AuctionWinnerFragment;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AuctionActivity extends AppCompatActivity {

    private Gson gson;
    /**
     * Array order sets tab order, and each index is paired with the tabTitles entry at the same
     * index in getPageTitle.
     */
    String[] urls = new String[]
            {
                    "https://shop.example/shop_api/getAuctions.php",
                    "https://shop.example/shop_api/getAuctionWinners.php",
                    "https://shop.example/shop_api/getCustomerAuctions.php"
            };

    /**
     * Needs at least as many entries as urls, otherwise getPageTitle throws
     * ArrayIndexOutOfBoundsException for the extra tab.
     */
    int[] tabTitles = new int[]
            {
                    R.string.auction_list,
                    R.string.auction_winners,
                    R.string.my_auction
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();

        setContentView(R.layout.activity_auction);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(Utils.replaceText(getIntent().getStringExtra("tab_title")));
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_auction_tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_auction_view_pager);

        setupViewPager(viewPager);
        // Runs after setupViewPager has set the adapter, so the tabs can read their titles from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getFragmentManager());
        for (String url : urls) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            Fragment fragment;
            // Exact string match against the second urls entry; if one string changes without the
            // other, the winners tab falls back to AuctionFragment.
            if(url.equals("https://shop.example/shop_api/getAuctionWinners.php")){
                fragment = new AuctionWinnerFragment();
            }else{
                fragment = new AuctionFragment();
            }
            fragment.setArguments(bundle);
            adapter.addFrag(fragment);
        }
        viewPager.setAdapter(adapter);
        // The limit equals the tab count (3 here), so every page stays alive and is not rebuilt
        // when the user swipes between tabs.
        viewPager.setOffscreenPageLimit(urls.length);
    }

    /**
     * Keeps fragments in the order they were added, so position n returns the nth fragment from
     * setupViewPager's loop.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFrag(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(tabTitles[position]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An empty account string counts as logged out and picks the login menu, otherwise the
        // logout menu is shown.
        boolean isLoggedIn = !SharedPref.getInstance(this).getAccount().isEmpty();
        if (!isLoggedIn) {
            getMenuInflater().inflate(R.menu.login, menu);
        } else {
            getMenuInflater().inflate(R.menu.logout, menu);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cart:
                Core.getInstance().getNavigator().startActivity(this, CartActivity.class, "", "");
                break;
            case R.id.action_login:
                Core.getInstance().getNavigator().startActivity(this, LoginActivity.class, "", "");
                break;
            case R.id.action_logout:
                // Clears the stored account and barcode first, then reopens this activity through
                // startActivityWithoutBack. The original tab_title is passed along so the toolbar
                // keeps its title, and the new menu is built as logged out.
                SharedPref.getInstance(AuctionActivity.this).deleteAccount();
                SharedPref.getInstance(AuctionActivity.this).deleteBarcode();
                List<Pair<String,String>> list = new ArrayList<>();
                list.add(Pair.create("tab_title", getIntent().getStringExtra("tab_title")));
                Core.getInstance().getNavigator().startActivityWithoutBack(this,AuctionActivity.class, list);
                break;
            case R.id.action_profile:
                Core.getInstance().getNavigator().startActivity(this, ProfileActivity.class, "", "");
                break;
            case R.id.action_settings:
                Core.getInstance().getNavigator().startActivity(this, SettingActivity.class, "", "");
                break;

            case android.R.id.home:
                // The toolbar's up arrow only closes this screen.
                finish();
                break;
        }
        // Every branch falls through to the superclass, so its return value is used even for items
        // handled above.
        return super.onOptionsItemSelected(item);
    }

}
