/*
 * Shows nearby merchants as markers on a Google map hosted in a MapView. onCreateView initialises
 * the maps library and requests the map asynchronously. onMapReady then turns on the my-location
 * layer or asks for location permission, centres the camera on the latitude and longitude
 * arguments, and turns the nearby_merchant argument into markers. Each marker is tagged with its
 * index in the data list, so tapping its info window opens the shop detail screen for that entry.
 * The fragment forwards its lifecycle calls to the MapView, and permission answers come back
 * through onRequestPermissionsResult under PERMISSION_ACCESS_LOCATION.
 */
package com.brirenor.mall.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.NearbyLocationActivity;
import com.brirenor.mall.activity.ShopDetailActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.NearbyLocationModel;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * The code reaches setMyLocationEnabled only after locationPermission finds at least one location
 * permission granted.
 */
@SuppressWarnings({"ConstantConditions", "MissingPermission"})
public class NearbyMapFragment extends Fragment implements OnMapReadyCallback {
    // Request code that onRequestPermissionsResult matches to handle the location request; any
    // other code goes to the superclass.
    private final int PERMISSION_ACCESS_LOCATION = 1;
    private Activity activity;
    private MapView mapView;
    private GoogleMap gMap;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Before API 23 only this overload is called, so it stores the activity there; from API 23
        // the Context overload does.
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            this.activity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_map, container, false);

        mapView = (MapView) view.findViewById(R.id.mapView);
        // A MapView must receive its host's lifecycle calls: onCreate is forwarded here, and
        // onResume, onPause, onDestroy and onLowMemory are forwarded below.
        mapView.onCreate(savedInstanceState);

        try {
            // Initialises the maps library so that factories such as CameraUpdateFactory can be
            // used; a failure is only printed.
            MapsInitializer.initialize(activity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The map arrives later in onMapReady. Until then gMap is null, and setData adds nothing.
        mapView.getMapAsync(this);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;

        locationPermission();

        // Both arguments must hold parseable decimal strings; if one is missing, parseDouble
        // throws.
        LatLng latLng = new LatLng(Double.parseDouble(getArguments().getString("latitude")), Double.parseDouble(getArguments().getString("longitude")));

        // Animates to a zoom level of 13, centred on the given point.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(13).build();
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        String nearbyMerchantString = getArguments().getString("nearby_merchant");
        if (nearbyMerchantString != null) {
            NearbyLocationModel nearbyLocationModel = new Gson().fromJson(nearbyMerchantString, NearbyLocationModel.class);
            // gMap is already set at this point, so setData places the markers.
            setData(nearbyLocationModel.data);
        }
    }

    /*********************Location Permission*********************/
    private void locationPermission() {
        // Fine and coarse location are requested together in this order, and
        // onRequestPermissionsResult reads the answers by that order.
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(ACCESS_FINE_LOCATION);
        permissions.add(ACCESS_COARSE_LOCATION);

        // Either permission being granted is enough to show the my-location layer.
        if (ActivityCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gMap.setMyLocationEnabled(true);
        } else {
            // Runtime requests are made only from API 23, and their answer arrives in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), PERMISSION_ACCESS_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        // An interrupted request delivers empty arrays, which count as cancelled.
        if (permissions.length == 0)
            return;
        // Keeps only the text after the last dot for the denial message, so
        // android.permission.ACCESS_FINE_LOCATION becomes ACCESS_FINE_LOCATION. Reading index 1
        // relies on the two-entry request made by locationPermission.
        final String permission1 = permissions[0].substring(permissions[0].lastIndexOf(".") + 1, permissions[0].length());
        final String permission2 = permissions[1].substring(permissions[1].lastIndexOf(".") + 1, permissions[1].length());

        switch (requestCode) {
            case PERMISSION_ACCESS_LOCATION: {
                // Either one is enough here, as in locationPermission. Re-running that method then
                // enables the my-location layer.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    locationPermission();
                } else {
                    // permission is denied (and never ask again is  checked)
                    // shouldShowRequestPermissionRationale will return false
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
                        // explain why location is needed and offer to ask again
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.you_need_to_allow_access_to_locaion)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                            locationPermission();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Requires the host to be a NearbyLocationActivity. The
                                        // message joins the two short permission names with the
                                        // and and denied strings.
                                        Snackbar.make(((NearbyLocationActivity)activity).getCoordinatorLayout(), permission1 + " " + getString(R.string.and) + " " + permission2 + getString(R.string.denied), Snackbar.LENGTH_LONG).show();
                                    }
                                })
                                .create()
                                .show();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /*********************Location Permission*********************/

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so that the MapView follows the fragment's lifecycle.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    // Adds one marker per entry, titled with shop_name, and does nothing if the map is not ready
    // yet. Coordinates arrive as strings and are parsed as doubles.
    public void setData(final List<NearbyLocationModel.DataModel> data) {
        if (gMap != null) {
            for (int i = 0; i < data.size(); i++) {
                NearbyLocationModel.DataModel dataModel = data.get(i);
                LatLng latLng = new LatLng(Double.parseDouble(dataModel.latitude), Double.parseDouble(dataModel.longitude));

                Marker marker = gMap.addMarker(new MarkerOptions().position(latLng).title(dataModel.shop_name));
                // The index tag is how the click handler below finds this entry in the same list.
                marker.setTag(i);
            }

            // A single listener serves all markers, and setting it again replaces the earlier one.
            gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Tags are the boxed Integers set above; for example, the third marker carries
                    // 2 and maps to data.get(2).
                    int tag = (Integer) marker.getTag();
                    NearbyLocationModel.DataModel dataModel = data.get(tag);

                    List<Pair<String, String>> postList = new ArrayList<>();
                    postList.add(Pair.create("shop_title", dataModel.shop_name));
                    postList.add(Pair.create("shop_id", dataModel.id));
                    // Opens the shop detail screen, passing the shop's title as shop_title and its
                    // id as shop_id.
                    Core.getInstance().getNavigator().startActivity(activity, ShopDetailActivity.class, postList);
                }
            });

        }
    }
}
