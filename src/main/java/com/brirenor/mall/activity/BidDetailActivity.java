/*
 * Shows a list of bids supplied by the caller in a vertical RecyclerView. The "activity_content"
 * extra holds a JSON array of TotalBidModel, which Gson parses and passes, with the "currency_id"
 * extra, to BidDetailRecyclerAdapter. The close view and the home item both finish the activity.
 */
package com.brirenor.mall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.adapters.BidDetailRecyclerAdapter;
import com.brirenor.mall.models.GetAuctionProductByIdModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BidDetailActivity extends Activity {
    private TextView text;
    private ProgressBar progressBar;
    private ImageView close;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bid_detail);

        recyclerView = (RecyclerView) findViewById(R.id.activity_bid_detail_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        findViewById(R.id.activity_bid_detail_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TotalBidModel objects instead of untyped maps.
        Type type = new TypeToken<ArrayList<GetAuctionProductByIdModel.TotalBidModel>>() {
        }.getType();
        // If the extra is missing, fromJson returns null, and that null list is passed straight to
        // the adapter.
        List<GetAuctionProductByIdModel.TotalBidModel> totalBidList = gson.fromJson(getIntent().getStringExtra("activity_content"), type);

        // The currency id is forwarded unparsed and used by the adapter alongside each bid.
        BidDetailRecyclerAdapter adapter = new BidDetailRecyclerAdapter(this, getIntent().getStringExtra("currency_id"), totalBidList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
