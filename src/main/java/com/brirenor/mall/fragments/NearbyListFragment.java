/*
 * Shows nearby merchants as a vertical list. onCreateView parses the JSON string in the
 * nearby_merchant argument into a NearbyLocationModel and passes its data list to setData, which
 * builds a NearbyListRecyclerAdapter for the RecyclerView. The activity stored by onAttach is the
 * context for both the layout manager and the adapter.
 */
package com.brirenor.mall.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.NearbyListRecyclerAdapter;
import com.brirenor.mall.models.NearbyLocationModel;

import java.util.List;

public class NearbyListFragment extends Fragment {
    private Activity activity;
    private RecyclerView recyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        // Before API 23 only this overload is called, so it is the one that stores the activity
        // there.
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            this.activity=activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_list, container, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.fragment_nearby_list_recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        String nearbyMerchantString = getArguments().getString("nearby_merchant");
        // Without this argument the list is left with no adapter and shows nothing.
        if(nearbyMerchantString != null){
            NearbyLocationModel nearbyLocationModel = new Gson().fromJson(nearbyMerchantString, NearbyLocationModel.class);
            setData(nearbyLocationModel.data);
        }

        return view;
    }

    /**
     * Needs onCreateView to have run so that recyclerView is set. Each call replaces the adapter
     * instead of adding rows to the current one.
     */
    public void setData(List<NearbyLocationModel.DataModel> data){
        NearbyListRecyclerAdapter adapter = new NearbyListRecyclerAdapter(activity, data);
        recyclerView.setAdapter(adapter);
    }

}
