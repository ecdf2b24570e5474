/*
 * Shows merchants near the device on a map tab and a list tab, and fetches them again when the
 * device's position changes. onStart connects a Play services client, and its onConnected (later
 * onResume) goes through locationPermission. That method either asks for location permission or
 * subscribes this activity to fused location updates, which onPause removes again. Each new fix in
 * onLocationChanged posts the coordinates on a GetData background task, whose result goes to the
 * app's NetConnection with a listener that parses the reply. The first successful reply builds the
 * ViewPagerAdapter and its two fragments, later replies push fresh data into them, and the options
 * menu switches between login and logout items by the account stored in SharedPref.
 */
package com.brirenor.mall.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.fragments.NearbyListFragment;
import com.brirenor.mall.fragments.NearbyMapFragment;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.LoginModel;
import com.brirenor.mall.models.NearbyLocationModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * Acts as its own location listener and Play services connection callback, so the same instance is
 * passed to the client builder, to requestLocationUpdates and to removeLocationUpdates.
 */
public class NearbyLocationActivity extends AppCompatActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult; other
     * codes go to the superclass.
     */
    private final int PERMISSION_ACCESS_LOCATION=1;
    private CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Null until the first reply with status 1; onPostExecute uses that null to choose between
     * building the pager and refreshing it.
     */
    private ViewPagerAdapter adapter;
    /**
     * Stays null when Play services is unusable at onCreate, and each lifecycle method that
     * touches it checks for null, so no location fix or fetch ever happens then.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Last fix as latitude and longitude text joined together, compared by onLocationChanged to
     * skip repeated fetches; null until the first fix.
     */
    private String currentLocation;
    private Gson gson;
    private ProgressBar progressBar;
    //map and list
    private int [] tabTitles = new int[]{R.string.map, R.string.list};
    /**
     * Exposes the root layout that this activity also uses as the anchor for its Snackbars.
     */
    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    /**
     * Only wires views and builds the Play services client; nothing connects or fetches until
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pager's fragments are built anew by the first reply, so those of a previous instance
        // (after a rotation) are not restored: the pager would show them instead of the new ones.
        super.onCreate(null);
        gson = new Gson();
        setContentView(R.layout.activity_nearby_location);

        //----------Implement-Toolbar----------
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View mCustomView = mInflater.inflate(R.layout.custom_nearby_location_action_bar, null);

            // progressBar is assigned only inside this branch, and GetData shows and hides it
            // around every fetch.
            progressBar = (ProgressBar) mCustomView.findViewById(R.id.custom_nearby_location_action_bar_progress_bar);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

            actionBar.setCustomView(mCustomView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
            actionBar.setDisplayHomeAsUpEnabled(true); //back button
            // Empty title so that only the custom view fills the bar.
            actionBar.setTitle("");

        }

        //----------Implement-Coordinator-Layout----------
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_nearby_location_coordinator_layout);

        //----------Implement-Tabs----------

        tabLayout = (TabLayout) findViewById(R.id.activity_nearby_location_tabs);

        //----------Implement-ViewPager----------

        viewPager = (ViewPager) findViewById(R.id.activity_nearby_location_view_pager);


        //----------Implement-Google-Location-Service----------
        if (isGooglePlayServicesAvailable(this)) {
            // Built only when Play services is usable; its connect and disconnect follow onStart
            // and onStop.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
            // Asks for fixes about every 30 seconds, accepting them as often as every 10 seconds,
            // at high accuracy; the intervals are in milliseconds.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(30000);
            mLocationRequest.setFastestInterval(10000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

    }

    /**
     * Returns true only when Play services reports SUCCESS; for an error the user can resolve, it
     * first shows the platform's error dialog, and in every other case it returns false.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            } return false;
        } return true;
    }
    /**
     * Creates a fresh adapter, and onPostExecute calls it only while adapter is null. Because
     * addFrag prepends, the map ends at position 0 and the list at 1, matching the order of
     * tabTitles.
     */
    private void setupViewPager(ViewPager viewPager, int [] tabTitles, NearbyLocationModel nearbyLocationModel, String latitude, String longitude) {

        adapter = new ViewPagerAdapter(getFragmentManager(), tabTitles);
        Bundle bundle = new Bundle();
        // The reply model travels as JSON text, serialized with the same Gson instance that parsed
        // it.
        bundle.putString("nearby_merchant", gson.toJson(nearbyLocationModel));

        NearbyListFragment nearbyListFragment = new NearbyListFragment();
        nearbyListFragment.setArguments(bundle);
        adapter.addFrag(nearbyListFragment); //merchant-list
        //add map fragment
        if (tabTitles.length > 1) {
            NearbyMapFragment nearbyMapFragment = new NearbyMapFragment();
            bundle.putString("latitude",latitude);
            bundle.putString("longitude",longitude);
            // The same Bundle instance goes to both fragments, so the list fragment's arguments
            // also carry these coordinates.
            nearbyMapFragment.setArguments(bundle);
            adapter.addFrag(nearbyMapFragment);
        }
        viewPager.setAdapter(adapter);
        // Ties the tabs to the pager, taking their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }
    @Override
    public void onStart() {
        // Connecting here leads to onConnected, which starts the permission check and location
        // updates.
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Pairs with the connect in onStart; location updates were already removed in onPause.
        super.onStop();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }
    //--------------------------Connected/Location Listener------------------------------//

    @SuppressWarnings("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        // First point at which updates can be requested, since they need a connected client;
        // onResume covers later returns to the screen.
        locationPermission();
    }
    /**
     * Left empty, so a suspended connection is not reported to the user.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }
    /**
     * Left empty as well; a failed connection shows no message.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
    @Override
    public void onLocationChanged(Location location) {
        // currentLocation is the latitude and longitude text joined with no separator, e.g.
        // 3.1 and 101.7 give "3.1101.7". A fetch runs on the first fix, and then only when that
        // string differs from the previous fix.
        if (currentLocation == null || !currentLocation.equals(String.valueOf(location.getLatitude()) + String.valueOf(location.getLongitude()))) {
            // Sent as form fields named latitude and longitude; onPostExecute reads them back by
            // index 0 and 1 for the map.
            List<Pair<String, String>> list = new ArrayList<>();
            list.add(Pair.create("latitude", String.valueOf(location.getLatitude())));
            list.add(Pair.create("longitude", String.valueOf(location.getLongitude())));
            // No earlier task is cancelled, so more than one fetch can be in flight at once.
            new GetData(list).execute("https://nearby.example/merchant/Api/NearbyLocation.php");
        }

        // Stored after every fix, whether or not a fetch started.
        currentLocation = String.valueOf(location.getLatitude()) + String.valueOf(location.getLongitude());
    }
    @Override
    protected void onPause() {
        // Updates stop while the screen is not in front; onResume asks for them again.
        super.onPause();
        //--------------------------Remove Location Listener------------------------------//
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }
    @Override
    public void onResume() {
        // Acts only when already connected; otherwise onConnected subscribes once the connection
        // is made.
        super.onResume();
// Checking whether the user gave access to read device's location
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() ) { //if it has attained the connection
            locationPermission();
        }
    }
    /**
     * Subscribes to updates when at least one of fine or coarse location is granted. With neither,
     * it asks for both on API 23 and up, and does nothing below that. After a grant,
     * onRequestPermissionsResult calls it again, and it then takes the subscribe branch.
     */
    private void locationPermission() {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if ((ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(list.toArray(new String[list.size()]), PERMISSION_ACCESS_LOCATION);
            }} else {
            // Registers this activity with the request built in onCreate; removeLocationUpdates in
            // onPause undoes it.
            PendingResult<com.google.android.gms.common.api.Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            pendingResult.setResultCallback(new ResultCallbacks<com.google.android.gms.common.api.Status>() {
                @Override
                public void onSuccess(@NonNull com.google.android.gms.common.api.Status status) {
                }
                @Override
                public void onFailure(@NonNull com.google.android.gms.common.api.Status status) {
                    // A failed registration is shown only as its bare numeric status code.
                    Snackbar.make(coordinatorLayout, String.valueOf(status.getStatusCode()), Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reads two entries, as locationPermission always sends both location permissions. An
        // interrupted request delivers empty arrays, which are taken as a denial below.
        String permission1 = permissions.length > 0 ? permissions[0].substring(permissions[0].lastIndexOf(".") + 1, permissions[0].length()) : "";
        String permission2 = permissions.length > 1 ? permissions[1].substring(permissions[1].lastIndexOf(".") + 1, permissions[1].length()) : "";
        switch (requestCode) {
            case PERMISSION_ACCESS_LOCATION:
// When permission is granted by the user
// You can now use the GPS of user's device. Either one is enough, as in locationPermission.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // Goes back through locationPermission, which now finds a grant and
                    // subscribes.
                    locationPermission();
                } else {
                    // The explaining dialog appears only when the system says a rationale should
                    // be shown; otherwise a denial passes without any message.
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.you_need_to_allow_access_to_locaion)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            // The OK button asks again through locationPermission.
                                            locationPermission();
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel only reports the denial.
                                        Snackbar.make(coordinatorLayout, getString(R.string.permission_denied), Snackbar.LENGTH_LONG).show();
                                    }
                                }).create();
                        alertDialog.show();
                    }
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears and inflates again each time the menu is prepared, so the items reflect the
        // account stored at that moment. With a stored account, it parses the saved JSON into
        // LoginModel and puts the first customer's name into the profile item's title.
        menu.clear();
        SharedPref sharedPref = SharedPref.getInstance(this);
        String account = sharedPref.getAccount();
        if (account.isEmpty()) {
            getMenuInflater().inflate(R.menu.login, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.logout, menu);
            MenuItem menuItem = menu.findItem(R.id.action_profile);
            LoginModel loginModel = gson.fromJson(account, LoginModel.class);
            menuItem.setTitle(getString(R.string.view) + " " + Utils.getAccountName(loginModel.customer.get(0)) + " " + getString(R.string.profile));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        SharedPref sharedPref = SharedPref.getInstance(this);
        // Makes the same choice as onPrepareOptionsMenu, which clears and replaces this menu
        // before it is shown.
        if (sharedPref.getAccount().isEmpty()) {
            getMenuInflater().inflate(R.menu.login, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.logout, menu);
        }

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item except home opens a screen through the app's navigator and then still returns
        // the superclass result.
        switch (item.getItemId()) {
            case R.id.action_cart:
                Core.getInstance().getNavigator().startActivity(NearbyLocationActivity.this, CartActivity.class, "", "");
                break;
            case R.id.action_profile:
                Core.getInstance().getNavigator().startActivity(NearbyLocationActivity.this, ProfileActivity.class, "", "");
                break;
            case R.id.action_login:
                Core.getInstance().getNavigator().startActivity(NearbyLocationActivity.this, LoginActivity.class, "", "");
                break;
            case R.id.action_settings:

                Core.getInstance().getNavigator().startActivity(NearbyLocationActivity.this, SettingActivity.class, "", "");
                break;
            case R.id.action_logout:
                // Logout deletes the stored account and barcode, then opens this activity again
                // through startActivityWithoutBack.
                SharedPref sharedPref = SharedPref.getInstance(this);
                sharedPref.deleteAccount();
                sharedPref.deleteBarcode();
                Core.getInstance().getNavigator().startActivityWithoutBack(NearbyLocationActivity.this, NearbyLocationActivity.class, "", "");
                break;
            case android.R.id.home:
                // The up arrow only finishes this activity.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds fragments in a list ordered by addFrag and takes titles by position from the string
     * resource ids in tabTitles, so there must be one title for each fragment.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final FragmentManager manager;
        private final int [] tabTitles;
        private final List<Fragment> mFragmentList = new ArrayList<>();
        ViewPagerAdapter(FragmentManager fragmentManager, int [] tabTitles) {
            super(fragmentManager);
            manager = fragmentManager;
            this.tabTitles = tabTitles;
        }
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }
        @Override
        public int getCount() {
            return mFragmentList.size();
        }
        // each new fragment goes to the front of the list
        void addFrag(Fragment fragment) {
            mFragmentList.add(0, fragment);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Resolves the resource id for this position; for example, position 0 gives
            // R.string.map and position 1 gives R.string.list.
            return getString(tabTitles[position]); //name of tab
        }
    }
    /**
     * Posts the form fields on a background thread and hands the status code and body to
     * NetConnection on the main thread. url is set in doInBackground and read in onPostExecute,
     * which AsyncTask runs after it.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        private List<Pair<String, String>> list;
        private String url;
        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request and hidden again in onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            url = params[0];
            // The request runs synchronously here, off the main thread.
            Response response = Core.getInstance().getNetConnection().postRequestForm(params[0], list);
            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception ex) {
                // Any exception while reading the code or body, including one from a null
                // response, becomes NetConnection.HTTP_UNKNOWN with an empty body.
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }
        @Override
        protected void onPostExecute(Pair<Integer, String> data) {
            super.onPostExecute(data);
            progressBar.setVisibility(View.INVISIBLE);
            // The pair of code and body goes to NetConnection together with this listener, whose
            // onConnected receives JSON and whose onError receives a message.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String json) {
                    // Dispatches by the endpoint this task posted to; only the nearby-location
                    // endpoint from onLocationChanged is handled.
                    switch (url) {
                        case "https://nearby.example/merchant/Api/NearbyLocation.php":
                            NearbyLocationModel nearbyLocationModel = gson.fromJson(json, NearbyLocationModel.class);
                            // A null model, as Gson returns for an empty body, is ignored without
                            // any message.
                            if (nearbyLocationModel != null) {
                                if (nearbyLocationModel.status == 1) {
                                    // The first reply with shops builds the pager. Later ones refresh
                                    // it in place, and the casts below rely on position 0 being
                                    // the map and position 1 the list, as addFrag orders them.
                                    if (adapter == null) {
                                        // The coordinates come from this task's own form fields,
                                        // with latitude at index 0 and longitude at index 1, as
                                        // onLocationChanged built them.
                                        setupViewPager(viewPager, tabTitles, nearbyLocationModel, list.get(0).second, list.get(1).second); // pass the latitude and longitude
                                    } else {
                                        // refresh the existing map and list fragments
                                        ((NearbyMapFragment)adapter.getItem(0)).setData(nearbyLocationModel.data);
                                        ((NearbyListFragment)adapter.getItem(1)).setData(nearbyLocationModel.data);
                                    }
                                } else {
                                    // Any status other than 1 shows the message sent by the
                                    // server.
                                    Snackbar.make(coordinatorLayout, nearbyLocationModel.message, Snackbar.LENGTH_LONG).show();
                                }
                            }
                            break;
                    }
                }
                @Override
                public void onError(String message) {
                    // Shows whatever message NetConnection passes for an error.
                    Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                }
            }, data);
        }
    }
}
