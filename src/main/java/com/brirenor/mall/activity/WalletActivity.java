/*
 * Hosts a two-tab wallet screen: a toolbar with an up arrow, a TabLayout bound to a ViewPager
 * whose adapter builds the two pages and labels them from tabTitles, and an options menu. The
 * send-to-watch item finds the page now on screen and calls its wearTask. The CoordinatorLayout is
 * looked up once in onCreate and returned by a getter, so the pages only get a non-null layout
 * after that has run.
 */
package com.brirenor.mall.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.brirenor.mall.R;
import com.brirenor.mall.fragments.MsdFragment;
import com.brirenor.mall.fragments.MspFragment;

/**
 * The wallet: the MS coin page (MspFragment) and the MSD cash page (MsdFragment) in tabs. Both
 * pages show their snackbars in this screen's CoordinatorLayout.
 */
public class WalletActivity extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout;
    private ViewPager viewPager;

    /**
     * Tab order and count come from this array: index 0 is the coin page and index 1 the cash
     * page. Its length drives both getCount and the offscreen limit.
     */
    int[] tabTitles = new int[]
            {
                    R.string.wallet_ms_coin,
                    R.string.msd_cash
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_wallet_coordinator_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_wallet_tabs);
        viewPager = (ViewPager) findViewById(R.id.activity_wallet_view_pager);
        viewPager.setAdapter(new ViewPagerAdapter(getFragmentManager()));
        // The limit equals the page count (2 here), so neither page is destroyed while the other
        // is shown, and both keep their state as the user switches tabs.
        viewPager.setOffscreenPageLimit(tabTitles.length);
        // The tabs take their number and labels from the adapter's getCount and getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields the cash page. The pager only asks for 0 and 1,
            // because getCount returns 2.
            return position == 0 ? new MspFragment() : new MsdFragment();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(tabTitles[position]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wallet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_send_to_watch) {
            // the adapter hands back the page already shown at that position
            Object page = viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
            // getItem only ever builds these two fragment types, so any page that is not the coin
            // page is cast to the cash page.
            if (page instanceof MspFragment) {
                ((MspFragment) page).wearTask();
            } else {
                ((MsdFragment) page).wearTask();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
